// Stand-in for the host program's plug-in manager: creates the plug-ins in PLUGINS and drives their life cycle.
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginManager extends PFComponent {

    /** Class names in PLUGINS may be relative to this package prefix. */
    private static final String ROOT_PACKAGE = Controller.class.getPackageName() + ".";

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<Plugin> started = new LinkedHashSet<>();

    public PluginManager(Controller controller) {
        super(controller);
    }

    /**
     * Creates the plug-ins named in PLUGINS, calls init() on all, then start() on the enabled ones.
     */
    public void start() {
        for (String name : names(ConfigurationEntry.PLUGINS)) {
            Plugin plugin = createPlugin(name);
            if (plugin != null && findPluginByClass(plugin.getClass()) == null) {
                plugins.add(plugin);
            }
        }
        for (Plugin plugin : plugins) {
            try {
                plugin.init();
            } catch (RuntimeException e) {
                logSevere("Unable to init plug-in " + plugin + ": " + e, e);
            }
        }
        for (Plugin plugin : plugins) {
            if (isEnabled(plugin)) {
                startPlugin(plugin);
            } else {
                logInfo("Plug-in disabled: " + plugin.getClass().getName());
            }
        }
    }

    private Plugin createPlugin(String name) {
        try {
            Class<?> type;
            try {
                type = Class.forName(name);
            } catch (ClassNotFoundException e) {
                type = Class.forName(ROOT_PACKAGE + name);
            }
            return (Plugin) type.getConstructor(Controller.class).newInstance(getController());
        } catch (ReflectiveOperationException | RuntimeException e) {
            logSevere("Unable to create plug-in " + name + ": " + e, e);
            return null;
        }
    }

    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    /**
     * @return the plug-in that is an instance of the class, or null.
     */
    public Plugin findPluginByClass(Class<?> pluginClass) {
        for (Plugin plugin : plugins) {
            if (pluginClass.isInstance(plugin)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * @return true if the plug-in is installed and not listed in PLUGINS_DISABLED.
     */
    public boolean isEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin)
            && !names(ConfigurationEntry.PLUGINS_DISABLED).contains(relativeName(plugin));
    }

    /**
     * Installs an unknown plug-in (adds its class to PLUGINS and calls init()), records the state
     * in PLUGINS_DISABLED, and calls start() when enabling or stop() when disabling a started one.
     */
    public void setEnabled(Plugin plugin, boolean enabled) {
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
            Set<String> installed = names(ConfigurationEntry.PLUGINS);
            installed.add(relativeName(plugin));
            ConfigurationEntry.PLUGINS.setValue(getController(), String.join(",", installed));
            logInfo("Installed plug-in " + relativeName(plugin));
            setDisabledEntry(plugin, !enabled);
            plugin.init();
        } else {
            setDisabledEntry(plugin, !enabled);
        }
        if (enabled) {
            startPlugin(plugin);
        } else {
            stopPlugin(plugin);
        }
    }

    private void setDisabledEntry(Plugin plugin, boolean disabled) {
        Set<String> names = names(ConfigurationEntry.PLUGINS_DISABLED);
        boolean changed = disabled ? names.add(relativeName(plugin))
            : names.remove(relativeName(plugin));
        if (changed) {
            ConfigurationEntry.PLUGINS_DISABLED.setValue(getController(), String.join(",", names));
        }
    }

    private void startPlugin(Plugin plugin) {
        synchronized (started) {
            if (!started.add(plugin)) {
                return;
            }
        }
        logInfo("Starting plug-in " + plugin.getClass().getName());
        try {
            plugin.start();
        } catch (RuntimeException e) {
            logSevere("Unable to start plug-in " + plugin + ": " + e, e);
        }
    }

    private void stopPlugin(Plugin plugin) {
        synchronized (started) {
            if (!started.remove(plugin)) {
                return;
            }
        }
        logInfo("Stopping plug-in " + plugin.getClass().getName());
        try {
            plugin.stop();
        } catch (RuntimeException e) {
            logSevere("Unable to stop plug-in " + plugin + ": " + e, e);
        }
    }

    /**
     * Writes the config file (PLUGINS and PLUGINS_DISABLED are kept in the config already).
     */
    public void saveConfig() {
        getController().saveConfig();
    }

    /**
     * Stops the started plug-ins, then destroys all.
     */
    public void shutdown() {
        for (Plugin plugin : plugins) {
            stopPlugin(plugin);
        }
        for (Plugin plugin : plugins) {
            try {
                plugin.destroy();
            } catch (RuntimeException e) {
                logSevere("Unable to destroy plug-in " + plugin + ": " + e, e);
            }
        }
    }

    private Set<String> names(ConfigurationEntry entry) {
        Set<String> names = new LinkedHashSet<>();
        for (String name : entry.getValueArray(getController())) {
            if (!name.isEmpty()) {
                names.add(relative(name));
            }
        }
        return names;
    }

    private static String relativeName(Plugin plugin) {
        return relative(plugin.getClass().getName());
    }

    private static String relative(String className) {
        return className.startsWith(ROOT_PACKAGE)
            ? className.substring(ROOT_PACKAGE.length())
            : className;
    }
}
