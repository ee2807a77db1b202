// Stand-in for the host program's config loader: reads a properties file from the classpath.
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ConfigurationLoader {

    private ConfigurationLoader() {
    }

    /**
     * @return the properties of the classpath resource, or null when there is no such resource.
     */
    public static Properties loadPreConfigFromClasspath(String resourceName) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ConfigurationLoader.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resourceName)) {
            if (in == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        }
    }
}
