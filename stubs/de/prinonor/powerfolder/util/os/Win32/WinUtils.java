// Stand-in for the host program's Windows helpers: paths from environment variables, autostart entry.
package de.prinonor.powerfolder.util.os.Win32;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WinUtils {

    private static WinUtils instance;

    private WinUtils() {
    }

    public static boolean isSupported() {
        return OSUtil.isWindowsSystem();
    }

    /**
     * @return the instance, or null off Windows.
     */
    public static synchronized WinUtils getInstance() {
        if (instance == null && isSupported()) {
            instance = new WinUtils();
        }
        return instance;
    }

    /**
     * Adds or removes a start script for this node in the user's Startup folder.
     */
    public void setPFStartup(boolean setup, Controller controller) throws IOException {
        String appData = System.getenv("APPDATA");
        if (StringUtils.isBlank(appData)) {
            throw new IOException("APPDATA is not set");
        }
        Path script = Paths.get(appData, "Microsoft", "Windows", "Start Menu", "Programs",
            "Startup", ConfigurationEntry.DIST_BINARY_NAME.getValue(controller) + ".cmd");
        if (setup) {
            Path jar = Paths.get(controller.getJARName()).toAbsolutePath();
            Path config = controller.getConfigFile().toAbsolutePath();
            String command = "@start \"\" javaw -jar \"" + jar + "\" \"" + config + "\"\r\n";
            Files.write(script, command.getBytes(StandardCharsets.UTF_8));
        } else {
            Files.deleteIfExists(script);
        }
    }

    /**
     * @return the all-users application data directory (PROGRAMDATA / ALLUSERSPROFILE), null off
     *         Windows.
     */
    public static String getAppDataAllUsers() {
        if (!isSupported()) {
            return null;
        }
        String dir = System.getenv("PROGRAMDATA");
        return StringUtils.isNotBlank(dir) ? dir : System.getenv("ALLUSERSPROFILE");
    }

    /**
     * @return the installation directory under ProgramFiles named by DIST_NAME (callers check the
     *         files they need in it), null off Windows or without ProgramFiles.
     */
    public static Path getProgramInstallationPath(Controller controller) {
        if (!isSupported()) {
            return null;
        }
        String programFiles = System.getenv("ProgramFiles");
        if (StringUtils.isBlank(programFiles)) {
            return null;
        }
        return Paths.get(programFiles, ConfigurationEntry.DIST_NAME.getValue(controller));
    }
}
