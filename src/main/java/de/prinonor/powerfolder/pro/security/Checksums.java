package de.prinonor.powerfolder.pro.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests.
 */
public final class Checksums {

    public static final String ALGORITHM = "SHA-256";

    private Checksums() {
    }

    /**
     * @return the SHA-256 digest of the data (32 bytes)
     */
    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance(ALGORITHM).digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(ALGORITHM + " not available", e);
        }
    }

    /**
     * @param encodedKey
     *            the encoded form of a key
     * @return the first 16 bytes of its digest as colon separated hex, e.g.
     *         "3f:a0:..."
     */
    public static String fingerprint(byte[] encodedKey) {
        byte[] digest = digest(encodedKey);
        StringBuilder b = new StringBuilder();
        // Shows only 16 of the 32 digest bytes: 16 hex pairs and 15 colons, 47 characters in all.
        for (int i = 0; i < 16 && i < digest.length; i++) {
            if (i > 0) {
                b.append(':');
            }
            // Example: byte -1 becomes "ff" and byte 10 becomes "0a".
            b.append(String.format("%02x", digest[i] & 0xff));
        }
        return b.toString();
    }
}
