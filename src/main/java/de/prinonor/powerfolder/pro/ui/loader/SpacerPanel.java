/*
 * Supplies an empty, transparent panel that only takes up horizontal space.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;

import java.awt.Component;

/**
 * Builds an empty, transparent panel used as a fixed-width spacer.
 */
public class SpacerPanel extends PFUIComponent {
    public SpacerPanel(Controller controller) {
        super(controller);
    }
    
    public Component buildSpacer() {
        // The 163dlu column sets the width; the pref column and row hold nothing, so they add no
        // size.
        FormLayout layout = new FormLayout("163dlu, pref", "pref");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        return builder.getPanel();
    }
}
