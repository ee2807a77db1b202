package de.prinonor.powerfolder.pro.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LogRecords;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.net.ConnectionHandlerFactory;
import de.prinonor.powerfolder.pro.security.SecureNodes;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Nodes started as the program does, with the security and UDT plug-ins.
 */
public class UdtConnectionsTest {

    /**
     * The PLUGINS value is a comma-separated list.
     */
    private static final String BOTH = "pro.security.SecurityPlugin,"
        + "pro.connection.UdtConnectionsPlugin";
    private static final String UDT = "pro.connection.UdtConnectionsPlugin";
    /** The stand-in UDT socket carries its stream over TCP on this offset. */
    private static final int UDT_TCP_OFFSET = 10000;

    private TestNodes nodes;
    /** The nodes of a test. */
    private Controller alice;
    private Controller bob;

    @Before
    public void setUp() throws IOException {
        nodes = new TestNodes();
    }

    @After
    public void tearDown() {
        nodes.close();
    }

    @Test(timeout = 30000)
    public void nodesConnectOverEncryptedUdtAndExchangeMessages()
        throws Exception
    {
        Member[] pair = connectPair();
        assertPeer(pair, SecureUdtConnectionHandler.class);

        // A text each way over the encrypted UDT connections.
        SecureNodes.assertExchange(alice, bob, 10);
    }

    @Test(timeout = 30000)
    public void withUdtPluginDisabledTheConnectGoesOverTcp() throws Exception {
        // PLUGINS_DISABLED removes UDT from the loaded pair. The connection falls back to TCP and
        // must still be encrypted.
        Member[] pair = connectPair("PLUGINS_DISABLED", UDT);
        assertPeer(pair, SecureSocketConnectionHandler.class);
    }

    @Test(timeout = 30000)
    public void listenerOnPortInUseFailsAndPluginRetriesWithoutBindAddress()
        throws Exception
    {
        // Alice's UDT listener takes this port, so a second listener on it must fail.
        int busy = freeUdtPort();
        alice = nodes.start("alice", "NET_PORT", "" + busy,
            "PLUGINS", UDT);
        try {
            new UdtConnectionListener(alice, busy, null).start();
            fail("A second UDT listener on port " + busy + " opened");
        } catch (ConnectionException expected) {
            // Port taken by alice's own UDT listener
        }

        // Bob lists a free port and the busy one, bound to 127.0.0.1. The
        // listener logs each bind attempt (fine), the plug-in the failures.
        int free = freeUdtPort();
        // Log capture is opened before bob starts so that bob's bind attempts are recorded.
        // Closing it ends the capture.
        try (LogRecords pluginLog = new LogRecords(UdtConnectionsPlugin.class, Level.INFO);
            LogRecords listenerLog = new LogRecords(UdtConnectionListener.class, Level.FINE))
        {
            // NET_PORT takes a comma-separated list; a listener is opened for each port.
            bob = nodes.start("bob", "NET_PORT", free + "," + busy,
                "NET_BIND_ADDRESS", "127.0.0.1", "PLUGINS", UDT);
            // The free port binds at once; the busy one is tried with the
            // address, once more without, then given up.
            assertEquals(1, listenerLog.count(
                "Opening UDT socket for incoming connections on port " + free));
            // Two attempts on the busy port, one with the bind address and one without, match one
            // retry message and one give-up message.
            assertEquals(2, listenerLog.count(
                "Opening UDT socket for incoming connections on port " + busy));
            assertEquals(1, pluginLog.count("Retrying without binding"));
            assertEquals(1, pluginLog.count("Couldn't bind to UDT port " + busy));
            // The listener on the free port is bob's published connect address.
            assertEquals(new InetSocketAddress("127.0.0.1", free),
                bob.getMySelf().getInfo().getConnectAddress());
        }
    }

    @Test(timeout = 30000)
    public void tryToConnectToClosedPortListsEveryMethodTried()
        throws Exception
    {
        alice = nodes.start("alice", "PLUGINS", BOTH);
        ConnectionHandlerFactory factory = alice.getIOProvider()
            .getConnectionHandlerFactory();
        InetSocketAddress closed = new InetSocketAddress("127.0.0.1",
            freeUdtPort());
        MemberInfo nobody = new MemberInfo("nobody", "nobody-id");
        nobody.setConnectAddress(closed);

        // A plain address tries directUDT and then TCP. A MemberInfo also tries natUDT and relayed
        // afterwards.
        assertConnectFails(factory, closed, "via directUDT, TCP Reason: ");
        assertConnectFails(factory, nobody,
            "Tried: directUDT, TCP, natUDT, relayed. Reason: ");

        // Without the UDT plug-in there is no direct UDT attempt.
        alice.getPluginManager().setEnabled(
            UdtConnectionsPlugin.getInstance(alice), false);
        assertConnectFails(factory, closed, "via TCP Reason: ");
        assertConnectFails(factory, nobody,
            "Tried: TCP, natUDT, relayed. Reason: ");
    }

    // Helpers ****************************************************************

    /**
     * Starts alice and bob (bob connects to alice) with both plug-ins and the
     * extra config, waits until both are connected.
     *
     * @return alice's member of bob and bob's member of alice
     */
    private Member[] connectPair(String... extraConfig) throws Exception {
        int alicePort = freeUdtPort();
        alice = nodes.start("alice",
            config(extraConfig, "NET_PORT", "" + alicePort, "PLUGINS", BOTH));
        // Bob connects to alice's TCP listen port.
        bob = nodes.start("bob", config(extraConfig, "NET_PORT",
            "" + freeUdtPort(), "PLUGINS", BOTH, "CONNECT_TO",
            "127.0.0.1:" + alicePort));
        TestNodes.await("alice and bob connected", 15000,
            () -> !alice.getNodeManager().getConnectedNodes().isEmpty()
                && !bob.getNodeManager().getConnectedNodes().isEmpty());
        // Only alice and bob run here, so the first connected node on each side is the other one.
        return new Member[]{
            alice.getNodeManager().getConnectedNodes().iterator().next(),
            bob.getNodeManager().getConnectedNodes().iterator().next()};
    }

    private static String[] config(String[] extra, String... keyValues) {
        // keyValues first, then extra, so extra pairs override these defaults, as TestNodes.create
        // applies pairs in order. Both arrays need an even length to keep keys and values aligned.
        String[] all = new String[keyValues.length + extra.length];
        System.arraycopy(keyValues, 0, all, 0, keyValues.length);
        System.arraycopy(extra, 0, all, keyValues.length, extra.length);
        return all;
    }

    private static void assertPeer(Member[] pair,
        Class<? extends EncryptedConnectionHandler> type)
    {
        for (Member member : pair) {
            ConnectionHandler peer = member.getPeer();
            assertTrue("Peer " + peer, type.isInstance(peer));
            assertTrue("Not encrypted: " + peer, peer.isEncrypted());
        }
    }

    private static void assertConnectFails(ConnectionHandlerFactory factory,
        Object target, String methods)
    {
        try {
            // Anything that is not a MemberInfo is cast to InetSocketAddress; any other type
            // throws ClassCastException.
            if (target instanceof MemberInfo) {
                factory.tryToConnect((MemberInfo) target);
            } else {
                factory.tryToConnect((InetSocketAddress) target);
            }
            fail("Connected to " + target);
        } catch (ConnectionException e) {
            // A substring check, so the text only has to appear somewhere in the message.
            assertTrue(e.getMessage(), e.getMessage().contains(methods));
        }
    }

    /**
     * @return a port that is free for TCP and for the stand-in UDT socket
     *         (port + 10000).
     */
    private static int freeUdtPort() {
        for (int i = 0; i < 100; i++) {
            // Ports 20000 to 29999 keep the offset port between 30000 and 39999, under 65535.
            int port = ThreadLocalRandom.current().nextInt(20000, 30000);
            // Both sockets close when the try block ends. The pair is free only at this moment and
            // can be taken before the test binds it.
            try (ServerSocket tcp = new ServerSocket(port);
                ServerSocket udt = new ServerSocket(port + UDT_TCP_OFFSET))
            {
                return port;
            } catch (IOException e) {
                // Taken, try another
            }
        }
        throw new IllegalStateException("No free port pair");
    }
}
