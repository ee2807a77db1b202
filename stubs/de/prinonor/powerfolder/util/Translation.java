// Stand-in for the host program's translations: texts from the classpath resource /translation.properties.
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Translation {

    private static final String RESOURCE = "/translation.properties";
    private static Properties texts;

    private Translation() {
    }

    private static synchronized Properties texts() {
        if (texts == null) {
            Properties props = new Properties();
            try (InputStream in = Translation.class.getResourceAsStream(RESOURCE)) {
                if (in != null) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } else {
                    Logger.getLogger(Translation.class.getName()).warning(
                        "Translation resource not found: " + RESOURCE);
                }
            } catch (IOException e) {
                Logger.getLogger(Translation.class.getName()).log(Level.WARNING,
                    "Unable to read " + RESOURCE + ": " + e, e);
            }
            texts = props;
        }
        return texts;
    }

    /**
     * @return the text of the key, or the key itself when it is unknown.
     */
    public static String get(String key) {
        return texts().getProperty(key, key);
    }

    /**
     * @return the text of the key with {0}, {1} ... replaced by the arguments.
     */
    public static String get(String key, String... args) {
        String text = get(key);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                text = text.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return text;
    }
}
