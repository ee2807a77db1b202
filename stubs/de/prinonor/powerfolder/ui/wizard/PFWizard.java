// Stand-in for the host program's wizard window: a modal dialog showing one panel at a time with Back / Next / Finish / Cancel.
package de.prinonor.powerfolder.ui.wizard;

import de.prinonor.powerfolder.Controller;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jwf.WizardPanel;

public class PFWizard extends JDialog {

    private static final long serialVersionUID = 1L;

    private final WizardContext context = new WizardContext();
    /** The panels Next went through, most recent first; Back returns to them. */
    private final Deque<WizardPanel> previous = new ArrayDeque<>();
    private WizardPanel current;

    private final JPanel contentArea;
    private final JButton backButton;
    private final JButton nextButton;
    private final JButton finishButton;
    private final JButton cancelButton;

    public PFWizard(Controller controller, String title) {
        super((Frame) null, title, true);
        contentArea = new JPanel(new BorderLayout());
        contentArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        backButton = new JButton("< Back");
        backButton.addActionListener(e -> back());
        nextButton = new JButton("Next >");
        nextButton.addActionListener(e -> next());
        finishButton = new JButton("Finish");
        finishButton.addActionListener(e -> finish());
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> close());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(finishButton);
        buttons.add(cancelButton);

        JPanel root = new JPanel(new BorderLayout());
        root.add(contentArea, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);
    }

    public WizardContext getWizardContext() {
        return context;
    }

    /**
     * Shows the wizard with the given first panel. Modal: returns when the wizard is closed. The
     * context attribute "dialog" holds this window.
     */
    public void open(WizardPanel firstPanel) {
        context.setAttribute("dialog", this);
        previous.clear();
        showPanel(firstPanel);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Goes to the panel the current one returns from next(), if its validateNext() agrees.
     */
    public void next() {
        WizardPanel panel = current;
        if (panel == null || !panel.validateNext()) {
            updateButtons();
            return;
        }
        WizardPanel nextPanel = panel.next();
        if (nextPanel == null) {
            updateButtons();
            return;
        }
        previous.push(panel);
        showPanel(nextPanel);
    }

    /**
     * Returns to the panel shown before the current one.
     */
    public void back() {
        if (!previous.isEmpty()) {
            showPanel(previous.pop());
        }
    }

    /**
     * Finishes the current panel and closes the wizard, if the panel can finish.
     */
    public void finish() {
        if (current != null && current.canFinish()) {
            current.finish();
            close();
        }
    }

    public void close() {
        setVisible(false);
        dispose();
    }

    /**
     * Enables the buttons as the current panel says.
     */
    public void updateButtons() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::updateButtons);
            return;
        }
        WizardPanel panel = current;
        backButton.setEnabled(!previous.isEmpty());
        nextButton.setEnabled(panel != null && panel.hasNext());
        finishButton.setEnabled(panel != null && panel.canFinish());
        cancelButton.setEnabled(true);
    }

    private void showPanel(WizardPanel panel) {
        current = panel;
        contentArea.removeAll();
        contentArea.add(panel, BorderLayout.CENTER);
        if (panel instanceof PFWizardPanel) {
            ((PFWizardPanel) panel).setWizard(this);
        }
        panel.display();
        if (current != panel) {
            // display() went on to another panel already
            return;
        }
        updateButtons();
        contentArea.revalidate();
        contentArea.repaint();
        if (isVisible()) {
            Dimension preferred = getPreferredSize();
            setSize(Math.max(getWidth(), preferred.width),
                Math.max(getHeight(), preferred.height));
        }
    }
}
