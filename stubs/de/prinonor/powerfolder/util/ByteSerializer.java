// Stand-in for the host program's ByteSerializer: Messages to bytes by Java serialization, gzip-compressed on request.
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ByteSerializer {

    /**
     * @param compress
     *            gzip the serialized bytes
     * @param pad
     *            -1 for none, else the result is filled with zeros to a
     *            multiple of pad bytes (ignored when read back)
     */
    public byte[] serialize(Message message, boolean compress, int pad)
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = compress ? new GZIPOutputStream(bytes) : bytes;
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(message);
        }
        if (pad > 0) {
            int rest = bytes.size() % pad;
            if (rest != 0) {
                bytes.write(new byte[pad - rest]);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Reads one object. Gzip-compressed data is recognized by its header, so
     * the flag is only a hint.
     */
    public Object deserializeStatic(byte[] data, boolean compressed)
        throws IOException, ClassNotFoundException
    {
        InputStream in = new ByteArrayInputStream(data);
        boolean gzip = data.length > 1 && (data[0] & 0xFF) == 0x1f
            && (data[1] & 0xFF) == 0x8b;
        if (gzip) {
            in = new GZIPInputStream(in);
        }
        try (ObjectInputStream objects = new ObjectInputStream(in)) {
            return objects.readObject();
        }
    }
}
