// Stand-in for the host program's HTTP proxy settings: a proxy is in use when HTTP_PROXY_HOST is set.
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;

public class HTTPProxySettings {

    private HTTPProxySettings() {
    }

    public static boolean useProxy(Controller controller) {
        return StringUtils.isNotBlank(ConfigurationEntry.HTTP_PROXY_HOST
            .getValue(controller));
    }
}
