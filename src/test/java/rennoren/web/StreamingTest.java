/*
 * Tests replies whose payload is bytes, sent through Web's dispatcher. Song 101 is backed by a.mp3
 * in the test library. Those bytes and that length are what the tests expect from whole and ranged
 * streams, and from the downloads that only a group allowed to download receives. Binary bodies
 * come back as Base64 text that body decodes. One test runs a local HttpServer as the relay and
 * points RennoRenApp.serverDomain at it, then restores the old value, so no later test sends
 * uploads to a stopped server.
 */
package rennoren.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import rennoren.RennoRenApp;
import rennoren.TestLibrary;

/**
 * Replies that carry bytes: streams (whose upload goes to a relay that is absent here), covers,
 * downloads, the connection test and the flash player.
 */
public class StreamingTest {
    /**
     * The file behind song 101. Its length and bytes are the expected values throughout.
     */
    private static final File A = new File(TestLibrary.DIR, "a.mp3");

    @Before
    public void setUp() throws Exception {
        Web.start();
    }

    private static byte[] body(JSONObject reply) {
        // The reply carries binary bodies as Base64 text under "body". An empty string decodes to
        // zero bytes, which is what denied downloads return.
        return Base64.getDecoder().decode(reply.getString("body"));
    }

    @Test
    public void aSongIsStreamedWholeOrByRangeAndKeepsItsCover() throws Exception {
        Web.Browser browser = new Web.Browser();
        JSONObject whole = browser.get("/songs/101.mp3");
        assertEquals(200, whole.getInt("replyCode"));
        assertEquals("a.mp3", whole.getString("fileName"));
        assertEquals(A.length(), whole.getLong("fileSize"));
        assertEquals(A.length(), whole.getLong("length"));
        // Even a whole-file reply carries a full Content-Range. For a 1000-byte file it is "bytes
        // 0-999/1000".
        assertEquals("bytes 0-" + (A.length() - 1) + "/" + A.length(), whole.getString("range"));

        // The third argument to Web.send becomes the Range header. The bounds are inclusive, so
        // 0-99 is 100 bytes.
        JSONObject part = Web.send(browser, "/songs/101.mp3", "bytes=0-99");
        assertEquals(100, part.getLong("length"));
        assertEquals("bytes 0-99/" + A.length(), part.getString("range"));
        // A range whose start (500) lies after its end (9) cannot be satisfied, so the reply is
        // 416.
        assertEquals(416, Web.send(browser, "/songs/101.mp3", "bytes=500-9").getInt("replyCode"));

        JSONObject cover = Web.get("/getAlbumCover/Queen-A%20Night%20at%20the%20Opera.jpeg");
        assertEquals(200, cover.getInt("replyCode"));
        assertEquals("Queen-A Night at the Opera.jpeg", cover.getString("fileName"));
        assertFalse(cover.getInt("fileSize") == 0);
        // No cover exists for this album, so the reply is 404 rather than an empty image.
        assertEquals(404, Web.get("/getAlbumCover/Miles-Kind%20of%20Blue.jpeg").getInt("replyCode"));

        JSONObject unknown = Web.get("/songs/999.mp3");
        assertEquals(200, unknown.getInt("replyCode"));
        // An unknown song still gets 200, but no file is attached.
        assertFalse(unknown.has("fileName"));
    }

    @Test
    public void aStreamAndACoverAreUploadedToTheRelayTheProgramIsConnectedTo() throws Exception {
        // Port 0 lets the system pick a free loopback port. That port is read back when
        // serverDomain is set.
        HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        List<String> uploads = Collections.synchronizedList(new ArrayList<>());
        // The uploads can arrive after dispatch has already replied. The latch counts one per
        // request, so the test waits for both instead of checking at once.
        CountDownLatch both = new CountDownLatch(2);
        relay.createContext("/v2.0.0/upload/", exchange -> {
            // The request body is drained before the reply. A length of -1 sends 200 with no body.
            exchange.getRequestBody().readAllBytes();
            // Each upload is recorded as path plus Content-Type. The path ends in "webtest", the
            // streamId that Web.send puts in every request.
            uploads.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            both.countDown();
        });
        relay.start();
        String serverDomain = RennoRenApp.serverDomain;
        RennoRenApp.serverDomain = "localhost.localdomain:" + relay.getAddress().getPort();
        try {
            // the browser reached the relay as localhost:9000 (Web.send's host)
            assertEquals(200, Web.get("/songs/101.mp3").getInt("replyCode"));
            assertEquals(200, Web.get("/getAlbumCover/Queen-A%20Night%20at%20the%20Opera.jpeg").getInt("replyCode"));
            assertTrue(both.await(20, TimeUnit.SECONDS));
            // The two uploads can arrive in either order. Sorting puts "audio/mpeg" before
            // "image/jpeg", so the comparison is stable.
            uploads.sort(null);
            assertEquals(List.of("/v2.0.0/upload/webtest audio/mpeg", "/v2.0.0/upload/webtest image/jpeg"), uploads);
        } finally {
            RennoRenApp.serverDomain = serverDomain;
            relay.stop(0);
        }
    }

    @Test
    public void aSongIsDownloadedByAGroupAllowedToDownloadOnly() throws Exception {
        JSONObject song = Web.login(Web.ADMIN).get("/downloadSong/101");
        // The admin group may download, so the body is byte-for-byte a.mp3.
        assertArrayEquals(Files.readAllBytes(A.toPath()), body(song));
        assertEquals("application/octet-stream", song.getJSONObject("headers").getString("Content-Type"));
        // The attachment name is built from the song's title, not from the file name a.mp3.
        assertEquals("attachment; filename=\"Bohemian Rhapsody.mp3\"",
            song.getJSONObject("headers").getString("Content-Disposition"));

        // An anonymous browser gets an empty body instead of an error code.
        assertEquals(0, body(Web.get("/downloadSong/101")).length);
    }

    @Test
    public void aPlaylistIsDownloadedAsAZipByAGroupAllowedToDownloadOnly() throws Exception {
        JSONObject zip = Web.login(Web.ADMIN).get("/downloadPlaylist/PL1");
        assertEquals("attachment; filename=\"Favourites.zip\"",
            zip.getJSONObject("headers").getString("Content-Disposition"));
        // The Content-length header must equal the decoded zip's size.
        assertEquals(String.valueOf(body(zip).length), zip.getJSONObject("headers").getString("Content-length"));
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body(zip)))) {
            // Entry names take the form artist/album/track - title.mp3. Only the Queen track is
            // compared, because only its file is a.mp3.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
                if (entry.getName().startsWith("Queen/")) {
                    assertArrayEquals(Files.readAllBytes(A.toPath()), IOUtils.toByteArray(in));
                }
            }
        }
        // Entry order inside the zip is not asserted, so the names are sorted first.
        names.sort(null);
        assertEquals(List.of("Miles/Kind of Blue/01 - So What.mp3",
            "Queen/A Night at the Opera/11 - Bohemian Rhapsody.mp3"), names);

        assertEquals(0, body(Web.get("/downloadPlaylist/PL1")).length);
    }

    @Test
    public void theConnectionTestAndTheFlashPlayerAreSentAsBodies() throws Exception {
        JSONObject test = Web.get("/test");
        assertEquals("ACK\n", new String(body(test), StandardCharsets.UTF_8));

        JSONObject swf = Web.get("/soundmanager2_flash9.swf");
        assertEquals("application/x-shockwave-flash", swf.getJSONObject("headers").getString("Content-Type"));
        // The player is read from the classpath resource. The reply must match it byte for byte
        // and report its length in Content-length.
        try (InputStream resource = getClass().getResourceAsStream("/rennoren/resources/soundmanager2_flash9.swf")) {
            byte[] bytes = IOUtils.toByteArray(resource);
            assertArrayEquals(bytes, body(swf));
            assertEquals(String.valueOf(bytes.length), swf.getJSONObject("headers").getString("Content-length"));
        }
    }
}
