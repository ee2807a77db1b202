/*
 * Starts nodes with the security plug-in through SecureNodes, each given an index that selects its
 * key pair (keyPair(1) is beta's), and checks over loopback TCP that connections come up
 * encrypted, that a known node id reappearing with another key is refused, which policy pairings
 * end encrypted, plain or refused, and that OldArchiveCleaner deletes only old archive files of a
 * listed nick and folder. A fresh TestNodes is opened in setUp and closed in tearDown.
 * RecordingProxy sits between two nodes to capture raw bytes, RecordingIdentityManager counts key
 * mismatch decisions, and connect drives one connection by hand and reports its outcome as text.
 */
package de.prinonor.powerfolder.pro.security;

import static de.prinonor.powerfolder.pro.security.SecureNodes.awaitConnected;
import static de.prinonor.powerfolder.pro.security.SecureNodes.peer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.EncryptionPolicy;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.pro.connection.EncryptedConnectionHandler;
import de.prinonor.powerfolder.pro.connection.SecureSocketConnectionHandler;
import de.prinonor.powerfolder.pro.security.SecureNodes.Text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.PublicKey;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Encrypted TCP connections between nodes started with the security plug-in (issue 4).
 */
public class SecureConnectionTest {

    /**
     * Replaced before every test, so nodes and directories never carry over between tests.
     */
    private TestNodes nodes;

    @Before
    public void setUp() throws IOException {
        nodes = new TestNodes();
    }

    @After
    public void tearDown() {
        // Closes every node the test started, and runs even when the test fails.
        nodes.close();
    }

    @Test
    public void nodesConnectEncryptedAndMessagesAreUnreadableOnTheWire() throws Exception {
        // Alpha listens directly; beta reaches it only through the proxy.
        Controller alpha = SecureNodes.start(nodes, "alpha", 0);
        // The proxy forwards to alpha's listen port and beta is told to connect to the proxy's
        // port, so all traffic between the two passes through the recording.
        try (RecordingProxy proxy = new RecordingProxy(alpha.getNodeManager().getListenPort())) {
            Controller beta = SecureNodes.start(nodes, "beta", 1, "CONNECT_TO",
                "127.0.0.1:" + proxy.getPort());
            awaitConnected(alpha, beta);
            // The handler type shows the connection went through the plug-in's secure socket
            // handler.
            assertTrue(peer(alpha, beta) instanceof SecureSocketConnectionHandler);
            assertTrue("alpha's side encrypted", peer(alpha, beta).isEncrypted());
            assertTrue("beta's side encrypted", peer(beta, alpha).isEncrypted());

            // The queue receives the texts that arrive at alpha.
            BlockingQueue<String> received = SecureNodes.listen(alpha);
            String secret = "secret-" + UUID.randomUUID();
            // Sent from beta, so the text crosses the proxy on its way to alpha.
            beta.getNodeManager().getNode(alpha.getMySelf().getId())
                .sendMessagesAsynchron(new Text(secret));
            // The timeout makes a lost message fail the assertion with null instead of hanging the
            // test.
            assertEquals(secret, received.poll(10, TimeUnit.SECONDS));

            // The identity goes over the wire before encryption: the recording sees it in clear.
            assertTrue("proxy records the plain identity",
                proxy.recorded().contains(beta.getMySelf().getId()));
            // The secret reached alpha yet appears nowhere in the recorded bytes, so the payload
            // was encrypted on the wire.
            assertFalse("message readable on the wire", proxy.recorded().contains(secret));
        }
    }

    @Test
    public void knownNodeWithAnotherKeyIsRefused() throws Exception {
        Controller alpha = SecureNodes.start(nodes, "alpha", 0);
        String connectTo = "127.0.0.1:" + alpha.getNodeManager().getListenPort();
        // A direct connection without a proxy.
        Controller beta = SecureNodes.start(nodes, "beta", 1, "CONNECT_TO", connectTo);
        awaitConnected(alpha, beta);
        // First contact stores beta's public key in alpha's key store.
        KeyStoreManager keyStore = SecurityPlugin.getInstance(alpha).getKeyStore();
        PublicKey betaKey = SecureNodes.keyPair(1).getPublic();
        assertEquals("key stored on first contact", betaKey,
            keyStore.getPublicKey(beta.getMySelf().getInfo()));

        String betaId = beta.getMySelf().getId();
        // Beta is shut down and alpha must see it disconnected, so the impostor's attempt is a new
        // connection for an already known id.
        beta.shutdown();
        Member betaOnAlpha = alpha.getNodeManager().getNode(betaId);
        // The member is looked up before the wait, so the lambda polls the same object.
        TestNodes.await("beta gone", 10000, () -> !betaOnAlpha.isConnected());

        // Watch alpha's decisions and connections from now on.
        RecordingIdentityManager identities = new RecordingIdentityManager(alpha);
        // Installed after beta's first contact, so only decisions about the impostor are counted.
        SecurityPlugin.getInstance(alpha).setIdentityManager(identities);
        AtomicInteger connected = new AtomicInteger();
        // Counts every connection alpha reports from here on; it must stay at zero.
        alpha.getNodeManager().addNodeManagerListener(new NodeManagerAdapter() {
            @Override
            public void nodeConnected(NodeManagerEvent e) {
                connected.incrementAndGet();
            }
        });

        // Same id, another key pair.
        Controller impostor = SecureNodes.start(nodes, "impostor", 2, "NODE_ID", betaId,
            "CONNECT_TO", connectTo);
        // Waits for a refusal decision instead of a fixed time.
        TestNodes.await("key mismatch decided", 20000,
            () -> identities.mismatchesRefused.get() > 0);
        // A short grace period, so a connection that slipped through after the decision would
        // still show in the counters and peers below.
        Thread.sleep(500);

        // No mismatch was accepted, no connection was reported and neither side holds a handler
        // for the other.
        assertEquals(0, identities.mismatchesAccepted.get());
        assertEquals("connections accepted", 0, connected.get());
        assertNull(peer(alpha, impostor));
        assertNull(peer(impostor, alpha));
        // The refused mismatch leaves beta's original key in the store, not the impostor's.
        assertEquals("stored key kept", betaKey,
            keyStore.getPublicKey(beta.getMySelf().getInfo()));
    }

    /**
     * Each pairing: alpha's policy, beta's policy (null: beta has no security plug-in) and the
     * outcome (true encrypted, false plain, null refused).
     */
    @Test
    public void policyPairings() throws Exception {
        // Read off the rows: REQUIRED against NOT_AVAILABLE or no plug-in is refused,
        // NOT_AVAILABLE otherwise gives plain, both NOT_REQUIRED gives plain, and any other pair
        // is encrypted; for example PREFERRED vs NOT_REQUIRED is encrypted, PREFERRED vs
        // NOT_AVAILABLE plain.
        Object[][] pairings = {
            {EncryptionPolicy.REQUIRED, null, null},
            {EncryptionPolicy.REQUIRED, EncryptionPolicy.NOT_AVAILABLE, null},
            {EncryptionPolicy.NOT_AVAILABLE, EncryptionPolicy.REQUIRED, null},
            {EncryptionPolicy.REQUIRED, EncryptionPolicy.NOT_REQUIRED, true},
            {EncryptionPolicy.PREFERRED, EncryptionPolicy.PREFERRED, true},
            {EncryptionPolicy.PREFERRED, EncryptionPolicy.NOT_REQUIRED, true},
            {EncryptionPolicy.PREFERRED, EncryptionPolicy.NOT_AVAILABLE, false},
            {EncryptionPolicy.PREFERRED, null, false},
            {EncryptionPolicy.NOT_REQUIRED, EncryptionPolicy.NOT_REQUIRED, false},
            {EncryptionPolicy.NOT_REQUIRED, EncryptionPolicy.PREFERRED, true},
            {EncryptionPolicy.NOT_REQUIRED, EncryptionPolicy.REQUIRED, true},
            {EncryptionPolicy.NOT_AVAILABLE, EncryptionPolicy.PREFERRED, false},
            {EncryptionPolicy.NOT_AVAILABLE, EncryptionPolicy.NOT_AVAILABLE, false},
        };
        // Alpha and beta carry the plug-in; plain is started without it and serves the rows whose
        // second policy is null.
        Controller alpha = SecureNodes.start(nodes, "alpha", 0);
        Controller beta = SecureNodes.start(nodes, "beta", 1);
        Controller plain = nodes.start("plain");
        for (Controller node : List.of(alpha, beta, plain)) {
            // Only the connections made below.
            node.getReconnectManager().shutdown();
        }

        // Mismatches are collected, so one failing assertion reports every wrong pairing instead
        // of stopping at the first.
        List<String> failures = new ArrayList<String>();
        for (Object[] pairing : pairings) {
            EncryptionPolicy mine = (EncryptionPolicy) pairing[0];
            EncryptionPolicy theirs = (EncryptionPolicy) pairing[1];
            Boolean expected = (Boolean) pairing[2];
            // A null second policy selects the node without the plug-in.
            Controller remote = theirs != null ? beta : plain;
            // Policies are set anew in every round; beta only when it takes part, since the plain
            // node has none.
            setPolicy(alpha, mine);
            if (theirs != null) {
                setPolicy(beta, theirs);
            }
            String pair = mine + " vs " + (theirs != null ? theirs : "no plug-in");
            String outcome = connect(alpha, remote);
            String wanted = expected == null ? "refused" : expected ? "encrypted" : "plain";
            // startsWith, because a refused outcome carries the exception message after its
            // prefix.
            if (!outcome.startsWith(wanted)) {
                failures.add(pair + ": " + outcome + ", expected " + wanted);
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void oldArchiveCleanerRemovesOnlyOldArchivesOfListedNickAndFolder() throws Exception {
        Path listedDir = nodes.getDir().resolve("listed");
        Path otherDir = nodes.getDir().resolve("other");
        Path elsewhereDir = nodes.getDir().resolve("elsewhere");
        // Five files dated 15 January: an old archive in a subdirectory of the listed folder's
        // .archive, a newer archive, an old file outside .archive, an old archive of another
        // folder and an old archive under another nick. The test shows 2016 is removed and 2019
        // kept.
        Path oldArchive = archiveFile(listedDir, "sub/report_K_1.txt", 2016);
        Path newArchive = archiveFile(listedDir, "report_K_2.txt", 2019);
        Path oldFile = file(listedDir.resolve("report.txt"), 2016);
        Path otherFolderArchive = archiveFile(otherDir, "old.txt", 2016);
        Path otherNickArchive = archiveFile(elsewhereDir, "old.txt", 2016);

        // Nick and folder names are compared ignoring case.
        Controller listed = nodes.start("NB06", "FOLDERS",
            "samplecorp=" + listedDir + ";Other=" + otherDir);
        // Same folder name in other case but another nick, so the folder name alone is shown not
        // to be enough.
        Controller unlisted = nodes.start("someone", "FOLDERS", "SampleCorp=" + elsewhereDir);
        // Runs the cleaning directly on each node rather than waiting for any schedule.
        new OldArchiveCleaner(listed).cleanupArchives();
        new OldArchiveCleaner(unlisted).cleanupArchives();

        // Removal reaches into subdirectories of .archive.
        assertFalse("old archive of the listed folder", Files.exists(oldArchive));
        assertTrue("newer archive", Files.exists(newArchive));
        assertTrue("file outside the archive", Files.exists(oldFile));
        assertTrue("archive of an unlisted folder", Files.exists(otherFolderArchive));
        assertTrue("archive on an unlisted computer", Files.exists(otherNickArchive));
    }

    // Helpers ***************************************************************

    private static void setPolicy(Controller node, EncryptionPolicy policy) {
        // Only nodes started with the security plug-in may be passed here.
        SecurityPlugin plugin = SecurityPlugin.getInstance(node);
        // 127.0.0.1 counts as LAN; both are set.
        plugin.setLanPolicy(policy);
        plugin.setInternetPolicy(policy);
    }

    /**
     * Connects from to the other node as the reconnect manager does, then disconnects.
     *
     * @return "refused: ...", "encrypted" or "plain" (with a note when the sides disagree)
     */
    private static String connect(Controller from, Controller to) throws Exception {
        ConnectionHandler handler;
        try {
            // Opening the connection and handing the handler to the node manager are separate
            // steps; a refusal in either arrives as ConnectionException.
            handler = from.getIOProvider().getConnectionHandlerFactory().tryToConnect(
                new InetSocketAddress("127.0.0.1", to.getNodeManager().getListenPort()));
            from.getNodeManager().acceptConnection(handler);
        } catch (ConnectionException e) {
            // The pause lets the other side finish its handling before checking it; a connection
            // kept on that side alone is reported as its own outcome, which matches no expected
            // prefix.
            Thread.sleep(300);
            return peer(to, from) == null ? "refused: " + e.getMessage()
                : "refused here but connected there";
        }
        try {
            // The other side registers the connection on its own threads, hence the wait before
            // reading its handler.
            TestNodes.await("other side connected", 10000, () -> peer(to, from) != null);
            boolean encrypted = handler.isEncrypted();
            boolean otherEncrypted = peer(to, from).isEncrypted();
            // Both ends must report the same state and this side's handler must be an
            // EncryptedConnectionHandler; anything else is reported as disagreement, even when
            // both ends say plain.
            if (encrypted != otherEncrypted || !(handler instanceof EncryptedConnectionHandler)) {
                return "sides disagree: " + encrypted + "/" + otherEncrypted;
            }
            return encrypted ? "encrypted" : "plain";
        } finally {
            // Disconnects from this side and waits until neither side lists the other, so the next
            // pairing starts without a connection.
            from.getNodeManager().getNode(to.getMySelf().getId()).shutdown();
            TestNodes.await("disconnected", 10000,
                () -> peer(to, from) == null && peer(from, to) == null);
        }
    }

    private static Path archiveFile(Path folderDir, String name, int year) throws IOException {
        // Archive files live under the folder's .archive directory; the name may include
        // subdirectories.
        return file(folderDir.resolve(".archive").resolve(name), year);
    }

    private static Path file(Path path, int year) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, "content");
        // Modification time set to local midnight on 15 January of the given year, so a file's age
        // is set by the year alone.
        Files.setLastModifiedTime(path, FileTime.from(LocalDate.of(year, 1, 15)
            .atStartOfDay(ZoneId.systemDefault()).toInstant()));
        return path;
    }

    /** The headless identity manager, counting its key mismatch decisions. */
    private static class RecordingIdentityManager extends HeadlessIdentityManager {
        /**
         * Updated on connection threads and read on the test thread, hence atomic counters.
         */
        final AtomicInteger mismatchesRefused = new AtomicInteger();
        final AtomicInteger mismatchesAccepted = new AtomicInteger();

        RecordingIdentityManager(Controller controller) {
            super(controller);
        }

        @Override
        public boolean acceptKeyMismatch(EncryptedConnectionHandler handler) {
            // The decision is the headless manager's, unchanged; it is only counted.
            boolean accepted = super.acceptKeyMismatch(handler);
            (accepted ? mismatchesAccepted : mismatchesRefused).incrementAndGet();
            return accepted;
        }
    }

    /** Forwards TCP connections to a port and records the bytes of both directions. */
    private static class RecordingProxy implements AutoCloseable {
        /**
         * Port 0 binds a free port, reported by getPort.
         */
        private final ServerSocket server = new ServerSocket(0);
        private final int targetPort;
        /**
         * Shared by the accept thread, pump threads and the test thread; the lists are guarded by
         * the proxy's monitor.
         */
        private final List<ByteArrayOutputStream> streams = new ArrayList<ByteArrayOutputStream>();
        private final List<Socket> sockets = new ArrayList<Socket>();

        RecordingProxy(int targetPort) throws IOException {
            this.targetPort = targetPort;
            // Daemon thread, so a proxy left open does not keep the JVM running.
            Thread acceptor = new Thread(this::acceptLoop, "Proxy");
            acceptor.setDaemon(true);
            acceptor.start();
        }

        int getPort() {
            return server.getLocalPort();
        }

        /**
         * Each accepted client gets its own connection to the target; the loop ends when accept
         * throws after close.
         */
        private void acceptLoop() {
            try {
                while (true) {
                    Socket in = server.accept();
                    Socket out = new Socket("127.0.0.1", targetPort);
                    synchronized (this) {
                        sockets.add(in);
                        sockets.add(out);
                    }
                    // One pump per direction, each with its own record; per connection, the
                    // client-to-target record comes first.
                    pump(in, out);
                    pump(out, in);
                }
            } catch (IOException e) {
                // Closed.
            }
        }

        private void pump(Socket from, Socket to) throws IOException {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            synchronized (this) {
                streams.add(record);
            }
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        // Each record is locked on itself, so recorded() can read it while a pump
                        // writes.
                        synchronized (record) {
                            record.write(buffer, 0, n);
                        }
                        // Bytes are recorded before they are forwarded, so anything the other end
                        // received is already in the record.
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // Closed.
                }
                // When one direction ends, both sockets are closed, which also ends the opposite
                // pump.
                close(from);
                close(to);
            }, "Proxy pump");
            thread.setDaemon(true);
            thread.start();
        }

        /** @return the bytes of each direction, as ISO-8859-1 text, one after the other. */
        synchronized String recorded() {
            StringBuilder all = new StringBuilder();
            for (ByteArrayOutputStream record : streams) {
                synchronized (record) {
                    // ISO-8859-1 turns each byte into one char, so contains() searches the raw
                    // bytes and ASCII ids and secrets match exactly.
                    all.append(new String(record.toByteArray(), StandardCharsets.ISO_8859_1))
                        .append('\n');
                }
            }
            return all.toString();
        }

        private static void close(Socket socket) {
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore.
            }
        }

        @Override
        public synchronized void close() throws IOException {
            // Closing the server ends the accept loop; closing the sockets ends the pumps.
            server.close();
            for (Socket socket : sockets) {
                close(socket);
            }
        }
    }
}
