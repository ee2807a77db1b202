/*
 * Starts nodes with only the licence plug-in configured and checks what it does to them: which
 * other plug-ins it enables and writes back to the config, how an unsigned key file read from the
 * working directory leaves the node manager stopped, how the periodic check stops a node manager
 * that a licensed state started, and how LicenseValidator and the user limit judge keys. Each test
 * opens its own TestNodes in try-with-resources, so its nodes are closed even when an assertion
 * fails. Keys that must pass a rule are unsigned keys forced valid, mostly made by validKey.
 */
package de.prinonor.powerfolder.pro.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LogRecords;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.pro.connection.ConnectOnDemandPlugin;
import de.prinonor.powerfolder.pro.connection.UdtConnectionsPlugin;
import de.prinonor.powerfolder.pro.filelist.FileListWriterPlugin;
import de.prinonor.powerfolder.pro.http.HttpTunnelPlugin;
import de.prinonor.powerfolder.pro.loader.LicenseKey.LicenseType;
import de.prinonor.powerfolder.pro.loader.LicensePlugin.LicenseValidator;
import de.prinonor.powerfolder.pro.security.SecurityPlugin;
import de.prinonor.powerfolder.plugin.PluginManager;
import servers.LicenseServiceServer;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;

import org.junit.Test;

/**
 * The licence plug-in started the way the program starts it (PLUGINS=pro.loader.LicensePlugin).
 * No key here is signed; where a rule needs a valid key the test calls setValid(true) on it.
 */
public class LicensePluginTest {

    /**
     * PLUGINS value given to every node started here; it names the licence plug-in alone, so any
     * other enabled plug-in was enabled by it.
     */
    private static final String PLUGINS = "pro.loader.LicensePlugin";

    @Test
    public void startInstallsTheOtherPluginsAndSavesTheList() throws Exception {
        try (TestNodes nodes = new TestNodes()) {
            // nodes.start takes a nick followed by config key/value pairs; here PLUGINS is the
            // only setting.
            Controller node = nodes.start("alpha", "PLUGINS", PLUGINS);

            PluginManager plugins = node.getPluginManager();
            // Security and HTTP tunnel come up enabled, while UDT, file list writer and
            // connect-on-demand stay disabled.
            assertTrue(plugins.isEnabled(SecurityPlugin.getInstance(node)));
            assertTrue(plugins.isEnabled(HttpTunnelPlugin.getInstance(node)));
            assertFalse(plugins.isEnabled(UdtConnectionsPlugin.getInstance(node)));
            assertFalse(plugins.isEnabled(FileListWriterPlugin.getInstance(node)));
            assertFalse(plugins.isEnabled(ConnectOnDemandPlugin.getInstance(node)));
            // The PLUGINS value written back to the config file names connect-on-demand although
            // it is asserted disabled above, so the saved list is not limited to the enabled
            // plug-ins.
            Properties saved = new Properties();
            saved.load(Files.newBufferedReader(node.getConfigFile()));
            assertTrue(saved.getProperty("PLUGINS").contains("pro.connection.ConnectOnDemandPlugin"));
        }
    }

    @Test
    public void forgedKeyFileInWorkingDirIsReadRefusedAndNodeManagerStopped() throws Exception {
        // The plug-in reads *.key files from the process working directory (here the module root).
        Path keyFile = Paths.get("licence-test-" + UUID.randomUUID() + ".key");
        // The random UUID in the name keeps repeated runs from meeting each other's key file; the
        // signature argument is made up and cannot verify.
        Files.writeString(keyFile, LicenseRegistryTest.keyText("O-4711", "2099-12-31",
            "Zm9yZ2Vk"), StandardCharsets.UTF_8);
        // The log capture is opened before the node starts, so the FINE records written while the
        // registry loads key files at startup are caught.
        try (TestNodes nodes = new TestNodes();
            LogRecords registryLog = new LogRecords(LicenseRegistry.class, Level.FINE))
        {
            Controller node = nodes.start("alpha", "PLUGINS", PLUGINS);

            // Read: its made-up signature was checked (and failed) while loading the key files.
            assertTrue(registryLog.thrownIn("loadLicenseFiles"));
            // The only key on disk fails its signature, so the plug-in holds an invalid key,
            // isLicensed is false and the node manager is left stopped.
            LicensePlugin plugin = LicensePlugin.getPlugin(node);
            assertFalse(plugin.getLicenseKey().isValid());
            assertFalse(plugin.isLicensed());
            assertFalse(node.getNodeManager().isStarted());
        } finally {
            // Deleted in finally because later node starts read *.key files from the same working
            // directory and would pick this one up.
            Files.delete(keyFile);
        }
        // No setting turns the check off: the same refusal with LICENSE_CHECK_ENABLED=false.
        try (TestNodes nodes = new TestNodes();
            LogRecords pluginLog = new LogRecords(LicensePlugin.class, Level.INFO))
        {
            // The key file is already deleted here, so this node starts with no key file from the
            // working directory and with the check setting switched off.
            Controller node = nodes.start("beta", "PLUGINS", PLUGINS,
                "LICENSE_CHECK_ENABLED", "false");
            assertFalse(node.getNodeManager().isStarted());
            // The refusal is logged some time after start, hence the polling wait; the node
            // manager is checked again afterwards to show it did not start meanwhile.
            TestNodes.await("refusal logged", 10000,
                () -> pluginLog.contains("No valid license key found."));
            assertFalse(node.getNodeManager().isStarted());
        }
    }

    @Test
    public void checkTaskStopsNodeManagerThatALicensedStateStarted() throws Exception {
        // Port 0 lets the local licence service bind a free port, read back below to build
        // LICENSE_SERVICE_URL.
        HttpServer service = LicenseServiceServer.start(0);
        try (TestNodes nodes = new TestNodes();
            LogRecords pluginLog = new LogRecords(LicensePlugin.class, Level.INFO))
        {
            // Activation requests of this node go to the local service through
            // LICENSE_SERVICE_URL.
            Controller node = nodes.start("alpha", "PLUGINS", PLUGINS, "LICENSE_SERVICE_URL",
                "http://127.0.0.1:" + service.getAddress().getPort() + "/activate",
                "LICENSE_SERVICE_USERNAME", "someone@example.org");
            LicensePlugin plugin = LicensePlugin.getPlugin(node);
            // Without a valid key the node manager is not started after startup.
            assertFalse(node.getNodeManager().isStarted());

            // The problem is gone: the key counts as valid, one computer allowed.
            plugin.getLicenseKey().setNComputers(1);
            // Forced valid on the plug-in's own key object, so the plug-in sees the change without
            // reloading anything.
            plugin.getLicenseKey().setValid(true);
            // Applies the state at once instead of waiting for the periodic task; with a valid key
            // allowing one computer isLicensed holds and the node manager starts.
            plugin.applyLicenseState();
            assertTrue(node.getNodeManager().isStarted());

            // The periodic task re-verifies the key (the signature fails), the service refuses a
            // better one, the logging listener logs and stops the node manager. First run after
            // 2 s, then every minute.
            TestNodes.await("node manager stopped by the check", 70000,
                () -> !node.getNodeManager().isStarted());
            // The same message as in the startup refusal shows the stop came from the licence
            // check.
            assertTrue(pluginLog.contains("No valid license key found."));
        } finally {
            // Stopped in finally so the service's port is released even when the 70 s wait fails.
            service.stop(0);
        }
    }

    @Test
    public void serverKeysOnlyWithLicenseRequiresServer() throws Exception {
        try (TestNodes nodes = new TestNodes()) {
            // LICENSE_REQUIRES_SERVER=true at start is the setting that setRequiresServer(false)
            // switches off further down.
            Controller node = nodes.start("alpha", "PLUGINS", PLUGINS,
                "LICENSE_REQUIRES_SERVER", "true");
            LicensePlugin plugin = LicensePlugin.getPlugin(node);
            // The validator is built on the running plug-in, so isValid can judge keys that are
            // never installed in the node.
            LicenseValidator validator = new LicenseValidator(plugin);
            // GB allowance 0 means no space limit, so only type and validity decide these cases.
            LicenseKey server = validKey(LicenseType.SERVER, 0);
            LicenseKey pro = validKey(LicenseType.PRO, 0);

            // With a server required only the SERVER key passes; after the switch the SERVER key
            // is refused and the PRO key passes, so the type must match the setting both ways.
            assertTrue(validator.isValid(server));
            assertFalse(validator.isValid(pro));

            plugin.setRequiresServer(false);
            assertFalse(validator.isValid(server));
            assertTrue(validator.isValid(pro));

            // The PRO key of the matching type still fails once marked invalid.
            pro.setValid(false);
            assertFalse(validator.isValid(pro));
        }
    }

    @Test
    public void keyRefusedWhenFoldersExceedItsAllowedGb() throws Exception {
        try (TestNodes nodes = new TestNodes()) {
            // The folder directory is created under the harness directory before the node that
            // lists it starts.
            Path dir = Files.createDirectories(nodes.getDir().resolve("data"));
            // Sparse: 1 GB + 1 byte without using the disk space.
            try (RandomAccessFile file = new RandomAccessFile(dir.resolve("big").toFile(), "rw")) {
                // 1024 * 1024 * 1024 = 1073741824 bytes is 1 GB; one more byte, 1073741825, puts
                // the folder just over a 1 GB allowance and well under 2 GB.
                file.setLength(1024L * 1024 * 1024 + 1);
            }
            // FOLDERS takes name=path, here a folder named data at the created directory.
            Controller node = nodes.start("alpha", "PLUGINS", PLUGINS, "FOLDERS", "data=" + dir);
            // Scanned first so the repository knows the sparse file's size when the validator
            // compares it with the allowance.
            node.getFolderRepository().scanAllFolders();
            LicenseValidator validator = new LicenseValidator(LicensePlugin.getPlugin(node));

            // 1073741825 bytes exceed a 1 GB allowance and are refused, while a 2 GB allowance
            // accepts them.
            assertFalse(validator.isValid(validKey(LicenseType.PRO, 1)));
            assertTrue(validator.isValid(validKey(LicenseType.PRO, 2)));
            // 0 = no limit.
            assertTrue(validator.isValid(validKey(LicenseType.PRO, 0)));
        }
    }

    @Test
    public void userLimitFromConfigOverridesTheKeyAndComputersLimitLicence() throws Exception {
        try (TestNodes nodes = new TestNodes()) {
            Controller node = nodes.start("alpha", "PLUGINS", PLUGINS);
            LicensePlugin plugin = LicensePlugin.getPlugin(node);
            LicenseKey key = plugin.getLicenseKey();
            // With no configured user limit, the key's 50 users become the limit.
            key.setNUsers(50);
            assertTrue(plugin.hasUserLimit());
            assertEquals(50, plugin.getUserLimit());

            // A configured value replaces the key's 50; "0" removes the limit altogether, so
            // hasUserLimit is false and getUserLimit returns 0.
            ConfigurationProEntry.LICENSE_LIMIT_USER.setValue(node, "10");
            assertEquals(10, plugin.getUserLimit());
            ConfigurationProEntry.LICENSE_LIMIT_USER.setValue(node, "0");
            assertFalse(plugin.hasUserLimit());
            assertEquals(0, plugin.getUserLimit());

            // isLicensed: a valid key also needs fewer computers with the same key than allowed.
            key.setValid(true);
            // Valid alone is not enough here: the key still carries the computer count it had
            // after startup, and isLicensed is false.
            assertFalse(plugin.isLicensed());
            // Allowing one computer is enough because no other computer uses this key.
            key.setNComputers(1);
            assertTrue(plugin.isLicensed());
        }
    }

    /**
     * Builds an unsigned key forced valid with one computer allowed and the given type and GB
     * allowance, where 0 means no limit.
     */
    private static LicenseKey validKey(LicenseType type, int gb) {
        LicenseKey key = new LicenseKey();
        key.setType(type);
        key.setGbSpace(gb);
        key.setNComputers(1);
        key.setValid(true);
        return key;
    }
}
