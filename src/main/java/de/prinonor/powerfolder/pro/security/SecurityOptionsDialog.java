/*
 * Lets the user choose the encryption policy for LAN connections and for Internet connections, and
 * stores the choice in the security plugin. The panel and the button bar are each built on first
 * request and reused after that. Each combo box offers every EncryptionPolicy value under a
 * readable name. Opening the dialog again copies the plugin's current policies back into the
 * boxes, so choices that were not saved are dropped. OK passes the non-null selections to the
 * plugin, saves and closes; Cancel only closes.
 */
package de.prinonor.powerfolder.pro.security;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.EncryptionPolicy;
import de.prinonor.powerfolder.ui.dialog.BaseDialog;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.Translation;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * Options of the security plugin: the encryption policies for LAN and
 * Internet connections.
 */
public class SecurityOptionsDialog extends BaseDialog {

    private final SecurityPlugin plugin;
    private JComboBox<EncryptionPolicy> lanPolicyBox;
    private JComboBox<EncryptionPolicy> internetPolicyBox;
    private JComponent content;
    private Component buttonBar;

    public SecurityOptionsDialog(Controller controller, SecurityPlugin plugin) {
        super(controller);
        Reject.ifNull(plugin, "Plugin");
        this.plugin = plugin;
    }

    /**
     * Opens the dialog showing the plugin's current policies.
     */
    @Override
    public void open() {
        // The boxes exist only after getContent has built them, so this check avoids null boxes on
        // the first open; getContent selects the policies itself when it builds them.
        if (content != null) {
            showPolicies();
        }
        super.open();
    }

    @Override
    public String getTitle() {
        return Translation.get("exp.security.name");
    }

    @Override
    public JComponent getContent() {
        // Built once; later calls return the same panel, and open() refreshes its selections.
        if (content == null) {
            lanPolicyBox = createPolicyBox();
            internetPolicyBox = createPolicyBox();

            // Columns are label, a 3dlu gap and box, and rows are pair, gap and pair; row advances
            // by 2 to skip the gap row, which puts LAN in row 1 and Internet in row 3.
            FormLayout layout = new FormLayout("p, 3dlu, p", "p, 3dlu, p");
            PanelBuilder builder = new PanelBuilder(layout);
            builder.setDefaultDialogBorder();
            CellConstraints cc = new CellConstraints();
            int row = 1;
            builder.addLabel(Translation.get("exp.security.options.lan"), cc
                .xy(1, row));
            builder.add(lanPolicyBox, cc.xy(3, row));
            row += 2;
            builder.addLabel(Translation.get("exp.security.options.internet"),
                cc.xy(1, row));
            builder.add(internetPolicyBox, cc.xy(3, row));
            content = builder.getPanel();
            // Without this the boxes would show the first enum value instead of the plugin's
            // setting.
            showPolicies();
        }
        return content;
    }

    @Override
    public Component getButtonBar() {
        if (buttonBar == null) {
            JButton okButton = new JButton(Translation.get("general.ok"));
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // getSelectedItem returns Object, hence the cast; a null selection leaves that
                    // plugin policy unchanged.
                    EncryptionPolicy lan = (EncryptionPolicy) lanPolicyBox
                        .getSelectedItem();
                    EncryptionPolicy inet = (EncryptionPolicy) internetPolicyBox
                        .getSelectedItem();
                    if (lan != null) {
                        plugin.setLanPolicy(lan);
                    }
                    if (inet != null) {
                        plugin.setInternetPolicy(inet);
                    }
                    // Called once after both setters, so a single save stores both values.
                    plugin.savePolicies();
                    close();
                }
            });
            JButton cancelButton = new JButton(Translation.get("general.cancel"));
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            });
            buttonBar = ButtonBarFactory.buildCenteredBar(okButton, cancelButton);
        }
        return buttonBar;
    }

    private void showPolicies() {
        lanPolicyBox.setSelectedItem(plugin.getLanPolicy());
        internetPolicyBox.setSelectedItem(plugin.getInternetPolicy());
    }

    private static JComboBox<EncryptionPolicy> createPolicyBox() {
        // Holds all EncryptionPolicy values in their declaration order, and the box models the
        // enum constants themselves, so setSelectedItem in showPolicies matches the plugin's
        // values directly.
        JComboBox<EncryptionPolicy> box = new JComboBox<>(EncryptionPolicy.values());
        box.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list,
                Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                // Only EncryptionPolicy values are replaced by their display name; anything else,
                // such as null for an empty selection, is passed through unchanged.
                return super.getListCellRendererComponent(list,
                    value instanceof EncryptionPolicy
                        ? displayName((EncryptionPolicy) value)
                        : value, index, isSelected, cellHasFocus);
            }
        });
        return box;
    }

    /**
     * @return e.g. "Not required" for NOT_REQUIRED
     */
    static String displayName(EncryptionPolicy policy) {
        // Example: NOT_REQUIRED becomes "not required" here, and the next line makes it "Not
        // required".
        String name = policy.name().replace('_', ' ').toLowerCase();
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
