/*
 * Checks the main and login pages, search, and browsing by genre, artist and album over the
 * fixture library, as well as the reply to an unknown path. Every test runs after Web.start and
 * only reads, so no tearDown is needed. The field helper flattens a reply's records into strings
 * and is also used by PlaylistsTest and RatingTest.
 */
package rennoren.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The main and login pages, search, and browsing by genre, artist and album.
 */
public class BrowseTest {

    @Before
    public void setUp() throws Exception {
        Web.start();
    }

    /**
     * Answers one string per entry of the reply's "records" array: for an object entry, the value
     * under key through toString; for any other entry, the entry read as a string. For example,
     * records [{"id":102},{"id":101}] with key "id" give ["102","101"]. key may be null when every
     * entry is a plain string, as for getGenres.
     */
    static List<String> field(JSONObject reply, String key) {
        List<String> values = new ArrayList<>();
        JSONArray records = reply.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            // org.json's get throws when an object entry lacks key, so a missing field fails the
            // test.
            values.add(records.get(i) instanceof JSONObject ? records.getJSONObject(i).get(key).toString()
                : records.getString(i));
        }
        return values;
    }

    @Test
    public void mainAndLoginPagesTakeTheTemplateOfTheUserAgent() throws Exception {
        Web.Browser desktop = new Web.Browser();
        String main = desktop.get("/").getString("html");
        // The desktop page has no viewport meta tag and sets isMobile to false.
        assertTrue(main.contains("var isMobile = false;"));
        assertFalse(main.contains("name=\"viewport\""));
        assertTrue(main.contains("var onlyLogin = false;"));
        assertTrue(main.contains("<li id=\"PL1\">"));
        assertTrue(main.contains("<option value=\"Rock\">Rock</option>"));
        assertFalse(main.contains("{"));

        Web.Browser iphone = new Web.Browser();
        // The iPhone and Android user agents both get the mobile template, which has a viewport
        // tag.
        iphone.userAgent = Web.IPHONE;
        String mobile = iphone.get("/").getString("html");
        assertTrue(mobile.contains("name=\"viewport\""));
        assertTrue(mobile.contains("var isMobile = true;"));

        Web.Browser android = new Web.Browser();
        android.userAgent = Web.ANDROID;
        JSONObject login = android.get("/login");
        assertEquals(200, login.getInt("replyCode"));
        assertTrue(login.getString("html").contains("name=\"viewport\""));
        // The login page sets onlyLogin and lists no playlists.
        assertTrue(login.getString("html").contains("var onlyLogin = true;"));
        assertFalse(login.getString("html").contains("<li id=\"PL1\">"));
        assertTrue(desktop.get("/login").getString("html").contains("var isMobile = false;"));
    }

    @Test
    public void searchGivesAPageAndSortedPagedResults() throws Exception {
        // This search page only carries the query into its script; the results come from the
        // longer path.
        assertTrue(Web.get("/search/queen").getString("html").contains("var searchString = \"queen\";"));

        // Of the three matches sorted by name ascending (dir=0), the first two are returned while
        // totalRecords still counts all three.
        JSONObject page = Web.get("/search/queen/sort=name&dir=0&startIndex=0&results=2");
        assertEquals(200, page.getInt("replyCode"));
        assertEquals(3, page.getInt("totalRecords"));
        assertEquals(2, page.getInt("recordsReturned"));
        assertEquals(List.of("Bohemian Rhapsody", "Love of My Life"), field(page, "name"));

        // With dir=1 the matches run Radio Ga Ga, Love of My Life, Bohemian Rhapsody, so
        // startIndex 2 leaves only the last one even though results asks for two.
        JSONObject last = Web.get("/search/queen/sort=name&dir=1&startIndex=2&results=2");
        assertEquals(List.of("Bohemian Rhapsody"), field(last, "name"));
        assertEquals(2, last.getInt("startIndex"));
    }

    @Test
    public void genresArtistsAndAlbumsAreListed() throws Exception {
        JSONObject genres = Web.get("/getGenres");
        // Genre records are plain strings, hence the null key.
        assertEquals(List.of("Jazz", "Rock"), field(genres, null));
        assertEquals(2, genres.getInt("totalResultsAvailable"));
        assertEquals("1", genres.getString("clientId"));

        // The path carries the genre, then the artist.
        assertEquals(List.of("Queen"), field(Web.get("/getArtistsForGenre/Rock"), "artistName"));
        assertEquals(List.of("A Night at the Opera", "The Works"),
            field(Web.get("/getAlbumsForArtist/Rock/Queen"), "albumName"));
    }

    @Test
    public void albumSongsAreSortedAndPaged() throws Exception {
        // Sorting by trackNumber is numeric: 102 (track 9) comes before 101 (track 11), whereas a
        // text sort would put "11" first.
        JSONObject songs = Web.get(
            "/getAlbumSongs/Rock/Queen/A%20Night%20at%20the%20Opera/sort=trackNumber&dir=0&startIndex=0&results=10");
        assertEquals(2, songs.getInt("totalRecords"));
        assertEquals(List.of("102", "101"), field(songs, "id"));
        assertEquals(List.of("9", "11"), field(songs, "trackNumber"));
        assertEquals("Queen", songs.getJSONArray("records").getJSONObject(0).getString("artist"));

        // With dir=1 the order is 101 then 102, so startIndex 1 with one result leaves 102.
        JSONObject second = Web.get(
            "/getAlbumSongs/Rock/Queen/A%20Night%20at%20the%20Opera/sort=trackNumber&dir=1&startIndex=1&results=1");
        assertEquals(List.of("102"), field(second, "id"));
        assertEquals(2, second.getInt("totalRecords"));

        // With artist All the album's songs are still those of the genre asked.
        String page = "/A%20Night%20at%20the%20Opera/startIndex=0&results=10";
        assertEquals(2, Web.get("/getAlbumSongs/Rock/All" + page).getInt("totalRecords"));
        // The album is Rock, so under Jazz it yields no songs.
        assertEquals(0, Web.get("/getAlbumSongs/Jazz/All" + page).getInt("totalRecords"));
    }

    @Test
    public void anUnknownUriIsInvalid() throws Exception {
        // An unknown path is answered with invalidUri set to true.
        JSONObject reply = Web.get("/noSuchPage");
        assertTrue(reply.getBoolean("invalidUri"));
        assertEquals("1", reply.getString("clientId"));
    }
}
