package de.prinonor.powerfolder.pro.security;

import static org.junit.Assert.assertEquals;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.net.ConnectionHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts nodes with the security plug-in. To keep the tests short, a node's keystore file
 * (beside its config, the format KeyStoreManager documents) is written beforehand with one of a
 * few key pairs made once per test run; nodes of one test get different pairs.
 */
public final class SecureNodes {

    public static final String SECURITY_PLUGIN = "pro.security.SecurityPlugin";

    /**
     * Shared by all tests of the run and guarded by the class lock in keyPair.
     */
    private static final List<KeyPair> PAIRS = new ArrayList<KeyPair>();

    private SecureNodes() {
    }

    /** @return the key pair number n of this test run. */
    public static synchronized KeyPair keyPair(int n) throws NoSuchAlgorithmException {
        // Pairs are made lazily up to index n: keyPair(2) on an empty list generates three pairs.
        while (PAIRS.size() <= n) {
            KeyPairGenerator generator = KeyPairGenerator
                .getInstance(KeyStoreManager.ALGORITHM);
            generator.initialize(KeyStoreManager.KEY_SIZE);
            PAIRS.add(generator.generateKeyPair());
        }
        return PAIRS.get(n);
    }

    /**
     * Starts a node with the security plug-in and key pair n.
     */
    public static Controller start(TestNodes nodes, String nick, int keyPair,
        String... keyValues) throws Exception
    {
        KeyPair pair = keyPair(keyPair);
        Properties keys = new Properties();
        Base64.Encoder encoder = Base64.getEncoder();
        // Both keys are stored Base64-encoded under "private" and "public" in the file nick +
        // ".keys".
        keys.setProperty("private", encoder.encodeToString(pair.getPrivate().getEncoded()));
        keys.setProperty("public", encoder.encodeToString(pair.getPublic().getEncoded()));
        try (OutputStream out = Files.newOutputStream(nodes.getDir().resolve(nick + ".keys"))) {
            // Written before the node starts, so the plug-in finds this pair at start-up.
            keys.store(out, null);
        }
        List<String> config = new ArrayList<String>(Arrays.asList(keyValues));
        // The caller's key-value pairs come first, then PLUGINS naming the security plug-in.
        config.add("PLUGINS");
        config.add(SECURITY_PLUGIN);
        return nodes.start(nick, config.toArray(new String[0]));
    }

    /** @return the other node as the node knows it, null if unknown. */
    public static Member node(Controller at, Controller of) {
        return at.getNodeManager().getNode(of.getMySelf().getId());
    }

    /** @return the connection of node to the other node, null if none. */
    public static ConnectionHandler peer(Controller node, Controller other) {
        Member member = node(node, other);
        // A member that is known but not connected also counts as no connection.
        return member != null && member.isConnected() ? member.getPeer() : null;
    }

    /** @return the texts of the {@link Text} messages the node receives. */
    public static BlockingQueue<String> listen(Controller node) {
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // Registered for Text messages from every node, including nodes that connect later.
        node.getNodeManager().addMessageListenerToAllNodes(Text.class, new MessageListener() {
            @Override
            public void handleMessage(Member source, Message message) {
                received.add(((Text) message).text);
            }

            @Override
            public boolean fireInEventDispatchThread() {
                // Handled on the delivering thread, so it needs no event dispatch thread and works
                // headless.
                return false;
            }
        });
        return received;
    }

    /**
     * Each node sends the other a text ("to " and the receiver's nick) over their connection;
     * both texts must arrive within the seconds.
     */
    public static void assertExchange(Controller a, Controller b, int seconds)
        throws InterruptedException
    {
        // Both listeners are registered before anything is sent, so no text can arrive unheard.
        BlockingQueue<String> atA = listen(a);
        BlockingQueue<String> atB = listen(b);
        node(a, b).sendMessagesAsynchron(new Text("to " + b.getMySelf().getNick()));
        node(b, a).sendMessagesAsynchron(new Text("to " + a.getMySelf().getNick()));
        // A timeout gives null, which fails the comparison.
        assertEquals("to " + b.getMySelf().getNick(), atB.poll(seconds, TimeUnit.SECONDS));
        assertEquals("to " + a.getMySelf().getNick(), atA.poll(seconds, TimeUnit.SECONDS));
    }

    /** @return a local address where nothing listens. */
    public static InetSocketAddress freeAddress() throws IOException {
        // The socket closes on return, freeing the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return new InetSocketAddress("127.0.0.1", socket.getLocalPort());
        }
    }

    /** Waits until both nodes have a connection to each other. */
    public static void awaitConnected(Controller a, Controller b) throws InterruptedException {
        // Waits up to 20 seconds for both sides to hold a connection.
        TestNodes.await(a.getMySelf().getNick() + " and " + b.getMySelf().getNick()
            + " connected", 20000, () -> peer(a, b) != null && peer(b, a) != null);
    }

    /** A message with a text, sent between nodes by the tests. */
    public static class Text extends Message {
        /**
         * Messages are serialized for the wire.
         */
        private static final long serialVersionUID = 1L;

        public final String text;

        public Text(String text) {
            this.text = text;
        }
    }
}
