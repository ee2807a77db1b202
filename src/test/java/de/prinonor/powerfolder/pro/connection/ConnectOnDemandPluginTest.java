/*
 * Tests the connect-on-demand plug-in by starting real nodes on the loopback address through
 * TestNodes and watching their connections, reconnect managers and folder sync. Folders get
 * identical files with fixed dates, so nodes sharing a folder already hold the same content. The
 * timing tests measure start times and sleep to fixed offsets from them, so they depend on the
 * plug-in's 10 s re-check and 20 s grace period. Other tests cover the periodic connect interval
 * and ensureConnected against a server node.
 */
package de.prinonor.powerfolder.pro.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

/**
 * Nodes loading the connect-on-demand plug-in connect only until their folders are in sync.
 */
public class ConnectOnDemandPluginTest {

    /**
     * Value of the PLUGINS config key; the nodes that must not run the plug-in simply leave this
     * key out.
     */
    private static final String PLUGIN = "pro.connection.ConnectOnDemandPlugin";

    /** A directory with two files of fixed dates, the same in every directory made here. */
    private static Path folderDir(TestNodes nodes, String name) throws IOException {
        // Same names, bytes and modification times in every directory, so copies of a folder on
        // different nodes match without any file transfer.
        Path dir = Files.createDirectories(nodes.getDir().resolve(name));
        for (String file : new String[] {"one.txt", "two.txt"}) {
            Files.write(dir.resolve(file), file.getBytes(StandardCharsets.UTF_8));
            // A fixed time is needed because the write above stamps each copy with the current
            // time, which would differ between directories.
            Files.setLastModifiedTime(dir.resolve(file), FileTime.fromMillis(1700000000000L));
        }
        return dir;
    }

    private static String address(Controller node) {
        // TestNodes sets NET_PORT to 0, so the real port is chosen at bind time and has to be read
        // back here.
        return "127.0.0.1:" + node.getNodeManager().getListenPort();
    }

    /**
     * The member count includes the node itself: the hub shares "shared" with first and second, so
     * 3 is expected there.
     */
    private static boolean synced(Controller node, String folderName, int members) {
        Folder folder = node.getFolderRepository().getFolder(folderName);
        return folder.getMembersCount() == members
            && folder.getStatistic().getHarmonizedSyncPercentage() == 100;
    }

    /**
     * True only if every given node has no connections and its reconnect manager is stopped; a
     * single node failing either check makes the result false.
     */
    private static boolean disconnected(Controller... nodes) {
        for (Controller node : nodes) {
            if (!node.getNodeManager().getConnectedNodes().isEmpty()
                || node.getReconnectManager().isStarted())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The one test that waits out the fixed 20 s grace period: a hub and two nodes in sync drop
     * all connections and stop reconnecting; at the same time a node with a local change made
     * during its grace period keeps its connection.
     */
    @Test
    public void disconnectsAllAfterGracePeriodUnlessLocalChange() throws Exception {
        try (TestNodes nodes = new TestNodes()) {
            // A one-second scan interval lets the changer's new file be noticed well inside its
            // grace period.
            Controller hub = nodes.start("hub", "PLUGINS", PLUGIN, "SCAN_INTERVAL_SECONDS", "1",
                "FOLDERS", "shared=" + folderDir(nodes, "hub"));
            Controller first = nodes.start("first", "PLUGINS", PLUGIN,
                "SCAN_INTERVAL_SECONDS", "1", "FOLDERS", "shared=" + folderDir(nodes, "first"),
                "CONNECT_TO", address(hub));
            Controller second = nodes.start("second", "PLUGINS", PLUGIN,
                "SCAN_INTERVAL_SECONDS", "1", "FOLDERS", "shared=" + folderDir(nodes, "second"),
                "CONNECT_TO", address(hub));

            // The changer's peer has no plug-in, so only the changer could end the connection.
            Path changerDir = folderDir(nodes, "changer");
            // Taken before start(), so offsets from it fall slightly before the same offsets from
            // the plug-in's own start; the sleeps below carry margins for this.
            long changerStart = System.currentTimeMillis();
            Controller changer = nodes.start("changer", "PLUGINS", PLUGIN,
                "SCAN_INTERVAL_SECONDS", "1", "FOLDERS", "other=" + changerDir);
            // The changer must keep its connection throughout, so this count is expected to stay
            // 0.
            AtomicInteger changerDisconnects = new AtomicInteger();
            changer.getNodeManager().addNodeManagerListener(new NodeManagerAdapter() {
                @Override
                public void nodeDisconnected(NodeManagerEvent e) {
                    changerDisconnects.incrementAndGet();
                }
            });
            // This peer loads no plug-in, so it never drops the connection on its own.
            nodes.start("peer", "SCAN_INTERVAL_SECONDS", "1",
                "FOLDERS", "other=" + folderDir(nodes, "peer"), "CONNECT_TO", address(changer));

            // compareAndSet from 0 keeps only the first disconnect time; later disconnects do not
            // move it.
            AtomicLong hubFirstDisconnect = new AtomicLong();
            hub.getNodeManager().addNodeManagerListener(new NodeManagerAdapter() {
                @Override
                public void nodeDisconnected(NodeManagerEvent e) {
                    hubFirstDisconnect.compareAndSet(0, System.currentTimeMillis());
                }
            });

            // Three members means the hub, first and second.
            TestNodes.await("hub in sync with both", 10000, () -> synced(hub, "shared", 3));
            long hubSynced = System.currentTimeMillis();
            TestNodes.await("changer in sync with peer", 10000,
                () -> synced(changer, "other", 2));
            // After the plug-in's own re-check 10 s after start (which starts another grace
            // period) and before that grace period ends, a file changes.
            Thread.sleep(Math.max(0, changerStart + 12000 - System.currentTimeMillis()));
            // Written about 12 s after the changer started, i.e. after the 10 s re-check and
            // before the 20 s grace period that the re-check started runs out at 30 s.
            Files.write(changerDir.resolve("new.txt"), "new".getBytes(StandardCharsets.UTF_8));
            // The folder no longer counting as synced shows that the scan has picked up the new
            // file.
            TestNodes.await("changer scanned its change", 5000,
                () -> !synced(changer, "other", 2));

            TestNodes.await("hub, first and second disconnected and not reconnecting", 60000,
                () -> disconnected(hub, first, second));
            // Checked against 15 s rather than 20 s, because the plug-in can see the sync and
            // start its grace period before this thread's 50 ms polling records hubSynced.
            assertTrue("grace period", hubFirstDisconnect.get() - hubSynced >= 15000);
            // A second check after 3 s makes sure that nothing reconnects after the disconnect.
            Thread.sleep(3000);
            assertTrue("stays disconnected", disconnected(hub, first, second));

            // Past the last grace period the changer started (10 s + 20 s after its start).
            Thread.sleep(Math.max(0, changerStart + 33000 - System.currentTimeMillis()));
            // At 33 s the changer is 3 s past its last grace period end (10 s + 20 s), yet it kept
            // its single connection to the peer and is still reconnecting.
            assertEquals(0, changerDisconnects.get());
            assertEquals(1, changer.getNodeManager().getConnectedNodes().size());
            assertTrue(changer.getReconnectManager().isStarted());
        }
    }

    /** Stopped before the grace period ends, the plug-in leaves connections and reconnecting on. */
    @Test
    public void stoppedPluginKeepsConnectionsPastGracePeriod() throws Exception {
        try (TestNodes nodes = new TestNodes()) {
            // This peer has no plug-in, so only the node under test could end the connection.
            Controller peer = nodes.start("peer");
            // No folders: in sync at once, so a disconnect is pending from the start.
            long start = System.currentTimeMillis();
            Controller node = nodes.start("node", "PLUGINS", PLUGIN, "CONNECT_TO", address(peer));
            TestNodes.await("connected", 10000,
                () -> node.getNodeManager().getConnectedNodes().size() == 1);
            // Disabled well before the 20 s grace period ends, while a disconnect is still
            // pending.
            node.getPluginManager().setEnabled(ConnectOnDemandPlugin.getInstance(node), false);

            // 23 s is the 20 s grace period plus a 3 s margin, counted from just before the node
            // was started.
            Thread.sleep(Math.max(0, start + 23000 - System.currentTimeMillis()));
            assertEquals(1, node.getNodeManager().getConnectedNodes().size());
            assertTrue(node.getReconnectManager().isStarted());
        }
    }

    @Test
    public void periodicIntervalSchedulesConnectTaskAndZeroRemovesIt() throws Exception {
        try (TestNodes nodes = new TestNodes()) {
            // No folders: the plug-in finds everything in sync and waits for changes.
            Controller node = nodes.start("periodic", "PLUGINS", PLUGIN);
            // The node's running plug-in instance, whose setter both stores the interval in the
            // config and schedules or removes the connect task.
            ConnectOnDemandPlugin plugin = ConnectOnDemandPlugin.getInstance(node);
            // As after the grace period: not reconnecting.
            node.getReconnectManager().shutdown();

            // Setting 1 and then 0 right away checks that 0 removes the task that 1 scheduled: 2.5
            // s later nothing has started reconnecting, and the config holds 0.
            plugin.setPeriodicInterval(1);
            plugin.setPeriodicInterval(0);
            Thread.sleep(2500);
            assertFalse(node.getReconnectManager().isStarted());
            assertEquals(0, ConfigurationProEntry.CONNECT_ON_DEMAND_PERIODIC_INTERVAL
                .getValueInt(node));

            // Setting 1 again must both be stored and schedule a task that starts the reconnect
            // manager within 3 s.
            plugin.setPeriodicInterval(1);
            assertEquals(1, ConfigurationProEntry.CONNECT_ON_DEMAND_PERIODIC_INTERVAL
                .getValueInt(node));
            TestNodes.await("periodic connect started reconnecting", 3000,
                () -> node.getReconnectManager().isStarted());
        }
    }

    @Test
    public void ensureConnectedWaitsForServerUnlessPluginDisabledOrMissing() throws Exception {
        try (TestNodes nodes = new TestNodes()) {
            Controller server = nodes.start("server", "IS_SERVER", "true");
            // SERVER_NODES takes the server's id and address joined by "@".
            Controller client = nodes.start("client", "PLUGINS", PLUGIN, "SERVER_NODES",
                server.getMySelf().getId() + "@" + address(server));

            // With the plug-in enabled the call returns true, and the client's OS client is
            // connected afterwards.
            assertTrue(ConnectOnDemandPlugin.ensureConnected(client, true));
            assertTrue(client.getOSClient().isConnected());

            // The server node does not load the plug-in, so the call returns false.
            assertFalse(ConnectOnDemandPlugin.ensureConnected(server, true));

            ConnectOnDemandPlugin plugin = ConnectOnDemandPlugin.getInstance(client);
            client.getPluginManager().setEnabled(plugin, false);
            long start = System.currentTimeMillis();
            assertFalse(ConnectOnDemandPlugin.ensureConnected(client, true));
            assertFalse(ConnectOnDemandPlugin.ensureConnected(client, false));
            // With the plug-in disabled both calls return false, with either flag, in under 1 s
            // combined, so they do not wait for the server.
            assertTrue(System.currentTimeMillis() - start < 1000);
        }
    }
}
