/*
 * Negotiates and applies encryption for one peer connection. Each side sends an
 * EncryptionChallenge carrying its policy and key pair, then waits for the peer's challenge, which
 * handleMessage stores before waking the waiter. shouldEncrypt compares the local and remote
 * policies. When both sides encrypt, a fresh session key becomes the encrypt cipher and is sent in
 * an EncryptionSetup; the peer's setup, received in handleMessage, yields the decrypt cipher.
 * serialize and deserialize then run every message through these ciphers. A ReentrantLock guards
 * the setups, ciphers and serializer against reset, which clears them and wakes any thread still
 * waiting in the handshake.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.EncryptionPolicy;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.EncryptionChallenge;
import de.prinonor.powerfolder.message.EncryptionSetup;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.pro.security.EncryptionException;
import de.prinonor.powerfolder.pro.security.EncryptionUtil;
import de.prinonor.powerfolder.pro.security.SecurityPlugin;
import de.prinonor.powerfolder.util.ByteSerializer;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Encapsulates encryption of a connection.
 * 
 * 
 */
public class ConnectionEncryption extends PFComponent {

    /**
     * Supplies the controller, the local key pair, the LAN and internet policies, and an extra
     * identity check used after the challenge check passes.
     */
    private SecurityPlugin securityPlugin;
    /** notify monitor for encr setup */
    private final Object setupMonitor = new Object();
    /** notify monitor for encr challenge */
    private final Object challengeMonitor = new Object();

    /** The current remote challenge */
    private EncryptionChallenge remoteChallenge;
    /** the current remote encryption setup */
    private EncryptionSetup remoteSetup;
    /** The current local encyptrion setup */
    private EncryptionSetup localSetup;

    /** The cipher to encrypt the payload */
    private Cipher encryptCipher;

    /** The cipher to decrypt the payload */
    private Cipher decryptCipher;

    /** The connection handler to use */
    private ConnectionHandler connectionHandler;

    /**
     * Set to null by reset, and serialize treats null as a sign that encryption has been shut down
     * for this connection.
     */
    private ByteSerializer serializer;

    /**
     * Guards remoteSetup, localSetup, both ciphers and serializer, so that reset and incoming
     * setup handling cannot change them while serialize is using them.
     */
    private ReentrantLock lock;

    /**
     * Shared by every connection and used only to limit warnings: a member that fails validation
     * is remembered for one day, so repeat failures inside that day are logged at fine level.
     */
    private final static SimpleCache<MemberInfo, MemberInfo> memberInfoCache =
        new SimpleCache<MemberInfo, MemberInfo>(1, TimeUnit.DAYS);

    public ConnectionEncryption(SecurityPlugin securityPlugin,
        ConnectionHandler connectionHandler, ByteSerializer serializer)
    {
        // The controller comes from the plugin and must be passed to the superclass first; a null
        // handler or serializer is then rejected before any field is set.
        super(securityPlugin.getController());
        Reject.ifNull(connectionHandler, "Connection Handler is null");
        Reject.ifNull(serializer, "Serializer is null");
        this.serializer = serializer;
        this.connectionHandler = connectionHandler;
        this.securityPlugin = securityPlugin;
        this.lock = new ReentrantLock();
    }

    /**
     * @return the public key of the remote side. Is NULL if pubkey/challenge
     *         was not exchanged yet/
     */
    public PublicKey getRemotePublicKey() {
        // The public key arrives with the peer's challenge, so this stays null until handleMessage
        // has seen one.
        return remoteChallenge != null ? remoteChallenge.publicKey : null;
    }

    public boolean isEncryptionReady() {
        // doInitEncryption creates encryptCipher before it sets localSetup, so once this returns
        // true the encrypt cipher exists on this side.
        return localSetup != null && remoteSetup != null;
    }

    /**
     * @return the current local encryption setup. If NULL no communication has
     *         been done.
     */
    public EncryptionSetup getLocalSetup() {
        return localSetup;
    }

    /**
     * @return the current remote encryption challenge. If NULL no
     *         communication has been done.
     */
    public EncryptionChallenge getRemoteChallenge() {
        return remoteChallenge;
    }

    /**
     * @return the current remote encryption setup. If NULL no communication has
     *         been done.
     */
    public EncryptionSetup getRemoteSetup() {
        return remoteSetup;
    }

    /**
     * Starts sending the encrypted setup to the remote peer.
     * 
     * @throws ConnectionException
     */
    public void initEncryption() throws ConnectionException {
        try {
            // The handshake blocks for up to 60 s for the challenge and another 60 s for the
            // setup, so this call can take up to two minutes.
            doInitEncryption();
        } catch (EncryptionException e) {
            // The peer is told why the handshake failed before the local side turns the failure
            // into a ConnectionException.
            connectionHandler.sendMessagesAsynchron(new Problem(e.getMessage(),
                true, 666));
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    /**
     * @return true if the remote side could be validates correctly.
     */
    public boolean validateRemoteIdentity() {
        // Unencrypted connections have no challenge to check, so they always pass.
        if (!connectionHandler.isEncrypted()) {
            return true;
        }
        // An encrypted connection whose peer never sent a challenge cannot be validated.
        if (remoteChallenge == null) {
            return false;
        }
        boolean valid;
        try {
            remoteChallenge
                .validateIdentity(connectionHandler.getMyMagicId());
            valid = true;
        } catch (EncryptionException e) {
            logWarning("Error while validating identity of "
                + connectionHandler.getIdentity() + ": " + e);
            valid = false;
        }
        // Both checks must pass: the challenge must validate against our magic id, and the
        // security plugin must accept the handler.
        valid = valid && securityPlugin.validateIdentity(connectionHandler);
        Identity identity = connectionHandler.getIdentity();
        if (valid) {
            if (isFiner()) {
                logFiner("Successfully validated identity/public key: "
                    + identity.getNick());
            }
        } else {
            // The cache is only read and updated while warning-level logging is on.
            if (isWarning()) {
                // Only warn once per member and day
                if (memberInfoCache.getValidEntry(identity.getMemberInfo()) == null)
                {
                    logWarning("Failed to validate identity/public key: "
                        + identity.getNick() + " @ "
                        + connectionHandler.getRemoteAddress());
                } else {
                    logFine("Failed to validate identity/public key: "
                        + identity.getNick() + " @ "
                        + connectionHandler.getRemoteAddress());
                }
                // Recording the member after logging means the first failure of the day warns and
                // later ones log at fine level.
                memberInfoCache.put(identity.getMemberInfo(), identity
                    .getMemberInfo());
            }
        }
        if (!valid) {
            // On failure the peer gets a Problem message as well as the false result.
            connectionHandler.sendMessagesAsynchron(new Problem(
                "Unable to validate identity", true,
                666));
        }
        return valid;
    }

    /**
     * Reset me.
     */
    public void reset() {
        // Fields are cleared under the lock so that a serialize call in progress finishes with
        // consistent state. remoteChallenge is left unchanged.
        lock.lock();
        remoteSetup = null;
        localSetup = null;
        encryptCipher = null;
        decryptCipher = null;
        serializer = null;
        lock.unlock();
        // Waking both monitors lets threads blocked in waitForSetup or waitForChallenge return at
        // once; a waiter whose field is still null then throws.
        synchronized (setupMonitor) {
            setupMonitor.notifyAll();
        }
        synchronized (challengeMonitor) {
            challengeMonitor.notifyAll();
        }
    }

    /**
     * Handles messages to proceed the encryption setup
     * 
     * @param message
     * @return true if message was handled.
     * @throws EncryptionException
     */
    public boolean handleMessage(Message message) throws EncryptionException {
        // The challenge is stored without the lock and the waiter is then woken, so
        // doInitEncryption can move on to shouldEncrypt.
        if (message instanceof EncryptionChallenge) {
            remoteChallenge = (EncryptionChallenge) message;
            synchronized (challengeMonitor) {
                challengeMonitor.notifyAll();
            }
            return true;
        }
        if (message instanceof EncryptionSetup) {
            try {
                // The setup is stored and the decrypt cipher is built under the lock, so serialize
                // never sees remoteSetup set while the cipher is still being built.
                lock.lockInterruptibly();
                remoteSetup = (EncryptionSetup) message;
                // This needs remoteChallenge for the peer's public key, so the peer's challenge
                // must arrive before its setup.
                initDecryptCipher();
            } catch (RuntimeException e) {
                // Runtime failures while the cipher is being built are rewrapped so callers handle
                // one exception type.
                throw new EncryptionException(e);
            } catch (InterruptedException e) {
                // Ignore.
            } finally {
                lock.unlock();
            }
            // The setup monitor is woken only after the lock is released and the decrypt cipher
            // exists.
            synchronized (setupMonitor) {
                setupMonitor.notifyAll();
            }
            return true;
        }
        // Message was not handled
        return false;
    }

    public Object deserialize(byte[] data, int len)
        throws ClassNotFoundException, ConnectionException
    {
        // The default is compression off the LAN and none on it. A non-null flag in the peer's
        // identity overrides it; for example, a LAN peer whose flag is true gets a compressed
        // stream.
        boolean compressedStream = !connectionHandler.isOnLAN();
        Identity idt = connectionHandler.getIdentity();
        if (idt != null && idt.isUseCompressedStream() != null) {
            compressedStream = idt.isUseCompressedStream();
        }
        try {
            byte[] dec;
            if (connectionHandler.isEncrypted()) {
                // The whole received frame of len bytes is decrypted in one doFinal call, which
                // matches serialize encrypting each message with one doFinal.
                dec = decryptCipher.doFinal(data, 0, len);
            } else {
                dec = data;
            }
            return serializer.deserializeStatic(dec, compressedStream);
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is passed on unchanged so callers can tell an unknown message
            // class apart from a broken connection.
            throw e;
        } catch (Exception e) {
            throw new ConnectionException(
                    "Unable to receive message from peer, connection closed. "
                            + e, e).with(connectionHandler);
        }
    }

    public byte[] serialize(Message message) throws ConnectionException {
        try {
            // If the wait for the lock is interrupted, execution goes on; the
            // isHeldByCurrentThread checks make sure only a lock actually taken is released.
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            // Ignore.
        }
        // After reset the serializer is gone, so sending fails with a ConnectionException instead
        // of a NullPointerException.
        if (serializer == null) {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
            throw new ConnectionException(
                "Encryption support has already been shut down");
        }
        try {
            // Compression follows our own identity's flag, which is the value the peer reads from
            // our identity in deserialize.
            boolean compressedStream = connectionHandler.getMyIdentity()
                .isUseCompressedStream();
            byte[] data;
            // An EncryptionSetup is always sent unencrypted, even when both setups already exist,
            // because the peer builds its decrypt cipher from this message.
            if (!isEncryptionReady() || message instanceof EncryptionSetup) {
                data = serializer.serialize(message, compressedStream, -1);
            } else {
                data = serializer.serialize(message, compressedStream, 8);
                if (encryptCipher == null) {
                    logWarning("Got message: " + message + ". is enc? "
                        + isEncryptionReady() + ". remote encset: "
                        + remoteSetup);
                }
                // Cipher objects keep state between calls, and holding the lock here keeps two
                // threads from using encryptCipher at the same time.
                data = encryptCipher.doFinal(data);
            }
            return data;
        } catch (Exception e) {
            throw new ConnectionException(
                "Unable to send message to peer, connection closed. " + e, e)
                .with(connectionHandler);
        } finally {
            // The finally block releases the lock on both success and failure, but only if this
            // thread took it.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * LAN and internet connections use separate policies from the security plugin.
     */
    private EncryptionPolicy getPolicyForConnection() {
        if (connectionHandler.isOnLAN()) {
            return securityPlugin.getLanPolicy();
        }
        return securityPlugin.getInternetPolicy();
    }

    private EncryptionPolicy getRemotePolicy() {
        // With no challenge yet, the peer is treated as unable to encrypt.
        return remoteChallenge != null ? remoteChallenge.policy : EncryptionPolicy.NOT_AVAILABLE;
    }

    /**
     * Starts sending the encrypted setup to the remote peer.
     * 
     * @throws EncryptionException
     */
    private void doInitEncryption() throws EncryptionException {
        // A dropped connection or a missing identity both end the handshake with the same error.
        if (!connectionHandler.isConnected()) {
            throw new EncryptionException(
                "Remote peer disconnected while initializing encryption");
        }
        Identity identity = connectionHandler.getIdentity();
        if (identity == null) {
            throw new EncryptionException(
                "Remote peer disconnected while initializing encryption");
        }
        // The challenge exchange happens only with a peer whose identity advertises encryption
        // support.
        if (identity.isSupportsEncryption()) {
            if (identity.isSupportsEncryption()) {
                // Send Challenge
                EncryptionChallenge challenge = new EncryptionChallenge(
                    getPolicyForConnection(), securityPlugin.getKeyPair(),
                    connectionHandler.getRemoteMagicId());
                if (isFiner()) {
                    logFiner("Sending encryption challenge:" + challenge);
                }
                connectionHandler.sendMessagesAsynchron(challenge);

                // Waits for remote side's challenge
                waitForChallenge();
            }
            // This may throw when one side requires encryption and the other cannot provide it.
            boolean enc = shouldEncrypt();
            if (isFiner()) {
                logFiner("Initializing connection to: "
                    + connectionHandler.getRemoteAddress() + ", encryption: "
                    + enc);
            }
            // If the policies settle on no encryption, no setup is sent and isEncryptionReady
            // stays false, so serialize sends plaintext.
            if (!enc) {
                return;
            }

            // Create local system encryption setup with new session key.
            SecretKey sessionKey = EncryptionUtil.createSessionKey();
            encryptCipher = EncryptionUtil.createEncryptCipher(sessionKey);
            localSetup = new EncryptionSetup(sessionKey, securityPlugin
                .getKeyPair().getPrivate(), getRemotePublicKey());
            connectionHandler.sendMessagesAsynchron(localSetup);
            // The call returns only after the peer's setup has arrived, and by then handleMessage
            // has already built the decrypt cipher.
            waitForSetup();
        } else {
            // Encryption not supported by remote peer. Can't have "required"
            EncryptionPolicy policy = getPolicyForConnection();
            // A REQUIRED local policy cannot be met by a peer that lacks encryption support, so
            // the connection is refused.
            if (EncryptionPolicy.REQUIRED.equals(policy)) {
                throw new EncryptionException(
                    "Encrypted connection required, remote side does not support encryption. Disconnecting");
            }
            if (isFiner()) {
                logFiner("Initializing NON-encrypted connection to: "
                    + connectionHandler.getRemoteAddress());
            }
        }
    }

    private boolean shouldEncrypt() throws EncryptionException {
        // Starts as true, so a local policy outside the four checked values leaves encryption on.
        boolean enc = true;
        if (isFiner()) {
            logFiner("My policy: " + getPolicyForConnection()
                + ", remote policy: " + getRemotePolicy());
        }
        // For example, local REQUIRED with remote NOT_AVAILABLE throws, while local REQUIRED with
        // remote NOT_REQUIRED encrypts.
        if (EncryptionPolicy.REQUIRED.equals(getPolicyForConnection())) {
            enc = true;
            if (EncryptionPolicy.NOT_AVAILABLE.equals(getRemotePolicy())) {
                throw new EncryptionException(
                    "Encrypted connection required, remote side does not support encryption. Disconnecting");
            }
        } else if (EncryptionPolicy.PREFERRED.equals(getPolicyForConnection())) {
            // Only encrypt when remote side supports encryption
            enc = !getRemotePolicy().equals(EncryptionPolicy.NOT_AVAILABLE);
        } else if (EncryptionPolicy.NOT_REQUIRED
            .equals(getPolicyForConnection()))
        {
            // NOT_REQUIRED encrypts only when the peer asks for it: a remote PREFERRED gives true,
            // a remote NOT_REQUIRED gives false.
            enc = getRemotePolicy().equals(EncryptionPolicy.REQUIRED)
                || getRemotePolicy().equals(EncryptionPolicy.PREFERRED);
        } else if (EncryptionPolicy.NOT_AVAILABLE
            .equals(getPolicyForConnection()))
        {
            // A NOT_AVAILABLE local policy never encrypts, and a remote REQUIRED policy turns that
            // into a disconnect.
            enc = false;
            if (EncryptionPolicy.REQUIRED.equals(getRemotePolicy())) {
                throw new EncryptionException(
                    "Encrypted connection required by remote side, but locally disabled. Disconnecting");
            }
        }
        return enc;
    }

    private void initDecryptCipher() throws EncryptionException {
        // Both the peer's challenge (for its public key) and its setup must be present before the
        // session key can be recovered.
        Reject.ifNull(remoteChallenge, "Remote encryption challlenge is null");
        Reject.ifNull(remoteSetup, "Remote encryption setup is null");

        PublicKey remotePublicKey = getRemotePublicKey();
        PrivateKey privateKey = securityPlugin.getKeyPair().getPrivate();
        // The session key is recovered with our private key and the peer's public key, the reverse
        // of how our own setup is built.
        SecretKey sessionKey = remoteSetup.decryptSessionKey(privateKey,
            remotePublicKey);
        if (isFiner()) {
            logFiner("Received session key: "
                + (sessionKey != null ? sessionKey.getAlgorithm() : null));
        }
        // The decrypt cipher uses the peer's session key, so each direction has its own key.
        decryptCipher = EncryptionUtil.createDecryptCipher(sessionKey);
    }

    private void waitForChallenge() throws EncryptionException {
        synchronized (challengeMonitor) {
            // The challenge may already have arrived before this call; in that case the wait is
            // skipped entirely.
            if (remoteChallenge == null) {
                try {
                    // The wait is 1000 * 60 ms, which is 60 s. A notify from handleMessage or
                    // reset ends it early.
                    challengeMonitor.wait(1000 * 60);
                } catch (InterruptedException e) {
                    logFiner(e);
                }
            }
        }
        // After the wait ends by timeout, interrupt or notify, only the presence of the field
        // decides success.
        if (remoteChallenge == null) {
            throw new EncryptionException(
                "Did not receive encryption challenge after 60s");
        }
    }

    private void waitForSetup() throws EncryptionException {
        synchronized (setupMonitor) {
            // The setup may already have arrived while our own setup was being built, so the wait
            // is skipped then.
            if (remoteSetup == null) {
                try {
                    setupMonitor.wait(1000 * 60);
                } catch (InterruptedException e) {
                    logFiner(e);
                }
            }
        }
        // This also throws when reset woke the waiter, because reset clears remoteSetup.
        if (remoteSetup == null) {
            throw new EncryptionException(
                "Did not receive encryption setup after 60s");
        }
    }
}
