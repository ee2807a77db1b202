/*
 * Runs only on platforms where SystemServicePlugin.isSupported() is false. It starts a node that
 * names the plug-in in PLUGINS, then checks three things: the plug-in was loaded, it is disabled
 * both according to the plug-in manager and to itself, and its name is listed in PLUGINS_DISABLED.
 */
package de.prinonor.powerfolder.pro.systemservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestNodes;

import java.util.Arrays;

import org.junit.Test;

public class SystemServicePluginTest {

    /**
     * Off Windows the plug-in is loaded, start() disables it, and the plug-in manager records
     * that in PLUGINS_DISABLED.
     */
    @Test
    public void startDisablesPluginWhereUnsupported() throws Exception {
        // Where the system service is supported, the test is reported as skipped rather than
        // failed.
        assumeFalse("Only for platforms without the system service",
            SystemServicePlugin.isSupported());
        try (TestNodes nodes = new TestNodes()) {
            Controller node = nodes.start("svc", "PLUGINS",
                "pro.systemservice.SystemServicePlugin");

            SystemServicePlugin plugin = SystemServicePlugin.getInstance(node);
            assertNotNull("Plug-in loaded", plugin);
            assertFalse("Plug-in disabled", node.getPluginManager().isEnabled(plugin));
            assertFalse(plugin.isEnabled());
            String disabled = node.getConfig().getProperty("PLUGINS_DISABLED", "");
            // The value is split at commas without trimming, so only an exact entry matches. For
            // example, "a,pro.systemservice.SystemServicePlugin" passes, while "a,
            // pro.systemservice.SystemServicePlugin" would not.
            assertTrue("PLUGINS_DISABLED=" + disabled, Arrays.asList(disabled.split(","))
                .contains("pro.systemservice.SystemServicePlugin"));
        }
    }
}
