// Stand-in for the host program's argument checks: throws IllegalArgumentException/NullPointerException.
package de.prinonor.powerfolder.util;

public final class Reject {

    private Reject() {
    }

    public static void ifNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void ifBlank(String text, String message) {
        if (StringUtils.isBlank(text)) {
            throw new IllegalArgumentException(message);
        }
    }
}
