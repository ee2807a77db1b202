// Stand-in for the host program's updater: periodic check without an update server, plain URL download.
package de.prinonor.powerfolder.util.update;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class Updater extends Loggable {

    private static final long FIRST_CHECK_MS = 60_000L;
    private static final long CHECK_PERIOD_MS = 24 * 60 * 60_000L;

    private final UpdaterHandler handler;

    public Updater(UpdaterHandler handler) {
        this.handler = handler;
    }

    /**
     * Schedules a check after a minute, then once a day.
     */
    public static void installPeriodicalUpdateCheck(Controller controller,
        UpdaterHandler handler)
    {
        Updater updater = new Updater(handler);
        controller.scheduleAndRepeat(updater::check, FIRST_CHECK_MS, CHECK_PERIOD_MS);
    }

    /**
     * Asks the handler whether to check. There is no update server here, so a check always finds
     * no new release.
     */
    public void check() {
        if (!handler.shouldCheckForNewVersion()) {
            return;
        }
        logFine("No update server available, no new release");
        handler.noNewReleaseAvailable(new UpdaterEvent(this, null));
    }

    /**
     * Copies the URL's content to the target, or to a new temporary file when target is null.
     *
     * @return the file written, or null on failure.
     */
    public Path download(URL url, Path target) {
        Path file = target;
        try {
            if (file == null) {
                file = Files.createTempFile("download", ".tmp");
            }
            try (InputStream in = url.openStream()) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
        } catch (IOException e) {
            logWarning("Unable to download " + url + ": " + e);
            if (target == null && file != null) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException e2) {
                    logFiner(e2);
                }
            }
            return null;
        }
    }
}
