/*
 * Opens the settings and user-management windows on the Swing event thread, clicks their buttons
 * in code, and then checks what the account stores and the settings file hold afterwards. A
 * one-element array passes each window out of its lambda so later steps can keep using it. A
 * subclass captures the user-management window's messages so the test can count them. The XML file
 * filter is checked on its own.
 */
package rennoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.ini4j.Ini;
import org.junit.Before;
import org.junit.Test;

import rennoren.accounts.GroupStore;
import rennoren.accounts.UserStore;

/**
 * Drives the settings and user management windows as the tray menu opens them. The build points
 * user.home at a temporary folder, so the data directory here is a scratch one.
 */
public class WindowsTest
{
    @Before
    public void setUp()
    {
        // Applies to every test in the class, so in a headless run even the filter test is
        // skipped.
        assumeFalse(GraphicsEnvironment.isHeadless());
        new File(RennoRenApp.dataDirectory).mkdirs();
    }

    @Test
    public void settingsWindowSavesAChangedValue() throws Exception
    {
        // Loaded first so the window's fields start from the stored values.
        Settings.loadSettings();
        final SettingsWindow[] window = new SettingsWindow[1];
        // invokeAndWait returns only after the click handlers have run on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            window[0] = new SettingsWindow(null);
            window[0].setVisible(true);
            window[0].fields.get(Settings.Directive.FOOTER).setText("A new footer");
            window[0].saveButton.doClick();
        });

        // Saving closes the window, so it is no longer displayable.
        assertFalse(window[0].isDisplayable());
        Ini saved = new Ini(new File(RennoRenApp.dataDirectory, "config2.ini"));
        assertEquals("A new footer", saved.get("general", "footer"));
        // Reloading proves the value came from the file, not from memory.
        Settings.loadSettings();
        assertEquals("A new footer", Settings.getSetting(Settings.Directive.FOOTER));
    }

    @Test
    public void userManagementWindowAddsAndDeletesAUserAndAGroup() throws Exception
    {
        // Both stores are made only if no earlier test made them.
        if (RennoRenApp.userStore == null)
        {
            RennoRenApp.groupStore = new GroupStore();
            RennoRenApp.userStore = new UserStore();
        }
        final List<String> messages = new ArrayList<String>();
        final UserManagementWindow[] window = new UserManagementWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            // Collects messages in the list in place of the window's own handling, so the counts
            // below can check them.
            UserManagementWindow w = new UserManagementWindow() {
                @Override
                void showMessage(String message) {
                    messages.add(message);
                }
            };
            window[0] = w;
            w.setVisible(true);
            w.groupNameField.setText("Listeners");
            w.accessBox.setSelected(true);
            w.rateBox.setSelected(true);
            w.addGroupButton.doClick();
            w.usernameField.setText("ann");
            w.fullNameField.setText("Ann Example");
            w.emailField.setText("ann@example.org");
            w.passwordField.setText("secret");
            w.groupBox.setSelectedItem("Listeners");
            w.addUserButton.doClick();
        });

        // No message means both additions went through without complaint.
        assertEquals(new ArrayList<String>(), messages);
        GroupStore groups = new GroupStore();
        assertTrue(groups.getGroup("Listeners").canRate());
        assertFalse(groups.getGroup("Listeners").canDownload());
        assertEquals("Listeners", new UserStore().authenticate("ann", "secret").getGroupName());
        assertNull(new UserStore().authenticate("ann", "wrong"));

        // The group still has ann in it, so deleting it fails with one message and the group
        // stays.
        SwingUtilities.invokeAndWait(() -> {
            select(window[0].groupsTable, "Listeners");
            window[0].deleteGroupButton.doClick();
        });
        assertEquals(1, messages.size());
        assertNotNull(new GroupStore().getGroup("Listeners"));

        // With ann gone, the group deletion adds no message and succeeds. The admin group is
        // untouched.
        SwingUtilities.invokeAndWait(() -> {
            select(window[0].usersTable, "ann");
            window[0].deleteUserButton.doClick();
            select(window[0].groupsTable, "Listeners");
            window[0].deleteGroupButton.doClick();
            window[0].dispose();
        });
        assertEquals(1, messages.size());
        assertNull(new UserStore().getUser("ann"));
        assertNull(new GroupStore().getGroup("Listeners"));
        assertNotNull(new GroupStore().getGroup(GroupStore.ADMIN_GROUP));
    }

    @Test
    public void xmlChooserShowsFoldersAndXmlFilesOnly()
    {
        XmlFileFilter filter = new XmlFileFilter();
        // Folders pass, and the extension check ignores case, so .XML is accepted.
        assertTrue(filter.accept(new File(RennoRenApp.dataDirectory)));
        assertTrue(filter.accept(new File("iTunes Music Library.XML")));
        assertFalse(filter.accept(new File("song.mp3")));
    }

    private static void select(JTable table, String name)
    {
        // The last row whose first column equals name stays selected. With no match, the earlier
        // selection is kept.
        for (int row = 0; row < table.getRowCount(); row++)
        {
            if (name.equals(table.getValueAt(row, 0)))
                table.setRowSelectionInterval(row, row);
        }
    }
}
