/*
 * Relayed peer connection whose traffic and handshake go through a ConnectionEncryption built in
 * the constructor from the security plugin, this handler and its serializer. init runs the base
 * setup before initEncryption, incoming Messages are offered to the encryption before normal
 * processing, and serialize and deserialize delegate to it. Identity and handshake acceptance
 * require validateRemoteIdentity before the base checks run, and shutdown resets the encryption
 * after the base shutdown.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.net.AbstractRelayedConnectionHandler;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.pro.security.EncryptionException;
import de.prinonor.powerfolder.pro.security.SecurityPlugin;
import de.prinonor.powerfolder.util.Reject;

import java.security.PublicKey;

public class SecureRelayedConnectionHandler extends
    AbstractRelayedConnectionHandler implements EncryptedConnectionHandler
{
    private ConnectionEncryption encryption;

    public SecureRelayedConnectionHandler(Controller controller,
        MemberInfo node, long connectionId, Member peer, SecurityPlugin plugin)
    {
        super(controller, node, connectionId, peer);
        // A null plugin is rejected before the encryption is built from it.
        Reject.ifNull(plugin, "Plugin is null");
        // Built here so it exists before init and before any message arrives.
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
        // Runs after the base init, so the underlying connection is set up before encryption
        // starts.
        encryption.initEncryption();
    }

    protected Identity createOwnIdentity() {
        // The second flag passed to Identity is true here, while the socket and UDT handlers pass
        // false.
        return new Identity(getController(), getController().getMySelf()
            .getInfo(), getMyMagicId(), true, true, this);
    }

    protected boolean receivedObject(Object object) throws ConnectionException
    {
        // Only Message objects reach the encryption and its result is passed on; anything else
        // returns false so normal processing continues.
        if (object instanceof Message) {
            try {
                return encryption.handleMessage((Message) object);
            } catch (EncryptionException e) {
                // An encryption failure becomes a ConnectionException tied to this handler, so it
                // surfaces like any other connection error.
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
        // Short-circuit: the base identity check runs only when the encryption has validated the
        // remote identity.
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

    public PublicKey getPublicKey() {
        return encryption.getRemotePublicKey();
    }

    public boolean hasPeerKey() {
        // True once the encryption holds a remote challenge.
        return encryption.getRemoteChallenge() != null;
    }
}
