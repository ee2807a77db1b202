// Stand-in for the host program's preferences dialog: lists the plug-ins and opens their option dialogs.
package de.prinonor.powerfolder.ui.preferences;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.ui.PFUIComponent;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PreferencesDialog extends PFUIComponent {

    private JDialog dialog;

    public PreferencesDialog(Controller controller) {
        super(controller);
    }

    /**
     * @return the dialog window (built on first call), parent of the plug-ins' option dialogs.
     */
    public JDialog getDialog() {
        if (dialog == null) {
            dialog = new JDialog((Frame) null, "Preferences", false);
            dialog.setContentPane(buildContent());
            dialog.pack();
            dialog.setLocationRelativeTo(null);
        }
        return dialog;
    }

    public void open() {
        getDialog().setVisible(true);
    }

    private JPanel buildContent() {
        JPanel plugins = new JPanel(new GridLayout(0, 1, 0, 4));
        plugins.setBorder(BorderFactory.createTitledBorder("Plug-ins"));
        for (Plugin plugin : getController().getPluginManager().getPlugins()) {
            if (plugin.hasOptionsDialog()) {
                JButton button = new JButton(plugin.getName() + "...");
                button.setToolTipText(plugin.getDescription());
                button.addActionListener(e -> plugin.showOptionsDialog(this));
                plugins.add(button);
            } else {
                plugins.add(new JLabel(plugin.getName()));
            }
        }

        JButton proxyButton = new JButton("Proxy settings...");
        proxyButton.addActionListener(e -> new HTTPProxySettingsDialog(getController(), dialog)
            .open());
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dialog.setVisible(false));
        JPanel buttons = new JPanel();
        buttons.add(proxyButton);
        buttons.add(closeButton);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(plugins, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        return content;
    }
}
