/*
 * Tunnels a peer connection through an HTTP relay server, turning each exchange into a
 * form-encoded POST to a single server URL. init opens a relay session to get a connection id,
 * starts HttpPollingLoop on the IO provider, swaps identities with the peer, and only then starts
 * encryption and keepalive checks. Callers only add messages to sendQueue. The polling loop takes
 * them out one message per request, escapes the serialized bytes into the post body, and passes
 * any packet in the reply through handleReceivedObject. The identity handshake crosses threads
 * through identityLock and replyLock, the disconnected flag and connectionId decide liveness, and
 * an inner cookie store carries server cookies from each reply into the next request.
 */
package de.prinonor.powerfolder.pro.http;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.IdentityReply;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.Pong;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.ConnectionQuality;
import de.prinonor.powerfolder.pro.connection.ConnectionEncryption;
import de.prinonor.powerfolder.pro.connection.EncryptedConnectionHandler;
import de.prinonor.powerfolder.pro.security.EncryptionException;
import de.prinonor.powerfolder.pro.security.SecurityPlugin;
import de.prinonor.powerfolder.util.ByteSerializer;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Connection to a remote peer, tunneled through an HTTP relay server.
 */
public class HttpRelayConnection extends PFComponent
        implements
            EncryptedConnectionHandler {

    /**
     * Five seconds: the longest the polling loop idles waiting for an outgoing message, and,
     * multiplied by 12, the 60-second identity wait in awaitIdentity.
     */
    private static final long WAIT_TIMEOUT_MS = 1000 * 5;

    /**
     * The relay server's first reply line must start with this prefix for openRelay to accept the
     * open request.
     */
    public static final String RESULT_SUCCESS = "SUCCESS";

    private InetSocketAddress address;
    private String myMagicId;
    private ByteSerializer serializer;
    private Member member;
    private Identity myIdentity;
    private Identity remoteIdentity;
    private IdentityReply identityReply;
    /**
     * Monitor paired with remoteIdentity: handleReceivedObject sets the identity and notifies on
     * it from the polling thread, while awaitIdentity waits on it from init.
     */
    private final Object identityLock = new Object();
    /**
     * Monitor paired with identityReply: acceptIdentity waits on it, and the polling thread
     * notifies it when a reply arrives.
     */
    private final Object replyLock = new Object();
    private ConnectionEncryption secureChannel;
    private boolean onLan;
    private boolean disconnected;
    /**
     * Set each time readResponse deserializes a packet, so it records the last time anything
     * arrived from the peer; it stays null until the first packet.
     */
    private Date lastKeepaliveMessageTime;
    private String serverUrl;
    /**
     * Relay session id returned by openRelay; -1 means there is no session, which makes
     * isConnected false and stops shutdown from sending a close request.
     */
    protected long connectionId;
    /**
     * Concurrent because any thread may add messages while the polling thread removes them; its
     * object monitor is also where waitForEmptySendQueue sleeps and where the loop sends its
     * notifications.
     */
    private Queue<Message> sendQueue;
    private HttpCookieStore cookies;

    public HttpRelayConnection(Controller controller,
        SecurityPlugin securityPlugin, InetSocketAddress address,
        String serverUrl)
    {
        super(controller);
        Reject.ifNull(address, "Remote address is null");
        Reject.ifBlank(serverUrl, "Server url is blank");

        // The LAN state is decided once here and never changes afterwards, because setOnLAN
        // ignores its argument.
        if (Feature.CORRECT_LAN_DETECTION.isDisabled()) {
            logWarning("ON LAN because of correct connection analyse disabled");
            onLan = true;
        } else {
            onLan = false;
        }
        this.address = address;
        // The trailing slash is removed once so the stored URL can be used unchanged for every
        // relay POST.
        this.serverUrl = Util.removeLastSlashFromURI(serverUrl);
        this.sendQueue = new ConcurrentLinkedQueue<Message>();
        this.serializer = new ByteSerializer();
        // The secure channel shares this serializer and is given this handler, so encryption
        // handshake traffic passes through the same send queue.
        this.secureChannel = new ConnectionEncryption(securityPlugin, this,
            serializer);
        cookies = new HttpCookieStore();
    }

    @Override
    public ConnectionEncryption getEncryption() {
        return secureChannel;
    }

    @Override
    public boolean isEncrypted() {
        return secureChannel.isEncryptionReady();
    }

    /**
     * Always reports false, whatever the scheme of the server URL.
     */
    public boolean isTls() {
        return false;
    }

    @Override
    public boolean canMeasureTimeDifference() {
        // No time difference is measured on this connection; getTimeDeltaMS returns 0 to match.
        return false;
    }

    @Override
    public long getTimeDeltaMS() {
        return 0;
    }

    @Override
    public Identity getIdentity() {
        return remoteIdentity;
    }

    @Override
    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    @Override
    public String getMyMagicId() {
        return myMagicId;
    }

    @Override
    public Identity getMyIdentity() {
        return myIdentity;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return address;
    }

    @Override
    public int getRemoteListenerPort() {
        return address.getPort();
    }

    @Override
    public String getRemoteMagicId() {
        // Throws NullPointerException if called before a remote identity has arrived.
        return remoteIdentity.getMagicId();
    }

    /**
     * Accepts handshake, if certificate is already present.
     */
    @Override
    public boolean acceptHandshake() {
        return secureChannel.validateRemoteIdentity();
    }

    @Override
    public boolean isConnected() {
        // The connection counts as live only while no shutdown has happened and a relay session id
        // has been obtained; until openRelay returns, connectionId is -1.
        return (!disconnected) && (connectionId >= 0);
    }

    @Override
    public boolean isOnLAN() {
        return onLan;
    }

    @Override
    public void setOnLAN(boolean onLan) {
        // Ignored, LAN state is fixed at construction
    }

    @Override
    public Date getLastKeepaliveMessageTime() {
        return lastKeepaliveMessageTime;
    }

    @Override
    public ConnectionQuality getConnectionQuality() {
        // Relayed connections are always reported as POOR quality.
        return ConnectionQuality.POOR;
    }

    @Override
    public void init() throws ConnectionException {

        // State is reset first, so a failed openRelay leaves connectionId at -1 and isConnected
        // false.
        disconnected = false;
        connectionId = -1;

        // Try to init connection on the relay
        try {
            connectionId = openRelay();
        } catch (Exception e) {
            // The cause is folded into the message text, so the caller receives a
            // ConnectionException rather than the underlying HTTP or parse error.
            throw new ConnectionException(
                "Unable to open connection via HTTP relay " + serverUrl + ". "
                    + e);
        }

        // Start polling loop to read and write packets from relay.
        getController().getIOProvider().startIO(new HttpPollingLoop());

        // The polling loop is already running at this point, so the identity queued below is
        // posted by that thread, and the peer's identity is read by it as well. The magic id is
        // eight IdGenerator ids joined together.
        myMagicId = IdGenerator.makeId() + IdGenerator.makeId()
            + IdGenerator.makeId() + IdGenerator.makeId()
            + IdGenerator.makeId() + IdGenerator.makeId()
            + IdGenerator.makeId() + IdGenerator.makeId();

        // Send self identity
        myIdentity = new Identity(getController(), getController().getMySelf()
            .getInfo(), getMyMagicId(), true, true, this);
        if (isFiner()) {
            logFiner("Sending my identity, nick: '"
                + myIdentity.getMemberInfo().nick + "', ID: "
                + myIdentity.getMemberInfo().id);
        }
        // The identity is only queued here; the polling loop posts it on its next iteration.
        sendMessagesAsynchron(myIdentity);

        // Wait for identity
        awaitIdentity();

        // awaitIdentity returns on a notify, on timeout or on interrupt, so both the connection
        // state and the identity have to be checked afterwards.
        if (!isConnected()) {
            shutdown();
            throw new ConnectionException(
                "Remote peer disconnected while waiting for his identity")
                .with(this);
        }
        // Reached when the 60-second wait ran out, or when an identity arrived without member
        // info.
        if (remoteIdentity == null || remoteIdentity.getMemberInfo() == null) {
            throw new ConnectionException(
                "Did not receive a valid identity from peer after 60s")
                .with(this);
        }

        if (isFiner()) {
            logFiner("Connect, remote ident: " + getIdentity());
        }

        // Encryption starts only after the remote identity is known.
        secureChannel.initEncryption();

        // set as keep alive runner
        getController().getIOProvider().startKeepAliveCheck(this);
    }

    @Override
    public void shutdown() {
        // Shutdown is reached from the polling loop's finally block, from shutdownWithMember and
        // from message handling, so any call after the first returns at once.
        if (disconnected) {
            return;
        }

        // The flag is set before anything else so the polling loop sees it and stops issuing
        // requests.
        disconnected = true;

        // Clear send queue
        sendQueue.clear();

        secureChannel.reset();

        getController().getIOProvider().removeKeepAliveCheck(this);

        // Shutdown.
        if (connectionId >= 0) {
            // Only a session that openRelay actually created gets a close request.
            closeRelay();
        }
        if (member != null) {
            member.shutdown();
        }
        // The serializer is dropped because nothing in this class reads the field after
        // construction.
        serializer = null;
    }

    @Override
    public void shutdownWithMember() {
        // The member is shut down first, then the connection if it is not closed yet.
        if (getMember() != null) {
            getMember().shutdown();
        }
        if (!disconnected) {
            shutdown();
        }
    }

    @Override
    public void sendMessage(Message message) {
        sendQueue.offer(message);
        // Above 1998 queued messages the queue contents are logged, cut to 300 characters so a
        // large queue does not flood the log.
        if (sendQueue.size() > 1998 && isWarning()) {
            // Cut output.
            String sendQueueStr = "Many messages in send queue: "
                + sendQueue.size() + ": " + sendQueue;
            if (sendQueueStr.length() > 300) {
                sendQueueStr = sendQueueStr.substring(0, 300) + "...";
            }
            logFine(sendQueueStr);
        }
        // More than 2000 queued messages triggers teardown, which is handed to the IO provider
        // instead of running in the thread that called sendMessage.
        if (sendQueue.size() > 2000) {
            // Disconnect member
            logWarning("Disconnecting " + getIdentity()
                + ": Too many messages in send queue: " + sendQueue.size());
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    shutdownWithMember();
                }
            };
            getController().getIOProvider().startIO(r);
        }
    }

    @Override
    public void sendMessagesAsynchron(Message... messages) {
        // Messages are added in argument order, and the queue's FIFO order is the order in which
        // the loop posts them; nothing is written before this returns.
        for (Message message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public boolean waitForEmptySendQueue() {
        // Each wait lasts at most 1 ms, so waited roughly counts milliseconds; the polling loop's
        // notifyAll after each poll can end a wait early.
        long waited = 0;
        final int queueSize = sendQueue.size();
        while (!sendQueue.isEmpty() && isConnected()) {
            try {
                synchronized (sendQueue) {
                    sendQueue.wait(1);
                    waited++;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        if (waited > 0 && isFiner()) {
            logFiner(getMember() + ": Waited " + waited
                + "ms for empty send buffer. " + queueSize
                + " messages were in queue.");
        }
        // Returns false if the loop stopped because the connection dropped or the thread was
        // interrupted while messages were still queued.
        return sendQueue.isEmpty();
    }

    /**
     * Accepts connection and identity.
     *
     * @param node
     *            the member of the remote peer
     * @return true if the remote peer accepted our identity
     */
    @Override
    public boolean acceptIdentity(Member node) {
        // Validation runs before the null check, so a failed validation returns false even when
        // node is null.
        if (!secureChannel.validateRemoteIdentity()) {
            return false;
        }
        Reject.ifNull(node, "Node is null");

        // Set
        member = node;

        // notify remote side
        logFine("Sending accept of identity to " + this);
        // Our accept is queued before waiting. The loop delivers the peer's reply to
        // handleReceivedObject, which sets identityReply and notifies replyLock.
        sendMessagesAsynchron(IdentityReply.accept());

        synchronized (replyLock) {
            // The null check under the lock covers a reply that arrived before this thread got
            // here; otherwise the wait lasts at most 20 seconds.
            if (identityReply == null) {
                try {
                    replyLock.wait(1000 * 20);
                } catch (InterruptedException e) {
                    logFiner(e);
                }
            }
        }
        if (!isConnected()) {
            logWarning("Remote member disconnected while waiting for handshake. "
                + remoteIdentity);
            return false;
        }
        if (identityReply == null) {
            // TIMEOUT
            logWarning("Remote peer timed out, while waiting for accept");
            return false;
        }
        if (identityReply.accepted) {
            logFine("Identity accepted by remote peer. " + this);
        } else {
            // A rejected identity unbinds the member, so later messages no longer reach it.
            member = null;
            logWarning("Identity rejected by remote peer. " + this);
        }
        return identityReply.accepted;
    }

    // **************************************************************
    // Private methods *
    // **************************************************************

    /**
     * Waits for the Identity of the remote site.
     */
    private void awaitIdentity() {
        // Wait
        synchronized (identityLock) {
            // The wait is skipped if the identity has already arrived; otherwise it ends on a
            // notify from handleReceivedObject or after 60 seconds.
            if (remoteIdentity == null) {
                try {
                    identityLock.wait(WAIT_TIMEOUT_MS * 12);
                } catch (InterruptedException e) {
                    logFiner(e);
                }
            }
        }
    }

    /**
     * Handle a object from the client
     *
     * @param obj
     *            the object from the remote site.
     */
    private void handleReceivedObject(Object obj) {
        // The log level is read once per object, so every check below uses the same decision.
        boolean logVerbose = isFiner();

        // Identity, IdentityReply, Pong and Problem are matched before the general Message branch,
        // so they never reach the secure channel or the member's handleMessage through that
        // branch.
        if (obj instanceof Identity) {
            synchronized (identityLock) {
                remoteIdentity = (Identity) obj;
                // Wakes awaitIdentity in init.
                identityLock.notifyAll();
            }
            if (logVerbose) {
                logFiner("Received remote identity: " + obj + ". Magic ID:  "
                    + remoteIdentity.getMagicId());
            }
        } else if (obj instanceof IdentityReply) {
            if (logVerbose) {
                logFiner("Received identity reply: " + obj);
            }
            synchronized (replyLock) {
                identityReply = (IdentityReply) obj;
                // Wakes acceptIdentity.
                replyLock.notifyAll();
            }
        } else if (obj instanceof Pong) {
            // Uninteresting
        } else if (obj instanceof Problem) {
            Problem problem = (Problem) obj;
            // When a member is bound, problems are passed to it; otherwise only a fatal problem
            // closes the connection.
            if (member != null) {
                // Redirect to member
                member.handleMessage(problem, this);
            } else {
                logFine("(" + (remoteIdentity != null ? remoteIdentity.getMemberInfo().nick : "-")
                    + ") Problem received: " + problem.message);
                if (problem.fatal) {
                    shutdown();
                }
            }
        } else if (obj instanceof Message) {
            Message message = (Message) obj;

            // Check if we shall handle this message in connection/secure
            // channel
            boolean handled = false;
            try {
                // The secure channel sees each message first so it can consume its own handshake
                // traffic; if it fails, the connection is shut down and handling goes on with
                // handled still false.
                handled = secureChannel.handleMessage(message);
            } catch (EncryptionException e) {
                logSevere(
                    "Problem initalizing encryption, connection closed", e);
                shutdown();
            }

            if (!handled) {
                // not handled, ok push to member
                if (member != null) {
                    member.handleMessage(message, this);
                } else {
                    // With no member bound, an ordinary message cannot be delivered, so both
                    // branches end by shutting the connection down.
                    if (!isConnected()) {
                        // node diconnected in the meantime
                        shutdown();
                    } else {
                        if (lastKeepaliveMessageTime == null) {
                            logWarning("Connection closed, message received, before peer identified itself: "
                                + message);
                        }
                        shutdown();
                    }
                }
            }
        } else {
            // Objects that are not messages are only logged; the connection stays up.
            logWarning("Received unknown message from peer: " + obj);
        }
    }

    /**
     * Closes/removes the relay at the server side
     */
    private void closeRelay() {
        // Failures here are logged at finer level and swallowed, because this only runs during
        // shutdown.
        try {
            HttpURLConnection httpConnection = createConnection();
            BufferedWriter postData = new BufferedWriter(
                new OutputStreamWriter(httpConnection.getOutputStream()));

            // The body is action=close&id= followed by the session id, for example
            // action=close&id=42.
            postData.write("action=close");
            postData.write("&");
            postData.write("id=" + connectionId);

            postData.flush();
            postData.close();

            httpConnection.connect();
            // Opening the input stream is what completes the request; the response body is never
            // read.
            httpConnection.getInputStream();
            cookies.storeCookies(httpConnection);

        } catch (Exception e) {
            logFiner("Problem shutting down propertly", e);
        }
    }

    /**
     * Opens a connection on the server.
     *
     * @return the connection id on the server.
     * @throws Exception
     */
    private long openRelay() throws Exception {

        // The unresolved host string is preferred; the numeric address is used only when that
        // string is blank and the resolved address is not a null IP.
        String hostName = address.getHostString();
        if (StringUtils.isBlank(hostName) && address.getAddress() != null
            && !NetworkUtil.isNullIP(address.getAddress()))
        {
            hostName = address.getAddress().getHostAddress();
        }
        HttpURLConnection httpConnection = createConnection();

        // For host h and port 8080 the body becomes action=open&host=h&port=8080.
        String postDataString = "action=open" + "&";
        postDataString += "host=" + hostName;
        postDataString += "&";
        postDataString += "port=" + address.getPort();

        BufferedWriter postData = new BufferedWriter(
            new OutputStreamWriter(httpConnection.getOutputStream()));

        postData.write(postDataString);
        postData.flush();
        postData.close();

        httpConnection.connect();

        try (BufferedReader in = new BufferedReader(new InputStreamReader(
            httpConnection.getInputStream()))) {

            // Expected reply: a first line starting with SUCCESS and a second line holding the
            // numeric session id; anything else becomes an exception that init wraps.
            String result = in.readLine();
            if (result.startsWith(RESULT_SUCCESS)) {
                long id = Long.parseLong(in.readLine());
                logFine("Connection Successful. connectionID: " + id);
                // Cookies from the open reply are stored so every later request to the relay sends
                // them back.
                cookies.storeCookies(httpConnection);
                return id;
            } else {
                throw new Exception("Unable to connect to remote host. Result: "
                    + result);
            }
        } finally {
            // The connection is released whether the id was parsed or an exception was thrown.
            httpConnection.disconnect();
        }
    }

    private HttpURLConnection createConnection() throws IOException {
        HttpURLConnection httpConnection = (HttpURLConnection) new URL(
            serverUrl).openConnection();
        // Every relay action is a POST with a form body, and redirects are not followed.
        httpConnection.setRequestMethod("POST");
        httpConnection.setInstanceFollowRedirects(false);
        httpConnection.setDoOutput(true);
        // Cookies are added here, before any output stream is opened, because request headers
        // cannot be changed once the connection is connected.
        cookies.restoreCookies(httpConnection);
        return httpConnection;
    }

    private boolean isUnsafeByte(byte b) {
        // Everything outside printable ASCII (21-7E) gets escaped,
        // plus the chars that are special in the post data below.
        boolean unsafe = true;
        // Java bytes are signed, so values 128 to 255 arrive negative and fail this range check,
        // just like all values below 33, and are escaped. Inside the range only the listed bytes
        // are escaped.
        if (b >= 33 && b <= 126) {
            unsafe = b == 37 || /* 25 */
                b == 63 || /* 3F */
                b == 64 || /* 40 */
                b == 38 || /* 26 */
                b == 61 || /* 3D */
                b == 43 || /* 2B */
                b == 58 || /* 3A */
                b == 35; /* 23 */
        }
        return unsafe;
    }

    private void writeEscapedBody(Writer w, byte[] body, int length)
        throws IOException
    {
        // Each byte becomes one character; a safe byte is written as the char with the same code.
        for (int i = 0; i < length; i++) {
            if (isUnsafeByte(body[i])) {
                writeHexEscape(w, body[i]);
            } else {
                w.append((char) body[i]);
            }
        }
    }

    private void writeHexEscape(Writer w, byte b) throws IOException {
        w.append('#');
        // Masking with 0xFF gives the unsigned value, so byte -1 becomes #ff and byte 10 becomes
        // a, padded to #0a; every escape is exactly three characters.
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() == 1) {
            w.append('0');
        }
        w.append(hex);
    }

    private void writeRequest(OutputStream os, Message packet)
        throws IOException, ConnectionException
    {
        byte[] body = null;
        int length = 0;

        // A null packet still produces a request with datalength=0 and empty data, which works as
        // a plain poll for incoming packets.
        if (packet != null) {
            // A packet taken from the queue after shutdown is dropped, and no request body is
            // written at all.
            if (disconnected) {
                return;
            }
            body = secureChannel.serialize(packet);
            // The length includes the 4-byte size prefix: a 100-byte serialized body gives
            // datalength=104.
            length = body.length + 4;
        }

        Writer writer = new BufferedWriter(new OutputStreamWriter(os), 1024);

        writer.write("action=readwrite");
        writer.write("&");
        writer.write("id=" + connectionId);
        writer.write("&");
        writer.write("datalength=" + (length));
        writer.write("&");
        // Escape the body and write it!
        writer.write("data=");
        if (body != null && length > 0) {
            // The size prefix is escaped like the body, so its binary bytes survive the form
            // encoding.
            writeEscapedBody(writer, Convert.convert2Bytes(body.length), 4);
            writeEscapedBody(writer, body, body.length);

            // The upload counter includes the 4 prefix bytes.
            getController().getTransferManager()
                .getTotalUploadTrafficCounter().bytesTransferred(length);

        }

        if (isFiner()) {
            logFiner("-> Send via HTTP" + (isEncrypted() ? "s" : "") + " ("
                + length + "): "
                + (packet != null ? packet.toString() : "nothing"));
        }

        writer.flush();
        // Closing the writer ends the request body; the loop then opens the input stream to read
        // the reply.
        writer.close();
    }

    /**
     * Reads the given number of bytes, growing the buffer only as data
     * actually arrives.
     */
    private static byte[] readPayload(InputStream in, int size)
        throws IOException
    {
        byte[] chunk = new byte[8192];
        // The initial capacity is capped at one chunk, so a large announced size does not allocate
        // the full buffer up front; 20000 bytes arrive in reads of up to 8192, 8192 and 3616.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size,
            chunk.length));
        int remaining = size;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // A stream that ends early raises EOFException, which the polling loop treats as a
            // lost connection.
            if (read < 0) {
                throw new EOFException("Stream ended after "
                    + (size - remaining) + " of " + size + " bytes");
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * Reads the relay response and handles the received packet, if any.
     *
     * @return true if a packet was received
     */
    private boolean readResponse(InputStream inputStream)
        throws IOException, ClassNotFoundException, ConnectionException
    {
        // Status byte 0 = session closed
        int response = inputStream.read();
        // A zero status byte means the relay closed the session, so the connection is shut down
        // without reading further.
        if (response == 0) {
            // Break connection
            if (isFiner()) {
                logFiner("Status byte 0 received, breaking connection");
            }
            shutdown();
            return false;
        }

        String enc = isEncrypted() ? "s" : "";

        // The next four bytes give the payload size; zero or a negative value means the reply
        // carries no packet, and the loop then waits before its next poll.
        int readExpected = StreamUtils.readInt(inputStream);

        if (readExpected <= 0) {
            logFiner("<- Received via HTTP" + enc
                + " (0): nothing");
            return false;
        }

        if (isFiner()) {
            logFiner("<- Read expects " + readExpected + " bytes");
        }

        // Checked again before reading the payload, since a shutdown may have happened on another
        // thread.
        if (disconnected) {
            return false;
        }

        byte[] payload = readPayload(inputStream, readExpected);

        // Deserialize.
        Object received = secureChannel.deserialize(payload, readExpected);

        // Update keepalive time.
        lastKeepaliveMessageTime = new Date();

        // The download counter counts only the payload; the status byte and size field are not
        // included.
        getController().getTransferManager().getTotalDownloadTrafficCounter()
            .bytesTransferred(readExpected);

        if (isFiner()) {
            logFiner("<- Received via HTTP" + enc
                + " (" + readExpected + "): " + received);
        }

        // Handle the packet.
        try {
            // Returning true tells the polling loop to send its next request right away.
            handleReceivedObject(received);
            return true;
        } catch (RuntimeException e) {
            // A runtime failure while handling tears down the connection and the member, then
            // reaches the polling loop's catch blocks.
            logSevere(e);
            shutdownWithMember();
            throw e;
        }
    }

    /**
     * Cookie store section
     */
    private class HttpCookieStore {

        // Stores cookies from HTTP connections. Map host->cookie map
        private final Map<String, Map<String, Map<String, String>>> cookieMap = new HashMap<String, Map<String, Map<String, String>>>();
        private static final String SET_COOKIE = "Set-Cookie";
        private static final String COOKIE_SEPARATOR = ";";
        private static final String PATH_ATTRIBUTE = "path";
        private static final String EXPIRES_ATTRIBUTE = "expires";
        /**
         * Pattern used to parse expires attributes; isNotExpired treats a value that does not fit
         * it as expired.
         */
        private static final String COOKIE_DATE_FORMAT = "EEE, dd-MMM-yyyy hh:mm:ss z";
        private static final String COOKIE_PAIR_SEPARATOR = "; ";
        private static final String COOKIE_HEADER = "Cookie";
        private static final char EQUALS_CHAR = '=';
        private static final char DOT_CHAR = '.';
        private DateFormat dateFormat = new SimpleDateFormat(COOKIE_DATE_FORMAT);

        public HttpCookieStore() {
        }

        /**
         * Retrieves and stores cookies returned by the host on the other side
         * of the conn. object.
         *
         * @param conn
         *            the connection object integrated with the host
         */

        public void storeCookies(URLConnection conn) {
            // let's determine the domain from where these cookies are being
            // sent
            try {
                // Cookies are grouped by the domain derived from the request host, not by the
                // exact host.
                String domain = domainOf(conn.getURL().getHost());

                Map domainStore; // this is where we will store cookies for this
                                 // domain

                // now let's check the store to see if we have an entry for this
                // domain
                if (cookieMap.containsKey(domain)) {
                    // we do, so lets retrieve it from the store
                    domainStore = cookieMap.get(domain);
                } else {
                    // we don't, so let's create it and put it in the store
                    domainStore = new HashMap();
                    // The domain's store is created on its first response, even if that response
                    // sets no cookies.
                    cookieMap.put(domain, domainStore);
                }

                String headerName = null;
                // Header index 0 holds the HTTP status line, whose key is null, so the scan starts
                // at 1 and stops at the first null key.
                for (int i = 1; (headerName = conn.getHeaderFieldKey(i)) != null; i++) {
                    if (headerName.equalsIgnoreCase(SET_COOKIE)) {
                        Map cookie = new HashMap();
                        StringTokenizer st = new StringTokenizer(
                            conn.getHeaderField(i), COOKIE_SEPARATOR);

                        // the specification dictates that the first name/value
                        // pair
                        // in the string is the cookie name and value, so let's
                        // handle
                        // them as a special case:

                        if (st.hasMoreTokens()) {
                            String token = st.nextToken();
                            int equalsIndex = token.indexOf(EQUALS_CHAR);
                            // A Set-Cookie value whose first segment has no equals sign is skipped
                            // completely, attributes included.
                            if (equalsIndex < 0) {
                                // Skip header without name/value pair
                                continue;
                            }
                            String name = token.substring(0, equalsIndex);
                            String value = token.substring(equalsIndex + 1);
                            // A later cookie with the same name replaces the earlier one for this
                            // domain; the name and value go into the same map as the attributes.
                            domainStore.put(name, cookie);
                            cookie.put(name, value);
                        }

                        while (st.hasMoreTokens()) {
                            String token = st.nextToken();
                            int equalsIndex = token.indexOf(EQUALS_CHAR);
                            if (equalsIndex < 0) {
                                continue;
                            }
                            // Attribute names are lowercased before they are stored, to match the
                            // lowercase keys that restoreCookies looks up.
                            cookie.put(token.substring(0, equalsIndex)
                                .toLowerCase(), token
                                .substring(equalsIndex + 1));
                        }
                    }
                }

            } catch (Exception e) {
                logWarning("Unable to get/retrieve cookies from request. " + e,
                    e);
            }
        }

        /**
         * Retrieves and sets cookies in the conn. object that are going to be
         * sent to the host on the other side of the conn. object.
         *
         * @param conn
         *            the connection object integrate with the host.
         */
        public void restoreCookies(URLConnection conn) {

            // let's determine the domain and path to retrieve the appropriate
            // cookies

            try {
                URL url = conn.getURL();
                String domain = domainOf(url.getHost());
                String path = url.getPath();

                Map domainStore = cookieMap.get(domain);
                // A domain with no cookies gets no Cookie header at all.
                if (domainStore == null) {
                    // No cookies
                    return;
                }

                StringBuffer cookieStringBuffer = new StringBuffer();
                Iterator cookieNames = domainStore.keySet().iterator();
                while (cookieNames.hasNext()) {
                    String cookieName = (String) cookieNames.next();
                    Map cookie = (Map) domainStore.get(cookieName);
                    // check cookie to ensure path matches and cookie is not
                    // expired
                    // if all is cool, add cookie to header string

                    if (pathMatches((String) cookie.get(PATH_ATTRIBUTE), path)
                        && isNotExpired((String) cookie
                            .get(EXPIRES_ATTRIBUTE)))
                    {
                        cookieStringBuffer.append(cookieName);
                        cookieStringBuffer.append("=");
                        cookieStringBuffer.append((String) cookie
                            .get(cookieName));
                        if (cookieNames.hasNext())
                            cookieStringBuffer.append(COOKIE_PAIR_SEPARATOR);
                    }
                }
                try {
                    // The header is set even when no cookie passed the checks, in which case its
                    // value is an empty string.
                    conn.setRequestProperty(COOKIE_HEADER, cookieStringBuffer
                        .toString());
                } catch (java.lang.IllegalStateException ise) {
                    // Rethrown as an IOException, which the outer catch logs without stopping the
                    // request.
                    throw new IOException(
                        "Illegal State! Cookies cannot be set on a URLConnection that is already connected. "
                            + "Only call setCookies(java.net.URLConnection) AFTER calling "
                            + "java.net.URLConnection.connect().");
                }
            } catch (Exception e) {
                logWarning("Unable to restore/set cookies. " + e);
            }
        }

        private String domainOf(String hostname) {
            // With two or more dots the first label is removed, so a.b.c becomes b.c; with one dot
            // or none, the hostname is kept unchanged.
            if (hostname.indexOf(DOT_CHAR) != hostname.lastIndexOf(DOT_CHAR))
                // x.y.domain: strip the first part
                return hostname.substring(hostname.indexOf(DOT_CHAR) + 1);
            else
                // server.domain
                return hostname;
        }

        private boolean isNotExpired(String cookieExpires) {
            if (cookieExpires == null)
                return true;
            Date now = new Date();
            try {
                // A cookie stays valid up to and including its expiry instant.
                return (now.compareTo(dateFormat.parse(cookieExpires)) <= 0);
            } catch (ParseException pe) {
                pe.printStackTrace();
                // An expiry that cannot be parsed counts as expired, so that cookie is not sent.
                return false;
            }
        }

        private boolean pathMatches(String cookiePath, String somePath) {
            // A missing path or / matches everything; otherwise a prefix check applies, so /relay
            // matches both /relay/x and /relayed.
            if (cookiePath == null)
                return true;
            else if (cookiePath.equals("/"))
                return true;
            else if (somePath.regionMatches(0, cookiePath, 0, cookiePath
                .length()))
                return true;
            else
                return false;
        }

    }

    private class HttpPollingLoop implements Runnable {

        /**
         * Main loop, writes queued packets and reads responses from the relay.
         */
        @Override
        public void run() {
            try {
                // Starts as true so the first request goes out immediately, carrying the identity
                // if init has already queued it.
                boolean canReadWithOutWait = true;
                while (!disconnected) {
                    // Write one packet

                    long waitTime = canReadWithOutWait ? 0 : WAIT_TIMEOUT_MS;
                    Message message;
                    // After a reply without a packet, the loop sleeps in 1 ms steps for up to 5000
                    // steps until a message is queued. After a reply with a packet, it polls once
                    // and sends right away, with or without a message.
                    while ((message = sendQueue.poll()) == null && waitTime > 0)
                    {
                        Thread.sleep(1);
                        waitTime--;
                    }

                    // Wake up all writer trying to write.
                    synchronized (sendQueue) {
                        // Wakes any thread in waitForEmptySendQueue so it can check the queue
                        // again.
                        sendQueue.notifyAll();
                    }

                    // The connection may have been shut down during the wait; no further request
                    // is sent in that case.
                    if (disconnected) {
                        return;
                    }

                    HttpURLConnection httpConnection = createConnection();

                    // Each request carries at most one message, so a long queue is drained one
                    // round trip at a time.
                    writeRequest(httpConnection.getOutputStream(), message);

                    cookies.storeCookies(httpConnection);

                    if (disconnected) {
                        return;
                    }

                    try (InputStream in = httpConnection.getInputStream()) {
                        // The result decides whether the next iteration waits for outgoing
                        // messages.
                        canReadWithOutWait = readResponse(in);
                    }

                }
            } catch (InterruptedException e) {
                logFiner(e);
                shutdownWithMember();
            } catch (EOFException e) {
                logWarning("Connection EOF from " + address);
                logFiner(e);
                shutdownWithMember();
            } catch (SocketTimeoutException e) {
                logWarning("Timeout to " + address);
                logFiner(e);
                shutdownWithMember();
            } catch (ClassNotFoundException e) {
                // This exception does not call shutdownWithMember, but the finally block below
                // still shuts the connection down.
                logFiner("ClassNotFoundException", e);
                logWarning("Received unknown packet/class: " + e.getMessage()
                    + " from " + HttpRelayConnection.this);
            } catch (Exception e) {
                logWarning("Connection broken to " + address + ". " + e);
                shutdownWithMember();
            } finally {
                // Runs on every exit path; because shutdown returns early once disconnected is
                // set, calling it again here is harmless.
                shutdown();
            }
        }

    }

    @Override
    public String toString() {
        if (disconnected) {
            return "HTTP:-disconnected-";
        }
        // The resolved address is shown when there is one; otherwise the unresolved host string is
        // used.
        return "HTTP:" + (address.getAddress() != null ? address.getAddress() : address.getHostString()) + ":"
            + address.getPort();
    }

}
