/*
 * Finds other connected nodes that use the same license key by trading digests instead of the key
 * itself. On start, on every refresh and whenever a node connects, an encrypted and ready
 * connection is sent a LicenseKeyCheck holding a digest of the connection's remote magic id
 * wrapped around the local key. The receiving listener digests its own key wrapped in its own
 * magic id for that connection and compares. The two digests match only when both keys and the
 * magic ids used are equal. Matching senders are collected in a concurrent map that refresh clears
 * and getSameLicenseMembers exposes read-only.
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.event.NodeManagerListener;
import de.prinonor.powerfolder.message.LicenseKeyCheck;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.pro.connection.EncryptedConnectionHandler;
import de.prinonor.powerfolder.pro.security.Checksums;
import de.prinonor.powerfolder.util.Convert;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nodemanager enhancement to detect if the same key is in use by another node.
 *
 */
public class LicenseKeyChecker extends PFComponent {

    private NodeManagerListener nodeManagerListener;
    private MessageListener messageListener;
    /**
     * Used as a set: each match is stored with the member as both key and value, so repeated
     * replies from one member count once. It is written from listener callbacks and read by the
     * license plugin's user-limit check, hence the concurrent map.
     */
    private Map<Member, Member> sameLicenseMembers;

    public LicenseKeyChecker(Controller controller) {
        super(controller);
        nodeManagerListener = new NodeConnectedListener();
        messageListener = new LicenseKeyMessageListener();
        sameLicenseMembers = new ConcurrentHashMap<Member, Member>();
    }

    /**
     * Starts the checker
     */
    public void start() {
        getController().getNodeManager().addNodeManagerListener(
            nodeManagerListener);
        getController().getNodeManager().addMessageListenerToAllNodes(
            LicenseKeyCheck.class, messageListener);
        // Sends to nodes that are already connected, because the connect listener only sees nodes
        // that connect later.
        refreshSameLicenseMembers();
    }

    /**
     * Stops the checker
     */
    public void stop() {
        getController().getNodeManager().removeNodeManagerListener(
            nodeManagerListener);
        getController().getNodeManager().removeMessageListener(messageListener);
    }

    public void refreshSameLicenseMembers() {
        // Clearing first means members drop out of the count until their next check message
        // arrives, so the user-limit count can briefly be lower than the real one.
        sameLicenseMembers.clear();
        // Send this check request to all currently connected nodes
        for (Member member : getController().getNodeManager()
            .getConnectedNodes())
        {
            sendLicenseKeyCheck(member);
        }
    }

    /**
     * @return the members that use the same license key.
     */
    public Collection<Member> getSameLicenseMembers() {
        // A live read-only view of the key set, so it reflects later puts and clears rather than
        // being a snapshot.
        return Collections.unmodifiableCollection(sameLicenseMembers.keySet());
    }

    /**
     * Sends the license key check to the member.
     *
     * @param member
     */
    private void sendLicenseKeyCheck(Member member) {
        ConnectionHandler peer = member.getPeer();

        //
        // Skip check for loopback connections
        if (peer != null && peer.getRemoteAddress() != null
            && peer.getRemoteAddress().getAddress() != null
            && peer.getRemoteAddress().getAddress().isLoopbackAddress())
        {
            return;
        }

        // Only encrypted connections are checked; a null peer or any other handler type falls
        // through and nothing is sent.
        if (peer instanceof EncryptedConnectionHandler) {
            // A connection whose encryption is not ready is skipped now and is checked again only
            // on a later refresh or reconnect.
            if (!((EncryptedConnectionHandler) peer).getEncryption().isEncryptionReady()) {
                // Connection not ready yet
                return;
            }

            LicenseKeyCheck check = new LicenseKeyCheck();
            String myKey = LicensePlugin.getPlugin(getController())
                .getLicenseKey().getLicenseKey();

            // We build a control checksum over the license key and the magic id
            // of the connections.
            byte[] keyChecksum = (peer.getRemoteMagicId() + myKey + peer
                .getRemoteMagicId()).getBytes(Convert.UTF8);
            // For example, a remote magic id "A" and key "K" give the UTF-8 bytes of "AKA", which
            // are then digested.
            check.keyCheckSum = Checksums.digest(keyChecksum);
            if (isFiner()) {
                logFiner(peer + ": Sending checksum: "
                    + new String(check.keyCheckSum));
            }
            peer.sendMessagesAsynchron(check);
            return;
        }
    }

    /**
     * Compares two digests byte by byte: a length mismatch or the first differing byte returns
     * false; null arrays are not handled.
     */
    private boolean equalBytes(byte[] left, byte[] right) {
        if (left.length != right.length) {
            return false;
        }
        for (int i = 0; i < left.length; i++) {
            if (left[i] != right[i]) {
                return false;
            }
        }
        return true;
    }

    private class LicenseKeyMessageListener implements MessageListener {

        public void handleMessage(Member source, Message message) {
            logFiner("Checking same license key....");
            ConnectionHandler peer = source.getPeer();
            if (peer == null) {
                return;
            }
            // The cast holds because this listener is only registered for LicenseKeyCheck messages
            // in start.
            LicenseKeyCheck check = (LicenseKeyCheck) message;
            String myKey = LicensePlugin.getPlugin(getController())
                .getLicenseKey().getLicenseKey();
            // We build a control checksum over the license key and the magic id
            // of the connections.
            byte[] keyChecksum = (peer.getMyMagicId() + myKey + peer
                .getMyMagicId()).getBytes(Convert.UTF8);

            // The receiver uses its own magic id to rebuild what the sender computed with its
            // remote magic id for this connection.
            if (equalBytes(Checksums.digest(keyChecksum),
                check.keyCheckSum))
            {
                logFine("Node '" + source.getNick()
                    + "' is using the same license key");
                sameLicenseMembers.put(source, source);
            }
        }

        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    private final class NodeConnectedListener extends NodeManagerAdapter {
        /**
         * Called when a node has connected
         */
        public void nodeConnected(NodeManagerEvent e) {
            // Each newly connected node gets one check, subject to the loopback and encryption
            // rules in sendLicenseKeyCheck.
            sendLicenseKeyCheck(e.getNode());
        }

        public boolean fireInEventDispatchThread() {
            return false;
        }
    }
}
