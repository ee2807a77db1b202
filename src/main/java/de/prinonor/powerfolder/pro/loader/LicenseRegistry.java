package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.loader.LicenseKey.LicenseType;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads, verifies, stores and loads license keys. A key is a text block between
 * {@link LicenseKey#LICENSE_INFO_START} and {@link LicenseKey#LICENSE_INFO_END} with one
 * "Prefix: value" line per field. The "License Key" line holds the Base64 signature
 * (SHA256withRSA) over all other information lines, joined with '\n'. It is verified against
 * the public key shipped as the resource /license-public.der.
 */
public class LicenseRegistry {

    private static final Logger LOG = Logger.getLogger(LicenseRegistry.class
        .getName());
    private static final String PUBLIC_KEY_RESOURCE = "/license-public.der";
    /**
     * A stateless singleton. It only reads its arguments, the config and the public key resource.
     */
    private static final LicenseRegistry INSTANCE = new LicenseRegistry();

    private LicenseRegistry() {
    }

    public static LicenseRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * @return a new key parsed from the given text. Never null; unreadable text gives an
     *         invalid, empty key.
     */
    public LicenseKey parseLicenseKey(String contents) {
        LicenseKey key = new LicenseKey();
        applyLicenseKey(key, contents);
        return key;
    }

    /**
     * @return the key read from the file or null if the file is unreadable.
     */
    public LicenseKey readKey(Path file) {
        String contents = readFile(file);
        // Returns null for an unreadable file, unlike parseLicenseKey, which never returns null.
        return contents != null ? parseLicenseKey(contents) : null;
    }

    /**
     * Loads the key stored in the config (LICENSE_KEY) into the given key.
     */
    public void load(LicenseKey key, Controller controller) {
        // A missing config value passes null, so every field comes out null or 0 and the type is
        // PRO.
        applyLicenseKey(key, ConfigurationProEntry.LICENSE_KEY.getValue(controller));
    }

    /**
     * Loads the key file into the given key.
     * 
     * @return the given key or null if the file is unreadable.
     */
    public LicenseKey load(LicenseKey key, Path file) {
        String contents = readFile(file);
        if (contents == null) {
            return null;
        }
        applyLicenseKey(key, contents);
        return key;
    }

    /**
     * Stores the key text and email in the config and saves it.
     */
    public void store(LicenseKey key, Controller controller) {
        // A null text or email removes the config entry instead of storing it.
        ConfigurationProEntry.LICENSE_KEY.setValue(controller,
            key.getLicenseKeyContents());
        ConfigurationProEntry.LICENSE_EMAIL.setValue(controller, key.getEmail());
        controller.saveConfig();
    }

    /**
     * Sets all fields of the key from the key text and verifies it.
     */
    public void applyLicenseKey(LicenseKey key, String contents) {
        // Every field is overwritten, so the key object can be reused for another text. Missing
        // lines give null, 0 or PRO.
        key.setLicenseKeyContents(contents);
        key.setEmail(field(contents, LicenseKey.EMAIL_PREFIX));
        key.setOrderNumber(field(contents, LicenseKey.ORDER_NUMBER_PREFIX));
        key.setNComputers(intField(contents, LicenseKey.NUMBER_OF_COMPUTERS_PREFIX));
        key.setNUsers(intField(contents, LicenseKey.NUMBER_OF_USERS_PREFIX));
        key.setNSubDevices(intField(contents, LicenseKey.NUMBER_OF_SUB_DEVICES_PREFIX));
        key.setGbSpace(intField(contents, LicenseKey.GB_SPACE_PREFIX));
        String type = field(contents, LicenseKey.TYPE_PREFIX);
        // A missing or unknown type name falls back to PRO instead of failing the whole key.
        try {
            key.setType(type != null ? LicenseType.valueOf(type) : LicenseType.PRO);
        } catch (IllegalArgumentException e) {
            key.setType(LicenseType.PRO);
        }
        key.setValidFrom(dateField(contents, LicenseKey.VALID_FROM_PREFIX));
        key.setValidTo(dateField(contents, LicenseKey.VALID_TO_PREFIX));
        key.setUpdateServiceUsername(field(contents,
            LicenseKey.UPDATE_SERVICE_USERNAME_PREFIX));
        key.setUpdateServicePassword(field(contents,
            LicenseKey.UPDATE_SERVICE_PASSWORD_PREFIX));
        key.setLicenseKey(field(contents, LicenseKey.LICENSE_KEY_PREFIX));
        // Both flags are reset before verifyLicense, so a result from an earlier text never
        // carries over.
        key.setValid(false);
        key.setExpired(false);
        key.verifyLicense();
    }

    /**
     * Sets valid and expired of the key: valid only if the signature verifies over the key's
     * information lines, the email matches, the order is not disabled and the key is not past its
     * "Valid to" date.
     */
    public void checkLicense(LicenseKey key, String licenseKey, String email) {
        String contents = key.getLicenseKeyContents();
        // A key without a "Valid to" date never expires. That date parses to the start of the day
        // in local time, so the key already counts as expired during that day.
        boolean expired = key.getValidTo() != null
            && key.getValidTo().before(new Date());
        // The cheap text checks run first, and the signature check (resource read plus RSA) runs
        // only if they all pass. The given signature and email must match the lines in the text.
        boolean valid = contents != null && !StringUtils.isBlank(licenseKey)
            && licenseKey.equals(field(contents, LicenseKey.LICENSE_KEY_PREFIX))
            && email != null && email.equals(field(contents, LicenseKey.EMAIL_PREFIX))
            && !LicenseKey.isDisabledOrder(key.getOrderNumber()) && !expired
            && verifySignature(informationLines(contents), licenseKey);
        // expired is set even when the key is invalid for another reason.
        key.setExpired(expired);
        key.setValid(valid);
    }

    /**
     * Any failure, such as a missing resource, bad Base64 or a malformed key, counts as not
     * verified instead of throwing.
     */
    private static boolean verifySignature(String data, String signature) {
        try (InputStream in = LicenseRegistry.class
            .getResourceAsStream(PUBLIC_KEY_RESOURCE))
        {
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(in.readAllBytes()));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            // The MIME decoder skips line breaks, so a signature wrapped over several lines still
            // decodes.
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            LOG.log(Level.FINE, "License signature not verified: " + e, e);
            return false;
        }
    }

    /**
     * @return the lines between start and end marker, without the signature line.
     */
    private static String informationLines(String contents) {
        StringBuilder data = new StringBuilder();
        boolean inside = false;
        // Accepts both \n and \r\n. Lines are trimmed, so indentation and trailing blanks do not
        // change the signed data.
        for (String line : contents.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith(LicenseKey.LICENSE_INFO_START)) {
                inside = true;
            } else if (trimmed.startsWith(LicenseKey.LICENSE_INFO_END)) {
                break;
            } else if (inside && !trimmed.isEmpty()
                && !trimmed.startsWith(LicenseKey.LICENSE_KEY_PREFIX + ":"))
            {
                // Each non-empty trimmed line is followed by '\n'. Example: the lines "A: 1" and
                // "B: 2" give "A: 1\nB: 2\n". Lines before the start marker and from the end
                // marker on are not signed.
                data.append(trimmed).append('\n');
            }
        }
        return data.toString();
    }

    /**
     * The first matching line inside the markers wins, and the prefix must be followed directly by
     * ':'. Example: "Type:  PRO " yields "PRO". Returns null for null text, a missing field, or a
     * field that appears only after the end marker.
     */
    private static String field(String contents, String prefix) {
        if (contents == null) {
            return null;
        }
        boolean inside = false;
        for (String line : contents.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith(LicenseKey.LICENSE_INFO_START)) {
                inside = true;
            } else if (trimmed.startsWith(LicenseKey.LICENSE_INFO_END)) {
                return null;
            } else if (inside && trimmed.startsWith(prefix + ":")) {
                return trimmed.substring(prefix.length() + 1).trim();
            }
        }
        return null;
    }

    /**
     * Missing or non-numeric values read as 0.
     */
    private static int intField(String contents, String prefix) {
        try {
            String value = field(contents, prefix);
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Date dateField(String contents, String prefix) {
        try {
            String value = field(contents, prefix);
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
            // parses leniently in the default time zone and ignores trailing text.
            return value != null
                ? new SimpleDateFormat("yyyy-MM-dd").parse(value)
                : null;
        } catch (ParseException e) {
            return null;
        }
    }

    private static String readFile(Path file) {
        try {
            // An unreadable file gives null, and so does text that is not valid UTF-8.
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.fine("Unable to read license key file " + file + ": " + e);
            return null;
        }
    }
}
