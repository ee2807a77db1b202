// Stand-in for the host program's string helpers: blank/empty checks.
package de.prinonor.powerfolder.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
