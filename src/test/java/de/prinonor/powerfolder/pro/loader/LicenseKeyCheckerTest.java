package de.prinonor.powerfolder.pro.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNotNull;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.message.LicenseKeyCheck;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.pro.connection.EncryptedConnectionHandler;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Nodes with the security plug-in and the same key text find each other. The licence plug-in is
 * installed disabled (constructed as the plug-in manager does), so its invalid key does not stop
 * the node manager; only its key and key checker run. The checker skips loopback connections, so
 * the nodes connect through this machine's own non-loopback address.
 */
public class LicenseKeyCheckerTest {

    /** Nick of a node -> nicks of the nodes whose LicenseKeyCheck arrived there. */
    private final Map<String, Set<String>> checksFrom = new ConcurrentHashMap<>();

    @Test
    public void nodesWithTheSameKeyTextSeeEachOtherOthersNot() throws Exception {
        String host = ownAddress();
        // With no up, non-loopback IPv4 interface, the test is skipped rather than failed.
        assumeNotNull(host);
        // Both keys share order and dates and differ only in the signature text, so only a and b
        // hold the same key.
        String key1 = LicenseRegistryTest.keyText("O-4711", "2099-12-31", "a2V5IG9uZQ==");
        String key2 = LicenseRegistryTest.keyText("O-4711", "2099-12-31", "a2V5IHR3bw==");
        try (TestNodes nodes = new TestNodes()) {
            Controller a = node(nodes, "a", key1, null, host);
            Controller b = node(nodes, "b", key1, a, host);
            Controller c = node(nodes, "c", key2, a, host);

            // a receives checks from both b and c; c's check arrives but does not count as the
            // same key.
            TestNodes.await("checks of b and c at a", 20000,
                () -> checksFrom.get("a").containsAll(Set.of("b", "c")));
            TestNodes.await("check of a at b and c", 20000,
                () -> checksFrom.get("b").contains("a") && checksFrom.get("c").contains("a"));
            // Each node lists only others with the same key text: c lists no one and no one lists
            // c.
            assertEquals(Set.of("b"), sameKey(a));
            assertEquals(Set.of("a"), sameKey(b));
            assertEquals(Set.of(), sameKey(c));
        }
    }

    private Controller node(TestNodes nodes, String nick, String key, Controller connectTo,
        String host) throws Exception
    {
        // Only the security plug-in comes from configuration; the licence plug-in is built by hand
        // below.
        Controller node = nodes.start(nick, "PLUGINS", "pro.security.SecurityPlugin");
        LicensePlugin plugin = new LicensePlugin(node);
        // Disabled, so the invalid key cannot stop the node manager.
        node.getPluginManager().setEnabled(plugin, false);
        LicenseRegistry.getInstance().applyLicenseKey(plugin.getLicenseKey(), key);
        plugin.getKeyCheckManager().start();
        // A concurrent set, since the listener runs outside the event dispatch thread while the
        // test thread reads it.
        Set<String> from = ConcurrentHashMap.newKeySet();
        // Put in place before connecting, so checksFrom.get(nick) in the awaits is never null.
        checksFrom.put(nick, from);
        // Registered after the checker's listener, so it sees a check after the checker did.
        node.getNodeManager().addMessageListenerToAllNodes(LicenseKeyCheck.class,
            new MessageListener() {
                public void handleMessage(Member source, Message message) {
                    from.add(source.getNick());
                }

                public boolean fireInEventDispatchThread() {
                    return false;
                }
            });
        if (connectTo != null) {
            // Uses the non-loopback host, since the checker skips loopback connections.
            ConfigurationEntry.CONNECT_TO.setValue(node,
                host + ":" + connectTo.getNodeManager().getListenPort());
            // Rebuilt so the new CONNECT_TO target is taken up.
            node.getReconnectManager().buildReconnectionQueue();
            // a, the first node, connects to no one and does not wait here.
            TestNodes.await(nick + " connected encrypted", 20000, () -> node.getNodeManager()
                .getConnectedNodes().stream()
                .anyMatch(m -> m.getPeer() instanceof EncryptedConnectionHandler));
        }
        return node;
    }

    private static Set<String> sameKey(Controller node) {
        return LicensePlugin.getPlugin(node).getKeyCheckManager().getSameLicenseMembers()
            .stream().map(Member::getNick).collect(Collectors.toSet());
    }

    /** @return an IPv4 address of an up, non-loopback interface of this machine, or null. */
    private static String ownAddress() throws Exception {
        // The first matching interface and address win, in the order the system lists them.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.isUp() && !nif.isLoopback()) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        }
        return null;
    }
}
