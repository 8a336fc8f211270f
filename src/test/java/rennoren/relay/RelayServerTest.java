package rennoren.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import rennoren.RennoRenApp;
import rennoren.TestLibrary;

/**
 * RelayServer.start against the relay stand-in (stubs/relay/relay.js), over long polling and then
 * over websockets, with browser requests made to the stand-in. Long polling runs first and both
 * stand-ins stay up to the end: a polling agent keeps its own relay, while a websocket agent that
 * lost its relay would poll whatever serverDomain says by then.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RelayServerTest {
    private static final List<Process> relays = new ArrayList<Process>();

    @BeforeClass
    public static void needNode() throws Exception {
        assumeTrue("stubs/relay/node_modules missing", new File("stubs/relay/node_modules/ws").isDirectory());
        try {
            Process node = new ProcessBuilder("node", "--version").start();
            assumeTrue("node does not answer", node.waitFor(20, TimeUnit.SECONDS) && node.exitValue() == 0);
        } catch (IOException ex) {
            assumeTrue("node missing", false);
        }
    }

    @AfterClass
    public static void stopRelays() throws InterruptedException {
        for (Process relay : relays) {
            relay.destroy();
            relay.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void a_longPolling() throws Exception {
        int port = startAgent(false);
        File log = logOf(port);
        checkRequests(port);
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.contains("websocket refused /v2.0.0/test"));
        assertTrue(text, text.contains("GET /getGenres -> long-poll queue"));
        assertTrue(text, text.contains("longpoll GET takes"));
    }

    @Test
    public void b_websocket() throws Exception {
        int port = startAgent(true);
        // the probe waits for the test message, then the agent opens the dispatcher
        waitFor(logOf(port), "agent websocket connected", 40);
        checkRequests(port);
        String text = new String(Files.readAllBytes(logOf(port).toPath()), "UTF-8");
        assertTrue(text, text.contains("GET /getGenres -> websocket"));
    }

    /**
     * A websocket connection ends, leaving no thread of its own behind, when the relay goes away,
     * and also when the relay can't be reached at all; RelayServer.connect then polls.
     */
    @Test
    public void c_websocketConnectionEnds() throws Exception {
        TestLibrary.start();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        int port = startRelay(true);
        RennoRenApp.serverDomain = "localhost.localdomain:" + port;
        RennoRenApp.protocol = "ws";
        // no request is sent on this connection, so it needs no RelayServer to dispatch with
        final WebSocketConnection connection = new WebSocketConnection(null);
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {
                connection.connect();
            }
        });
        thread.start();
        waitFor(logOf(port), "agent websocket connected", 20);
        Process relay = relays.remove(relays.size() - 1);
        relay.destroy();
        relay.waitFor(10, TimeUnit.SECONDS);
        thread.join(20000);
        assertTrue(connection.isClosed());
        Thread.sleep(1000);
        List<String> left = new ArrayList<String>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("pool-")) {
                left.add(t.getName());
            }
        }
        assertEquals(new ArrayList<String>(), left);

        // nothing listens on that port any more
        WebSocketConnection unreachable = new WebSocketConnection(null);
        unreachable.connect();
        assertTrue(unreachable.isClosed());
    }

    /**
     * A JSON reply and a stream with a range, as a browser asks the relay for them.
     */
    private static void checkRequests(int port) throws Exception {
        HttpURLConnection genres = open(port, "/getGenres");
        assertEquals(200, genres.getResponseCode());
        JSONObject json = new JSONObject(new String(body(genres), "UTF-8"));
        assertEquals(200, json.getInt("replyCode"));
        assertEquals(Arrays.asList("Jazz", "Rock"), json.getJSONArray("records").toList());
        assertTrue(genres.getHeaderField("Set-Cookie").startsWith("rennoren_session="));

        byte[] file = Files.readAllBytes(new File(TestLibrary.DIR, "a.mp3").toPath());
        HttpURLConnection song = open(port, "/songs/101.mp3");
        song.setRequestProperty("Range", "bytes=0-99");
        assertEquals(206, song.getResponseCode());
        assertEquals("bytes 0-99/" + file.length, song.getHeaderField("Content-Range"));
        assertEquals("audio/mpeg", song.getContentType());
        assertArrayEquals(Arrays.copyOf(file, 100), body(song));
    }

    /**
     * Starts a stand-in on a free port (refusing websockets unless asked) and the program's
     * RelayServer on it in a daemon thread; answers the port.
     */
    private static int startAgent(boolean websocket) throws Exception {
        int port = startRelay(websocket);
        final RennoRenApp app = TestLibrary.start();
        RennoRenApp.license = "demo";
        RennoRenApp.serverDomain = "localhost.localdomain:" + port;
        RennoRenApp.protocol = "ws";
        Thread agent = new Thread(new Runnable() {
            @Override public void run() {
                RelayServer.start(app);
            }
        }, "relay-agent-" + port);
        agent.setDaemon(true);
        agent.start();
        return port;
    }

    /**
     * Starts a stand-in on a free port (refusing websockets unless asked); answers the port.
     */
    private static int startRelay(boolean websocket) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<String>(Arrays.asList("node", "stubs/relay/relay.js", "--port", "" + port));
        if (!websocket) {
            command.add("--no-websocket");
        }
        File log = logOf(port);
        relays.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start());
        waitFor(log, "relay stand-in on", 20);
        return port;
    }

    private static File logOf(int port) {
        File log = new File(System.getProperty("java.io.tmpdir"), "rennoren-relay-" + port + ".log");
        log.deleteOnExit();
        return log;
    }

    private static void waitFor(File log, String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        String seen = "";
        while (System.currentTimeMillis() < end) {
            seen = log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
            if (seen.contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no \"" + text + "\" from the stand-in within " + seconds + " s:\n" + seen);
    }

    /**
     * A request to the stand-in; reading waits for the agent, whose long-poll probe takes ~14 s.
     */
    private static HttpURLConnection open(int port, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(60000);
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
