// Stand-in for the host program's conversions: UTF-8 charset and int to 4 big-endian bytes.
package de.prinonor.powerfolder.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Convert {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private Convert() {
    }

    public static byte[] convert2Bytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8),
            (byte) value};
    }
}
