/*
 * Shows log output in an always-on-top frame that holds a scrolling text pane. The constructor
 * registers the window with Log.attachLogWindow, so each later log event is appended to the pane's
 * styled document through appendText or appendTextWithColor. Both methods share one style, whose
 * foreground is switched to red and back around coloured text.
 */
package rennoren;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.ResourceBundle;

import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jdesktop.layout.GroupLayout;

public class LogWindow extends javax.swing.JFrame
{    
    private StyledDocument logDocument;
    private Style logStyle;
    
    public LogWindow()
    {
        initComponents();
        
        logDocument = (StyledDocument)logPane.getDocument();
        // The style has no parent, so text uses the default foreground until appendTextWithColor
        // sets one.
        logStyle = logDocument.addStyle("StyleName", null);
        
        Image icon = Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("resources/icon_small.png"));
        setIconImage(icon);
        
        // Each LogWindow instance registers its own appender, so two open windows would both
        // receive every event.
        Log.attachLogWindow(this);
    }
    
    public void appendText(String string)
    {
        try
        {
            // Text is inserted at the document's current length, so it always appends, and it
            // takes the style's attributes as they are at this moment.
            logDocument.insertString(logDocument.getLength(), string, logStyle);
        }
        catch (BadLocationException e)
        {
            throw new RuntimeException(e);
        }
     
        // Moving the caret to the end scrolls the pane so the newest text stays in view.
        logPane.setCaretPosition(logPane.getDocument().getLength());
    }
    
    public void appendTextWithColor(String string, boolean red)
    {
        if (red)
        {
            StyleConstants.setForeground(logStyle, Color.RED);
            appendText(string);
            // The style is reset to black rather than to its previous colour, so the next plain
            // append prints in black.
            StyleConstants.setForeground(logStyle, Color.BLACK);
        }
        else
            appendText(string);
    }

    private void initComponents()
    {

        scrollPane = new javax.swing.JScrollPane();
        logPane = new javax.swing.JTextPane();

        ResourceBundle bundle = ResourceBundle.getBundle("rennoren/resources/languages/language");
        setTitle(bundle.getString("LogWindow.title"));
        setAlwaysOnTop(true);
        setName("LogWindow"); // NOI18N

        scrollPane.setName("jScrollPane1"); // NOI18N

        logPane.setName("jTextPane1"); // NOI18N
        scrollPane.setViewportView(logPane);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 618, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(scrollPane, GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }
    
    /**
     * Builds and shows a new window on the event dispatch thread.
     */
    public static void showWindow(String[] args)
    {
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                new LogWindow().setVisible(true);
            }
        });
    }

    private javax.swing.JTextPane logPane;
    private javax.swing.JScrollPane scrollPane;
}
