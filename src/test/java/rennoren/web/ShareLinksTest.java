/*
 * Tests share links end to end through Web's dispatcher, as anonymous browsers and as the admin.
 * Each test starts the program first and puts the saved Anonymous group back afterwards, because
 * anonymousGroup replaces it in the shared group store. While Anonymous is unrestricted, a link id
 * is the plain playlist or song id and never expires. Once Anonymous is limited to PL2, the admin
 * is handed short expiring codes that open PL1 and song 101 to anonymous browsers, while the plain
 * ids are refused.
 */
package rennoren.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rennoren.web.BrowseTest.field;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rennoren.ShareLinkManager;

/**
 * Links to a playlist or a song: handed out, opened, and expired.
 */
public class ShareLinksTest {

    @Before
    public void setUp() throws Exception {
        // Web.start builds the dispatcher once per JVM, but it checks the user-management setting
        // and the admin account on every call.
        Web.start();
    }

    @After
    public void tearDown() {
        // Without this, the PL2-only Anonymous group would stay in the store for later tests.
        Web.restoreAnonymous();
    }

    @Test
    public void linksDoNotExpireWhileTheAnonymousGroupIsUnrestricted() throws Exception {
        JSONObject playlist = Web.get("/getPlaylistLink/PL1");
        assertFalse(playlist.getBoolean("expires"));
        // With no restriction, the link id is the playlist id itself, so sharing just opens the
        // ordinary page.
        assertEquals("PL1", playlist.getString("linkId"));
        JSONObject song = Web.get("/getSongLink/101");
        assertFalse(song.getBoolean("expires"));
        assertEquals("101", song.getString("linkId"));

        assertTrue(Web.get("/playlists/PL1").getString("html").contains("var playlistId = \"PL1\";"));
        Web.Browser browser = new Web.Browser();
        // A song link opens the queue page for playlist "DJ" and puts the song in that browser's
        // session queue, which the next line reads back.
        assertTrue(browser.get("/PlayNextQueue/101").getString("html").contains("var playlistId = \"DJ\";"));
        assertEquals(List.of("101"), field(browser.get("/playlistspage/ajax/DJ&startIndex=0&results=9"), "id"));
    }

    @Test
    public void expiringLinksOpenWhatTheAnonymousGroupMayNotSee() throws Exception {
        Web.anonymousGroup(true, "PL2");
        Web.Browser admin = Web.login(Web.ADMIN);
        JSONObject playlist = admin.get("/getPlaylistLink/PL1");
        assertTrue(playlist.getBoolean("expires"));
        String playlistLink = playlist.getString("linkId");
        // Expiring ids are exactly five uppercase letters or digits, e.g. "K7Q2M".
        assertTrue(playlistLink.matches("[A-Z0-9]{5}"));

        String page = Web.get("/playlists/" + playlistLink).getString("html");
        assertTrue(page.contains("var playlistId = \"" + playlistLink + "\";"));
        assertTrue(page.contains("var onlyLogin = false;"));
        // The plain id still asks for a login, because PL1 is outside Anonymous's PL2.
        assertTrue(Web.get("/playlists/PL1").getString("html").contains("var onlyLogin = true;"));
        JSONObject songs = Web.get("/playlistspage/ajax/" + playlistLink + "&sort=name&dir=0&startIndex=0&results=9");
        // Sorting by name ascending fixes the order as 101, then 104.
        assertEquals(List.of("101", "104"), field(songs, "id"));

        JSONObject song = admin.get("/getSongLink/101");
        assertTrue(song.getBoolean("expires"));
        String songLink = song.getString("linkId");
        Web.Browser browser = new Web.Browser();
        assertTrue(browser.get("/PlayNextQueue/" + songLink).getString("html").contains("var playlistId = \"DJ\";"));
        assertEquals(List.of("101"), field(browser.get("/playlistspage/ajax/DJ&startIndex=0&results=9"), "id"));
        // The plain song id gets no song for an anonymous browser.
        assertEquals("SONG NO LONGER EXIST", Web.get("/PlayNextQueue/101").getString("html"));
    }

    @Test
    public void anExpiredOrUnknownSongLinkFindsNoSong() throws Exception {
        Web.anonymousGroup(true, "PL2");
        String songLink = Web.login(Web.ADMIN).get("/getSongLink/103").getString("linkId");
        // Before the link is aged, the ajax route accepts it and queues the song.
        assertEquals("OK", Web.get("/PlayNextQueue/ajax/" + songLink).getString("replyText"));

        // Six hours can't pass in a test: the link's expiration is moved into the past instead.
        Field links = ShareLinkManager.class.getDeclaredField("songLinks");
        links.setAccessible(true);
        Object link = ((Map<?, ?>) links.get(ShareLinkManager.getInstance())).get(songLink);
        // The expiration Calendar is changed in place, so moving it back seven hours puts the live
        // link past its six-hour window.
        Field expiration = link.getClass().getDeclaredField("expiration");
        expiration.setAccessible(true);
        ((Calendar) expiration.get(link)).add(Calendar.HOUR, -7);

        assertEquals("SONG NO LONGER EXIST", Web.get("/PlayNextQueue/" + songLink).getString("html"));
        // The page route and the ajax route report a missing song with different texts.
        assertEquals("SONG DOESN'T EXIST", Web.get("/PlayNextQueue/ajax/" + songLink).getString("html"));
        // An unknown code gets the same reply as an expired one.
        assertEquals("SONG DOESN'T EXIST", Web.get("/PlayNextQueue/ajax/ZZZZZ").getString("html"));
    }
}
