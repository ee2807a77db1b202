package de.prinonor.powerfolder.pro.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.MemberInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds this computer's RSA key pair and the public keys of the known
 * computers (by node id).
 * <p>
 * Stored beside the config file (<code>node.config</code> ->
 * <code>node.keys</code>) as a properties file of Base64 encoded keys:
 * <code>private</code> (PKCS#8), <code>public</code> (X.509) and
 * <code>node.&lt;id&gt;</code> (X.509) per known computer.
 */
public class KeyStoreManager extends PFComponent {

    public static final String ALGORITHM = "RSA";
    /**
     * The handshake messages put 100 byte blocks into RSA/PKCS#1 blocks, which
     * needs at least 1024 bit.
     */
    public static final int KEY_SIZE = 2048;

    private static final String PRIVATE_KEY = "private";
    private static final String PUBLIC_KEY = "public";
    private static final String NODE_PREFIX = "node.";

    private KeyPair keyPair;
    /**
     * Keyed by node id. Like keyPair, it is only touched while holding this object's lock.
     */
    private final Map<String, PublicKey> publicKeys = new HashMap<>();

    public KeyStoreManager(Controller controller) {
        super(controller);
    }

    /**
     * @return the keystore file beside the config file
     */
    public Path getKeyStoreFile() {
        // Example: "node.config" gives "node.keys" in the same folder. A name without ".config"
        // just gets ".keys" appended.
        Path configFile = getController().getConfigFile();
        String name = configFile.getFileName().toString();
        if (name.endsWith(".config")) {
            name = name.substring(0, name.length() - ".config".length());
        }
        return configFile.resolveSibling(name + ".keys");
    }

    /**
     * Loads the key pair and the known public keys. Creates and saves a new
     * key pair if there is none yet.
     */
    public synchronized void loadKeyStore() {
        // Both are cleared first, so a reload never mixes old and new keys.
        keyPair = null;
        publicKeys.clear();
        Path file = getKeyStoreFile();
        if (Files.exists(file)) {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                logSevere("Unable to read keystore " + file, e);
            }
            try {
                KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
                String priv = props.getProperty(PRIVATE_KEY);
                String pub = props.getProperty(PUBLIC_KEY);
                // Both halves are needed. With only one, a new pair is generated and saved below.
                if (priv != null && pub != null) {
                    keyPair = new KeyPair(decodePublic(factory, pub),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(
                            Base64.getDecoder().decode(priv))));
                }
                for (String name : props.stringPropertyNames()) {
                    if (name.startsWith(NODE_PREFIX)) {
                        publicKeys.put(name.substring(NODE_PREFIX.length()),
                            decodePublic(factory, props.getProperty(name)));
                    }
                }
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                logSevere("Broken key in keystore " + file, e);
            }
        }
        // Covers a missing file, a missing pair and a broken key. A new pair means a new public
        // key for this computer.
        if (keyPair == null) {
            logInfo("Creating new " + KEY_SIZE + " bit RSA key pair");
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
                generator.initialize(KEY_SIZE);
                keyPair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Unable to create RSA key pair", e);
            }
            // Saved at once so the same pair is used after a restart.
            save();
        }
        logFine("Keystore loaded: " + file + ", " + publicKeys.size() + " known keys");
    }

    /**
     * Saves the keystore.
     */
    public synchronized void shutdown() {
        // There is nothing to save before loadKeyStore has created or loaded a pair.
        if (keyPair != null) {
            save();
        }
    }

    public synchronized KeyPair getKeyPair() {
        return keyPair;
    }

    public synchronized boolean hasPublicKey(MemberInfo node) {
        return node != null && publicKeys.containsKey(node.id);
    }

    /**
     * @return the stored public key of the node, or null if unknown
     */
    public synchronized PublicKey getPublicKey(MemberInfo node) {
        return node != null ? publicKeys.get(node.id) : null;
    }

    /**
     * Stores (or replaces) the public key of the node and saves the keystore.
     *
     * @return true if stored and saved
     */
    public synchronized boolean storePublicKey(MemberInfo node, PublicKey key) {
        // Without an id there is no "node.<id>" entry to write, so nothing is stored.
        if (node == null || node.id == null || key == null) {
            logWarning("Not storing public key: node or key missing");
            return false;
        }
        publicKeys.put(node.id, key);
        logFine("Stored public key of " + node.nick);
        // Returns false if saving fails, but the key stays in memory.
        return save();
    }

    /**
     * Removes the public key of the node and saves the keystore.
     */
    public synchronized void removeKey(MemberInfo node) {
        // Saves only when a key was actually removed.
        if (node != null && publicKeys.remove(node.id) != null) {
            logFine("Removed public key of " + node.nick);
            save();
        }
    }

    /**
     * Rewrites the whole file from memory. Only called while holding the lock.
     */
    private boolean save() {
        Properties props = new Properties();
        Base64.Encoder encoder = Base64.getEncoder();
        if (keyPair != null) {
            props.setProperty(PRIVATE_KEY, encoder.encodeToString(keyPair
                .getPrivate().getEncoded()));
            props.setProperty(PUBLIC_KEY, encoder.encodeToString(keyPair
                .getPublic().getEncoded()));
        }
        for (Map.Entry<String, PublicKey> entry : publicKeys.entrySet()) {
            props.setProperty(NODE_PREFIX + entry.getKey(), encoder
                .encodeToString(entry.getValue().getEncoded()));
        }
        Path file = getKeyStoreFile();
        try {
            // Permissions are set only on a newly created file, before any key is written into it.
            // An existing file keeps its permissions.
            if (!Files.exists(file)) {
                Files.createFile(file);
                restrictToOwner(file);
            }
            // newOutputStream truncates the existing file before writing.
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, "Keys of this computer and known computers");
            }
            return true;
        } catch (IOException e) {
            logSevere("Unable to save keystore " + file, e);
            return false;
        }
    }

    private void restrictToOwner(Path file) {
        try {
            // With rw------- only the owning user can read or write the private key.
            Files.setPosixFilePermissions(file, PosixFilePermissions
                .fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException e) {
            // Not a POSIX file system.
        }
    }

    private static PublicKey decodePublic(KeyFactory factory, String base64)
        throws GeneralSecurityException
    {
        // Bad Base64 throws IllegalArgumentException, which loadKeyStore catches along with key
        // errors.
        return factory.generatePublic(new X509EncodedKeySpec(Base64
            .getDecoder().decode(base64)));
    }
}
