// Stand-in for the host program's dialog base: subclasses give title, content and buttons, this shows them.
package de.prinonor.powerfolder.ui.dialog;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public abstract class BaseDialog extends PFUIComponent {

    private JDialog dialog;

    protected BaseDialog(Controller controller) {
        super(controller);
    }

    protected abstract String getTitle();

    protected abstract JComponent getContent();

    protected abstract Component getButtonBar();

    /**
     * @return the dialog window, null while it is not open.
     */
    protected JDialog getDialog() {
        return dialog;
    }

    /**
     * Builds the dialog from title, content and button bar, then shows it (not modal). If it is
     * already open it is brought to front.
     */
    public void open() {
        if (dialog == null) {
            dialog = new JDialog((Frame) null, getTitle(), false);
            JPanel panel = new JPanel(new BorderLayout(0, 10));
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.add(getContent(), BorderLayout.CENTER);
            panel.add(getButtonBar(), BorderLayout.SOUTH);
            dialog.setContentPane(panel);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
        }
        dialog.setVisible(true);
        dialog.toFront();
    }

    /**
     * Closes and disposes the dialog; the next open() builds it again.
     */
    public void close() {
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
        }
    }
}
