/*
 * Creates one sender and one receiver key pair for the whole class with KeyStoreManager's
 * algorithm and size, then checks two handshake messages. A session key wrapped by EncryptionSetup
 * must come out identical on the receiving side and drive matching encrypt and decrypt ciphers,
 * and EncryptionChallenge must throw on a magic id that differs from the one it was built with.
 */
package de.prinonor.powerfolder.pro.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.prinonor.powerfolder.EncryptionPolicy;
import de.prinonor.powerfolder.message.EncryptionChallenge;
import de.prinonor.powerfolder.message.EncryptionSetup;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.SecretKey;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RSA handshake messages with the project's ciphers and key size.
 */
public class CryptoTest {

    private static KeyPair sender;
    private static KeyPair receiver;

    @BeforeClass
    public static void createKeyPairs() throws Exception {
        // Uses the same algorithm and key size constants as KeyStoreManager, so the pairs match
        // the ones nodes generate.
        KeyPairGenerator generator = KeyPairGenerator
            .getInstance(KeyStoreManager.ALGORITHM);
        generator.initialize(KeyStoreManager.KEY_SIZE);
        sender = generator.generateKeyPair();
        receiver = generator.generateKeyPair();
    }

    @Test
    public void sessionKeySurvivesEncryptionSetup() throws Exception {
        SecretKey sessionKey = EncryptionUtil.createSessionKey();
        // Setup takes the sender's private key and the receiver's public key; decryption takes the
        // mirror pair, so each side uses its own private key and the other's public key.
        EncryptionSetup setup = new EncryptionSetup(sessionKey,
            sender.getPrivate(), receiver.getPublic());

        // The receiver unwraps with its own private key and the sender's public key.
        SecretKey received = setup.decryptSessionKey(receiver.getPrivate(),
            sender.getPublic());

        // Compares the encoded key bytes, so the received key is the same key, not merely one of
        // the same type.
        assertArrayEquals(sessionKey.getEncoded(), received.getEncoded());

        // The two sides' AES ciphers understand each other.
        byte[] message = "one message".getBytes(StandardCharsets.UTF_8);
        // Round trip: encrypted with the original key, decrypted with the received key.
        byte[] encrypted = EncryptionUtil.createEncryptCipher(sessionKey)
            .doFinal(message);
        assertArrayEquals(message, EncryptionUtil.createDecryptCipher(received)
            .doFinal(encrypted));
    }

    @Test
    public void challengeRefusesWrongMagicId() throws Exception {
        EncryptionChallenge challenge = new EncryptionChallenge(
            EncryptionPolicy.PREFERRED, sender, "magic-id-1");

        // The right id passes.
        challenge.validateIdentity("magic-id-1");

        try {
            // A mismatch must throw; returning normally reaches fail.
            challenge.validateIdentity("magic-id-2");
            fail("Wrong magic id accepted");
        } catch (EncryptionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("magic id mismatch"));
        }
        // The policy given at construction stays on the challenge after the refused check.
        assertEquals(EncryptionPolicy.PREFERRED, challenge.policy);
    }
}
