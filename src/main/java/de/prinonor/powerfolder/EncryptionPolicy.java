package de.prinonor.powerfolder;

/**
 * How a node wants its connections encrypted. Sent to the peer in the
 * encryption challenge, stored in the config by name.
 */
public enum EncryptionPolicy {
    /** Only encrypted connections are accepted. */
    REQUIRED,
    /** Encrypt if the peer supports it. */
    PREFERRED,
    /** Encrypt only if the peer asks for it. */
    NOT_REQUIRED,
    /** Never encrypt. */
    NOT_AVAILABLE
}
