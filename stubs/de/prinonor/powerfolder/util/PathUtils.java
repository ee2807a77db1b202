// Stand-in for the host program's path helpers: file name cleaning, copying, opening in the desktop.
package de.prinonor.powerfolder.util;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PathUtils {

    private static final String INVALID_CHARS = "\\/:*?\"<>|";

    private PathUtils() {
    }

    public static String removeInvalidFilenameChars(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            if (c >= 32 && INVALID_CHARS.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Copies the file, replacing an existing target and creating its directory.
     */
    public static void copyFile(Path from, Path to) throws IOException {
        Path parent = to.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Opens the file or directory with the desktop's default program.
     *
     * @return true if it could be opened.
     */
    public static boolean openFile(Path path) {
        if (path == null || !Desktop.isDesktopSupported()
            || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
        {
            return false;
        }
        try {
            Desktop.getDesktop().open(path.toFile());
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.getLogger(PathUtils.class.getName()).log(Level.WARNING,
                "Unable to open " + path + ": " + e, e);
            return false;
        }
    }
}
