package de.prinonor.powerfolder.pro.security;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * RSA ciphers for the encryption handshake.
 * <p>
 * With PKCS#1 v1.5 padding one block holds at most (key size in bytes - 11)
 * bytes. The messages split their data into blocks of 100 bytes, so keys of
 * 1024 bits (117 bytes per block) and more fit; KeyStoreManager makes 2048 bit
 * keys (245 bytes per block).
 */
public final class RsaCiphers {

    /**
     * Each block is encrypted on its own, with no chaining between blocks. PKCS#1 v1.5 padding
     * adds 11 bytes, which sets the per-block limits given above.
     */
    public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private RsaCiphers() {
    }

    /**
     * @param key
     *            a public key, or a private key (then the result can be
     *            decrypted with the matching public key only)
     * @return a cipher encrypting with the key
     */
    public static Cipher encryptionCipher(Key key) throws EncryptionException {
        return create(Cipher.ENCRYPT_MODE, key);
    }

    /**
     * @param key
     *            a private key, or a public key for data encrypted with the
     *            matching private key
     * @return a cipher decrypting with the key
     */
    public static Cipher decryptionCipher(Key key) throws EncryptionException {
        return create(Cipher.DECRYPT_MODE, key);
    }

    /**
     * Runs every block through the cipher, one doFinal per block.
     *
     * @return the processed blocks, in the same order
     */
    public static List<byte[]> processBlocks(List<byte[]> blocks, Cipher cipher)
        throws IllegalBlockSizeException, BadPaddingException
    {
        List<byte[]> result = new ArrayList<>(blocks.size());
        for (byte[] block : blocks) {
            // After doFinal the cipher returns to its initialized state, so one instance can
            // handle every block. An empty list gives an empty result.
            result.add(cipher.doFinal(block));
        }
        return result;
    }

    private static Cipher create(int mode, Key key) throws EncryptionException {
        // A null key is reported as EncryptionException, like init failures, so callers handle one
        // exception type.
        if (key == null) {
            throw new EncryptionException("RSA key is null");
        }
        try {
            // A fresh Cipher is created on each call because Cipher objects are stateful.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to create RSA cipher", e);
        }
    }
}
