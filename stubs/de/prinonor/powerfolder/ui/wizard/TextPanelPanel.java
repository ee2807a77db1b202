// Stand-in for the host program's text wizard panel: a last step that only shows a text.
package de.prinonor.powerfolder.ui.wizard;

import de.prinonor.powerfolder.Controller;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import jwf.WizardPanel;

public class TextPanelPanel extends PFWizardPanel {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final String text;
    private final boolean finishable;

    /**
     * @param finishable
     *            true if Finish is enabled on this panel.
     */
    public TextPanelPanel(Controller controller, String title, String text, boolean finishable) {
        super(controller);
        this.title = title;
        this.text = text;
        this.finishable = finishable;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public WizardPanel next() {
        return null;
    }

    @Override
    public boolean canFinish() {
        return finishable;
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected void initComponents() {
    }

    @Override
    protected JComponent buildContent() {
        JTextArea area = new JTextArea(text, 4, 40);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setBorder(createFewContentBorder());
        return area;
    }
}
