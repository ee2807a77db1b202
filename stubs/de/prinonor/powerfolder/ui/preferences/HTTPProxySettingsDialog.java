// Stand-in for the host program's proxy settings dialog: edits HTTP_PROXY_HOST and HTTP_PROXY_PORT in the config.
package de.prinonor.powerfolder.ui.preferences;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HTTPProxySettingsDialog extends PFUIComponent {

    private static final String HOST_KEY = "HTTP_PROXY_HOST";
    private static final String PORT_KEY = "HTTP_PROXY_PORT";

    private final Window parent;

    public HTTPProxySettingsDialog(Controller controller) {
        this(controller, null);
    }

    public HTTPProxySettingsDialog(Controller controller, Window parent) {
        super(controller);
        this.parent = parent;
    }

    /**
     * Shows the dialog (modal). OK stores host and port (blank host = no proxy) and saves the
     * config.
     */
    public void open() {
        Properties config = getController().getConfig();
        JTextField hostField = new JTextField(config.getProperty(HOST_KEY, ""), 20);
        JTextField portField = new JTextField(config.getProperty(PORT_KEY, ""), 6);

        JDialog dialog = new JDialog(parent, "Proxy settings", Dialog.ModalityType.APPLICATION_MODAL);
        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
        fields.add(new JLabel("HTTP proxy host:"));
        fields.add(hostField);
        fields.add(new JLabel("HTTP proxy port:"));
        fields.add(portField);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            String host = hostField.getText().trim();
            String port = portField.getText().trim();
            if (!port.isEmpty() && !isPort(port)) {
                JOptionPane.showMessageDialog(dialog, "Not a port number: " + port,
                    "Proxy settings", JOptionPane.ERROR_MESSAGE);
                return;
            }
            store(config, HOST_KEY, host);
            store(config, PORT_KEY, port);
            getController().saveConfig();
            logInfo("HTTP proxy set to " + (host.isEmpty() ? "none" : host + ":" + port));
            dialog.dispose();
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    private static void store(Properties config, String key, String value) {
        if (value.isEmpty()) {
            config.remove(key);
        } else {
            config.setProperty(key, value);
        }
    }

    private static boolean isPort(String text) {
        try {
            int port = Integer.parseInt(text);
            return port > 0 && port < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
