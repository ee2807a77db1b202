/*
 * Builds an empty, transparent Swing panel with a JGoodies form layout. LicenseUiPlugin passes it
 * as the top component of the activation wizard when skip confirmation is turned on.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;

import java.awt.Component;

/**
 * Class for creating blank panel.
 */
public class BlankPanelFactory extends PFUIComponent {

    /**
     * Constructor.
     *
     * @param controller
     */
    public BlankPanelFactory(Controller controller) {
        super(controller);
    }

    /**
     * @return empty blank panel.
     */
    public Component createBlankPanel() {

        // One column that is at least 163 dialog units wide and grows with spare width, and one
        // row of preferred height that holds no components.
        FormLayout layout = new FormLayout( // 
            "163dlu:grow", //
            "pref");
        PanelBuilder builder = new PanelBuilder(layout);
        // Turned transparent so the wizard background shows through.
        builder.getPanel().setOpaque(false);

        return builder.getPanel();
    }
}
