// Stand-in for the host program's stream helpers: reading a big-endian int and copying streams.
package de.prinonor.powerfolder.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Reads 4 bytes, big-endian (the format of Convert.convert2Bytes).
     */
    public static int readInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("Stream ended while reading an int");
            }
            value = (value << 8) | b;
        }
        return value;
    }

    public static long copyToStream(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}
