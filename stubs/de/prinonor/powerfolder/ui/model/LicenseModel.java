// Stand-in for the host program's licence model: what the main window shows about the licence.
package de.prinonor.powerfolder.ui.model;

import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

import javax.swing.Action;

public class LicenseModel {

    private final ValueModel daysValidModel = new ValueHolder(null, true);
    private final ValueModel licenseKeyModel = new ValueHolder(null, true);
    private final ValueModel gbAllowedModel = new ValueHolder(null, true);
    private final ValueModel activationActionModel = new ValueHolder(null, true);

    public ValueModel getDaysValidModel() {
        return daysValidModel;
    }

    public ValueModel getLicenseKeyModel() {
        return licenseKeyModel;
    }

    public ValueModel getGbAllowedModel() {
        return gbAllowedModel;
    }

    /**
     * @return holds the Action that starts the licence activation, null until one is set.
     */
    public ValueModel getActivationActionModel() {
        return activationActionModel;
    }

    public void setActivationAction(Action action) {
        activationActionModel.setValue(action);
    }
}
