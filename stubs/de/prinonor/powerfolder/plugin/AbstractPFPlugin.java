// Stand-in for the host program's plug-in base: a node component with empty init/destroy and no options.
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;

public abstract class AbstractPFPlugin extends PFComponent implements Plugin {

    protected AbstractPFPlugin(Controller controller) {
        super(controller);
    }

    /**
     * @return the loaded plug-in of that class (or a subclass), or null.
     */
    public static Plugin findPluginByClass(Controller controller, Class<?> pluginClass) {
        PluginManager manager = controller.getPluginManager();
        return manager != null ? manager.findPluginByClass(pluginClass) : null;
    }

    public PluginManager getPluginManager() {
        return getController().getPluginManager();
    }

    public boolean isEnabled() {
        PluginManager manager = getPluginManager();
        return manager != null && manager.isEnabled(this);
    }

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean hasOptionsDialog() {
        return false;
    }

    @Override
    public void showOptionsDialog(PreferencesDialog dialog) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
