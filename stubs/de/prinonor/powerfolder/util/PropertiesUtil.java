// Stand-in for the host program's properties helper: writes properties to a file, keys sorted.
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * Writes the properties through a temporary file that then replaces the target.
     */
    public static void saveConfig(Path file, Properties properties, String header)
        throws IOException
    {
        Path absolute = file.toAbsolutePath();
        if (absolute.getParent() != null) {
            Files.createDirectories(absolute.getParent());
        }
        Path temp = absolute.resolveSibling(absolute.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            new SortedProperties(properties).store(out, header);
        }
        Files.move(temp, absolute, StandardCopyOption.REPLACE_EXISTING);
    }

    private static final class SortedProperties extends Properties {
        private static final long serialVersionUID = 1L;

        SortedProperties(Properties source) {
            for (String key : source.stringPropertyNames()) {
                put(key, source.getProperty(key));
            }
        }

        @Override
        public Set<Map.Entry<Object, Object>> entrySet() {
            Set<Map.Entry<Object, Object>> sorted = new TreeSet<>(
                (a, b) -> a.getKey().toString().compareTo(b.getKey().toString()));
            sorted.addAll(super.entrySet());
            return Collections.unmodifiableSet(sorted);
        }
    }
}
