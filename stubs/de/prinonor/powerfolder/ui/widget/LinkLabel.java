// Stand-in for the host program's link label: a label that opens its URL in the browser when clicked.
package de.prinonor.powerfolder.ui.widget;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;
import de.prinonor.powerfolder.util.StringUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class LinkLabel extends PFUIComponent {

    private final JLabel label;
    private final String url;

    public LinkLabel(Controller controller, String text, String url) {
        super(controller);
        this.url = url;
        label = new JLabel("<html><u>" + text + "</u></html>");
        label.setForeground(Color.BLUE);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.setToolTipText(url);
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                openURL();
            }
        });
    }

    public JComponent getUIComponent() {
        return label;
    }

    public void setVisible(boolean visible) {
        label.setVisible(visible);
    }

    /**
     * Shows the link in a larger font.
     */
    public void convertToBigLabel() {
        Font font = label.getFont();
        if (font != null) {
            label.setFont(font.deriveFont(font.getSize2D() + 2f));
        }
    }

    private void openURL() {
        if (StringUtils.isBlank(url)) {
            return;
        }
        if (!Desktop.isDesktopSupported()
            || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            logWarning("No browser available to open " + url);
            return;
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
            logWarning("Unable to open " + url + ": " + e);
        }
    }
}
