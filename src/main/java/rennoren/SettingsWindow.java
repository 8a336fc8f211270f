/*
 * Builds one labelled text field per settings directive and remembers the text each field first
 * showed. On Save, only the edited values go to Settings.putSetting, then Settings.saveSettings
 * writes them and the window is disposed. Cancel or the close box disposes the window with nothing
 * put or saved. The fields and shownValues maps are filled together in initComponents and read
 * together in onSaveClicked, both keyed by directive.
 */
package rennoren;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Window with one field per settings directive, labelled with the directive's ini key. Save writes
 * the changed values to the settings file and closes the window.
 */
public class SettingsWindow extends JFrame
{
    /**
     * Loaded once for the class; the title and button texts come from it by key, so a missing key
     * throws MissingResourceException while the window is being built.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("rennoren/resources/languages/language");

    /**
     * The tray menu passes the app; the window itself has no use for it.
     */
    public SettingsWindow(RennoRenApp app)
    {
        initComponents();
        // The path is relative to this class's package, so the icon is looked up as
        // rennoren/resources/icon_small.png on the class path.
        setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("resources/icon_small.png")));
    }

    private void initComponents()
    {
        saveButton = new JButton();
        JButton cancelButton = new JButton();

        setTitle(bundle.getString("SettingsWindow.title"));
        setName("settingsWindow"); // NOI18N
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        GroupLayout.ParallelGroup labelColumn = layout.createParallelGroup(GroupLayout.LEADING);
        GroupLayout.ParallelGroup fieldColumn = layout.createParallelGroup(GroupLayout.LEADING);
        // The label and field columns collect every label and field for the horizontal layout,
        // while rows stacks one baseline-aligned pair per directive, top to bottom, for the
        // vertical layout.
        GroupLayout.SequentialGroup rows = layout.createSequentialGroup().addContainerGap();

        // One row per directive. A missing value shows as an empty field.
        for (Settings.Directive directive : Settings.Directive.copyValues())
        {
            String value = Settings.getSetting(directive);
            JLabel label = new JLabel(directive.getKey());
            JTextField field = new JTextField(value == null ? "" : value, 25);
            field.setName(directive.getKey());
            fields.put(directive, field);
            // Stores the text as shown, so a directive with no value is recorded as an empty
            // string and stays unsaved if its field is left empty.
            shownValues.put(directive, field.getText());

            labelColumn.add(label);
            fieldColumn.add(field, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
            // fields already holds this directive, so its size exceeds one on every row but the
            // first; the gap therefore goes only between rows.
            if (fields.size() > 1)
                rows.addPreferredGap(LayoutStyle.RELATED);
            rows.add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(label)
                    .add(field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        }

        saveButton.setText(bundle.getString("SettingsWindow.saveButton.text"));
        saveButton.setName("saveButton"); // NOI18N
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onSaveClicked();
            }
        });

        cancelButton.setText(bundle.getString("SettingsWindow.cancelButton.text"));
        cancelButton.setName("cancelButton"); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        // The trailing parallel group right-aligns the Save and Cancel pair under the two columns,
        // and fields stretch in width with the window.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(layout.createSequentialGroup()
                        .add(labelColumn)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(fieldColumn))
                    .add(layout.createSequentialGroup()
                        .add(saveButton)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(cancelButton)))
                .addContainerGap())
        );
        // After the last row, an unrelated gap that may stretch to Short.MAX_VALUE takes any extra
        // height, which keeps the buttons at the bottom edge.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(rows
                .addPreferredGap(LayoutStyle.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(saveButton)
                    .add(cancelButton))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Only the fields the user changed are put, so a value shown from a command-line override is
     * not written to the file unless it was edited.
     */
    private void onSaveClicked()
    {
        for (Map.Entry<Settings.Directive, JTextField> entry : fields.entrySet())
        {
            String value = entry.getValue().getText();
            // Compares with the first-shown text: a value edited and then typed back counts as
            // unchanged, while clearing a shown value puts an empty string.
            if (!value.equals(shownValues.get(entry.getKey())))
                Settings.putSetting(entry.getKey(), value);
        }

        // Runs even when nothing changed; the puts above come first so that this save includes
        // them.
        Settings.saveSettings();
        dispose();
    }

    /**
     * EnumMap iterates in the declaration order of the directives, so the puts on Save happen in
     * that order.
     */
    final Map<Settings.Directive, JTextField> fields = new EnumMap<Settings.Directive, JTextField>(Settings.Directive.class);
    private final Map<Settings.Directive, String> shownValues = new EnumMap<Settings.Directive, String>(Settings.Directive.class);
    JButton saveButton;
}
