// Stand-in for the host program's update event: the updater and the URL of a new Windows release.
package de.prinonor.powerfolder.util.update;

import java.net.URL;

public class UpdaterEvent {

    private final Updater updater;
    private final URL newWindowsExeURL;

    public UpdaterEvent(Updater updater, URL newWindowsExeURL) {
        this.updater = updater;
        this.newWindowsExeURL = newWindowsExeURL;
    }

    public Updater getUpdater() {
        return updater;
    }

    /**
     * @return the URL of the new release, null when there is none.
     */
    public URL getNewWindowsExeURL() {
        return newWindowsExeURL;
    }
}
