/*
 * Starts a node with the security plug-in and key pair 0, then works the dialog on the event
 * thread: it sets the two policy combo boxes and clicks the button whose text is the translated OK
 * label. Afterwards it reads the config file back from disk. The boxes are located by find, which
 * walks the dialog content depth-first, so the test relies on the LAN box coming first in that
 * walk.
 */
package de.prinonor.powerfolder.pro.security;

import static org.junit.Assert.assertEquals;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.EncryptionPolicy;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.util.Translation;

import java.awt.Component;
import java.awt.Container;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The security plug-in's options dialog: OK sets both chosen policies and saves them in the
 * config. Its content and buttons are built without a window, so this runs headless.
 */
public class SecurityOptionsDialogTest {

    @Test
    public void okStoresLanAndInternetPolicyInTheConfig() throws Exception {
        try (TestNodes nodes = new TestNodes()) {
            Controller node = SecureNodes.start(nodes, "alpha", 0);
            // SecurityPlugin.getInstance(node) finds the plug-in only because SecureNodes.start
            // listed it in PLUGINS.
            SecurityOptionsDialog dialog = new SecurityOptionsDialog(node,
                SecurityPlugin.getInstance(node));

            SwingUtilities.invokeAndWait(() -> {
                List<Component> boxes = find(dialog.getContent(), JComboBox.class);
                // In the order shown: LAN, then Internet.
                ((JComboBox<?>) boxes.get(0)).setSelectedItem(EncryptionPolicy.NOT_REQUIRED);
                ((JComboBox<?>) boxes.get(1)).setSelectedItem(EncryptionPolicy.REQUIRED);
                // Buttons are matched by their translated text, not by position. If no button
                // carries that text, nothing is clicked and the saved-value asserts fail.
                for (Component button : find((Container) dialog.getButtonBar(), JButton.class)) {
                    if (Translation.get("general.ok").equals(((JButton) button).getText())) {
                        ((JButton) button).doClick();
                    }
                }
            });

            Properties saved = new Properties();
            // The file is read as soon as invokeAndWait returns, with no waiting, so the save
            // triggered by OK must be finished by then. Reading the file rather than getConfig()
            // checks that the policies were saved, not only set.
            try (Reader in = Files.newBufferedReader(node.getConfigFile())) {
                saved.load(in);
            }
            assertEquals("NOT_REQUIRED", saved.getProperty("ENCRYPTION_POLICY_LAN"));
            assertEquals("REQUIRED", saved.getProperty("ENCRYPTION_POLICY_INET"));
        }
    }

    /**
     * Children are visited in getComponents() order, and a component that matches is not searched
     * further. For example, a panel holding [box, panel[box]] yields both boxes, the outer one
     * first.
     */
    private static List<Component> find(Container container, Class<?> type) {
        List<Component> found = new ArrayList<Component>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(child);
            } else if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
