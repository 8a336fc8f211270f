/*
 * Sets a song's rating through /rateItem, using the songPersistentId, songId and rating
 * parameters. The handler checks that the song exists, that the user's group may rate and that the
 * value is one of six allowed steps. It then writes the rating by one of three routes chosen by
 * host platform: AppleScript on macOS, the Windows iTunes API, or a line-by-line rewrite of the
 * library XML file elsewhere. The cached Track's rating changes only after that write succeeds, so
 * a failed write leaves the in-memory value as it was.
 */
package rennoren.servlet.handlers;

import app.media.ITunesAppFactory;
import app.media.ITunesApplication;
import app.media.ITunesLibrary;
import itunes.ITunesTrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;

import app.error.WrappedException;
import rennoren.AppleScriptRunner;
import rennoren.Log;
import rennoren.RennoRenApp;
import rennoren.Track;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;

public class RateItemHandler extends JsonHandler {

    private static final String RATING_KEY =
            "<key>Rating</key>";
    private static final String DICT_END =
            "</dict>";
    private static final String RATING_COMPUTED =
            "<key>Rating Computed</key><true/>";

    /**
     * Accepted ratings are six values from 0 to 100 in steps of 20, so isValidRating rejects
     * anything else, such as 50.
     */
    private List<Integer> RATING_VALUES = Arrays.asList(0, 20, 40, 60, 80, 100);

    @Override
    public String getPattern() {
        return "/rateItem";
    }

    @Override
    public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
        String songPersistentId = request.getParameter("songPersistentId");
        String songId = request.getParameter("songId");

        // The persistent id finds the cached Track, while the plain songId is used only by the XML
        // route to locate the record.
        Track song = getApp().getLibrary().getSongByPersistentId(songPersistentId);
        if (song == null) {
            logAtLevel(request, "Trying to rate a song that doesn't exist anymore", Level.WARN_INT);
            return new JsonReply(ReplyCode.ERROR, "Error: this song doesn't exist anymore");
        }

        // Integer.parseInt throws NumberFormatException for a missing or non-numeric rating. The
        // allowed range is checked further down, after the permission check.
        int newRating = Integer.parseInt(request.getParameter("rating"));

        logInfo(request, "Giving song \"" + song.name + "\" a rating of " + newRating);

        if (!user.getGroup().canRate()) {
            logAtLevel(request, "Unauthorized operation", Level.WARN_INT);
            return new JsonReply(ReplyCode.UNAUTHORIZED);
        }

        if (!isValidRating(newRating)) {
            logAtLevel(request, "Bad rating number", Level.WARN_INT);
            return new JsonReply(ReplyCode.ERROR, "Error: Bad rating number");
        }

        if (RennoRenApp.isMac()) {
            // The persistent id is escaped before it is placed inside the script's string literal.
            // The script sets the rating on the first matching track and returns "OK", so any
            // other result counts as failure.
            String appleScript =
                    "tell application \"iTunes\"\n" +
                            "  repeat with myTrack in (every track whose persistent ID is \"" +
                            toAppleScriptString(songPersistentId) + "\")\n" +
                            "     set rating of myTrack to " + newRating + "\n" +
                            "\t\treturn \"OK\"\n" +
                            "\t\texit repeat\n" +
                            "\t end repeat\n" +
                            "end tell\n";
            logAtLevel(request, "Calling AppleScript to perform the rating", Level.DEBUG_INT);
            String result = "";
            try {
                result = AppleScriptRunner.runAppleScript(appleScript);

                logAtLevel(request, "AppleScript returned: " + result, Level.DEBUG_INT);
                if (!result.equals("OK")) {
                    // A non-OK reply is turned into an exception so that it and any runner failure
                    // lead to the same error reply below.
                    throw new Exception();
                }
            } catch (Exception ex) {
                logAtLevel(request, "Problem communicating with iTunes - " + result, Level.WARN_INT);
                return new JsonReply(ReplyCode.ERROR, "Server Error: Try again later");
            }
        } else if (RennoRenApp.isWindows()) {
            logAtLevel(request, "Trying to call iTunes API in Windows...", Level.DEBUG_INT);
            ITunesApplication iTunesApp = ITunesAppFactory.create();
            iTunesApp.connect();

            ITunesLibrary masterLib = iTunesApp.getLibrary();
            // the 64-bit persistent id is split into its high and low 32 bits
            int highBits = (int) Long.parseLong(songPersistentId.substring(0, 8), 16);
            // Long.parseLong is needed because eight hex digits can exceed int range, so
            // Integer.parseInt would throw for "89ABCDEF". The cast then keeps the low 32 bits, so
            // "0123456789ABCDEF" gives a high value of 0x01234567 and a low value of -1985229329.
            int lowBits = (int) Long.parseLong(songPersistentId.substring(8), 16);

            ITunesTrack track = masterLib.getMasterPlaylist().findTrack(highBits, lowBits);
            if (track == null) {
                logAtLevel(request, "Problem communicating with iTunes", Level.WARN_INT);
                return new JsonReply(ReplyCode.ERROR, "Server Error: Try again later");
            }
            track.setRating(newRating);
        } else {
            logAtLevel(request, "Not Mac or Windows, so directly update the XML file", Level.DEBUG_INT);
            if (!updateXmlRating(request, songId, newRating)) {
                logAtLevel(request, "Server error", Level.WARN_INT);
                return new JsonReply(ReplyCode.ERROR, "Server Error: Try again later");
            }
        }


        song.rating = Integer.toString(newRating);
        return new JsonReply(ReplyCode.OK);
    }

    /**
     * Rewrites the library XML so that the record whose Track ID equals songId carries the new
     * rating, returning false on any open, read or write failure. Lines are copied to a .tmp file
     * beside the original, and the result is then copied back over it. The method is synchronized
     * on the handler, so two ratings handled by this instance cannot interleave their rewrites.
     */
    private synchronized boolean updateXmlRating(HttpServletRequest request, String songId, int newRating) {
        File xmlFile = getApp().findXmlLocation();

        FileReader fr;
        try {
            fr = new FileReader(xmlFile);
        } catch (FileNotFoundException ex) {
            logAtLevel(request, "Could not open XML config file " + xmlFile, Level.WARN_INT);
            return false;
        }
        BufferedReader in = new BufferedReader(fr);

        File tmpFile = new File(xmlFile + ".tmp");
        FileWriter fw;
        try {
            fw = new FileWriter(tmpFile);
        } catch (IOException ex) {
            logAtLevel(request, "Could not create temporary XML file " + tmpFile, Level.WARN_INT);
            IOUtils.closeQuietly(fr);
            return false;
        }
        PrintWriter pw = new PrintWriter(fw);
        InputStream fileStream = null;
        OutputStream outputStream = null;

        boolean recordFound = false;
        boolean ratingFound = false;
        String line;
        boolean goToEnd = false;

        try {
            while ((line = in.readLine()) != null) {
                if (!goToEnd) {
                    // The closing tag in the match keeps id 12 from matching the record for 123.
                    if (line.indexOf("<key>Track ID</key><integer>" + songId + "</integer>") != -1) {
                        recordFound = true;
                    }
                    else if (recordFound) {
                        if (line.indexOf(RATING_KEY) != -1) {
                            // Only the first integer element on the line is replaced, so for a
                            // rating of 80, <integer>60</integer> becomes <integer>80</integer>.
                            line =
                                    line.replaceFirst("<integer>\\d+</integer>", "<integer>" + newRating + "</integer>");
                            ratingFound = true;
                        }
                        else if (line.indexOf(RATING_COMPUTED) != -1) {
                            // skip this line
                            continue;
                        }
                        else if (line.indexOf(DICT_END) != -1) {
                            // The first line containing </dict> after the match is treated as the
                            // end of the record. If no Rating line was seen, one is written before
                            // it, and every remaining line is then copied unchanged.
                            if (!ratingFound) {
                                pw.println("\t\t\t<key>Rating</key><integer>" + newRating + "</integer>");
                            }
                            goToEnd = true;
                        }
                    }
                }
                pw.println(line);
            }

            // Both files are closed before copying so that the temporary file is complete. If no
            // record matched, the original is rewritten with its own contents and true is still
            // returned.
            fr.close();
            fw.close();
            outputStream = new FileOutputStream(xmlFile);
            fileStream = new FileInputStream(tmpFile);
            IOUtils.copy(fileStream, outputStream);
        } catch (IOException e) {
            Log.logWarn("Could not update XML file");
            return false;
        } finally {
            IOUtils.closeQuietly(fr);
            IOUtils.closeQuietly(fw);
            IOUtils.closeQuietly(fileStream);
            IOUtils.closeQuietly(outputStream);
        }
        return true;
    }

    private boolean isValidRating(int rating) {
        return RATING_VALUES.contains(rating);
    }

    private static String toAppleScriptString(String value) {
        // Backslashes are doubled before quotes are escaped, because the other order would double
        // the backslash just added for each quote. For example, a"b must become a\"b, not a\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
