// Stand-in for the host program's configuration loader dialog: asks for a URL and merges the settings found there.
package de.prinonor.powerfolder.ui.dialog;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.swing.JOptionPane;

public class ConfigurationLoaderDialog extends PFUIComponent {

    public ConfigurationLoaderDialog(Controller controller) {
        super(controller);
    }

    /**
     * Asks for the URL of a properties file (modal) and, if one is given, copies its settings
     * into the node's config and saves it. Returns when the dialog is closed.
     */
    public void openAndWait() {
        String url = JOptionPane.showInputDialog(null, "URL of the configuration to load:",
            "Load configuration", JOptionPane.QUESTION_MESSAGE);
        if (StringUtils.isBlank(url)) {
            return;
        }
        Properties loaded = new Properties();
        try {
            URLConnection con = new URL(url.trim()).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            try (InputStream in = con.getInputStream()) {
                loaded.load(in);
            }
        } catch (IOException e) {
            logWarning("Unable to load configuration from " + url + ": " + e);
            DialogFactory.genericDialog(getController(), "Load configuration",
                "Unable to load configuration from " + url + ":\n" + e.getMessage(),
                GenericDialogType.ERROR);
            return;
        }
        getController().getConfig().putAll(loaded);
        getController().saveConfig();
        logInfo("Loaded " + loaded.size() + " settings from " + url);
    }
}
