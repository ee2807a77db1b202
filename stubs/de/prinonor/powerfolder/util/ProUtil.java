// Stand-in for the host program's product helpers: the buy-now URL from the config.
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;

public final class ProUtil {

    private ProUtil() {
    }

    /**
     * @return the configured PROVIDER_BUY_URL (blank when none).
     */
    public static String getBuyNowURL(Controller controller) {
        return ConfigurationEntry.PROVIDER_BUY_URL.getValue(controller);
    }
}
