// Stand-in for the host program's distribution: its name and binary name from the config.
package de.prinonor.powerfolder.distribution;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

public class Distribution {

    private final Controller controller;

    public Distribution(Controller controller) {
        this.controller = controller;
    }

    /** @return DIST_NAME. */
    public String getName() {
        return ConfigurationEntry.DIST_NAME.getValue(controller);
    }

    /** @return DIST_BINARY_NAME. */
    public String getBinaryName() {
        return ConfigurationEntry.DIST_BINARY_NAME.getValue(controller);
    }
}
