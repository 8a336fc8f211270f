/*
 * Shows a modal, always-on-top dialog with a localized message, the given changelog in a read-only
 * scrolling area, a button that opens the project website in the default browser, and a close
 * button. Both the close button and the window's close box lead to onClose. onClose disposes the
 * dialog and, when the constructor was told the upgrade is mandatory, calls app.exitApp(). If the
 * browser cannot be opened, the URL is shown in an error message instead.
 */
package rennoren;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Modal dialog telling that a newer version exists, with its changelog and a button to the website.
 * When the upgrade is mandatory, closing the dialog ends the program.
 */
public class UpgradeDialog extends JDialog
{
    /**
     * Used both as the browse target and as the text shown when the browser cannot be opened, so
     * the two always match.
     */
    private static final String WEBSITE = "http://musicstream.example";

    public UpgradeDialog(Frame parent, RennoRenApp app, boolean mandatory, String changelog)
    {
        // Instance field initializers, including bundle, run right after this call, so bundle is
        // ready when initComponents reads it.
        super(parent);
        this.app = app;
        // mandatory must be set before initComponents, which reads it to build the message text.
        this.mandatory = mandatory;
        initComponents();
        // changelogArea exists only after initComponents, so the text is set afterwards; moving
        // the caret to 0 makes the scroll pane start at the top of the text.
        changelogArea.setText(changelog);
        changelogArea.setCaretPosition(0);
        // As in AboutDialog: with a null parent the owner is Swing's hidden shared frame.
        Image icon = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("resources/icon_small.png"));
        ((Frame)getOwner()).setIconImage(icon);
    }

    private void initComponents()
    {
        JLabel messageLabel = new JLabel();
        JLabel changelogLabel = new JLabel();
        JScrollPane scrollPane = new JScrollPane();
        changelogArea = new JTextArea();
        JButton websiteButton = new JButton();
        JButton closeButton = new JButton();

        setTitle(bundle.getString("UpgradeDialog.title"));
        setAlwaysOnTop(true);
        // Making a modal dialog visible blocks the caller until the dialog is hidden or disposed.
        setModal(true);
        setName("upgradeDialog"); // NOI18N
        // Closing the window goes through onClose, so a mandatory upgrade cannot be skipped.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                onClose();
            }
        });

        String message = bundle.getString("UpgradeDialog.message");
        // The mandatory notice is appended, after one space, to the base message from the same
        // bundle.
        if (mandatory)
            message += " " + bundle.getString("UpgradeDialog.mandatory");
        messageLabel.setText(message);
        changelogLabel.setText(bundle.getString("UpgradeDialog.changelog"));

        changelogArea.setEditable(false);
        changelogArea.setLineWrap(true);
        // Wrapping at word boundaries keeps long changelog lines inside the area's width, so the
        // text only scrolls vertically.
        changelogArea.setWrapStyleWord(true);
        changelogArea.setName("changelogArea"); // NOI18N
        scrollPane.setViewportView(changelogArea);

        websiteButton.setText(bundle.getString("UpgradeDialog.websiteButton.text"));
        websiteButton.setName("websiteButton"); // NOI18N
        websiteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openWebsite();
            }
        });

        closeButton.setText(bundle.getString("UpgradeDialog.closeButton.text"));
        closeButton.setName("closeButton"); // NOI18N
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onClose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The scroll pane prefers 480 pixels of width and may grow without limit, and the trailing
        // group right-aligns the two buttons.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(messageLabel)
                    .add(changelogLabel)
                    .add(scrollPane, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(websiteButton)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(closeButton)))
                .addContainerGap())
        );
        // Vertically the scroll pane prefers 240 pixels and takes any extra height, so the labels
        // stay on top and the buttons at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(messageLabel)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(changelogLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(websiteButton)
                    .add(closeButton))
                .addContainerGap())
        );

        pack();
    }

    private void openWebsite()
    {
        try
        {
            // Desktop.getDesktop and browse throw UnsupportedOperationException where desktop
            // browsing is not supported, and browse throws IOException when no browser can be
            // launched; all of these land in the catch below.
            Desktop.getDesktop().browse(new URI(WEBSITE));
        }
        catch (URISyntaxException | IOException | UnsupportedOperationException ex)
        {
            // The URL is shown so the user can open it by hand.
            JOptionPane.showMessageDialog(
                    this,
                    bundle.getString("THE_BROWSER_COULDN'T_BE_OPENED_AUTOMATICALLY._") + bundle.getString("PLEASE_OPEN_IT_YOURSELF_AND_GO_TO_THIS_URL") + "\n\n" + WEBSITE,
                    bundle.getString("COULD_NOT_OPEN_BROWSER"),
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * A mandatory upgrade leaves no way to go on with this version: closing ends the program.
     */
    private void onClose()
    {
        // Disposing comes first, so for a mandatory upgrade the dialog is gone before exitApp
        // runs; an optional upgrade only closes the dialog.
        dispose();
        if (mandatory)
            app.exitApp();
    }

    private final ResourceBundle bundle = ResourceBundle.getBundle("rennoren/resources/languages/language");
    /**
     * Read only by onClose, to end the program.
     */
    private final RennoRenApp app;
    private final boolean mandatory;
    private JTextArea changelogArea;
}
