/*
 * Tests websocket connections from client nodes to the cluster's server node. A tunnel server
 * starts on a free port, then a server node and two clients, both naming the server in
 * SERVER_NODES. The first client's WEBSOCKET_URL points at the tunnel; the second's points at a
 * port where nothing listens. The tests check that the first client connects over an encrypted
 * WebSocketConnectionHandler and exchanges messages, that the second falls back to encrypted TCP
 * and lists both methods when all fail, and that a node not named as a server is tried over TCP
 * only.
 */
package de.prinonor.powerfolder.pro.http;

import static de.prinonor.powerfolder.pro.security.SecureNodes.awaitConnected;
import static de.prinonor.powerfolder.pro.security.SecureNodes.freeAddress;
import static de.prinonor.powerfolder.pro.security.SecureNodes.peer;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.pro.connection.SecureSocketConnectionHandler;
import de.prinonor.powerfolder.pro.security.SecureNodes;
import servers.WebSocketTunnelServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Websocket connections to the server node of the own cluster through the websocket tunnel
 * stand-in (issue 7). Both clients name the server node in SERVER_NODES; the second one's
 * WEBSOCKET_URL points where nothing listens.
 */
public class WebSocketConnectionTest {

    private static TestNodes nodes;
    private static WebSocketTunnelServer tunnel;
    private static Controller server;
    private static Controller client;
    private static Controller refusedClient;

    @BeforeClass
    public static void startNodes() throws Exception {
        tunnel = WebSocketTunnelServer.start(0);
        nodes = new TestNodes();
        server = SecureNodes.start(nodes, "server", 0, "IS_SERVER", "true",
            "NODE_ID", "server-id");
        // Both clients name the server node in the same id@host:port form.
        String serverNodes = "server-id@127.0.0.1:" + server.getNodeManager().getListenPort();
        client = SecureNodes.start(nodes, "client", 1, "SERVER_NODES", serverNodes,
            "WEBSOCKET_URL", "ws://127.0.0.1:" + tunnel.getPort());
        // The URL's port comes from freeAddress, so this client's websocket attempt is refused.
        refusedClient = SecureNodes.start(nodes, "refused", 2, "SERVER_NODES", serverNodes,
            "WEBSOCKET_URL", "ws://127.0.0.1:" + freeAddress().getPort());
    }

    @AfterClass
    public static void stopNodes() throws InterruptedException {
        // The nodes stop before the tunnel server, so their websocket sessions end while it still
        // runs.
        nodes.close();
        tunnel.stop();
    }

    @Test
    public void clientReachesServerOverWebSocketEncryptedWithMessagesBothWays()
        throws Exception
    {
        awaitConnected(client, server);
        assertTrue(peer(client, server).toString(),
            peer(client, server) instanceof WebSocketConnectionHandler);
        assertTrue("client's side encrypted", peer(client, server).isEncrypted());
        assertTrue("server's side encrypted", peer(server, client).isEncrypted());

        SecureNodes.assertExchange(client, server, 10);
    }

    @Test
    public void refusedWebSocketEndsInTcpTriedAndListed() throws Exception {
        // The websocket is refused, yet the client still connects, falling back to TCP.
        awaitConnected(refusedClient, server);
        assertTrue(peer(refusedClient, server).toString(),
            peer(refusedClient, server) instanceof SecureSocketConnectionHandler);
        assertTrue(peer(refusedClient, server).isEncrypted());

        // The server node at an address where nothing listens: both methods fail.
        String message = failToConnect(refusedClient, new MemberInfo("server", "server-id"));
        // The server's id is kept but its address is closed, so the message lists websocket first,
        // then TCP.
        assertTrue(message, message.contains("Tried: websocket, TCP"));
    }

    @Test
    public void nodeThatIsNoClusterServerIsNotTriedByWebSocket() throws Exception {
        // "other-id" is not in SERVER_NODES, so websocket is never tried.
        String message = failToConnect(client, new MemberInfo("other", "other-id"));
        assertTrue(message, message.contains("Tried: TCP"));
        assertFalse(message, message.contains("websocket"));
    }

    /** @return the message of the factory's exception for the node at a closed port. */
    private static String failToConnect(Controller from, MemberInfo to) throws Exception {
        // The closed address makes TCP fail too, so the factory throws with its list of tried
        // methods.
        to.setConnectAddress(freeAddress());
        try {
            ConnectionHandler handler = from.getIOProvider().getConnectionHandlerFactory()
                .tryToConnect(to);
            handler.shutdown();
            fail("Connected to " + to + ": " + handler);
            // fail always throws; the return only satisfies the compiler.
            return null;
        } catch (ConnectionException e) {
            return e.getMessage();
        }
    }
}
