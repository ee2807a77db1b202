// Stand-in for the host program's update callback: asked before each check, told the result.
package de.prinonor.powerfolder.util.update;

public interface UpdaterHandler {

    boolean shouldCheckForNewVersion();

    void newReleaseAvailable(UpdaterEvent event);

    void noNewReleaseAvailable(UpdaterEvent event);
}
