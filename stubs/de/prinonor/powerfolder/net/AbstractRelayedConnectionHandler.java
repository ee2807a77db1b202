// Stand-in for the host program's relayed connection handler base: frames travel as RelayedMessages through a server node.
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.RelayedMessage;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractRelayedConnectionHandler extends
    AbstractConnectionHandler
{
    private static final byte[] END = new byte[0];

    private final MemberInfo remote;
    private final long connectionId;
    private final Member relay;
    private final BlockingQueue<byte[]> inbound = new LinkedBlockingQueue<byte[]>();
    private volatile boolean closedByRemote;

    /**
     * @param remote
     *            the node at the other end
     * @param connectionId
     *            the id of this connection, chosen by the opening side
     * @param relay
     *            the connected server node that forwards the frames
     */
    protected AbstractRelayedConnectionHandler(Controller controller,
        MemberInfo remote, long connectionId, Member relay)
    {
        super(controller);
        Reject.ifNull(remote, "Remote node is null");
        Reject.ifNull(relay, "Relay is null");
        this.remote = remote;
        this.connectionId = connectionId;
        this.relay = relay;
        setOnLAN(false);
        controller.getNodeManager().addRelayedConnection(this);
    }

    public MemberInfo getRemote() {
        return remote;
    }

    public long getConnectionId() {
        return connectionId;
    }

    /** Called by the NodeManager with each frame of this connection. */
    void receivedFrame(byte[] payload) {
        inbound.offer(payload);
    }

    /** Called by the NodeManager when the other end closed. */
    void remoteClosed() {
        closedByRemote = true;
        shutdown();
    }

    @Override
    protected byte[] readFrame() throws IOException {
        try {
            byte[] payload = inbound.take();
            if (payload == END) {
                throw new EOFException("Relayed connection closed");
            }
            return payload;
        } catch (InterruptedException e) {
            throw new InterruptedIOException("Interrupted");
        }
    }

    @Override
    protected void writeFrame(byte[] payload) throws IOException {
        if (!relay.isConnected()) {
            throw new IOException("Relay " + relay.getNick() + " disconnected");
        }
        relay.sendMessagesAsynchron(new RelayedMessage(
            RelayedMessage.Type.DATA, getController().getMySelf().getInfo(),
            remote, connectionId, payload));
    }

    @Override
    protected void closeTransport() {
        getController().getNodeManager().removeRelayedConnection(this);
        inbound.offer(END);
        if (!closedByRemote && relay.isConnected()) {
            relay.sendMessagesAsynchron(new RelayedMessage(
                RelayedMessage.Type.CLOSE, getController().getMySelf()
                    .getInfo(), remote, connectionId, null));
        }
    }

    /** @return the remote node's connect address, null if it has none. */
    @Override
    public InetSocketAddress getRemoteAddress() {
        InetSocketAddress address = remote.getConnectAddress();
        if (address == null || NetworkUtil.isNullIP(address.getAddress())) {
            return null;
        }
        return address;
    }

    @Override
    public ConnectionQuality getConnectionQuality() {
        return ConnectionQuality.POOR;
    }
}
