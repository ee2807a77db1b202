// Stand-in for the wizard framework's panel: one step of a wizard, asked by the wizard where to go next.
package jwf;

import javax.swing.JPanel;

public abstract class WizardPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Called by the wizard each time this panel is shown.
     */
    public void display() {
    }

    /**
     * @return true if the Next button is enabled.
     */
    public abstract boolean hasNext();

    /**
     * @return true if the wizard may go on to {@link #next()}.
     */
    public abstract boolean validateNext();

    /**
     * @return the panel shown after this one.
     */
    public abstract WizardPanel next();

    /**
     * @return true if the Finish button is enabled.
     */
    public abstract boolean canFinish();

    /**
     * Called when Finish is pressed, before the wizard closes.
     */
    public abstract void finish();
}
