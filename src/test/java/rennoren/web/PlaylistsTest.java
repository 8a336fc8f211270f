/*
 * Checks playlist lists, playlist pages, random picks and the per-session DJ queue through the web
 * layer. Some tests narrow the anonymous group's playlist access with Web.anonymousGroup, and
 * tearDown puts it back with restoreAnonymous so the next test sees every playlist again. Tests
 * that depend on session state use one Web.Browser throughout; the others use Web.get. Record
 * lists are read with BrowseTest.field.
 */
package rennoren.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rennoren.web.BrowseTest.field;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Playlists, their pages, a random song, and the session's iTunes DJ queue.
 */
public class PlaylistsTest {

    @Before
    public void setUp() throws Exception {
        Web.start();
    }

    @After
    public void tearDown() {
        Web.restoreAnonymous();
    }

    /**
     * Flattens the "playlists" array into "id=name" strings such as "PL1=Favourites", so ids,
     * names and order are checked in one comparison.
     */
    private static List<String> ids(JSONObject reply) {
        List<String> ids = new ArrayList<>();
        JSONArray playlists = reply.getJSONArray("playlists");
        for (int i = 0; i < playlists.length(); i++) {
            ids.add(playlists.getJSONObject(i).getString("id") + "=" + playlists.getJSONObject(i).getString("name"));
        }
        return ids;
    }

    @Test
    public void playlistsAreThoseTheGroupMaySee() throws Exception {
        assertEquals(List.of("PL1=Favourites", "PL2=Jazz Only"), ids(Web.get("/getPlaylists")));
        // Limiting anonymous access to PL2 hides PL1 from the list.
        Web.anonymousGroup(true, "PL2");
        assertEquals(List.of("PL2=Jazz Only"), ids(Web.get("/getPlaylists")));
    }

    @Test
    public void allPlaylistsAreForAdminsOnly() throws Exception {
        // An anonymous caller gets 401; an admin gets ids and names as two parallel arrays in the
        // same order.
        assertEquals(401, Web.get("/getAllPlaylists").getInt("replyCode"));
        JSONObject all = Web.login(Web.ADMIN).get("/getAllPlaylists");
        assertEquals(200, all.getInt("replyCode"));
        assertEquals("[\"PL1\",\"PL2\"]", all.getJSONArray("persistentIds").toString());
        assertEquals("[\"Favourites\",\"Jazz Only\"]", all.getJSONArray("names").toString());
    }

    @Test
    public void aPlaylistPageIsSortedAndPagedWithinTheGroupsAccess() throws Exception {
        // MASTER covers the whole library, here all four songs by name descending.
        JSONObject master = Web.get("/playlistspage/ajax/MASTER&sort=name&dir=1&startIndex=0&results=50");
        assertEquals(List.of("So What", "Radio Ga Ga", "Love of My Life", "Bohemian Rhapsody"), field(master, "name"));
        assertEquals(4, master.getInt("totalRecords"));

        // Ascending, PL1 runs Bohemian Rhapsody then So What, so startIndex 1 with one result
        // leaves So What, while totalRecords stays 2.
        JSONObject pl1 = Web.get("/playlistspage/ajax/PL1&sort=name&dir=0&startIndex=1&results=1");
        assertEquals(List.of("So What"), field(pl1, "name"));
        assertEquals(2, pl1.getInt("totalRecords"));

        Web.anonymousGroup(true, "PL2");
        // With access to PL2 only, MASTER shows just song 104.
        JSONObject restricted = Web.get("/playlistspage/ajax/MASTER&startIndex=0&results=50");
        assertEquals(List.of("104"), field(restricted, "id"));
        // PL1 itself is refused outright, with 401, no records and a zero total.
        JSONObject refused = Web.get("/playlistspage/ajax/PL1&sort=name&dir=0&startIndex=0&results=50");
        assertEquals(401, refused.getInt("replyCode"));
        assertEquals(0, refused.getJSONArray("records").length());
        assertEquals(0, refused.getInt("totalRecords"));
    }

    @Test
    public void aRandomSongComesFromThePlaylistWithinTheGroupsAccess() throws Exception {
        // Each of several draws returns exactly one song, drawn from PL1's 101 and 104.
        for (int i = 0; i < 5; i++) {
            JSONObject random = Web.get("/getRandomSong/PL1");
            assertEquals(1, random.getInt("recordsReturned"));
            assertTrue(List.of("101", "104").containsAll(field(random, "id")));
        }
        Web.anonymousGroup(true, "PL2");
        // With only PL2 open, the PL1 draw can only give 104; twenty draws make a wrong pick
        // unlikely to slip through.
        for (int i = 0; i < 20; i++) {
            assertEquals(List.of("104"), field(Web.get("/getRandomSong/PL1"), "id"));
        }
    }

    @Test
    public void songsAreQueuedOnTheSessionsDjListAndPlayNextGoesFirst() throws Exception {
        // The DJ list belongs to the browser's session, so the same Browser makes every request.
        Web.Browser browser = new Web.Browser();
        String dj = "/playlistspage/ajax/DJ&startIndex=0&results=50";
        assertEquals(200, browser.get("/AddITunesDj/ajax/102").getInt("replyCode"));
        assertEquals(List.of("102"), field(browser.get(dj), "id"));

        // PlayNextQueue puts the song ahead of those already queued; its ajax form answers
        // replyText "OK".
        assertEquals("OK", browser.get("/PlayNextQueue/ajax/103").getString("replyText"));
        assertEquals(List.of("103", "102"), field(browser.get(dj), "id"));

        // The non-ajax form answers a page set to play the DJ playlist from its first song.
        String page = browser.get("/PlayNextQueue/104").getString("html");
        assertTrue(page.contains("var playlistId = \"DJ\";"));
        assertTrue(page.contains("var playFirstSong = true;"));
        assertEquals(List.of("104", "103", "102"), field(browser.get(dj), "id"));
    }

    @Test
    public void anEmptyDjListIsFilledOncePerSessionFromTheLibraryAndCleared() throws Exception {
        // Restricting access to PL1 bounds the automatic fill to songs 101 and 104.
        Web.anonymousGroup(true, "PL1");
        Web.Browser browser = new Web.Browser();
        String dj = "/playlistspage/ajax/DJ&startIndex=0&results=50";
        List<String> filled = field(browser.get(dj), "id");
        assertEquals(2, filled.size());
        assertTrue(filled.containsAll(List.of("101", "104")));
        // A second read returns the same list, so the fill does not happen again.
        assertEquals(filled, field(browser.get(dj), "id"));

        // After clearITunesDJ the list stays empty; the session is not filled a second time.
        assertEquals(200, browser.get("/clearITunesDJ").getInt("replyCode"));
        assertEquals(0, browser.get(dj).getInt("totalRecords"));
    }
}
