// Stand-in for the host program's date helpers: file dates compared with the 2 s FAT tolerance.
package de.prinonor.powerfolder.util;

public final class DateUtil {

    private static final long TOLERANCE_MS = 2000;

    private DateUtil() {
    }

    /**
     * @return true if the two file modification times differ by at most 2 seconds.
     */
    public static boolean equalsFileDateCrossPlattform(long time1, long time2) {
        return Math.abs(time1 - time2) <= TOLERANCE_MS;
    }
}
