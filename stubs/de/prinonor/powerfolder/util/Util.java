// Stand-in for the host program's general helpers: byte array splitting, URL and char conversions, HTTP client builder.
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.Controller;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public final class Util {

    private Util() {
    }

    /**
     * @return the array cut into pieces of at most size bytes.
     */
    public static List<byte[]> splitArray(byte[] data, int size) {
        Reject.ifTrue(size <= 0, "Size must be positive: " + size);
        List<byte[]> parts = new ArrayList<>();
        for (int i = 0; i < data.length; i += size) {
            parts.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        return parts;
    }

    public static byte[] mergeArrayList(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    public static String removeLastSlashFromURI(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static String toString(char[] chars) {
        return chars != null ? new String(chars) : null;
    }

    public static char[] toCharArray(String text) {
        return text != null ? text.toCharArray() : null;
    }

    public static HttpClientBuilder createHttpClientBuilder(Controller controller) {
        return HttpClients.custom();
    }

    public static String encodeForURL(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
