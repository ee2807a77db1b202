package de.prinonor.powerfolder.pro.security;

/**
 * Thrown when setting up or using the encryption of a connection fails.
 */
public class EncryptionException extends Exception {

    /**
     * Fixed serial version. Changing it breaks reading these exceptions when serialized by other
     * builds.
     */
    private static final long serialVersionUID = 100L;

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
