/*
 * Shows two tabs, one for users and one for groups. Each tab has a read-only table that refresh
 * fills from RennoRenApp.userStore or RennoRenApp.groupStore, a form below it, and add and delete
 * buttons. Each button handler checks the form or the selected row and either refuses through
 * showMessage or changes the store, saves it at once and calls refresh, so the tables and the
 * group choice match the stores again. The Superadmin group and users in it are never listed, so
 * they cannot be chosen for deletion here. All components are created in field initializers, which
 * run before the constructor body calls initComponents.
 */
package rennoren;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import rennoren.accounts.Group;
import rennoren.accounts.GroupStore;
import rennoren.accounts.User;

/**
 * Window listing the users and groups of RennoRenApp.userStore and RennoRenApp.groupStore, with
 * forms to add and buttons to delete them. The Superadmin group and its users are left out, as on
 * the web pages. Every change is saved to the store's file at once.
 */
public class UserManagementWindow extends JFrame
{
    private static final ResourceBundle bundle = ResourceBundle.getBundle("rennoren/resources/languages/language");

    public UserManagementWindow()
    {
        initComponents();
        setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("resources/icon_small.png")));
        // Runs after initComponents because the tables are created there; before that, usersTable
        // and groupsTable are still null.
        refresh();
    }

    private void initComponents()
    {
        setTitle(text("title"));
        setName("userManagementWindow"); // NOI18N
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The groups table's last four columns hold Booleans, and createTable's model reports that
        // type so JTable draws them as check boxes.
        usersTable = createTable(text("username"), text("fullName"), text("group"));
        groupsTable = createTable(text("groupName"), text("admin"), text("access"), text("rate"), text("download"));

        addUserButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addUser();
            }
        });
        deleteUserButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteUser();
            }
        });
        addGroupButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addGroup();
            }
        });
        deleteGroupButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteGroup();
            }
        });

        JTabbedPane tabs = new JTabbedPane();
        // Each inner array is one label and one field; createPanel uses index 0 as the label and
        // index 1 as the field.
        tabs.addTab(text("users"), createPanel(usersTable, new JComponent[][] {
            {new JLabel(text("username")), usernameField},
            {new JLabel(text("fullName")), fullNameField},
            {new JLabel(text("email")), emailField},
            {new JLabel(text("password")), passwordField},
            {new JLabel(text("group")), groupBox}}, addUserButton, deleteUserButton));
        // Check boxes carry their own text, so their rows get empty labels to keep the two columns
        // aligned.
        tabs.addTab(text("groups"), createPanel(groupsTable, new JComponent[][] {
            {new JLabel(text("groupName")), groupNameField},
            {new JLabel(), adminBox},
            {new JLabel(), accessBox},
            {new JLabel(), rateBox},
            {new JLabel(), downloadBox}}, addGroupButton, deleteGroupButton));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(tabs, GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(tabs, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }

    /**
     * Prefixes the key, so text("title") reads UserManagementWindow.title from the bundle, and a
     * missing key throws MissingResourceException. The field initializers below call this, which
     * works because the static bundle is set before any instance exists.
     */
    private static String text(String key)
    {
        return bundle.getString("UserManagementWindow." + key);
    }

    /**
     * A read-only table with single selection; a column of booleans shows as check boxes.
     */
    private static JTable createTable(String... columns)
    {
        // Refusing edits for every cell means the table content changes only through refresh.
        JTable table = new JTable(new DefaultTableModel(columns, 0) {
            public boolean isCellEditable(int row, int column) {
                return false;
            }

            public Class<?> getColumnClass(int column) {
                // The class comes from row 0: with a group row of {name, true, false, ...},
                // columns 1 to 4 report Boolean and render as check boxes; with no rows, every
                // column reports Object.
                return getRowCount() > 0 ? getValueAt(0, column).getClass() : Object.class;
            }
        });
        // Single selection lets the delete handlers act on exactly the one row that getSelectedRow
        // returns.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return table;
    }

    /**
     * Lays out a tab: the table on top, then one row per label and field, then the buttons.
     */
    private static JPanel createPanel(JTable table, JComponent[][] rows, JButton... buttons)
    {
        JPanel panel = new JPanel();
        JScrollPane scrollPane = new JScrollPane(table);
        // The scroll pane prefers 500 by 160 pixels and may grow in both directions with the
        // window.
        scrollPane.setPreferredSize(new Dimension(500, 160));
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        GroupLayout.ParallelGroup labelColumn = layout.createParallelGroup(GroupLayout.LEADING);
        GroupLayout.ParallelGroup fieldColumn = layout.createParallelGroup(GroupLayout.LEADING);
        GroupLayout.SequentialGroup vertical = layout.createSequentialGroup()
            .addContainerGap()
            .add(scrollPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
        // Each row adds a related gap, then its label and field on one baseline; fields stretch in
        // width but keep their preferred height.
        for (JComponent[] row : rows)
        {
            labelColumn.add(row[0]);
            fieldColumn.add(row[1], GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
            vertical.addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(row[0])
                    .add(row[1], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        }

        GroupLayout.SequentialGroup buttonRow = layout.createSequentialGroup();
        GroupLayout.ParallelGroup buttonHeights = layout.createParallelGroup(GroupLayout.BASELINE);
        for (JButton button : buttons)
        {
            // Comparing identity with the first button puts a related gap between buttons only,
            // not before the first; with no buttons, the loop never reads buttons[0].
            if (button != buttons[0])
                buttonRow.addPreferredGap(LayoutStyle.RELATED);
            buttonRow.add(button);
            buttonHeights.add(button);
        }

        // The trailing parallel group right-aligns the button row beneath the table and the form.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(scrollPane, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(labelColumn)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(fieldColumn))
                    .add(buttonRow))
                .addContainerGap())
        );
        // The unrelated gap separates the form from the buttons; only the scroll pane grows
        // vertically.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(vertical
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(buttonHeights)
                .addContainerGap())
        );
        return panel;
    }

    /**
     * Fills the tables and the group choice from the stores.
     */
    private void refresh()
    {
        DefaultTableModel users = (DefaultTableModel)usersTable.getModel();
        // Clearing the rows first means each call rebuilds the table from scratch instead of
        // adding to it.
        users.setRowCount(0);
        for (User user : RennoRenApp.userStore.getUsers().values())
        {
            Group group = user.getGroup();
            // A user whose group is null is still listed; only users in the Superadmin group are
            // skipped.
            if (group != null && group.isSuperadmin())
                continue;
            users.addRow(new Object[] {user.getUsername(), user.getFullName(), user.getGroupName()});
        }

        DefaultTableModel groups = (DefaultTableModel)groupsTable.getModel();
        groups.setRowCount(0);
        // The group choice is rebuilt from the same groups as the table, so the Superadmin name
        // never appears as a choice in addUser.
        groupBox.removeAllItems();
        for (Group group : RennoRenApp.groupStore.getGroups().values())
        {
            if (group.isSuperadmin())
                continue;
            // The order of the values here must match the column order given to createTable.
            groups.addRow(new Object[] {group.getName(), group.isAdmin(), group.hasAccess(), group.canRate(), group.canDownload()});
            groupBox.addItem(group.getName());
        }
    }

    /**
     * Adds a user as the web page's save does for a new one.
     */
    private void addUser()
    {
        String username = usernameField.getText().trim();
        // The username is trimmed but the password is taken as typed, so spaces inside a password
        // count.
        String password = new String(passwordField.getPassword());
        if (username.isEmpty() || password.isEmpty())
        {
            showMessage(text("missingUsername"));
            return;
        }
        // The lookup uses the trimmed name, so " admin1 " is refused when "admin1" exists.
        if (RennoRenApp.userStore.getUser(username) != null)
        {
            showMessage(text("userExists"));
            return;
        }

        User user = new User();
        user.setUsername(username);
        user.setFullName(fullNameField.getText());
        user.setEmail(emailField.getText());
        // With no groups in the choice, getSelectedItem returns null, and that null becomes the
        // group name.
        user.setGroupName((String)groupBox.getSelectedItem());
        user.setPassword(password);
        RennoRenApp.userStore.addUser(user);
        // Saved right after adding, so the file matches the store before the form is cleared.
        RennoRenApp.userStore.save();

        usernameField.setText("");
        fullNameField.setText("");
        emailField.setText("");
        passwordField.setText("");
        refresh();
    }

    private void deleteUser()
    {
        // getSelectedRow returns -1 when nothing is selected; no sorter is installed, so the view
        // row equals the model row.
        int row = usersTable.getSelectedRow();
        if (row < 0)
            return;
        // Column 0 holds the username, which removeUser takes as its key.
        RennoRenApp.userStore.removeUser((String)usersTable.getValueAt(row, 0));
        RennoRenApp.userStore.save();
        refresh();
    }

    /**
     * Adds a group as the web page's save does for a new one. There is no playlist choice here, so
     * a group with access reaches every playlist.
     */
    private void addGroup()
    {
        String name = groupNameField.getText().trim();
        if (name.isEmpty())
        {
            showMessage(text("missingGroupName"));
            return;
        }
        // The Anonymous and Superadmin names are refused even when no such group is in the store,
        // by comparing with GroupStore's constants.
        if (RennoRenApp.groupStore.getGroup(name) != null || name.equals(GroupStore.ANONYMOUS_GROUP)
                || name.equals(GroupStore.SUPERADMIN_GROUP))
        {
            showMessage(text("groupExists"));
            return;
        }

        boolean admin = adminBox.isSelected();
        // Admin implies every right. && binds tighter than ||, so the rate right reads admin ||
        // (access && rateBox); with admin off, access off and rate ticked it is false, and with
        // admin on it is true whatever is ticked.
        boolean access = admin || accessBox.isSelected();
        Group group = new Group(name);
        group.setAdmin(admin);
        group.setAccess(access);
        group.setCanRate(admin || access && rateBox.isSelected());
        group.setCanDownload(admin || access && downloadBox.isSelected());
        // null is stored for a group with access, and an empty list for a group without it.
        group.setAccessPlaylists(access ? null : new ArrayList<String>());
        RennoRenApp.groupStore.addGroup(group);
        RennoRenApp.groupStore.save();

        groupNameField.setText("");
        refresh();
    }

    /**
     * Refuses the Anonymous group and a group that still has users, as the web page does.
     */
    private void deleteGroup()
    {
        int row = groupsTable.getSelectedRow();
        if (row < 0)
            return;
        // The name in column 0 was read from the store by refresh; the Superadmin group is never
        // in the table, so it cannot be chosen here.
        Group group = RennoRenApp.groupStore.getGroup((String)groupsTable.getValueAt(row, 0));
        if (group.isAnonymous())
        {
            showMessage(text("anonymousGroup"));
            return;
        }
        if (group.getUsers().size() > 0)
        {
            showMessage(text("groupHasUsers"));
            return;
        }
        // Removed by name, then saved and refreshed like the other changes.
        RennoRenApp.groupStore.removeGroup(group.getName());
        RennoRenApp.groupStore.save();
        refresh();
    }

    /**
     * Every refusal goes through here.
     */
    void showMessage(String message)
    {
        // The window's own title heads the dialog, which is modal relative to this window.
        JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Assigned in initComponents; refresh and the delete handlers read them, so initComponents
     * must run first.
     */
    JTable usersTable;
    JTable groupsTable;
    /**
     * Each text field prefers a width of 20 columns; createPanel lets the fields stretch wider
     * with the window.
     */
    final JTextField usernameField = new JTextField(20);
    final JTextField fullNameField = new JTextField(20);
    final JTextField emailField = new JTextField(20);
    final JPasswordField passwordField = new JPasswordField(20);
    /**
     * Holds group names as strings; refresh refills it and addUser reads its selection.
     */
    final JComboBox<String> groupBox = new JComboBox<String>();
    final JButton addUserButton = new JButton(text("addUser"));
    final JButton deleteUserButton = new JButton(text("deleteUser"));
    final JTextField groupNameField = new JTextField(20);
    final JCheckBox adminBox = new JCheckBox(text("admin"));
    final JCheckBox accessBox = new JCheckBox(text("access"));
    final JCheckBox rateBox = new JCheckBox(text("rate"));
    final JCheckBox downloadBox = new JCheckBox(text("download"));
    final JButton addGroupButton = new JButton(text("addGroup"));
    final JButton deleteGroupButton = new JButton(text("deleteGroup"));
}
