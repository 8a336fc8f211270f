package rennoren.web;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.error.Json;
import rennoren.RennoRenApp;
import rennoren.Settings;
import rennoren.TestLibrary;
import rennoren.accounts.Group;
import rennoren.accounts.GroupStore;
import rennoren.accounts.User;
import rennoren.relay.RelayServer;

/**
 * Sends requests to the program as the relay does: a request Json goes through RelayServer.dispatch
 * (its RequestRouter filled by ActionRegistry), and the reply Json comes back with the session
 * cookie it set.
 */
final class Web {
    static final String DESKTOP = "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0";
    static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148";
    static final String ANDROID = "Mozilla/5.0 (Linux; Android 13; Pixel 7) Mobile Safari/537.36";
    static final String ADMIN = "webadmin";
    static final String PASSWORD = "pw";

    private static RelayServer server;
    private static Method dispatch;
    private static Group anonymous;

    private Web() {
    }

    /** One browser: the session cookie it was handed, sent with each later request. */
    static final class Browser {
        String cookie;
        String userAgent = DESKTOP;

        JSONObject get(String uri, String... params) throws Exception {
            return send(this, uri, null, params);
        }
    }

    static synchronized RennoRenApp start() throws Exception {
        RennoRenApp app = TestLibrary.start();
        if (server == null) {
            Constructor<RelayServer> constructor = RelayServer.class.getDeclaredConstructor(RennoRenApp.class);
            constructor.setAccessible(true);
            server = constructor.newInstance(app);
            dispatch = RelayServer.class.getDeclaredMethod("dispatch", Json.class);
            dispatch.setAccessible(true);
        }
        // Other tests in this JVM parse their own options; these tests need user management on.
        if (!"true".equals(Settings.getSetting(Settings.Directive.USER_MANAGEMENT_ENABLED))) {
            Map<Settings.Directive, String> overrides = new HashMap<>();
            overrides.put(Settings.Directive.USER_MANAGEMENT_ENABLED, "true");
            Settings.setOverrides(overrides);
        }
        if (RennoRenApp.userStore.getUser(ADMIN) == null) {
            addUser(ADMIN, GroupStore.ADMIN_GROUP);
        }
        return app;
    }

    static User addUser(String name, String group) {
        User user = new User();
        user.setUsername(name);
        user.setFullName(name + " Tester");
        user.setEmail(name + "@example.com");
        user.setGroupName(group);
        user.setPassword(PASSWORD);
        RennoRenApp.userStore.addUser(user);
        return user;
    }

    /** Anonymous requests, each in a new session. */
    static JSONObject get(String uri, String... params) throws Exception {
        return send(new Browser(), uri, null, params);
    }

    static Browser login(String name) throws Exception {
        Browser browser = new Browser();
        JSONObject reply = browser.get("/authenticate", "username", name, "password", PASSWORD);
        if (reply.getInt("replyCode") != 200 || browser.cookie == null) {
            throw new AssertionError("login failed: " + reply);
        }
        return browser;
    }

    /** RelayServer.dispatch, with the request built as the relay builds it. */
    static JSONObject send(Browser browser, String uri, String range, String... params) throws Exception {
        JSONObject paramJson = new JSONObject();
        for (int i = 0; i < params.length; i += 2) {
            paramJson.put(params[i], params[i + 1]);
        }
        JSONObject headers = new JSONObject().put("user-agent", browser.userAgent);
        if (browser.cookie != null) {
            headers.put("cookie", browser.cookie);
        }
        if (range != null) {
            headers.put("range", range);
        }
        // streamId is not a number, so an upload never meets a request of a relay stand-in that
        // another test may be running on this port.
        JSONObject json = new JSONObject().put("clientId", "1").put("uri", uri).put("params", paramJson)
            .put("headers", headers).put("remoteAddr", "127.0.0.1").put("host", "localhost:9000")
            .put("streamId", "webtest").put("enum_host", "localhost:9000");

        JSONObject reply = new JSONObject((String) dispatch.invoke(server, new Json(json.toString())));
        JSONObject replyHeaders = reply.optJSONObject("headers");
        if (replyHeaders != null && replyHeaders.has("Set-Cookie")) {
            browser.cookie = replyHeaders.getString("Set-Cookie").split(";")[0];
        }
        return reply;
    }

    /** Replaces the Anonymous group (in memory only) until restoreAnonymous. */
    static void anonymousGroup(boolean access, String... playlists) {
        if (anonymous == null) {
            anonymous = RennoRenApp.groupStore.getAnonymousGroup();
        }
        Group group = new Group(GroupStore.ANONYMOUS_GROUP);
        group.setAccess(access);
        if (access) {
            group.setAccessPlaylists(playlists.length == 0 ? null : new ArrayList<>(Arrays.asList(playlists)));
        }
        RennoRenApp.groupStore.addGroup(group);
    }

    static void restoreAnonymous() {
        if (anonymous != null) {
            RennoRenApp.groupStore.addGroup(anonymous);
            anonymous = null;
        }
    }
}
