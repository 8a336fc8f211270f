/*
 * Serves a song file for /songs/... requests without requiring login. It finds the track and
 * checks the user's group access, then falls back to share-link ids taken from the URL. The bytes
 * go to a background thread that POSTs them to an upload address built from the license and server
 * domain. The caller gets a JSON reply with file name, size, byte range and ETag at once, while
 * the upload runs on a shared cached pool. A Range header narrows the upload to one byte span, and
 * an unusable range gets the range-not-satisfiable reply.
 */
package rennoren.servlet.handlers;

import com.google.common.io.LimitInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import app.error.Json;
import app.error.WrappedException;
import rennoren.Log;
import rennoren.RennoRenApp;
import rennoren.ShareLinkManager;
import rennoren.Track;
import rennoren.library.SongLibrary;
import rennoren.web.ApiRequest;
import rennoren.web.JsonReply;
import rennoren.web.JsonReply.ReplyCode;
import rennoren.web2.ByteRange;

public class SongStreamHandler extends JsonHandler {

    /**
     * The pool is shared by all instances and creates threads as needed while reusing idle ones,
     * so concurrent streams do not wait on each other.
     */
    private static final Executor STREAM_EXECUTOR = Executors.newCachedThreadPool();

    @Override
    public String getPattern() {
        // For example, /songs/42.mp3 gives group 3 "42" and group 4 "mp3" with group 2 null, while
        // /songs/abc/42.m4a also sets group 2 to "abc".
        return "/songs/((\\S+?)/)?(\\d+).(.+)";
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    public boolean noCache() {
        return false;
    }

    @Override
    public String getLinkPlaylistId() {
        return matcher.group(2);
    }

    @Override
    public String getLinkSongId() {
        return getLinkPlaylistId(); // second regex group may be a link song id
    }

    @Override
    public JsonReply handle(ApiRequest request, HttpServletResponse response) throws WrappedException {
        SongLibrary db = getApp().getLibrary();

        String songId = matcher.group(3);

        Track song = db.getSongById(songId);
        if (song == null) {
            logInfo(request, "There is no song with the provided id");
            // Missing songs and refused requests still get an OK reply, just without stream
            // details.
            return new JsonReply(ReplyCode.OK);
        }

        if (getApp().getMusicDb(user.getGroup()).isAccessible(song)) {
            return streamSong(request, song);
        } else {
            ShareLinkManager shareLinks = ShareLinkManager.getInstance();

            String linkSongId = getLinkSongId();
            // If the URL segment is a song share link, the song it names is streamed instead of
            // the one in the path.
            songId = shareLinks.getSongId(linkSongId);
            if (songId != null) {
                return streamSong(request, db.getSongById(songId));
            }

            String linkPlaylistId = getLinkPlaylistId();
            String playlistPersistentId = shareLinks.getPlaylistId(linkPlaylistId);
            // With no link segment, the request is refused when the group cannot access the song.
            // With a link segment, the playlist mapped from that link must contain the song.
            if (((linkPlaylistId == null) && (!getApp().getMusicDb(user.getGroup()).isAccessible(song))) ||
                    ((linkPlaylistId != null) &&
                            (!getApp().getLibrary().getPlaylistSongMap().get(playlistPersistentId).contains(song)))) {
                logInfo(request, "user requested song he doesn't have access to: " + song.name);
                return new JsonReply(ReplyCode.OK);
            } else {
                return streamSong(request, song);
            }
        }
    }

    private JsonReply streamSong(ApiRequest request, Track song) throws WrappedException {
        final File file = song.getFile();
        final String fileName = file.toString();
        final long totalLength = file.length();
        final long lastModified = file.lastModified();
        // The ETag changes whenever the path, size or modification time of the file changes.
        final String eTag = fileName + "_" + totalLength + "_" + lastModified;

        Log.logDebug("fileName: " + fileName);
        Log.logDebug("file size: " + totalLength);

        String logStr = "Streaming song \"" + song.name + "\"";
        if (!song.artist.equals("")) logStr += " by \"" + song.artist + "\"";
        logInfo(request, logStr);

        // Cover art is cached under an artist-album key the first time any song of that album is
        // streamed. A failed extraction is only logged, and streaming carries on.
        if (!getApp().getCoversPool().hasCover(song.artist + "-" + song.album)) {
            try {
                getApp().getCoversPool().addCover(song.artist + "-" + song.album,
                                                        song.extractCoverArt());
            } catch (Exception ex) {
                // file has no cover art
                Log.logDebug("Song doesn't have cover art");
            }
        }

        // parseRange returns this exact object when there is no Range header, which the worker
        // thread detects by reference.
        ByteRange fullRange = new ByteRange(0L, totalLength - 1, totalLength);
        try {
            final ByteRange range = parseRange(request, fullRange, totalLength);

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    HttpClient httpclient = new DefaultHttpClient();
                    Json json = request.getJson();
                    try {
                        final String url =
                                "http://" + RennoRenApp.license + "." + RennoRenApp.serverDomain + "/v2.0.0/upload/" + json.getString("streamId");
                        Log.logDebug("Sending file to " + url);
                        HttpPost httpPost = new HttpPost(url);
                        httpPost.addHeader("Accept-Ranges", "bytes");
                        httpPost.addHeader("ETag", eTag);

                        // Stream the requested bytes partial.
                        InputStream fin;
                        // This is an identity comparison, so a Range header that happens to cover
                        // the whole file still takes the limited-stream branch.
                        if (range == fullRange) {
                            fin = new FileInputStream(file);
                        } else {
                            // Limiting to end + 1 bytes and then skipping start leaves exactly
                            // bytes start through end. For example, range 100-199 limits to 200
                            // bytes and skips 100, sending 100 bytes.
                            fin = new LimitInputStream(new FileInputStream(file), range.end + 1);
                            fin.skip(range.start);
                        }

                        if (request.getHeader("Range") != null) {
                            httpPost.addHeader("Content-Range",
                                               "bytes " + range.start + "-" + range.end + "/" + range.total);
                        }

                        InputStreamEntity reqEntity = new InputStreamEntity(fin, range.length);

                        // Determine content type by file extension.
                        String extension = matcher.group(4);
                        // Unknown extensions fall through to audio/mpeg, as mp3 does.
                        switch (extension) {
                            case "m4a":
                                reqEntity.setContentType("audio/aac");
                                break;
                            case "wav":
                                reqEntity.setContentType("audio/wav");
                                break;
                            case "mp3":
                            default:
                                reqEntity.setContentType("audio/mpeg");
                                break;
                        }

                        reqEntity.setChunked(false);
                        httpPost.setEntity(reqEntity);

                        httpclient.execute(httpPost);
                    } catch (ClientProtocolException cpe) {
                        Log.logDebug("Client dropped connection");
                        return;
                    } catch (IOException | WrappedException ioe) {
                        throw new RuntimeException(ioe);
                    } finally {
                        Log.logDebug("Finished sending file");
                        httpclient.getConnectionManager().shutdown();
                    }
                }
            };

            STREAM_EXECUTOR.execute(task);

            // This reply is sent while the upload may still be running, and it describes the span
            // being uploaded.
            return new JsonReply(ReplyCode.OK, new Json()
                    .put("fileName", file.getName())
                    .put("fileSize", file.length())
                    .put("length", range.length)
                    .put("range", "bytes " + range.start + "-" + range.end + "/" + range.total)
                    .put("etag", eTag));
        } catch (RangeNotSatisfiableException ex) {
            return new JsonReply(ReplyCode.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
        }
    }

    /**
     * Returns a {@link ByteRange} value parsed from the 'Range' header of the specified request
     *
     * @param request the ApiRequest object to be parsed
     * @param fullRange object with all the bytes of the requested file
     * @param totalLength total size of the file
     * @return Range of the file to be sent in the stream
     * @throws RangeNotSatisfiableException if the header is malformed or the range is empty
     */
    private ByteRange parseRange(ApiRequest request, ByteRange fullRange, long totalLength) throws
            RangeNotSatisfiableException {
        String rangeHeader = request.getHeader("Range");

        if (rangeHeader == null) {
            return fullRange;
        }

        // Accepts only bytes=start-end lists whose bounds are digits or empty, such as bytes=0-99
        // or bytes=-500,700-, and refuses anything else.
        if (!rangeHeader.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$")) {
            throw new RangeNotSatisfiableException();
        }

        logInfo(request, "Streaming range (" + rangeHeader + ")");

        String part = rangeHeader.substring(6);

        long start = parseRangeBound(part, 0, part.indexOf("-"));
        // of several ranges, the first is sent
        long end = parseRangeBound(part, part.indexOf("-") + 1, (part.indexOf(",") == -1) ? part.length() : part.indexOf(","));

        // An empty start is a suffix request, so bytes=-500 on a 10,000-byte file gives 9500-9999.
        // An empty or too-large end is clipped to the last byte, so bytes=9000- gives 9000-9999.
        if (start == -1) {
            start = totalLength - end;
            end = totalLength - 1;
        } else if ((end == -1) || (end > totalLength - 1)) {
            end = totalLength - 1;
        }

        // Check if Range is syntactically valid. If not, then return 416.
        if (start > end) {
            // For example, bytes=5000-100 ends here, and so does bytes=20000- on a 10,000-byte
            // file, whose end is clipped to 9999.
            throw new RangeNotSatisfiableException();
        }

        return new ByteRange(start, end, totalLength);
    }

    /**
     * Returns -1 for an empty bound so callers can tell it apart from an explicit 0. Only digits
     * reach here after the pattern check.
     */
    private static long parseRangeBound(String value, int beginIndex, int endIndex) {
        String substring = value.substring(beginIndex, endIndex);
        return (substring.length() > 0) ? Long.parseLong(substring) : -1;
    }

    private static class RangeNotSatisfiableException extends Exception { };

}
