// Stand-in for the host program's ConnectionHandler: one connection to another node, carrying Messages.
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;

import java.net.InetSocketAddress;
import java.util.Date;

public interface ConnectionHandler {

    /**
     * Starts the connection, exchanges identities; returns when the remote
     * identity has arrived.
     */
    void init() throws ConnectionException;

    void shutdown();

    /** Shuts the connection and its member down. */
    void shutdownWithMember();

    boolean isConnected();

    boolean isEncrypted();

    boolean isOnLAN();

    void setOnLAN(boolean onlan);

    boolean canMeasureTimeDifference();

    /** @return remote clock minus local clock, in ms. */
    long getTimeDeltaMS();

    /** @return the remote identity, null until received. */
    Identity getIdentity();

    Identity getMyIdentity();

    Member getMember();

    String getMyMagicId();

    String getRemoteMagicId();

    InetSocketAddress getRemoteAddress();

    int getRemoteListenerPort();

    /** @return true if the handshake is complete and the connection usable. */
    boolean acceptHandshake();

    /**
     * Binds the connection to the member, sends our IdentityReply and waits
     * for the remote one.
     *
     * @return true if the remote side accepted our identity
     */
    boolean acceptIdentity(Member member);

    Date getLastKeepaliveMessageTime();

    ConnectionQuality getConnectionQuality();

    /** Sends the message now. */
    void sendMessage(Message message) throws ConnectionException;

    /** Queues the messages for the sender. */
    void sendMessagesAsynchron(Message... messages);

    /** @return true if the send queue got empty. */
    boolean waitForEmptySendQueue();
}
