package de.prinonor.powerfolder.pro.security;

import de.prinonor.powerfolder.pro.connection.EncryptedConnectionHandler;

/**
 * Decides about public keys of other computers that are not (yet) in the
 * keystore.
 */
public interface IdentityManager {

    /**
     * Called for a computer whose public key is not in the keystore yet.
     *
     * @return true if the key should be stored and the computer accepted
     */
    boolean acceptNewIdentity(EncryptedConnectionHandler handler);

    /**
     * Called when a computer presents a public key other than the stored one.
     *
     * @return true if the new key should replace the stored one
     */
    boolean acceptKeyMismatch(EncryptedConnectionHandler handler);
}
