// Stand-in for the host program's UI component base: a component of the node that also builds Swing parts.
package de.prinonor.powerfolder.ui;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

public abstract class PFUIComponent extends PFComponent {

    protected PFUIComponent(Controller controller) {
        super(controller);
    }
}
