/*
 * Tests connections from a client node to a server node through an HTTP relay. The client's TCP,
 * UDT, websocket and relayed methods are all switched off, so its only route to the server is the
 * HTTP tunnel plug-in via relayUrl. The relay and the nodes start once for the whole class, so a
 * test may find the connection already up; each test first waits for it. The tests cover the
 * connection types and encryption on both sides, message exchange, a close through the relay, the
 * error text of a failed open, byte escaping over a raw socket, and that the factory skips the
 * tunnel for a node that is not a server.
 */
package de.prinonor.powerfolder.pro.http;

import static de.prinonor.powerfolder.pro.security.SecureNodes.awaitConnected;
import static de.prinonor.powerfolder.pro.security.SecureNodes.freeAddress;
import static de.prinonor.powerfolder.pro.security.SecureNodes.node;
import static de.prinonor.powerfolder.pro.security.SecureNodes.peer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.pro.connection.SecureSocketConnectionHandler;
import de.prinonor.powerfolder.pro.security.SecureNodes;
import de.prinonor.powerfolder.pro.security.SecurityPlugin;
import servers.HttpRelayServer;
import de.prinonor.powerfolder.util.ByteSerializer;
import de.prinonor.powerfolder.util.Convert;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTP tunnel connections through the relay server stand-in (issue 6). The client has its direct
 * connection methods off and knows the server node from SERVER_NODES.
 */
public class HttpTunnelTest {

    private static TestNodes nodes;
    private static HttpRelayServer relay;
    private static String relayUrl;
    private static Controller server;
    private static Controller client;

    @BeforeClass
    public static void startNodes() throws Exception {
        // Port 0 lets the system pick a free port; relayUrl is built from the port actually bound.
        relay = HttpRelayServer.start(0);
        relayUrl = "http://127.0.0.1:" + relay.getPort() + "/tunnel";
        nodes = new TestNodes();
        server = SecureNodes.start(nodes, "server", 0, "IS_SERVER", "true",
            "NODE_ID", "server-id");
        // With the four direct methods false, the plug-in enabled below is the client's only way
        // to the server. The server is found through SERVER_NODES in the form id@host:port.
        client = SecureNodes.start(nodes, "client", 1, "NET_USE_TCP_CONNECTION", "false", "NET_USE_UDT_CONNECTIONS", "false",
            "NET_USE_WEBSOCKET_CONNECTION", "false", "NET_USE_RELAYED_CONNECTIONS", "false",
            "SERVER_NODES", "server-id@127.0.0.1:" + server.getNodeManager().getListenPort(),
            "SERVER_HTTP_TUNNEL_RPC_URL", relayUrl);
        // Installed enabled, as the licence plug-in does.
        client.getPluginManager().setEnabled(new HttpTunnelPlugin(client), true);
    }

    @AfterClass
    public static void stopNodes() {
        // The nodes close before the relay, so their tunnel sessions end while the relay still
        // answers.
        nodes.close();
        relay.stop();
    }

    @Test
    public void clientReachesServerThroughRelayEncryptedWithMessagesBothWays()
        throws Exception
    {
        awaitConnected(client, server);
        assertTrue(peer(client, server).toString(),
            peer(client, server) instanceof HttpRelayConnection);
        // The server side is a plain SecureSocketConnectionHandler, because the relay reaches the
        // server over its normal listen port.
        assertTrue(peer(server, client) instanceof SecureSocketConnectionHandler);
        assertTrue("client's side encrypted", peer(client, server).isEncrypted());
        assertTrue("server's side encrypted", peer(server, client).isEncrypted());

        SecureNodes.assertExchange(client, server, 15);
    }

    @Test
    public void relayAnsweringClosedEndsTheConnection() throws Exception {
        awaitConnected(client, server);
        ConnectionHandler tunnel = peer(client, server);
        assertTrue(tunnel instanceof HttpRelayConnection);
        // The node ends its side: the relay's session is closed and answers status 0.
        node(server, client).shutdown();
        // Closing is seen asynchronously by the client, so the test polls for up to 15 s.
        TestNodes.await("tunnel closed", 15000, () -> !tunnel.isConnected());
    }

    @Test
    public void failedOpenRelayNamesTheRelayUrl() throws Exception {
        // Nothing listens at this address, so no relay can reach it.
        InetSocketAddress nobody = freeAddress();
        // The relay can't reach the node, and no relay at all.
        for (String url : new String[]{relayUrl,
            "http://127.0.0.1:" + freeAddress().getPort() + "/tunnel"})
        {
            HttpRelayConnection connection = new HttpRelayConnection(client,
                SecurityPlugin.getInstance(client), nobody, url);
            try {
                connection.init();
                fail("Opened " + url);
            } catch (ConnectionException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(
                    "Unable to open connection via HTTP relay " + url));
            }
        }
    }

    @Test
    public void escapingCarriesEveryByteValueThroughTheRelay() throws Exception {
        // The seeded Random(7) makes the data repeatable, and 64 KiB is enough for every byte
        // value to occur, which the loop below requires.
        byte[] data = new byte[64 * 1024];
        new Random(7).nextBytes(data);
        try (ServerSocket fakeNode = new ServerSocket(0)) {
            HttpRelayConnection connection = new HttpRelayConnection(client,
                SecurityPlugin.getInstance(client), new InetSocketAddress("127.0.0.1",
                    fakeNode.getLocalPort()), relayUrl);
            // init blocks until the fake node answers the identity exchange, so it runs on another
            // thread while this one plays the node.
            CompletableFuture<Void> init = CompletableFuture.runAsync(() -> {
                try {
                    connection.init();
                } catch (ConnectionException e) {
                    throw new IllegalStateException(e);
                }
            });
            // Timeouts make a stuck relay fail the test after 20 s instead of hanging it.
            fakeNode.setSoTimeout(20000);
            try (Socket socket = fakeNode.accept()) {
                socket.setSoTimeout(20000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The first frame the fake node receives must be the client's Identity.
                assertTrue(deserialize(readFrame(in)) instanceof Identity);
                // An identity without encryption, so the next frame is plain.
                byte[] identity = new ByteSerializer().serialize(new Identity(client,
                    new MemberInfo("fake", "fake-id"), "fake-magic", false, false, null),
                    false, -1);
                OutputStream out = socket.getOutputStream();
                // Sends the length prefix, then the payload: the same framing readFrame parses in
                // the other direction.
                out.write(Convert.convert2Bytes(identity.length));
                out.write(identity);
                out.flush();
                // Sending must wait until init has accepted the fake identity.
                init.get(20, TimeUnit.SECONDS);

                connection.sendMessagesAsynchron(new Bytes(data));
                byte[] frame = readFrame(in);
                // Marks every byte value seen in the frame as it reaches the fake node; all 256
                // must arrive for the escaping to pass.
                boolean[] seen = new boolean[256];
                for (byte b : frame) {
                    seen[b & 0xFF] = true;
                }
                for (int i = 0; i < 256; i++) {
                    assertTrue("byte value " + i + " carried", seen[i]);
                }
                // The frame must also deserialize back to exactly the bytes that were sent.
                assertArrayEquals(data, ((Bytes) deserialize(frame)).data);
            } finally {
                // Shut down in finally, so a failed assertion does not leave the tunnel open.
                connection.shutdown();
            }
        }
    }

    @Test
    public void factorySkipsTheTunnelForNodeThatIsNoServer() throws Exception {
        // Started without IS_SERVER, so this node is not a server.
        Controller other = SecureNodes.start(nodes, "other", 2);
        MemberInfo otherInfo = new MemberInfo("other", other.getMySelf().getId());
        otherInfo.setConnectAddress(new InetSocketAddress("127.0.0.1",
            other.getNodeManager().getListenPort()));
        // Precondition: the client does not regard this node as a server.
        assertFalse(otherInfo.getNode(client, true).isServer());
        try {
            ConnectionHandler handler = client.getIOProvider().getConnectionHandlerFactory()
                .tryToConnect(otherInfo);
            handler.shutdown();
            fail("Connected to a node that is no server: " + handler);
        } catch (ConnectionException e) {
            // The exception names the methods tried; HTTPTunnel must not be among them.
            assertFalse(e.getMessage(), e.getMessage().contains("HTTPTunnel"));
        }
    }

    /** A message with bytes, sent by the escaping test. */
    public static class Bytes extends Message {
        private static final long serialVersionUID = 1L;

        /**
         * Public and final, so the test can read the bytes back after deserialization.
         */
        public final byte[] data;

        public Bytes(byte[] data) {
            this.data = data;
        }
    }

    /**
     * Reads a 4-byte big-endian length, then exactly that many payload bytes.
     */
    private static byte[] readFrame(DataInputStream in) throws Exception {
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        return payload;
    }

    private static Object deserialize(byte[] payload) throws Exception {
        return new ByteSerializer().deserializeStatic(payload, true);
    }
}
