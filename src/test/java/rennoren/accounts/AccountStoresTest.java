/*
 * Checks that groups and users survive a save and a fresh load, and that password hashes are
 * salted while old unsalted SHA-1 hashes still match.
 */
package rennoren.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import rennoren.RennoRenApp;

public class AccountStoresTest {

    @Test
    public void groupsAndUsersAreSavedAndReadBack() {
        new File(RennoRenApp.dataDirectory).mkdirs();
        GroupStore groups = new GroupStore();
        // Shares this store only if none is set yet; the additions go through the local groups
        // either way.
        if (RennoRenApp.groupStore == null) {
            RennoRenApp.groupStore = groups;
        }
        Group friends = new Group("Friends");
        friends.setAccess(true);
        friends.setCanRate(true);
        friends.setAccessPlaylists(Arrays.asList("PL1", "PL2"));
        groups.addGroup(friends);
        // Writes to disk, so the new stores created below read the group back from the file.
        groups.save();

        UserStore users = new UserStore();
        User ann = new User();
        ann.setUsername("ann");
        ann.setFullName("Ann Smith");
        ann.setEmail("ann@example.com");
        ann.setGroupName("Friends");
        ann.setPassword("s3cret");
        users.addUser(ann);
        users.save();
        // The finally block removes ann and Friends even when an assertion fails, so later runs
        // start without them.
        try {
            Group read = new GroupStore().getGroup("Friends");
            assertTrue(read.hasAccess());
            assertTrue(read.canRate());
            assertFalse(read.isAdmin());
            assertFalse(read.canDownload());
            assertEquals(Arrays.asList("PL1", "PL2"), read.getAccessPlaylists());
            // The defaults: Anonymous unrestricted, Admin may download; Superadmin is never saved.
            GroupStore reread = new GroupStore();
            assertNull(reread.getAnonymousGroup().getAccessPlaylists());
            assertTrue(reread.getGroup(GroupStore.ADMIN_GROUP).canDownload());
            // Order: the defaults first, then saved groups, with Superadmin last.
            assertEquals("[Anonymous, Admin, Friends, Superadmin]", reread.getGroups().keySet().toString());

            UserStore readUsers = new UserStore();
            User readAnn = readUsers.authenticate("ann", "s3cret");
            assertNotNull(readAnn);
            assertEquals("Ann Smith", readAnn.getFullName());
            assertEquals("ann@example.com", readAnn.getEmail());
            assertEquals("Friends", readAnn.getGroupName());
            // A wrong password and an unknown user both give null.
            assertNull(readUsers.authenticate("ann", "wrong"));
            assertNull(readUsers.authenticate("nobody", "s3cret"));
        } finally {
            users.removeUser("ann");
            users.save();
            groups.removeGroup("Friends");
            groups.save();
        }
    }

    @Test
    public void passwordsAreSaltedAndOldUnsaltedOnesStillMatch() {
        User ann = new User();
        ann.setPassword("s3cret");
        User bob = new User();
        bob.setPassword("s3cret");
        // The same password gives different hashes, so each setPassword must use its own salt.
        assertNotEquals(ann.getPasswordHash(), bob.getPasswordHash());
        assertTrue(ann.checkPassword("s3cret") && bob.checkPassword("s3cret"));
        assertFalse(ann.checkPassword("wrong"));

        // users.json of older versions: the SHA-1 of the password in hexadecimal
        User old = new User();
        old.setPasswordHash("fee012875a57eb24a84ae61560c35d638c5c57e1");
        assertTrue(old.checkPassword("s3cret"));
        assertFalse(old.checkPassword("wrong"));
    }
}
