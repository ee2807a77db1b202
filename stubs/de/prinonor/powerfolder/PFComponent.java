// Stand-in for the host program's component base: a part of the node with its controller and logging.
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.util.logging.Loggable;

public class PFComponent extends Loggable {

    private final Controller controller;

    public PFComponent(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }

    protected Member getMySelf() {
        return controller.getMySelf();
    }
}
