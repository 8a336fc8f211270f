/*
 * Checks /rateItem: when not on Windows it writes the library's XML file, and with os.name set to
 * a Windows value only the in-memory Track changes. Web.start's app and the XML file under
 * TestLibrary.DIR are shared with the other tests. Each test therefore puts track 103 back to 60
 * and track 102 back to its earlier rating, using finally blocks so this happens even when an
 * assertion fails.
 */
package rennoren.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rennoren.web.BrowseTest.field;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import rennoren.RennoRenApp;
import rennoren.TestLibrary;
import rennoren.Track;

/**
 * Rating a song (or clearing its rating): in the XML file on Linux, through iTunes on Windows; refused when not allowed.
 * Track 103 (rated 60) and 102 get their rating back afterwards.
 */
public class RatingTest {
    /**
     * The library file that rateItem rewrites when not on Windows.
     */
    private static final File XML = new File(TestLibrary.DIR, "iTunes Music Library.xml");
    private RennoRenApp app;

    @Before
    public void setUp() throws Exception {
        app = Web.start();
    }

    /**
     * Sends the song's persistent id and numeric id together with the rating as text.
     */
    private static JSONObject rate(Web.Browser browser, String persistentId, String id, int rating) throws Exception {
        return browser.get("/rateItem", "songPersistentId", persistentId, "songId", id, "rating", String.valueOf(rating));
    }

    /**
     * Answers the file's text from the track's "Track ID" key up to the next closing dict, so a
     * check sees only that track's keys; it needs the key and the integer written with nothing
     * between them.
     */
    private static String trackDict(String id) throws Exception {
        String xml = new String(Files.readAllBytes(XML.toPath()), StandardCharsets.UTF_8);
        int start = xml.indexOf("<key>Track ID</key><integer>" + id + "</integer>");
        return xml.substring(start, xml.indexOf("</dict>", start));
    }

    @Test
    public void onLinuxTheXmlFileIsUpdatedAndTheNextListShowsTheRating() throws Exception {
        Web.Browser admin = Web.login(Web.ADMIN);
        String works = "/getAlbumSongs/Rock/Queen/The%20Works/startIndex=0&results=10";
        try {
            assertEquals(200, rate(admin, "00000000000000A3", "103", 40).getInt("replyCode"));
            assertTrue(trackDict("103").contains("<key>Rating</key><integer>40</integer>"));
            // The next album listing already shows the new rating, without a reimport.
            assertEquals(List.of("40"), field(admin.get(works), "rating"));
            assertEquals(200, rate(admin, "00000000000000A3", "103", 0).getInt("replyCode"));
            // A rating of 0 is written as an explicit 0 rather than removing the key.
            assertTrue(trackDict("103").contains("<key>Rating</key><integer>0</integer>"));
        } finally {
            rate(admin, "00000000000000A3", "103", 60);
        }
        assertTrue(trackDict("103").contains("<key>Rating</key><integer>60</integer>"));
    }

    @Test
    public void onWindowsTheTrackIsRatedThroughITunes() throws Exception {
        Web.Browser admin = Web.login(Web.ADMIN);
        Track song = app.getLibrary().getSongById("102");
        String rating = song.rating;
        byte[] xml = Files.readAllBytes(XML.toPath());
        String os = System.getProperty("os.name");
        // A Windows os.name must leave the file byte for byte unchanged, while the Track in memory
        // still gets "20".
        System.setProperty("os.name", "Windows 10");
        try {
            assertEquals(200, rate(admin, "00000000000000A2", "102", 20).getInt("replyCode"));
            assertEquals("20", song.rating);
            assertEquals(new String(xml, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(XML.toPath()), StandardCharsets.UTF_8));
        } finally {
            // Restores the real property and the shared Track's rating.
            System.setProperty("os.name", os);
            song.rating = rating;
        }
    }

    @Test
    public void aBadRatingAnUnknownSongAndAGroupWithoutTheRightAreRefused() throws Exception {
        Web.Browser admin = Web.login(Web.ADMIN);
        String before = trackDict("103");
        // 50 and 120 are both refused with 400, while 40, 0, 60 and 20 are accepted in the other
        // tests.
        assertEquals(400, rate(admin, "00000000000000A3", "103", 50).getInt("replyCode"));
        assertEquals(400, rate(admin, "00000000000000A3", "103", 120).getInt("replyCode"));
        assertEquals(400, rate(admin, "FFFFFFFFFFFFFFFF", "999", 40).getInt("replyCode"));
        // A fresh Browser is anonymous, and its group may not rate.
        assertEquals(401, rate(new Web.Browser(), "00000000000000A3", "103", 40).getInt("replyCode"));
        // None of the refused calls touched the file or the in-memory rating.
        assertEquals(before, trackDict("103"));
        assertEquals("60", app.getLibrary().getSongById("103").rating);
    }
}
