// Stand-in for the host program's OS checks: answers from the JVM's system properties.
package de.prinonor.powerfolder.util.os;

public final class OSUtil {

    private OSUtil() {
    }

    public static boolean isWindowsSystem() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /**
     * @return true when started by Java Web Start (it sets javawebstart.version).
     */
    public static boolean isWebStart() {
        return System.getProperty("javawebstart.version") != null;
    }

    /**
     * @return true on the Excelsior JET runtime.
     */
    public static boolean isJETRuntime() {
        return System.getProperty("java.vm.vendor", "").contains("Excelsior");
    }

    public static boolean is64BitPlatform() {
        return System.getProperty("os.arch", "").contains("64");
    }
}
