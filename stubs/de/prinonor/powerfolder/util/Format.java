// Stand-in for the host program's formatting: dates and byte counts as text.
package de.prinonor.powerfolder.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Format {

    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB"};

    private Format() {
    }

    /**
     * @return the date as "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDateCanonical(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String formatDateShort(Date date) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /**
     * @return the size in the largest fitting binary unit with two decimals, e.g. "1.50 MB".
     */
    public static String formatBytes(long bytes) {
        return format(bytes, "%.2f %s");
    }

    /**
     * @return the size in the largest fitting binary unit with one decimal, e.g. "1.5 MB".
     */
    public static String formatBytesShort(long bytes) {
        return format(bytes, "%.1f %s");
    }

    private static String format(long bytes, String pattern) {
        if (Math.abs(bytes) < 1024) {
            return bytes + " " + UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, pattern, value, UNITS[unit]);
    }
}
