package de.prinonor.powerfolder.message;

/**
 * Sent to connected nodes to find nodes that use the same license key. Holds a checksum over
 * the magic ids of the connection and the key, so the key itself never goes over the wire.
 */
public class LicenseKeyCheck extends Message {

    /**
     * Changing this value breaks deserializing messages from nodes that still use the old one.
     */
    private static final long serialVersionUID = 100L;

    public byte[] keyCheckSum;
}
