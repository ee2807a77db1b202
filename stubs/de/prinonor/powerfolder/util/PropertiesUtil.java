// Stand-in for the host program's properties helper: writes properties to a file, keys sorted.
package de.prinonor.powerfolder.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;

public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * Writes the properties through a temporary file that then replaces the target. One
     * "key=value" line per key, in the format Properties.load reads, but values keep '=', ':',
     * '#' and '!' unescaped, so files read by other programs (the service wrapper's
     * wrapper.conf) get the values as they are.
     */
    public static void saveConfig(Path file, Properties properties, String header)
        throws IOException
    {
        Path absolute = file.toAbsolutePath();
        if (absolute.getParent() != null) {
            Files.createDirectories(absolute.getParent());
        }
        Path temp = absolute.resolveSibling(absolute.getFileName() + ".tmp");
        String nl = System.lineSeparator();
        try (Writer out = new BufferedWriter(new OutputStreamWriter(
            Files.newOutputStream(temp), StandardCharsets.ISO_8859_1)))
        {
            if (header != null) {
                for (String line : header.split("\\R")) {
                    out.write("#" + line + nl);
                }
            }
            out.write("#" + new Date() + nl);
            for (String key : new TreeSet<>(properties.stringPropertyNames())) {
                out.write(escape(key, true) + "=" + escape(properties.getProperty(key), false)
                    + nl);
            }
        }
        Files.move(temp, absolute, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Escapes what Properties.load needs: backslashes, line breaks and control characters,
     * leading spaces, non-ASCII as \\uXXXX; in keys also spaces and the separators.
     */
    private static String escape(String text, boolean key) {
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case ' ':
                    sb.append(i == 0 || key ? "\\ " : " ");
                    break;
                case '=':
                case ':':
                case '#':
                case '!':
                    sb.append(key ? "\\" + c : String.valueOf(c));
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
