// Stand-in for the host program's connection core: frames (4-byte length + serialized Message), identity handshake, sender/receiver threads.
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.IdentityReply;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.Pong;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.util.ByteSerializer;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The part shared by the socket, UDT and relayed connection handlers. A
 * subclass only moves whole frames (readFrame / writeFrame) and closes its
 * transport.
 */
public abstract class AbstractConnectionHandler extends PFComponent
    implements ConnectionHandler
{
    static final long IDENTITY_TIMEOUT_MS = 30 * 1000L;
    private static final long IDLE_PONG_SECONDS = 60;
    private static final int MAX_FRAME_SIZE = 64 * 1024 * 1024;

    private final ByteSerializer serializer = new ByteSerializer();
    private final String myMagicId = IdGenerator.makeId();
    private final BlockingQueue<Message> sendQueue = new LinkedBlockingQueue<Message>();
    private final Object writeLock = new Object();
    private final Object identityLock = new Object();
    private final Object replyLock = new Object();
    /** Messages received before the handshake is complete. */
    private final List<Message> pending = new ArrayList<Message>();

    private volatile boolean closed;
    private volatile boolean sending;
    private volatile boolean handshaken;
    private volatile Boolean onLAN;
    private volatile Member member;
    private volatile Identity myIdentity;
    private volatile Identity remoteIdentity;
    private volatile long remoteIdentityReceived;
    private volatile IdentityReply identityReply;
    private volatile Date lastKeepalive;
    private Thread senderThread;

    protected AbstractConnectionHandler(Controller controller) {
        super(controller);
    }

    // Transport, done by the subclasses *************************************

    /** Blocks until the next frame payload arrives; throws at the end. */
    protected abstract byte[] readFrame() throws IOException;

    /** Writes one frame payload. */
    protected abstract void writeFrame(byte[] payload) throws IOException;

    protected abstract void closeTransport();

    /** Reads one frame (4-byte big-endian length + payload). */
    protected static byte[] readFrame(InputStream in) throws IOException {
        int length = StreamUtils.readInt(in);
        if (length < 0 || length > MAX_FRAME_SIZE) {
            throw new IOException("Illegal frame length " + length);
        }
        byte[] payload = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(payload, read, length - read);
            if (n < 0) {
                throw new EOFException("Stream ended in a frame");
            }
            read += n;
        }
        return payload;
    }

    protected static void writeFrame(OutputStream out, byte[] payload)
        throws IOException
    {
        out.write(Convert.convert2Bytes(payload.length));
        out.write(payload);
        out.flush();
    }

    // Hooks for the subclasses **********************************************

    protected Identity createOwnIdentity() {
        return new Identity(getController(), getController().getMySelf()
            .getInfo(), getMyMagicId(), true, false, this);
    }

    /**
     * Gets every received object first.
     *
     * @return true if the object was consumed
     */
    protected boolean receivedObject(Object object) throws ConnectionException {
        return false;
    }

    protected Object deserialize(byte[] data, int length)
        throws ClassNotFoundException, ConnectionException
    {
        boolean compressed = !isOnLAN();
        Identity identity = remoteIdentity;
        if (identity != null && identity.isUseCompressedStream() != null) {
            compressed = identity.isUseCompressedStream();
        }
        try {
            byte[] bytes = data;
            if (length != data.length) {
                bytes = new byte[length];
                System.arraycopy(data, 0, bytes, 0, length);
            }
            return serializer.deserializeStatic(bytes, compressed);
        } catch (IOException e) {
            throw new ConnectionException("Unable to read message from peer: "
                + e, e).with(this);
        }
    }

    protected byte[] serialize(Message message) throws ConnectionException {
        Identity mine = myIdentity;
        boolean compress = mine != null
            && Boolean.TRUE.equals(mine.isUseCompressedStream());
        try {
            return serializer.serialize(message, compress, -1);
        } catch (IOException e) {
            throw new ConnectionException("Unable to serialize " + message
                + ": " + e, e).with(this);
        }
    }

    public ByteSerializer getSerializer() {
        return serializer;
    }

    // Life cycle *************************************************************

    @Override
    public void init() throws ConnectionException {
        if (closed) {
            throw new ConnectionException("Connection already closed").with(this);
        }
        lastKeepalive = new Date();
        myIdentity = createOwnIdentity();
        Thread receiver = new Thread(this::receiveLoop, "Receiver " + this);
        receiver.setDaemon(true);
        receiver.start();
        sendMessage(myIdentity);
        senderThread = new Thread(this::sendLoop, "Sender " + this);
        senderThread.setDaemon(true);
        senderThread.start();

        long deadline = System.currentTimeMillis() + IDENTITY_TIMEOUT_MS;
        synchronized (identityLock) {
            long left;
            while (remoteIdentity == null && !closed
                && (left = deadline - System.currentTimeMillis()) > 0)
            {
                if (!waitOn(identityLock, left)) {
                    break;
                }
            }
        }
        if (closed) {
            throw new ConnectionException(
                "Remote peer disconnected while waiting for his identity")
                .with(this);
        }
        if (remoteIdentity == null || remoteIdentity.getMemberInfo() == null) {
            throw new ConnectionException("Did not receive a valid identity from peer after "
                + IDENTITY_TIMEOUT_MS / 1000 + "s").with(this);
        }
        getController().getIOProvider().startKeepAliveCheck(this);
    }

    @Override
    public void shutdown() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        closeTransport();
        if (senderThread != null) {
            senderThread.interrupt();
        }
        sendQueue.clear();
        notifyAllOn(identityLock);
        notifyAllOn(replyLock);
        notifyAllOn(sendQueue);
        getController().getIOProvider().removeKeepAliveCheck(this);
        Member m = member;
        if (m != null) {
            m.disconnected(this);
        }
    }

    @Override
    public void shutdownWithMember() {
        Member m = member;
        shutdown();
        if (m != null) {
            m.shutdown();
        }
    }

    @Override
    public boolean acceptIdentity(Member node) {
        Reject.ifNull(node, "Node is null");
        member = node;
        sendMessagesAsynchron(IdentityReply.accept());
        long deadline = System.currentTimeMillis() + IDENTITY_TIMEOUT_MS;
        synchronized (replyLock) {
            long left;
            while (identityReply == null && !closed
                && (left = deadline - System.currentTimeMillis()) > 0)
            {
                if (!waitOn(replyLock, left)) {
                    break;
                }
            }
        }
        if (closed) {
            logFine("Remote peer disconnected while waiting for handshake: "
                + this);
            return false;
        }
        if (identityReply == null) {
            logWarning("Remote peer timed out while waiting for accept: " + this);
            return false;
        }
        if (!identityReply.accepted) {
            member = null;
            logWarning("Identity rejected by remote peer: " + this);
            return false;
        }
        return true;
    }

    /**
     * Completes the handshake: messages received so far go to the member.
     */
    @Override
    public boolean acceptHandshake() {
        Member m = member;
        if (closed || m == null) {
            return false;
        }
        synchronized (pending) {
            handshaken = true;
            for (Message message : pending) {
                m.handleMessage(message, this);
            }
            pending.clear();
        }
        return true;
    }

    // Sending ****************************************************************

    @Override
    public void sendMessage(Message message) throws ConnectionException {
        if (closed) {
            throw new ConnectionException("Connection closed, unable to send "
                + message).with(this);
        }
        byte[] data = serialize(message);
        try {
            synchronized (writeLock) {
                writeFrame(data);
            }
        } catch (IOException e) {
            shutdown();
            throw new ConnectionException("Unable to send " + message + ": "
                + e, e).with(this);
        }
    }

    @Override
    public void sendMessagesAsynchron(Message... messages) {
        if (closed) {
            logFine("Not sending, connection closed: " + this);
            return;
        }
        for (Message message : messages) {
            sendQueue.offer(message);
        }
    }

    @Override
    public boolean waitForEmptySendQueue() {
        long deadline = System.currentTimeMillis() + IDENTITY_TIMEOUT_MS;
        synchronized (sendQueue) {
            long left;
            while ((!sendQueue.isEmpty() || sending) && !closed
                && (left = deadline - System.currentTimeMillis()) > 0)
            {
                if (!waitOn(sendQueue, Math.min(left, 100))) {
                    break;
                }
            }
        }
        return sendQueue.isEmpty() && !sending;
    }

    private void sendLoop() {
        try {
            while (!closed) {
                Message message = sendQueue.poll(IDLE_PONG_SECONDS,
                    TimeUnit.SECONDS);
                if (closed) {
                    return;
                }
                // An idle connection still tells the peer it is alive.
                sending = true;
                try {
                    sendMessage(message != null ? message : new Pong());
                } finally {
                    sending = false;
                    notifyAllOn(sendQueue);
                }
            }
        } catch (InterruptedException e) {
            logFiner(e);
        } catch (ConnectionException e) {
            logFine("Sending failed, connection closed: " + e.getMessage());
        } finally {
            shutdown();
        }
    }

    // Receiving **************************************************************

    private void receiveLoop() {
        try {
            while (!closed) {
                byte[] frame = readFrame();
                lastKeepalive = new Date();
                Object object;
                try {
                    object = deserialize(frame, frame.length);
                } catch (ClassNotFoundException e) {
                    logWarning("Received unknown class from " + this + ": "
                        + e.getMessage());
                    continue;
                }
                handleObject(object);
            }
        } catch (IOException | ConnectionException e) {
            if (!closed) {
                logFine("Connection to " + this + " closed: " + e);
            }
        } catch (RuntimeException e) {
            logSevere("Error while receiving from " + this, e);
        } finally {
            shutdown();
        }
    }

    private void handleObject(Object object) throws ConnectionException {
        if (receivedObject(object)) {
            return;
        }
        if (object instanceof Identity) {
            synchronized (identityLock) {
                remoteIdentity = (Identity) object;
                remoteIdentityReceived = System.currentTimeMillis();
                identityLock.notifyAll();
            }
        } else if (object instanceof IdentityReply) {
            synchronized (replyLock) {
                identityReply = (IdentityReply) object;
                replyLock.notifyAll();
            }
        } else if (object instanceof Pong) {
            // Keepalive only.
        } else if (object instanceof Message) {
            deliver((Message) object);
        } else {
            logWarning("Received unknown object from " + this + ": " + object);
        }
    }

    private void deliver(Message message) {
        synchronized (pending) {
            if (handshaken && member != null) {
                member.handleMessage(message, this);
                return;
            }
            if (message instanceof Problem) {
                Problem problem = (Problem) message;
                logWarning("Problem from " + this + ": " + problem.message);
                if (problem.fatal) {
                    shutdown();
                    return;
                }
            }
            pending.add(message);
        }
    }

    // State ******************************************************************

    @Override
    public boolean isConnected() {
        return !closed;
    }

    @Override
    public boolean isOnLAN() {
        Boolean lan = onLAN;
        if (lan == null) {
            InetSocketAddress address = getRemoteAddress();
            lan = address != null && address.getAddress() != null
                && NetworkUtil.isOnLAN(address.getAddress());
            onLAN = lan;
        }
        return lan;
    }

    @Override
    public void setOnLAN(boolean onlan) {
        onLAN = onlan;
    }

    @Override
    public boolean canMeasureTimeDifference() {
        return remoteIdentity != null;
    }

    @Override
    public long getTimeDeltaMS() {
        Identity identity = remoteIdentity;
        return identity != null ? identity.getTimeMillis() - remoteIdentityReceived : 0;
    }

    @Override
    public Identity getIdentity() {
        return remoteIdentity;
    }

    @Override
    public Identity getMyIdentity() {
        return myIdentity;
    }

    @Override
    public Member getMember() {
        return member;
    }

    @Override
    public String getMyMagicId() {
        return myMagicId;
    }

    @Override
    public String getRemoteMagicId() {
        Identity identity = remoteIdentity;
        return identity != null ? identity.getMagicId() : null;
    }

    @Override
    public int getRemoteListenerPort() {
        Identity identity = remoteIdentity;
        return identity != null ? identity.getListenerPort() : -1;
    }

    @Override
    public Date getLastKeepaliveMessageTime() {
        return lastKeepalive;
    }

    @Override
    public ConnectionQuality getConnectionQuality() {
        return ConnectionQuality.GOOD;
    }

    /** @return false if the waiting thread was interrupted. */
    private static boolean waitOn(Object lock, long ms) {
        try {
            lock.wait(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static void notifyAllOn(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public String toString() {
        Identity identity = remoteIdentity;
        return getClass().getSimpleName() + " "
            + (identity != null ? identity.getNick() + " " : "")
            + getRemoteAddress() + (closed ? " (closed)" : "");
    }
}
