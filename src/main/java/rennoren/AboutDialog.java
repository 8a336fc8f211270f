/*
 * Builds a modal, always-on-top, non-resizable About dialog that shows a medium icon, the product
 * name with the caller's version string, a website label and a close button. The constructor
 * stores the version before calling initComponents, because initComponents reads versionText to
 * build the version label. It then sets the small icon on the owning frame. The close button's
 * listener disposes the dialog.
 */
package rennoren;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class AboutDialog extends JDialog 
{
    /**
     * The parent must be a Frame, because the constructor later casts getOwner() back to Frame to
     * set its icon.
     */
    public AboutDialog(Frame parent, String version)
    {
        super(parent);
        // Must come before initComponents; otherwise the label would read "rennoRen null", since
        // string concatenation turns a null reference into "null".
        versionText = version;
        initComponents();
        // This path is relative to the rennoren package, so it resolves to the same resources
        // directory as the absolute path used for the medium icon. The icon goes on the owner
        // frame, not on the dialog.
        Image icon = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("resources/icon_small.png"));
        ((Frame)getOwner()).setIconImage(icon);
    }

    private void initComponents()
    {

        JLabel imageLabel = new JLabel();
        closeButton = new JButton();
        versionLabel = new JLabel();
        websiteLabel = new JLabel();

        // The title and the close-button text come from the language bundle. The version and
        // website texts are not localized.
        ResourceBundle bundle = ResourceBundle.getBundle("rennoren/resources/languages/language");
        setTitle(bundle.getString("ABOUT"));
        setAlwaysOnTop(true);
        setModal(true);
        setName("aboutBox"); // NOI18N
        setResizable(false);

        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setIcon(new ImageIcon(getClass().getResource("/rennoren/resources/icon_medium.png"))); // NOI18N
        imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        imageLabel.setName("imageLabel"); // NOI18N

        closeButton.setText(bundle.getString("RennoRenAboutBox.closeBtn.text")); // NOI18N
        closeButton.setName("closeBtn"); // NOI18N
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCloseClicked(evt);
            }
        });

        versionLabel.setFont(new Font("DejaVu Sans", Font.BOLD, 18));
        versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        versionLabel.setText("rennoRen " + versionText);
        versionLabel.setName("jLabel1"); // NOI18N

        websiteLabel.setHorizontalAlignment(SwingConstants.CENTER);
        websiteLabel.setText("http://musicstream.example");
        websiteLabel.setName("jLabel10"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally all four components share one column between container gaps. The labels can
        // stretch from their default size up to Short.MAX_VALUE, so their centred text stays
        // centred as the width grows.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, closeButton)
                    .add(websiteLabel, GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, versionLabel, GroupLayout.DEFAULT_SIZE, 492, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, imageLabel, GroupLayout.DEFAULT_SIZE, 492, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically, the stretchable gap before the close button takes any extra height and
        // pushes the button to the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(imageLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(versionLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(websiteLabel)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(closeButton)
                .addContainerGap())
        );

        // pack sizes the dialog from the layout's preferred sizes; without it the non-resizable
        // dialog would keep its initial zero size.
        pack();
    }

    /**
     * Disposing hides the dialog, which also ends the modal wait of whoever showed it.
     */
    private void onCloseClicked(ActionEvent evt) { dispose(); }

    private String versionText;
    private JButton closeButton;
    private JLabel versionLabel;
    private JLabel websiteLabel;
}
