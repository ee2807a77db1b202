// Stand-in for the host program's Base64 codec: java.util.Base64, MIME line breaks unless DONT_BREAK_LINES.
package de.prinonor.powerfolder.util;

public final class Base64 {

    public static final int NO_OPTIONS = 0;
    public static final int DONT_BREAK_LINES = 8;

    private Base64() {
    }

    public static String encodeBytes(byte[] data, int options) {
        if ((options & DONT_BREAK_LINES) != 0) {
            return java.util.Base64.getEncoder().encodeToString(data);
        }
        return java.util.Base64.getMimeEncoder().encodeToString(data);
    }

    /**
     * Decodes text with or without line breaks.
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
