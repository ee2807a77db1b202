// Stand-in for the host program's controller: config file, node parts, plug-ins and one scheduler.
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.distribution.Distribution;
import de.prinonor.powerfolder.event.InvitationHandler;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.net.BroadcastManager;
import de.prinonor.powerfolder.net.IOProvider;
import de.prinonor.powerfolder.net.NodeManager;
import de.prinonor.powerfolder.net.ReconnectManager;
import de.prinonor.powerfolder.plugin.PluginManager;
import de.prinonor.powerfolder.transfer.TransferManager;
import de.prinonor.powerfolder.ui.UIController;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.PropertiesUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Controller extends Loggable {

    /** Kept referenced, so the level set from LOG_LEVEL is not lost with a collected logger. */
    private static final Logger ROOT_LOGGER = Logger.getLogger(Controller.class.getPackageName());
    private static final String PREFERENCE_PREFIX = "preference.";

    private final Path configFile;
    private final Properties config = new Properties();
    private final boolean firstStart;
    private final ScheduledExecutorService scheduler;
    private final Map<Runnable, List<ScheduledFuture<?>>> scheduled = new HashMap<>();
    private final List<InvitationHandler> invitationHandlers = new CopyOnWriteArrayList<>();
    private final Preferences preferences = new ConfigPreferences();
    private final Distribution distribution = new Distribution(this);
    private final PluginManager pluginManager = new PluginManager(this);

    private volatile boolean started;
    private volatile boolean shuttingDown;
    private IOProvider ioProvider;
    private NodeManager nodeManager;
    private ReconnectManager reconnectManager;
    private FolderRepository folderRepository;
    private ServerClient osClient;
    private TransferManager transferManager;
    private UIController uiController;

    /**
     * Loads the config file (a missing file is an empty config). A missing NODE_ID is generated
     * and saved.
     */
    public Controller(Path configFile) {
        this.configFile = configFile;
        if (Files.exists(configFile)) {
            try (InputStream in = Files.newInputStream(configFile)) {
                config.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read config " + configFile + ": " + e,
                    e);
            }
        }
        setupLogging();
        firstStart = StringUtils.isBlank(ConfigurationEntry.NODE_ID.getValue(this));
        if (firstStart) {
            ConfigurationEntry.NODE_ID.setValue(this, IdGenerator.makeId());
            saveConfig();
        }
        AtomicInteger threads = new AtomicInteger();
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4, r -> {
            Thread thread = new Thread(r, "Scheduler-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        scheduler = executor;
    }

    private void setupLogging() {
        String name = ConfigurationEntry.LOG_LEVEL.getValue(this);
        Level level;
        try {
            level = Level.parse(name.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            level = Level.INFO;
            logWarning("Unknown LOG_LEVEL " + name + ", using INFO");
        }
        ROOT_LOGGER.setLevel(level);
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            if (handler.getLevel().intValue() > level.intValue()) {
                handler.setLevel(level);
            }
        }
    }

    // Life cycle *************************************************************

    /**
     * Creates the node's parts, starts the node manager, then the plug-ins, then the folder scans.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        shuttingDown = false;
        ioProvider = new IOProvider(this);
        nodeManager = new NodeManager(this);
        reconnectManager = new ReconnectManager(this);
        folderRepository = new FolderRepository(this);
        osClient = new ServerClient(this);
        transferManager = new TransferManager(this);
        if (isUIEnabled()) {
            ListenerSupportFactory.setUIEnabled(true);
            uiController = new UIController(this);
            uiController.start();
        }
        nodeManager.addMessageListenerToAllNodes(Invitation.class, new InvitationListener());
        nodeManager.start();
        started = true;
        pluginManager.start();
        folderRepository.start();
        logInfo("Started node " + getMySelf().getNick() + " (" + getMySelf().getId()
            + "), port " + nodeManager.getListenPort() + ", plug-ins "
            + pluginManager.getPlugins());
    }

    /**
     * Stops the plug-ins, folders, node manager, UI and scheduler and saves the config.
     */
    public void shutdown() {
        synchronized (this) {
            if (!started || shuttingDown) {
                return;
            }
            shuttingDown = true;
        }
        logInfo("Shutting down");
        pluginManager.shutdown();
        folderRepository.shutdown();
        nodeManager.shutdown();
        if (uiController != null) {
            uiController.shutdown();
        }
        scheduler.shutdownNow();
        saveConfig();
        synchronized (this) {
            started = false;
            notifyAll();
        }
        logInfo("Stopped");
    }

    /**
     * Blocks until shutdown() has finished.
     */
    public synchronized void waitForShutdown() throws InterruptedException {
        while (started) {
            wait();
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Returns when no start() is running (start() holds this monitor until the plug-ins started).
     */
    public synchronized void waitForStart() {
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * @return true if this config had no NODE_ID yet (the node runs for the first time).
     */
    public boolean isFirstStart() {
        return firstStart;
    }

    // Config *****************************************************************

    public Properties getConfig() {
        return config;
    }

    /**
     * Writes the config back to its file.
     */
    public synchronized void saveConfig() {
        try {
            PropertiesUtil.saveConfig(configFile, config, "Node configuration");
        } catch (IOException e) {
            logSevere("Unable to save config " + configFile + ": " + e, e);
        }
    }

    public Path getConfigFile() {
        return configFile;
    }

    public String getConfigFilename() {
        return configFile.getFileName().toString();
    }

    /**
     * @return the folder settings file beside the config ("x.config" gives "x-Folder.config").
     */
    public Path getConfigFolderFile() {
        return configFile.resolveSibling(getConfigFilename().replace(".config", "")
            + "-Folder.config");
    }

    /**
     * @return the name of the jar this runs from, or DIST_BINARY_NAME + ".jar" outside a jar.
     */
    public String getJARName() {
        try {
            Path location = Paths.get(Controller.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI());
            if (location.getFileName() != null
                && location.getFileName().toString().endsWith(".jar"))
            {
                return location.getFileName().toString();
            }
        } catch (Exception e) {
            logFiner(e);
        }
        return ConfigurationEntry.DIST_BINARY_NAME.getValue(this) + ".jar";
    }

    /**
     * @return the directory for program files outside the config: ~/.<default binary name>.
     */
    public static Path getMiscFilesLocation() {
        return Paths.get(System.getProperty("user.home"),
            "." + ConfigurationEntry.DIST_BINARY_NAME.getDefaultValue());
    }

    public boolean isLanOnly() {
        return ConfigurationEntry.NET_LAN_ONLY.getValueBoolean(this);
    }

    public boolean isUIEnabled() {
        return ConfigurationEntry.UI_ENABLED.getValueBoolean(this);
    }

    public boolean isUIOpen() {
        return uiController != null && uiController.isStarted();
    }

    /**
     * @return preferences kept in the config file (keys prefixed "preference.").
     */
    public Preferences getPreferences() {
        return preferences;
    }

    // Parts ******************************************************************

    public NodeManager getNodeManager() {
        return nodeManager;
    }

    public ReconnectManager getReconnectManager() {
        return reconnectManager;
    }

    public IOProvider getIOProvider() {
        return ioProvider;
    }

    /**
     * @return null: there is no broadcast manager here.
     */
    public BroadcastManager getBroadcastManager() {
        return null;
    }

    public TransferManager getTransferManager() {
        return transferManager;
    }

    public FolderRepository getFolderRepository() {
        return folderRepository;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServerClient getOSClient() {
        return osClient;
    }

    /**
     * @return the UI controller, null without UI.
     */
    public UIController getUIController() {
        return uiController;
    }

    public Distribution getDistribution() {
        return distribution;
    }

    public Member getMySelf() {
        return nodeManager != null ? nodeManager.getMySelf() : null;
    }

    public void addInvitationHandler(InvitationHandler handler) {
        invitationHandlers.add(handler);
    }

    // Scheduling *************************************************************

    /**
     * Runs the task once after the delay.
     */
    public void schedule(Runnable task, long delayMs) {
        synchronized (scheduled) {
            ScheduledFuture<?>[] future = new ScheduledFuture<?>[1];
            try {
                future[0] = scheduler.schedule(() -> {
                    try {
                        runTask(task);
                    } finally {
                        forget(task, future[0]);
                    }
                }, delayMs, TimeUnit.MILLISECONDS);
                remember(task, future[0]);
            } catch (RejectedExecutionException e) {
                logFine("Not scheduled, shutting down: " + task);
            }
        }
    }

    /**
     * Runs the task after the initial delay, then every period until removeScheduled.
     */
    public void scheduleAndRepeat(Runnable task, long initialDelayMs, long periodMs) {
        synchronized (scheduled) {
            try {
                remember(task, scheduler.scheduleWithFixedDelay(() -> runTask(task),
                    initialDelayMs, periodMs, TimeUnit.MILLISECONDS));
            } catch (RejectedExecutionException e) {
                logFine("Not scheduled, shutting down: " + task);
            }
        }
    }

    /**
     * Cancels every pending schedule of the task.
     *
     * @return true if there was one.
     */
    public boolean removeScheduled(Runnable task) {
        List<ScheduledFuture<?>> futures;
        synchronized (scheduled) {
            futures = scheduled.remove(task);
        }
        if (futures == null) {
            return false;
        }
        for (ScheduledFuture<?> future : futures) {
            future.cancel(false);
        }
        return true;
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            logSevere("Scheduled task " + task + " failed: " + e, e);
        }
    }

    private void remember(Runnable task, ScheduledFuture<?> future) {
        scheduled.computeIfAbsent(task, t -> new ArrayList<>(1)).add(future);
    }

    private void forget(Runnable task, ScheduledFuture<?> future) {
        synchronized (scheduled) {
            List<ScheduledFuture<?>> futures = scheduled.get(task);
            if (futures != null && futures.remove(future) && futures.isEmpty()) {
                scheduled.remove(task);
            }
        }
    }

    @Override
    public String toString() {
        return "Controller " + configFile;
    }

    // Inner classes **********************************************************

    /**
     * Passes received invitations to the invitation handlers.
     */
    private final class InvitationListener implements MessageListener {
        @Override
        public void handleMessage(Member from, Message message) {
            if (message instanceof Invitation) {
                for (InvitationHandler handler : invitationHandlers) {
                    handler.gotInvitation((Invitation) message);
                }
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    /**
     * Preferences stored in the config (saved with it). There are no child nodes.
     */
    private final class ConfigPreferences extends AbstractPreferences {
        ConfigPreferences() {
            super(null, "");
        }

        @Override
        protected void putSpi(String key, String value) {
            config.setProperty(PREFERENCE_PREFIX + key, value);
        }

        @Override
        protected String getSpi(String key) {
            return config.getProperty(PREFERENCE_PREFIX + key);
        }

        @Override
        protected void removeSpi(String key) {
            config.remove(PREFERENCE_PREFIX + key);
        }

        @Override
        protected void removeNodeSpi() throws BackingStoreException {
            throw new BackingStoreException("The root preferences can not be removed");
        }

        @Override
        protected String[] keysSpi() {
            return config.stringPropertyNames().stream()
                .filter(key -> key.startsWith(PREFERENCE_PREFIX))
                .map(key -> key.substring(PREFERENCE_PREFIX.length()))
                .toArray(String[]::new);
        }

        @Override
        protected String[] childrenNamesSpi() {
            return new String[0];
        }

        @Override
        protected AbstractPreferences childSpi(String name) {
            throw new UnsupportedOperationException("No child preferences");
        }

        @Override
        protected void syncSpi() {
        }

        @Override
        protected void flushSpi() {
            saveConfig();
        }
    }
}
