/*
 * UDT peer connection that hands its traffic and handshake to a ConnectionEncryption built from
 * the security plugin, this handler and its serializer. init runs the base UDT setup and then
 * initEncryption, incoming Messages are passed to the encryption first, and serialize and
 * deserialize delegate to it. Identity and handshake acceptance need validateRemoteIdentity to
 * pass before the base checks, and shutdown resets the encryption after the base shutdown.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.net.AbstractUDTSocketConnectionHandler;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.pro.security.EncryptionException;
import de.prinonor.powerfolder.pro.security.SecurityPlugin;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.net.UDTSocket;

/**
 * UDT Connection Handler with security support.
 */
public class SecureUdtConnectionHandler extends
    AbstractUDTSocketConnectionHandler implements EncryptedConnectionHandler
{
    private ConnectionEncryption encryption;

    /**
     * Protected, so instances are created from this package or by subclasses.
     */
    protected SecureUdtConnectionHandler(Controller controller,
        SecurityPlugin plugin, UDTSocket socket)
    {
        super(controller, socket);
        // A null plugin is rejected before the encryption is built from it.
        Reject.ifNull(plugin, "Plugin is null");
        // Created here so the encryption exists before init and any received object.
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
        // The second flag passed to Identity is false, as in the socket handler.
        return new Identity(getController(), getController().getMySelf()
            .getInfo(), getMyMagicId(), true, false, this);
    }

    protected boolean receivedObject(Object object) throws ConnectionException
    {
        // Only Message objects reach the encryption; anything else returns false so normal
        // processing continues.
        if (object instanceof Message) {
            try {
                return encryption.handleMessage((Message) object);
            } catch (EncryptionException e) {
                // Encryption failures surface as a ConnectionException bound to this handler.
                throw new ConnectionException(
                    "Problem initalizing encryption, connection closed", e)
                    .with(this);
            }
        }
        // Continue processing
        return false;

    }

    @Override
    public boolean acceptIdentity(Member remote) {
        // Short-circuit: the base check runs only when the remote identity passes validation.
        return encryption.validateRemoteIdentity() && super.acceptIdentity(
            remote);
    }

    @Override
    public boolean acceptHandshake() {
        return encryption.validateRemoteIdentity() && super.acceptHandshake();
    }

    public void shutdown() {
        super.shutdown();
        // Encryption state is cleared after the base shutdown.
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
}
