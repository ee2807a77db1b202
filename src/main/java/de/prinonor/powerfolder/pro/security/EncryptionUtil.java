package de.prinonor.powerfolder.pro.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The symmetric (AES) part of the connection encryption.
 * <p>
 * Every message is encrypted with its own doFinal and the peer decrypts it
 * with one doFinal, with no room for a per-message IV. So CBC starts each
 * message with the same zero IV; the session key is new for every connection.
 */
public final class EncryptionUtil {

    public static final String ALGORITHM = "AES";
    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public static final int KEY_SIZE = 128;

    private EncryptionUtil() {
    }

    /**
     * @return a new random AES session key (128 bit)
     */
    public static SecretKey createSessionKey() throws EncryptionException {
        try {
            // Each call makes a new key from the generator's default random source.
            KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
            generator.init(KEY_SIZE);
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to create session key", e);
        }
    }

    public static Cipher createEncryptCipher(SecretKey key) throws EncryptionException {
        return create(Cipher.ENCRYPT_MODE, key);
    }

    public static Cipher createDecryptCipher(SecretKey key) throws EncryptionException {
        return create(Cipher.DECRYPT_MODE, key);
    }

    private static Cipher create(int mode, SecretKey key) throws EncryptionException {
        // A missing key fails as an EncryptionException, so callers handle it along with other
        // setup failures.
        if (key == null) {
            throw new EncryptionException("Session key is null");
        }
        try {
            // PKCS5 padding rounds each message up to the next multiple of 16 bytes. Example: 20
            // bytes encrypt to 32, and 16 bytes encrypt to 32.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // 16 bytes is the AES block size. Both sides must use the same IV, as the class
            // comment explains.
            cipher.init(mode, key, new IvParameterSpec(new byte[16]));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to create AES cipher", e);
        }
    }
}
