/*
 * Shows a small undecorated frame with an animated wait image and a localized message in one row,
 * sized by pack. Closing it exits the whole application. showWindow creates and displays a new
 * instance on the event dispatch thread.
 */
package rennoren;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class PleaseWaitWindow extends JFrame
{
    public PleaseWaitWindow()
    {
        initComponents();
        // This path is relative to the rennoren package, so it finds the same resources directory
        // as the absolute path used for the wait image.
        Image icon = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("resources/icon_small.png"));
        setIconImage(icon);
    }
    
    private void initComponents()
    {

        iconLabel = new JLabel();
        messageLabel = new JLabel();

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("rennoren/resources/languages/language");
        setTitle(bundle.getString("PleaseWait.title")); // NOI18N
        setForeground(new Color(255, 255, 255));
        setName("PleaseWait"); // NOI18N
        // With no title bar, the title set above is not drawn on the window, and the user cannot
        // close or move the window through decorations.
        setUndecorated(true);

        iconLabel.setIcon(new ImageIcon(getClass().getResource("/rennoren/resources/please_wait.gif"))); // NOI18N
        iconLabel.setName("jLabel1"); // NOI18N

        messageLabel.setFont(new Font("DejaVu Sans", Font.BOLD, 13)); // NOI18N
        messageLabel.setText(bundle.getString("PleaseWait.jLabel2.text")); // NOI18N
        messageLabel.setName("jLabel2"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the image and the message sit side by side with a related gap. The trailing
        // stretchable gap takes any extra width, so both stay left-aligned.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(iconLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(messageLabel)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically the image and the message are bottom-aligned in a trailing parallel group.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(messageLabel)
                    .add(iconLabel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }
    
    /**
     * invokeLater makes construction happen on the event thread even when this is called from main
     * or another thread.
     */
    public static void showWindow(String[] args)
    {
        EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    new PleaseWaitWindow().setVisible(true);
                }
            });
    }

    private JLabel iconLabel;
    private JLabel messageLabel;
}
