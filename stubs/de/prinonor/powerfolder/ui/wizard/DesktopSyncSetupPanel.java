// Stand-in for the host program's desktop sync wizard step: not offered here, so the wizard goes straight on.
package de.prinonor.powerfolder.ui.wizard;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ServerClient;

import jwf.WizardPanel;

public final class DesktopSyncSetupPanel {

    private DesktopSyncSetupPanel() {
    }

    /**
     * @return the panel to show next: here always the given one, as there is no desktop sync
     *         step.
     */
    public static WizardPanel insertStepIfAvailable(Controller controller, WizardPanel next,
        ServerClient client)
    {
        return next;
    }
}
