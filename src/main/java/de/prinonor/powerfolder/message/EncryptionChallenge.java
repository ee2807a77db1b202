/*
 * Builds and checks a handshake message in which a peer proves it holds the private half of the
 * key pair whose public key travels in the message. The constructor encrypts the UTF-8 bytes of a
 * magic string block by block with the private key and separately signs those bytes with
 * SHA1withRSA. The receiver calls validateIdentity with the magic it expects. It decrypts the
 * blocks with the carried public key, compares the text, then verifies the signature against that
 * same key. Failures while decoding, decrypting or verifying surface as an EncryptionException.
 */
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.EncryptionPolicy;
import de.prinonor.powerfolder.pro.security.EncryptionException;
import de.prinonor.powerfolder.pro.security.RsaCiphers;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class EncryptionChallenge extends Message {

    private static final long serialVersionUID = 101L;

    private static final String SHA1_WITH_RSA = "SHA1withRSA";

    public EncryptionPolicy policy;

    public PublicKey publicKey;

    /**
     * Encrypted blocks in split order; validateIdentity merges the decrypted blocks back into one
     * array in list order, so reordering them would corrupt the recovered magic.
     */
    public List<byte[]> checkBytes;
    
    public byte[] signature;

    public EncryptionChallenge(EncryptionPolicy policy,
        KeyPair myKeyPair, String magic) throws EncryptionException
    {
        super();
        Reject.ifNull(policy, "Policy is null");
        Reject.ifNull(myKeyPair, "Keypair is null");
        this.policy = policy;
        this.publicKey = myKeyPair.getPublic();
        try {
            Cipher cipher = RsaCiphers.encryptionCipher(myKeyPair.getPrivate());
            // A null magic throws here, and the catch below wraps it into an EncryptionException
            // like every other failure in this block.
            byte[] magicBytes = magic.getBytes("UTF-8");
            List<byte[]> magics = Util.splitArray(magicBytes, 100);
            this.checkBytes = RsaCiphers.processBlocks(magics, cipher);
            
            // signature
            Signature sig = Signature.getInstance(SHA1_WITH_RSA);
            sig.initSign(myKeyPair.getPrivate());
            sig.update(magicBytes);
            this.signature = sig.sign();
           
        } catch (Exception e) {
            throw new EncryptionException(
                "Problem while generating encryption challenge", e);
        }
    }

    public void validateIdentity(String magicId) throws EncryptionException {
        try {
            Cipher cipher = RsaCiphers.decryptionCipher(publicKey);
            List<byte[]> result = RsaCiphers.processBlocks(checkBytes, cipher);
            byte[] merged = Util.mergeArrayList(result);
            String mergedString = new String(merged, "UTF-8");
            // Compared as strings after UTF-8 decoding, so a challenge built from "abc" only
            // passes when magicId is exactly "abc"; any case or whitespace difference fails.
            if (!mergedString.equals(magicId)) {
                throw new EncryptionException(
                    "Problem while validating identity: magic id mismatch");
            }
            
            // signature
            if (signature == null) {
                // This check runs after the magic comparison, so a mismatched magic is reported
                // before a missing signature.
                throw new EncryptionException("Signature missing");
            }
            
            Signature sig = Signature.getInstance(SHA1_WITH_RSA);
            sig.initVerify(this.publicKey);
            // The signature is checked over the decrypted bytes, which at this point decode to
            // magicId, so they must equal the bytes the constructor signed.
            sig.update(merged);
            boolean ok = sig.verify(this.signature);
            if (!ok) {
                throw new EncryptionException("Unable to verify signature");
            }
            
        } catch (UnsupportedEncodingException e) {
            throw new EncryptionException(
                "Problem while checking encryption challenge", e);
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
        }  catch (InvalidKeyException e) {
            throw new EncryptionException(
                "Problem while checking encryption challenge", e);
        } 
    }
}
