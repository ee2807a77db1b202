/*
 * Starts one server and two clients with the security plug-in through SecureNodes, shared by every
 * test in the class; the clients only connect to the server. Alpha asks its connection handler
 * factory for beta given only beta's nick and id, and the factory has to return a
 * SecureRelayedConnectionHandler. The tests check an encrypted relayed connection with messages
 * both ways, a failure that lists the tried methods when relayed connections are off, and a
 * refusal when beta has another key on record for alpha. After each test the connection between
 * the clients is shut down and awaited gone, so every test starts with the clients connected only
 * to the server.
 */
package de.prinonor.powerfolder.pro.connection;

import static de.prinonor.powerfolder.pro.security.SecureNodes.awaitConnected;
import static de.prinonor.powerfolder.pro.security.SecureNodes.peer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.pro.security.HeadlessIdentityManager;
import de.prinonor.powerfolder.pro.security.KeyStoreManager;
import de.prinonor.powerfolder.pro.security.SecureNodes;
import de.prinonor.powerfolder.pro.security.SecurityPlugin;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Relayed connections between two client nodes through a server node (issue 8). The clients
 * only know the server's address; alpha knows beta by id.
 */
public class RelayedConnectionTest {

    /**
     * Static because the nodes are started once for the whole class and closed in stopNodes.
     */
    private static TestNodes nodes;
    private static Controller server;
    private static Controller alpha;
    private static Controller beta;

    @BeforeClass
    public static void startNodes() throws Exception {
        nodes = new TestNodes();
        server = SecureNodes.start(nodes, "server", 0, "IS_SERVER", "true");
        // The server's actual listen port, read back after start.
        String connectTo = "127.0.0.1:" + server.getNodeManager().getListenPort();
        alpha = SecureNodes.start(nodes, "alpha", 1, "CONNECT_TO", connectTo);
        beta = SecureNodes.start(nodes, "beta", 2, "CONNECT_TO", connectTo);
        // Both clients must be connected to the server before a test runs.
        awaitConnected(alpha, server);
        awaitConnected(beta, server);
    }

    @AfterClass
    public static void stopNodes() {
        nodes.close();
    }

    @After
    public void disconnectClients() throws InterruptedException {
        // Only alpha's side is shut down; the wait below requires both sides to have lost the
        // peer, so no connection left over from one test reaches the next.
        Member betaOnAlpha = alpha.getNodeManager().getNode(beta.getMySelf().getId());
        if (betaOnAlpha != null) {
            betaOnAlpha.shutdown();
        }
        TestNodes.await("clients disconnected", 10000,
            () -> peer(alpha, beta) == null && peer(beta, alpha) == null);
    }

    @Test
    public void clientsConnectRelayedEncryptedWithMessagesBothWays() throws Exception {
        // The factory only builds the handler; acceptConnection registers it with alpha's node
        // manager, and only then do the nodes count as connected.
        ConnectionHandler handler = connectToBeta();
        alpha.getNodeManager().acceptConnection(handler);
        awaitConnected(alpha, beta);

        // Both sides must use the relayed handler, not only the side that opened the connection.
        assertTrue(peer(alpha, beta) instanceof SecureRelayedConnectionHandler);
        assertTrue(peer(beta, alpha) instanceof SecureRelayedConnectionHandler);
        assertTrue("alpha's side encrypted", peer(alpha, beta).isEncrypted());
        assertTrue("beta's side encrypted", peer(beta, alpha).isEncrypted());

        SecureNodes.assertExchange(alpha, beta, 10);
    }

    @Test
    public void withoutRelayedConnectionsTheFactoryFailsAndListsItsTries() throws Exception {
        // Beta's address as alpha has it: nothing listens there.
        MemberInfo betaInfo = new MemberInfo(beta.getMySelf().getNick(),
            beta.getMySelf().getId());
        // Binding port 0 gets a free port, and closing the socket at the end of the try frees it
        // again, so the address points at a port with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            betaInfo.setConnectAddress(new InetSocketAddress("127.0.0.1",
                closed.getLocalPort()));
        }
        // Set on alpha's config right before the attempt and removed in finally, so the other
        // tests, which share these nodes, still have relayed connections.
        alpha.getConfig().setProperty("NET_USE_RELAYED_CONNECTIONS", "false");
        try {
            ConnectionHandler handler = alpha.getIOProvider().getConnectionHandlerFactory()
                .tryToConnect(betaInfo);
            // If a connection is made anyway, it is shut down before failing so that it does not
            // outlive the test.
            handler.shutdown();
            fail("Connected with relayed connections off: " + handler);
        } catch (ConnectionException e) {
            // The failure message has to name TCP and natUDT as the tried methods and must not
            // mention relayed connections.
            assertTrue(e.getMessage(), e.getMessage().contains("Tried: TCP, natUDT."));
            assertFalse(e.getMessage(), e.getMessage().contains("relayed"));
        } finally {
            alpha.getConfig().remove("NET_USE_RELAYED_CONNECTIONS");
        }
    }

    @Test
    public void relayedHandlerRefusesPeerFailingValidation() throws Exception {
        // Beta has another key on record for alpha's id.
        KeyStoreManager betaKeys = SecurityPlugin.getInstance(beta).getKeyStore();
        MemberInfo alphaInfo = alpha.getMySelf().getInfo();
        // A key from SecureNodes that is not alpha's, stored on beta for alpha's id, so the key
        // alpha presents does not match the recorded one.
        PublicKey recorded = SecureNodes.keyPair(3).getPublic();
        betaKeys.storePublicKey(alphaInfo, recorded);
        List<ConnectionHandler> refused = new CopyOnWriteArrayList<ConnectionHandler>();
        // Wraps the headless manager so its decision is kept unchanged, while refused handlers are
        // recorded for the checks below.
        SecurityPlugin.getInstance(beta).setIdentityManager(
            new HeadlessIdentityManager(beta) {
                @Override
                public boolean acceptKeyMismatch(EncryptedConnectionHandler handler) {
                    boolean accepted = super.acceptKeyMismatch(handler);
                    if (!accepted) {
                        refused.add(handler);
                    }
                    return accepted;
                }
            });
        try {
            try {
                // Fails in the handshake or at the identity check, whichever beta's refusal
                // meets first.
                alpha.getNodeManager().acceptConnection(connectToBeta());
                fail("Beta accepted alpha with another key");
            } catch (ConnectionException e) {
                // Expected.
            }
            // Beta's decision may come after alpha's exception, so it is awaited separately.
            TestNodes.await("beta's decision", 10000, () -> !refused.isEmpty());
            assertTrue(refused.get(0) instanceof SecureRelayedConnectionHandler);
            // A short pause so that a late registration on either side would show up before the
            // null checks.
            Thread.sleep(300);
            assertNull(peer(beta, alpha));
            assertNull(peer(alpha, beta));
            // The refusal must not replace the key beta has on record.
            assertEquals("recorded key kept", recorded, betaKeys.getPublicKey(alphaInfo));
        } finally {
            // Restores beta's key store and identity manager, because the nodes are shared with
            // the other tests.
            betaKeys.removeKey(alphaInfo);
            SecurityPlugin.getInstance(beta).setIdentityManager(
                new HeadlessIdentityManager(beta));
        }
    }

    /** Alpha's factory connecting to beta, known by id only. */
    private static ConnectionHandler connectToBeta() throws ConnectionException {
        // No connect address is set, so the factory cannot reach beta directly and has to go
        // through the server.
        MemberInfo betaInfo = new MemberInfo(beta.getMySelf().getNick(),
            beta.getMySelf().getId());
        ConnectionHandler handler = alpha.getIOProvider().getConnectionHandlerFactory()
            .tryToConnect(betaInfo);
        // The handler's toString goes into the failure message to show what came back instead.
        assertTrue(handler.toString(), handler instanceof SecureRelayedConnectionHandler);
        return handler;
    }
}
