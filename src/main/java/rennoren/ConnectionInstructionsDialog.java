/*
 * Shows a non-resizable, always-on-top window whose HTML text gives the user's streaming URL,
 * built from RennoRenApp.license, plus a tray hint when the caller reports a tray and a checkbox
 * for not showing the window again. The checkbox starts as the inverse of the
 * SHOW_INSTRUCTIONS_DIALOG setting. OK writes that setting back and saves it only when it changed.
 * Clicked links open in the desktop browser, falling back to an error dialog that shows the URL.
 */
package rennoren;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class ConnectionInstructionsDialog extends JFrame
{
    private static final ResourceBundle languageBundle = ResourceBundle.getBundle("rennoren/resources/languages/language");
    
    public ConnectionInstructionsDialog(boolean trayAvailable)
    {    
        initComponents();
        
        // The checkbox means "do not show", so it is ticked whenever the setting is anything but
        // the exact string "true", for example "false" or "TRUE".
        doNotShowAgainCheckBox.setSelected(!Settings.getSetting(Settings.Directive.SHOW_INSTRUCTIONS_DIALOG).equals("true"));
        
        String startMessage = "This is your URL to stream your music:  <a href=\"http://" + RennoRenApp.license + ".musicstream.example\">" + "http://" + RennoRenApp.license + ".musicstream.example</a>";
        if(trayAvailable)
            startMessage += "<br>\n<br>\n" + languageBundle.getString("CLICK_ON_THE_TRAY_ICON_FOR_MORE_OPTIONS");
        
        startMessage+="</div>";
        
        instructionsPane.setText(startMessage);
        
        // Only ACTIVATED events, which are clicks, open the browser; hover ENTERED and EXITED
        // events are ignored.
        instructionsPane.addHyperlinkListener(new HyperlinkListener()
        {
            public void hyperlinkUpdate(HyperlinkEvent e)
            {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                {
                    try
                    {
                        // The URL is turned into a URI because Desktop.browse takes one. A URI
                        // syntax error or an I/O failure leads to the message below, which shows
                        // the URL so the user can open it by hand.
                        Desktop.getDesktop().browse(new URI(e.getURL().toString()));
                    }
                    catch (URISyntaxException | IOException ex)
                    {
                        JOptionPane.showMessageDialog(
                                null,
                                languageBundle.getString("THE_BROWSER_COULDN'T_BE_OPENED_AUTOMATICALLY._") + languageBundle.getString("PLEASE_OPEN_IT_YOURSELF_AND_GO_TO_THIS_URL") + "\n\n" + e.getURL().toString(),
                                languageBundle.getString("COULD_NOT_OPEN_BROWSER"),
                                JOptionPane.ERROR_MESSAGE
                        );
                    }
                }
            }
        });
    }
    
    /**
     * Every call, including setVisible(false), first centres the window on screen, since a null
     * argument to setLocationRelativeTo means the screen.
     */
    @Override
    public void setVisible(boolean visible)
    {
        setLocationRelativeTo(null);
        super.setVisible(visible);
    }
    
    private void initComponents()
    {
        instructionsPane = new JEditorPane();
        doNotShowAgainCheckBox = new JCheckBox();
        okButton = new JButton();

        ResourceBundle bundle = ResourceBundle.getBundle("rennoren/resources/languages/language");
        setTitle(bundle.getString("ConnectionInstructions.title")); // NOI18N
        setAlwaysOnTop(true);
        setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("resources/icon_small.png")));
        setResizable(false);

        instructionsPane.setEditable(false);
        instructionsPane.setContentType("text/html"); // NOI18N
        instructionsPane.setFont(new Font("Arial", Font.PLAIN, 11)); // NOI18N

        doNotShowAgainCheckBox.setText(bundle.getString("ConnectionInstructions.checkbox.text")); // NOI18N

        okButton.setText(bundle.getString("ConnectionInstructions.OKButton.text")); // NOI18N
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                onOkClicked(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The OK button sits after a fixed 364-pixel gap with a fixed 72-pixel width. The
        // instructions pane starts at 782 pixels wide and may stretch.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(364, 364, 364)
                        .add(okButton, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(doNotShowAgainCheckBox))
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(instructionsPane, GroupLayout.DEFAULT_SIZE, 782, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically the pane is fixed at 134 pixels, and the stretchable gap above the checkbox
        // takes any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(instructionsPane, GroupLayout.PREFERRED_SIZE, 134, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(doNotShowAgainCheckBox)
                .add(7, 7, 7)
                .add(okButton)
                .addContainerGap())
        );

        pack();
    }

    private void onOkClicked(ActionEvent evt)
    {
        // The setting is written and saved only when the checkbox disagrees with it, so an
        // unchanged choice costs no save.
        String showInstructionsDialog = Settings.getSetting(Settings.Directive.SHOW_INSTRUCTIONS_DIALOG);
        
        /* If the setting doesn't match the current status */
        if(doNotShowAgainCheckBox.isSelected() && showInstructionsDialog.equals("true") || !doNotShowAgainCheckBox.isSelected() && !showInstructionsDialog.equals("true"))
        {
            // A ticked box stores "false" and an unticked one stores "true". For example,
            // unticking the box when the setting is "false" stores "true".
            Settings.putSetting(Settings.Directive.SHOW_INSTRUCTIONS_DIALOG, doNotShowAgainCheckBox.isSelected() ? "false" : "true");
            Settings.saveSettings();
        }
        
        // The window is only hidden, not disposed, so the same instance keeps its checkbox state
        // if it is shown again.
        setVisible(false);
    }

    // Variables declaration - do not modify
    private JButton okButton;
    private JCheckBox doNotShowAgainCheckBox;
    private JEditorPane instructionsPane;
    // End of variables declaration

}
