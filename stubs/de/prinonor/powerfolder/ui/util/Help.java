// Stand-in for the host program's help access: there is no online manual here, so the request is only logged.
package de.prinonor.powerfolder.ui.util;

import de.prinonor.powerfolder.Controller;

import java.util.logging.Logger;

public final class Help {

    private static final Logger LOG = Logger.getLogger(Help.class.getName());

    private Help() {
    }

    public static void openWikiArticle(Controller controller, String article) {
        LOG.info("Help requested for article '" + article + "' (no manual available)");
    }
}
