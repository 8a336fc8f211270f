/*
 * Checks login, logout and the managing of groups and users through the web layer, reading each
 * reply as JSON with a replyCode. Web.start runs before each test. A Web.Browser keeps its session
 * cookie across requests, while the static Web.get calls act as an anonymous visitor and are
 * refused admin routes. tearDown puts the anonymous group back, then removes the WebListeners
 * group and the webbob user from RennoRenApp's stores, saving each store. This means a failed test
 * leaves neither of them behind for the next test.
 */
package rennoren.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rennoren.RennoRenApp;

/**
 * Logging in and out, and managing groups and users (user management is on).
 */
public class AccountsWebTest {
    /**
     * Created by groupsAndUsersAreSavedAndDeleted; tearDown removes it only if it still exists.
     */
    private static final String GROUP = "WebListeners";
    private static final String USER = "webbob";

    @Before
    public void setUp() throws Exception {
        Web.start();
    }

    @After
    public void tearDown() {
        Web.restoreAnonymous();
        // The user is removed before the group, matching the web API, where deleteGroup answers
        // 409 while a user is still in the group.
        if (RennoRenApp.userStore.getUser(USER) != null) {
            RennoRenApp.userStore.removeUser(USER);
            RennoRenApp.userStore.save();
        }
        if (RennoRenApp.groupStore.getGroup(GROUP) != null) {
            RennoRenApp.groupStore.removeGroup(GROUP);
            RennoRenApp.groupStore.save();
        }
    }

    @Test
    public void aLoginIsCarriedByTheSessionCookieUntilLogout() throws Exception {
        // A fresh Browser has no login; /authenticate ties one to its cookie.
        Web.Browser browser = new Web.Browser();
        JSONObject login = browser.get("/authenticate", "username", Web.ADMIN, "password", Web.PASSWORD);
        assertEquals(200, login.getInt("replyCode"));
        assertEquals("Authenticated", login.getString("replyMessage"));
        // The Set-Cookie header is the browser's stored cookie with "; Path=/" appended, so
        // browser.cookie holds just the name=value part.
        assertEquals(browser.cookie + "; Path=/", login.getJSONObject("headers").getString("Set-Cookie"));
        // The main page names the logged-in user in its script.
        assertTrue(browser.get("/").getString("html").contains("var username = \"" + Web.ADMIN + "\";"));
        assertEquals(200, browser.get("/getUsers").getInt("replyCode"));

        assertEquals(200, browser.get("/logout").getInt("replyCode"));
        // After logout the same cookie no longer carries the admin login.
        assertEquals(401, browser.get("/getUsers").getInt("replyCode"));

        // A failed login on the same browser does not bring the earlier access back.
        JSONObject wrong = browser.get("/authenticate", "username", Web.ADMIN, "password", "wrong");
        assertEquals(401, wrong.getInt("replyCode"));
        assertEquals(401, browser.get("/getUsers").getInt("replyCode"));
    }

    @Test
    public void adminsListAndReadGroupsAndUsers() throws Exception {
        // Web.login answers a Browser already authenticated as the given user.
        Web.Browser admin = Web.login(Web.ADMIN);
        String groups = admin.get("/getGroups").getJSONArray("groups").toString();
        assertTrue(groups.contains("\"Anonymous\"") && groups.contains("\"Admin\""));
        // Superadmin is not listed, even to an admin.
        assertFalse(groups.contains("Superadmin"));
        assertTrue(admin.get("/getUsers").getJSONArray("users").toList().contains(Web.ADMIN));

        JSONObject group = admin.get("/getGroupData/Admin");
        assertEquals("Admin", group.getString("name"));
        assertTrue(group.getBoolean("isAdmin") && group.getBoolean("canDownload"));
        // A null access_playlists means no restriction, summarised as "All playlists".
        assertTrue(group.isNull("access_playlists"));
        assertEquals("All playlists", group.getString("access_playlists_summary"));

        JSONObject user = admin.get("/getUserData/" + Web.ADMIN);
        assertEquals("Admin", user.getString("group"));
        assertEquals(Web.ADMIN + "@example.com", user.getString("email"));

        // Without a login, each of these reads is refused with 401.
        assertEquals(401, Web.get("/getGroups").getInt("replyCode"));
        assertEquals(401, Web.get("/getGroupData/Admin").getInt("replyCode"));
        assertEquals(401, Web.get("/getUserData/" + Web.ADMIN).getInt("replyCode"));
    }

    @Test
    public void groupsAndUsersAreSavedAndDeleted() throws Exception {
        Web.Browser admin = Web.login(Web.ADMIN);
        // isNew "1" with an empty name_old creates the group, and access_playlists PL2 limits it
        // to that one playlist.
        assertEquals(200, admin.get("/saveGroup", "name_old", "", "name", GROUP, "isNew", "1", "isAnonymous", "0",
            "isAdmin", "0", "hasAccess", "1", "canRate", "1", "canDownload", "0", "access_playlists", "PL2")
            .getInt("replyCode"));
        JSONObject group = admin.get("/getGroupData/" + GROUP);
        assertEquals("[\"PL2\"]", group.getJSONArray("access_playlists").toString());
        // The summary gives the playlist's name, not its id.
        assertEquals("Jazz Only", group.getString("access_playlists_summary"));
        assertTrue(group.getBoolean("canRate"));
        assertFalse(group.getBoolean("canDownload"));

        String[] bob = {"username_old", "", "group", GROUP, "isNew", "1", "username", USER, "fullname", "Bob",
            "email", "bob@example.com", "password", Web.PASSWORD};
        // Saving the same new user a second time gives 409, because the username already exists.
        assertEquals(200, admin.get("/saveUser", bob).getInt("replyCode"));
        assertEquals(409, admin.get("/saveUser", bob).getInt("replyCode"));
        // The group cannot be deleted while webbob belongs to it.
        assertEquals(409, admin.get("/deleteGroup", "group", GROUP).getInt("replyCode"));

        Web.Browser user = Web.login(USER);
        // A plain user may not call saveUser, not even on his own record; saveProfile is how he
        // changes his own data.
        assertEquals(401, user.get("/saveUser", bob).getInt("replyCode"));
        assertEquals(200, user.get("/saveProfile", "username_old", USER, "isNew", "0", "username", USER,
            "fullname", "Bobby", "email", "bobby@example.com", "password", "").getInt("replyCode"));
        // A fresh login shows that the profile change was stored and that the group is unchanged.
        JSONObject profile = Web.login(USER).get("/getUserData/" + USER);
        assertEquals("Bobby", profile.getString("fullname"));
        assertEquals(GROUP, profile.getString("group"));
        assertEquals(401, user.get("/getUserData/" + Web.ADMIN).getInt("replyCode"));
        assertEquals(401, Web.get("/saveProfile", "username_old", USER).getInt("replyCode"));
        // saveProfile with isNew "1" is refused to a plain user, and the store confirms no webbob2
        // was created.
        assertEquals(401, user.get("/saveProfile", "username_old", USER, "isNew", "1", "username", USER + "2",
            "fullname", "Bob", "email", "bob@example.com", "password", Web.PASSWORD).getInt("replyCode"));
        assertEquals(null, RennoRenApp.userStore.getUser(USER + "2"));

        assertEquals(200, admin.get("/deleteUser", "user", USER).getInt("replyCode"));
        // Once the user is deleted, reading him answers 400 rather than 401.
        assertEquals(400, admin.get("/getUserData/" + USER).getInt("replyCode"));
        assertEquals(200, admin.get("/deleteGroup", "group", GROUP).getInt("replyCode"));
        assertFalse(admin.get("/getGroups").getJSONArray("groups").toList().contains(GROUP));
        assertEquals(null, RennoRenApp.groupStore.getGroup(GROUP));
    }

    @Test
    public void aGroupWithoutAccessIsSentToTheLoginPage() throws Exception {
        // Takes access away from anonymous visitors; tearDown's restoreAnonymous gives it back.
        Web.anonymousGroup(false);
        for (String uri : new String[]{"/", "/getPlaylists", "/getRandomSong/PL1", "/downloadSong/101"}) {
            JSONObject reply = Web.get(uri);
            // Each of these routes answers 303 to /login and sends no headers.
            assertEquals(uri, 303, reply.getInt("replyCode"));
            assertEquals("/login", reply.getString("redirect"));
            assertFalse(reply.has("headers"));
        }
        assertNotNull(Web.get("/login").getString("html"));
        // getGenres is not redirected; it answers with an empty records array.
        assertEquals(0, Web.get("/getGenres").getJSONArray("records").length());
        // An admin still reaches the playlists while anonymous access is off.
        assertEquals(200, Web.login(Web.ADMIN).get("/getPlaylists").getInt("replyCode"));
    }
}
