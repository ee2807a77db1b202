// Stand-in for the host program's wizard panel base: builds its title and content on first display.
package de.prinonor.powerfolder.ui.wizard;

import com.jgoodies.forms.layout.LayoutMap;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.util.UIUtil;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;

import jwf.WizardPanel;

public abstract class PFWizardPanel extends WizardPanel {

    private static final long serialVersionUID = 1L;

    static {
        // The label column of wizard forms, used as "$wlabel" in FormLayout specs.
        if (!LayoutMap.getRoot().columnContainsKey("wlabel")) {
            LayoutMap.getRoot().columnPut("wlabel", "pref");
        }
    }

    private final Controller controller;
    private PFWizard wizard;
    private boolean built;

    protected PFWizardPanel(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }

    protected abstract String getTitle();

    /**
     * Creates the components; called once, before {@link #buildContent()}.
     */
    protected abstract void initComponents();

    /**
     * @return the panel's content, shown under the title; called once.
     */
    protected abstract JComponent buildContent();

    /**
     * Called each time the panel has been shown.
     */
    protected void afterDisplay() {
    }

    @Override
    public boolean validateNext() {
        return true;
    }

    @Override
    public boolean canFinish() {
        return false;
    }

    @Override
    public void finish() {
    }

    /**
     * Builds the panel on its first display, then calls {@link #afterDisplay()}.
     */
    @Override
    public void display() {
        if (!built) {
            built = true;
            initComponents();
            JLabel titleLabel = new JLabel(getTitle());
            UIUtil.setFontStyle(titleLabel, Font.BOLD);
            setLayout(new BorderLayout(0, 10));
            add(titleLabel, BorderLayout.NORTH);
            add(buildContent(), BorderLayout.CENTER);
        }
        afterDisplay();
    }

    /**
     * Lets the wizard enable its buttons as hasNext() and canFinish() now say.
     */
    protected void updateButtons() {
        if (wizard != null) {
            wizard.updateButtons();
        }
    }

    /**
     * @return the wizard showing this panel (offers back() and next()), null before it is shown.
     */
    protected PFWizard getWizard() {
        return wizard;
    }

    /**
     * @return the context of the wizard showing this panel, null before it is shown.
     */
    protected WizardContext getWizardContext() {
        return wizard == null ? null : wizard.getWizardContext();
    }

    protected Border createFewContentBorder() {
        return BorderFactory.createEmptyBorder(3, 3, 3, 3);
    }

    void setWizard(PFWizard wizard) {
        this.wizard = wizard;
    }
}
