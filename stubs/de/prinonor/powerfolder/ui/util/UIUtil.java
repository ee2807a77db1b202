// Stand-in for the host program's Swing helpers: the window of an event's source, and font styles.
package de.prinonor.powerfolder.ui.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public final class UIUtil {

    private UIUtil() {
    }

    /**
     * @return the window holding the event's source component, or null.
     */
    public static Window getParentWindow(ActionEvent e) {
        Object source = e == null ? null : e.getSource();
        if (source instanceof Window) {
            return (Window) source;
        }
        if (source instanceof Component) {
            return SwingUtilities.getWindowAncestor((Component) source);
        }
        return null;
    }

    /**
     * @param style
     *            a Font style such as Font.BOLD.
     */
    public static void setFontStyle(JComponent component, int style) {
        Font font = component.getFont();
        if (font != null) {
            component.setFont(font.deriveFont(style));
        }
    }
}
