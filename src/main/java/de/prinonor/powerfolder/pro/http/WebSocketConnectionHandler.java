/*
 * Carries an encrypted connection to a remote node over a websocket instead of a plain socket. The
 * base class reads, writes and closes through readFrame, writeFrame and closeTransport, while
 * serialization and the identity checks are handed to a ConnectionEncryption built on this
 * handler. Incoming binary messages are assembled by the listener and queued, and readFrame takes
 * them one by one. A shared end marker in the same queue tells the reader that the socket is
 * closed. init has to run first, since writeFrame sends on the websocket it opens.
 */
package de.prinonor.powerfolder.pro.http;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.net.AbstractConnectionHandler;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.pro.connection.ConnectionEncryption;
import de.prinonor.powerfolder.pro.connection.EncryptedConnectionHandler;
import de.prinonor.powerfolder.pro.security.EncryptionException;
import de.prinonor.powerfolder.pro.security.SecurityPlugin;
import de.prinonor.powerfolder.util.Reject;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encrypted connection to a server node of the own cluster over a websocket. Each frame travels
 * as one binary websocket message.
 */
public class WebSocketConnectionHandler extends AbstractConnectionHandler
    implements EncryptedConnectionHandler
{
    /** Marks the end of the received frames. */
    private static final byte[] CLOSED = new byte[0];

    private final ConnectionEncryption encryption;
    private final MemberInfo node;
    private final URI uri;
    /**
     * Filled by the websocket listener and drained by readFrame; the queue is unbounded, so the
     * listener never blocks while adding.
     */
    private final BlockingQueue<byte[]> receivedFrames = new LinkedBlockingQueue<byte[]>();
    /**
     * Volatile so that the socket set in init is seen by the threads that later write or close; it
     * stays null if opening fails.
     */
    private volatile WebSocket webSocket;

    public WebSocketConnectionHandler(Controller controller,
        SecurityPlugin plugin, MemberInfo node, URI uri)
    {
        super(controller);
        Reject.ifNull(plugin, "Plugin is null");
        this.node = node;
        this.uri = uri;
        encryption = new ConnectionEncryption(plugin, this, getSerializer());
    }

    @Override
    public ConnectionEncryption getEncryption() {
        return encryption;
    }

    @Override
    public boolean isEncrypted() {
        return encryption.isEncryptionReady();
    }

    @Override
    public void init() throws ConnectionException {
        // Without a URI there is nothing to connect to, so this fails before any client is built.
        if (uri == null) {
            throw new ConnectionException("No websocket URI for " + node).with(this);
        }
        try {
            // Connecting may take at most 10 seconds, and the whole opening is awaited for at most
            // 30; any failure or timeout becomes a ConnectionException carrying the cause.
            webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(uri, new FrameListener()).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new ConnectionException("Unable to open websocket to " + uri
                + " for " + node + ": " + e, e).with(this);
        }
        // The socket is opened before the base init and the encryption start, so frames they send
        // already have a transport.
        super.init();
        encryption.initEncryption();
    }

    @Override
    protected boolean receivedObject(Object object) throws ConnectionException {
        if (object instanceof Message) {
            try {
                // Messages go to the encryption, and an encryption failure closes the connection
                // as a ConnectionException; objects that are not Messages give false.
                return encryption.handleMessage((Message) object);
            } catch (EncryptionException e) {
                throw new ConnectionException(
                    "Problem initalizing encryption, connection closed", e)
                    .with(this);
            }
        }
        return false;
    }

    @Override
    public boolean acceptIdentity(Member remote) {
        // Short-circuit: the remote identity must pass the encryption check before the base class
        // is asked at all.
        return encryption.validateRemoteIdentity() && super.acceptIdentity(
            remote);
    }

    @Override
    public boolean acceptHandshake() {
        return encryption.validateRemoteIdentity() && super.acceptHandshake();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        encryption.reset();
    }

    @Override
    protected Object deserialize(byte[] data, int length)
        throws ClassNotFoundException, ConnectionException
    {
        return encryption.deserialize(data, length);
    }

    @Override
    protected byte[] serialize(Message message) throws ConnectionException {
        return encryption.serialize(message);
    }

    // Transport *************************************************************

    @Override
    protected byte[] readFrame() throws IOException {
        try {
            byte[] frame = receivedFrames.take();
            // Identity comparison, so an empty binary message, which arrives as a new zero-length
            // array, is not taken for the end marker. The marker is put back so every later read
            // also ends with an EOFException instead of blocking.
            if (frame == CLOSED) {
                receivedFrames.add(CLOSED);
                throw new EOFException("Websocket closed: " + uri);
            }
            return frame;
        } catch (InterruptedException e) {
            // take() blocks until a frame or the marker arrives; an interrupt is turned into an
            // InterruptedIOException so callers see an I/O failure.
            throw new InterruptedIOException("Interrupted reading " + uri);
        }
    }

    @Override
    protected void writeFrame(byte[] payload) throws IOException {
        try {
            // Each payload goes out as one complete binary message (last = true), and the call
            // waits until the send has finished or failed.
            webSocket.sendBinary(ByteBuffer.wrap(payload), true).get();
        } catch (Exception e) {
            throw new IOException("Unable to send to " + uri + ": " + e, e);
        }
    }

    @Override
    protected void closeTransport() {
        if (webSocket != null) {
            // abort closes at once without a close handshake; the marker is queued even when there
            // is no socket, so a blocked readFrame wakes up.
            webSocket.abort();
        }
        receivedFrames.add(CLOSED);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return uri != null ? new InetSocketAddress(uri.getHost(),
            Math.max(uri.getPort(), 0)) : null;
    }

    /**
     * Collects the parts of each binary message into one frame.
     */
    private class FrameListener implements WebSocket.Listener {
        private final ByteArrayOutputStream message = new ByteArrayOutputStream();

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data,
            boolean last)
        {
            // The data is copied right away because returning null lets the client reuse the
            // buffer after this call.
            byte[] part = new byte[data.remaining()];
            data.get(part);
            message.write(part, 0, part.length);
            // A message may arrive in several parts; only the last part completes the frame, and
            // reset readies the stream for the next message.
            if (last) {
                receivedFrames.add(message.toByteArray());
                message.reset();
            }
            // Asks for the next message; without this request the client delivers no more data.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode,
            String reason)
        {
            // A close and an error both end the frame stream the same way, by queuing the end
            // marker.
            receivedFrames.add(CLOSED);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            receivedFrames.add(CLOSED);
        }
    }
}
