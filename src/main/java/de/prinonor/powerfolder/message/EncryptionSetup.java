package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.pro.security.EncryptionException;
import de.prinonor.powerfolder.pro.security.RsaCiphers;
import de.prinonor.powerfolder.util.Util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Message to setup encryption
 * 
 * This class encrypts a secret session key using the own private RSA key and
 * the other peer's public RSA key.
 * 
 */
public class EncryptionSetup extends Message {

    /**
     * Peers must agree on this serialization version, so changing it stops this message being
     * exchanged with peers that use the old value.
     */
    private static final long serialVersionUID = 102L;

    private static final String SHA1_WITH_RSA = "SHA1withRSA";

    /** The secret key encrypted with the private and the public RSA key */
    public List<byte[]> sessionKeyData;

    /** the signature of the secret key using my private key */
    public byte[] signature;

    /**
     * Constructor.
     * 
     * @param aesKey
     *            the AES key to encrypt with public RSA / private RSA
     * @param myPrivate
     *            the own private RSA key to encrypt and sign with
     * @param theirPublicKey
     *            the public RSA key to encrypt
     * @throws EncryptionException
     */
    public EncryptionSetup(SecretKey aesKey, PrivateKey myPrivate,
        PublicKey theirPublicKey) throws EncryptionException
    {
        super();
        try {
            // This uses two layers. The private-key layer ties the session key to this sender, and
            // the public-key layer means only the holder of the matching private key can remove
            // it.
            Cipher privateCipher = RsaCiphers.encryptionCipher(myPrivate);
            Cipher publicCipher = RsaCiphers.encryptionCipher(theirPublicKey);
            byte[] aesKeyBytes = aesKey.getEncoded();
            // The whole encoded AES key goes through a single RSA operation, so it must fit in one
            // block for this key size.
            byte[] aesKeyBytesEnc = privateCipher.doFinal(aesKeyBytes);

            // The RSA output is as long as the key modulus and can exceed what one block of the
            // public-key layer accepts, so it is cut into 100-byte pieces.
            List<byte[]> aesKeyBytesEncSpl = Util.splitArray(aesKeyBytesEnc,
                100);

            // double encrypted, key data
            this.sessionKeyData = RsaCiphers.processBlocks(aesKeyBytesEncSpl,
                publicCipher);

            // signature
            Signature sig = Signature.getInstance(SHA1_WITH_RSA);
            sig.initSign(myPrivate);
            // This signs the plain key bytes, not the encrypted data, so the receiver can verify
            // only after removing both layers.
            sig.update(aesKeyBytes);
            this.signature = sig.sign();

        } catch (IllegalBlockSizeException e) {
            throw new EncryptionException(
                "Problem while checking encryption challenge", e);
        } catch (BadPaddingException e) {
            throw new EncryptionException(
                "Problem while checking encryption challenge", e);
        } catch (InvalidKeyException e) {
            throw new EncryptionException(
                "Problem while checking encryption challenge", e);
        } catch (SignatureException e) {
            throw new EncryptionException(
                "Problem while checking encryption challenge", e);
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptionException(
                "Problem while checking encryption challenge", e);
        }
    }

    /**
     * Decrypt the secret key from this message.
     * 
     * @param privateKey
     *            the own private key to decrypt with
     * @param theirPublicKey
     *            the other peer's public key to decrypt and verify with
     * @return the decrypted Key Data
     * @throws EncryptionException
     */
    public SecretKey decryptSessionKey(PrivateKey privateKey, PublicKey theirPublicKey)
        throws EncryptionException
    {
        try {
            byte[] aesKeyBytes;
            Cipher privateCipher = RsaCiphers.decryptionCipher(privateKey);
            Cipher publicCipher = RsaCiphers.decryptionCipher(theirPublicKey);

            // The layers come off in reverse order. First each piece is decrypted with the own
            // private key, then the merged bytes are decrypted with their public key in one
            // operation.
            List<byte[]> aesKeyBytesEncSpl = RsaCiphers.processBlocks(
                sessionKeyData, privateCipher);
            byte[] aesKeyBytesEnc = Util.mergeArrayList(aesKeyBytesEncSpl);
            aesKeyBytes = publicCipher.doFinal(aesKeyBytesEnc);
            // The result is always labelled AES, whatever algorithm the sender's key reported.
            SecretKeySpec aesKey = new SecretKeySpec(aesKeyBytes, "AES");

            // signature
            if (this.signature == null) {
                throw new EncryptionException("Signature missing");
            }

            // The key is returned only after this check succeeds; a failed check throws instead.
            Signature sig = Signature.getInstance(SHA1_WITH_RSA);
            sig.initVerify(theirPublicKey);
            sig.update(aesKeyBytes);
            boolean ok = sig.verify(this.signature);
            if (!ok) {
                throw new EncryptionException(
                    "Unable to verify signature of session key");
            }
            return aesKey;

        } catch (IllegalBlockSizeException e) {
            throw new EncryptionException(
                "Problem while checking encryption challenge", e);
        } catch (BadPaddingException e) {
            throw new EncryptionException(
                "Problem while checking encryption challenge", e);
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptionException(
                "Problem while checking encryption challenge", e);
        } catch (SignatureException e) {
            throw new EncryptionException(
                "Problem while checking encryption challenge", e);
        } catch (InvalidKeyException e) {
            throw new EncryptionException(
                "Problem while checking encryption challenge", e);
        }
    }
}
