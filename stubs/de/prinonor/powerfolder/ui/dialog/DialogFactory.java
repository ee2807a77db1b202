// Stand-in for the host program's dialog factory: shows a message box, or only logs it without a display.
package de.prinonor.powerfolder.ui.dialog;

import de.prinonor.powerfolder.Controller;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class DialogFactory {

    private static final Logger LOG = Logger.getLogger(DialogFactory.class.getName());

    private DialogFactory() {
    }

    /**
     * Shows the message in a message box. Off the event dispatch thread the box is shown later
     * and this returns at once. Without a display or UI the message is only logged.
     */
    public static void genericDialog(Controller controller, String title, String message,
        GenericDialogType type)
    {
        LOG.log(type == GenericDialogType.ERROR ? Level.SEVERE : Level.WARNING,
            title + ": " + message);
        if (GraphicsEnvironment.isHeadless() || !controller.isUIEnabled()) {
            return;
        }
        Runnable show = () -> JOptionPane.showMessageDialog(null, message, title,
            type.getMessageType());
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }
}
