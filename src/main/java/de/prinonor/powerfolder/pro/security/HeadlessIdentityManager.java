/*
 * Decides about remote public keys without asking anyone: an unknown key is always accepted and
 * logged, and a key that differs from the stored one is always refused with a warning. The static
 * helpers describe and remotePublicKey build the log text and are also used by the UI variant.
 */
package de.prinonor.powerfolder.pro.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.pro.connection.ConnectionEncryption;
import de.prinonor.powerfolder.pro.connection.EncryptedConnectionHandler;

import java.security.PublicKey;

/**
 * Identity manager without user: trusts a computer's key on first contact and
 * refuses a computer whose key changed later.
 */
public class HeadlessIdentityManager extends PFComponent implements IdentityManager {

    public HeadlessIdentityManager(Controller controller) {
        super(controller);
    }

    @Override
    public boolean acceptNewIdentity(EncryptedConnectionHandler handler) {
        logInfo("Accepting new identity of " + describe(handler));
        return true;
    }

    @Override
    public boolean acceptKeyMismatch(EncryptedConnectionHandler handler) {
        logWarning("Public key of " + describe(handler)
            + " differs from the stored one. Refusing connection");
        return false;
    }

    /**
     * @return "nick (id), key fingerprint xx:xx:..." of the remote side
     */
    static String describe(EncryptedConnectionHandler handler) {
        Identity identity = handler.getIdentity();
        MemberInfo info = identity != null ? identity.getMemberInfo() : null;
        // Uses nick and id from the identity, and falls back to the remote address when the
        // identity or its member info is null.
        String who = info != null ? info.nick + " (" + info.id + ")" : String
            .valueOf(handler.getRemoteAddress());
        PublicKey key = remotePublicKey(handler);
        return who + ", key fingerprint "
            + (key != null ? Checksums.fingerprint(key.getEncoded()) : "n/a");
    }

    static PublicKey remotePublicKey(EncryptedConnectionHandler handler) {
        ConnectionEncryption encryption = handler.getEncryption();
        // Null when the handler has no encryption; describe prints n/a for any null key.
        return encryption != null ? encryption.getRemotePublicKey() : null;
    }
}
