// Stand-in for the host program's plug-in contract: the life cycle the plug-in manager drives.
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;

public interface Plugin {

    String getName();

    String getDescription();

    /** Called once after creation, before any start(). */
    void init();

    void start();

    void stop();

    /** Called once at shutdown, after stop(). */
    void destroy();

    boolean hasOptionsDialog();

    void showOptionsDialog(PreferencesDialog dialog);
}
