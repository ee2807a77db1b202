/*
 * Direct socket peer connection that routes its traffic through a ConnectionEncryption created in
 * the constructor from the security plugin, this handler and the handler's serializer. init sets
 * up the socket connection first and then initEncryption; received Messages go to the encryption,
 * whose result decides whether normal processing is skipped. Outgoing and incoming bytes pass
 * through encryption.serialize and encryption.deserialize. Identity and handshake are accepted
 * only when validateRemoteIdentity passes and the base check agrees, and shutdown clears the
 * encryption after closing.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.net.AbstractSocketConnectionHandler;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.pro.security.EncryptionException;
import de.prinonor.powerfolder.pro.security.SecurityPlugin;
import de.prinonor.powerfolder.util.Reject;

import java.net.Socket;
import java.security.PublicKey;

/**
 * Socket Connection Handler with security plugin support.
 */
public class SecureSocketConnectionHandler extends
    AbstractSocketConnectionHandler implements EncryptedConnectionHandler
{
    private ConnectionEncryption encryption;

    public SecureSocketConnectionHandler(Controller controller,
        SecurityPlugin plugin, Socket socket)
    {
        super(controller, socket);
        // A null plugin is rejected before the encryption is built from it.
        Reject.ifNull(plugin, "Plugin is null");
        // Created with the connection so it is in place before init and the first received object.
        encryption = new ConnectionEncryption(plugin, this, getSerializer());
    }

    @Override
    public ConnectionEncryption getEncryption() {
        return encryption;
    }

    public boolean isEncrypted() {
        return encryption.isEncryptionReady();
    }

    public void init() throws ConnectionException {
        super.init();
        encryption.initEncryption();
    }

    protected Identity createOwnIdentity() {
        // The second flag passed to Identity is false here, as in the UDT handler; the relayed
        // handler passes true.
        return new Identity(getController(), getController().getMySelf()
            .getInfo(), getMyMagicId(), true, false, this);
    }

    protected boolean receivedObject(Object object) throws ConnectionException
    {
        // Non-Message objects skip the encryption and return false so normal processing continues.
        if (object instanceof Message) {
            try {
                return encryption.handleMessage((Message) object);
            } catch (EncryptionException e) {
                // Wraps the encryption failure in a ConnectionException bound to this handler.
                throw new ConnectionException(
                    "Problem initalizing encryption, connection closed", e)
                    .with(this);
            }
        }
        // Continue processing
        return false;
    }

    public boolean acceptIdentity(Member remote) {
        // The base identity check runs only after the encryption has validated the remote
        // identity.
        return encryption.validateRemoteIdentity() && super.acceptIdentity(
            remote);
    }

    public boolean acceptHandshake() {
        return encryption.validateRemoteIdentity() && super.acceptHandshake();
    }

    public void shutdown() {
        super.shutdown();
        // Reset after the base shutdown, so the closed connection leaves no encryption state
        // behind.
        encryption.reset();
    }

    protected Object deserialize(byte[] data, int length)
        throws ClassNotFoundException, ConnectionException
    {
        return encryption.deserialize(data, length);
    }

    protected byte[] serialize(Message message) throws ConnectionException {
        return encryption.serialize(message);
    }

    public PublicKey getPublicKey() {
        return encryption.getRemotePublicKey();
    }

    public boolean hasPeerKey() {
        // True once the encryption holds a remote challenge.
        return encryption.getRemoteChallenge() != null;
    }
}
