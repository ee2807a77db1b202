/*
 * Tests LicenseRegistry on key texts built by keyText: parseLicenseKey must fill every LicenseKey
 * field from the text, and checkLicense must refuse a key whose end date has passed and one whose
 * order is refused before its signature is looked at. keyText is also used by LicensePluginTest to
 * write a key file, varying only order number, end date and signature. The registry comes from
 * getInstance and is shared across the tests.
 */
package de.prinonor.powerfolder.pro.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.prinonor.powerfolder.LogRecords;
import de.prinonor.powerfolder.pro.loader.LicenseKey.LicenseType;

import java.text.SimpleDateFormat;
import java.util.logging.Level;

import org.junit.Test;

/**
 * Reading the key text and the refusals of checkLicense. No key made here is signed, so every
 * key is invalid; what the tests tell apart is why.
 */
public class LicenseRegistryTest {

    /** A key text with a made-up (16 byte, so never verifying) signature. */
    static String keyText(String order, String validTo, String signature) {
        // Lines are joined with newlines and end with an empty element, so the text ends with a
        // newline after the end marker; the fixed values are the ones
        // parseLicenseKeyReadsEveryField expects.
        return String.join("\n", LicenseKey.LICENSE_INFO_START,
            "Email: someone@example.org", "Order Number: " + order,
            "Number of Computers: 3", "Number of Users: 50", "Number of Sub-Devices: 7",
            "Allowed GB: 100", "Installation Type: SERVER", "Valid from: 2024-01-01",
            "Valid to: " + validTo, "UpdateService username: upd-user",
            "UpdateService password: upd-pass", "License Key: " + signature,
            LicenseKey.LICENSE_INFO_END, "");
    }

    @Test
    public void parseLicenseKeyReadsEveryField() throws Exception {
        // Order O-4711 with an end date far ahead, so only the signature can make this key
        // invalid.
        String text = keyText("O-4711", "2099-12-31", "Zm7aH6SmCBCyE99axRMmSM==");

        // Parsing runs the signature check as well, which is why isValid is false at the end.
        LicenseKey key = LicenseRegistry.getInstance().parseLicenseKey(text);

        // Expected dates are parsed with the yyyy-MM-dd pattern the key text uses and compared as
        // Date values.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("someone@example.org", key.getEmail());
        assertEquals("O-4711", key.getOrderNumber());
        assertEquals(3, key.getNComputers());
        assertEquals(50, key.getNUsers());
        assertEquals(7, key.getNSubDevices());
        assertEquals(100, key.getGbSpace());
        assertEquals(LicenseType.SERVER, key.getType());
        assertEquals(day.parse("2024-01-01"), key.getValidFrom());
        assertEquals(day.parse("2099-12-31"), key.getValidTo());
        assertEquals("upd-user", key.getUpdateServiceUsername());
        assertEquals("upd-pass", key.getUpdateServicePassword());
        assertEquals("Zm7aH6SmCBCyE99axRMmSM==", key.getLicenseKey());
        // The full text is kept unchanged, trailing newline included.
        assertEquals(text, key.getLicenseKeyContents());
        // Forged signature.
        assertFalse(key.isValid());
    }

    @Test
    public void checkLicenseRefusesPastValidToAndDisabledOrder() {
        LicenseRegistry registry = LicenseRegistry.getInstance();
        // Both keys share order and made-up signature and differ only in their Valid to date, one
        // past and one far ahead.
        LicenseKey past = registry.parseLicenseKey(keyText("O-4711", "2020-01-01", "Zm9yZ2Vk"));
        LicenseKey future = registry.parseLicenseKey(keyText("O-4711", "2099-12-31", "Zm9yZ2Vk"));

        // Marked valid first, so the false afterwards shows checkLicense cleared it, and isExpired
        // names the end date as the cause.
        past.setValid(true);
        registry.checkLicense(past, past.getLicenseKey(), past.getEmail());
        assertFalse(past.isValid());
        assertTrue(past.isExpired());

        // The far end date leaves the key not expired; its validity is not asserted because the
        // made-up signature fails anyway.
        registry.checkLicense(future, future.getLicenseKey(), future.getEmail());
        assertFalse(future.isExpired());

        // A made-up signature is refused too, so the order's refusal shows in that the signature
        // is not even looked at (a looked-at short signature logs why it failed).
        LicenseKey disabled = registry.parseLicenseKey(keyText("O-1022", "2099-12-31", "Zm9yZ2Vk"));
        // FINE is needed to catch the signature failure message.
        try (LogRecords log = new LogRecords(LicenseRegistry.class, Level.FINE)) {
            disabled.setValid(true);
            registry.checkLicense(disabled, disabled.getLicenseKey(), disabled.getEmail());
            assertFalse(disabled.isValid());
            // No signature message for O-1022 means checkLicense stopped at the order number
            // before reaching the signature.
            assertFalse(log.contains("signature not verified"));

            // The same capture does receive the message for a key whose order is accepted, so the
            // absence above is meaningful.
            registry.checkLicense(future, future.getLicenseKey(), future.getEmail());
            assertTrue(log.contains("signature not verified"));
        }
    }
}
