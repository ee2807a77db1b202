/*
 * Enforces the license on this node. start installs the companion plugins and saves the plugin
 * config if the list changed. It then loads the key from the registry, falls back to key files in
 * the working directory, and attaches a UI or logging listener. Finally it schedules
 * LicenseCheckTask, starts the key checker and applies the license state. Every minute the task
 * re-verifies the key and reports an invalid or expired key, exceeded storage or too many
 * computers to the listener. The listener tries switchToBetterLicense and otherwise shuts down the
 * node manager. applyLicenseState starts or stops the node manager based on the validator and on
 * the count of nodes sharing the key. Most checks give the permissive answer when
 * LICENSE_CHECK_ENABLED is false.
 */
package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.filelist.FileListWriterPlugin;
import de.prinonor.powerfolder.pro.http.HttpTunnelPlugin;
import de.prinonor.powerfolder.pro.systemservice.SystemServicePlugin;
import de.prinonor.powerfolder.pro.connection.UdtConnectionsPlugin;
import de.prinonor.powerfolder.pro.connection.ConnectOnDemandPlugin;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.pro.security.SecurityPlugin;
import de.prinonor.powerfolder.pro.ui.loader.LicenseUiPlugin;
import de.prinonor.powerfolder.ui.model.LicenseModel;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * License plugin for basic functions to activate license
 *
 */
public class LicensePlugin extends AbstractPFPlugin {

    // The current license key in use
    private final LicenseKey licenseKey;

    // The listeners notified about license key states
    private LicenseListener licenseListener;

    // The manager to verify and switch license keys
    private LicenseKeyChecker keyChecker;

    // Does a server mode license require a server connection
    private boolean requiresServer;

    // The license validator
    private LicenseValidator validator;

    /**
     * When false, the periodic task never restarts a stopped node manager; direct calls to
     * applyLicenseState still can.
     */
    private boolean autoStart = true;

    /**
     * Global user limits of the registry
     */
    public static int userLimit = 0;

    /**
     * Created lazily by getLicenseUiPlugin, so it stays null until first needed.
     */
    private LicenseUiPlugin licenseUiPlugin;

    public LicensePlugin(Controller controller) {
        super(controller);
        licenseKey = new LicenseKey();
        keyChecker = new LicenseKeyChecker(controller);
        validator = new LicenseValidator(this);
        // A single dispatching listener: calls on it are passed to the UI or logging listener
        // added in start.
        licenseListener = ListenerSupportFactory
                .createListenerSupport(LicenseListener.class);
    }

    /**
     * @param controller
     * @return the installed license plugin
     */
    public static LicensePlugin getPlugin(Controller controller) {
        return (LicensePlugin) findPluginByClass(controller,
                LicensePlugin.class);
    }

    @Override
    public String getName() {
        return Translation.get("activation.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("activation.description");
    }

    @Override
    public void start() {
        // Captured before the installs so that comparing afterwards shows whether any install
        // changed the plugin list.
        String previousPlugins = ConfigurationEntry.PLUGINS
                .getValue(getController());
        installEncryptionPlugin();
        installHttpConnectionPlugin();
        installUdtConnectionPlugin();
        if (OSUtil.isWindowsSystem()) {
            installSystemServicePlugin();
        }
        installFileListWriterPlugin();
        installConnectOnDemandPlugin();
        String currentPlugins = ConfigurationEntry.PLUGINS
                .getValue(getController());
        // A null list after installing also triggers a save.
        if (currentPlugins == null || !currentPlugins.equals(previousPlugins)) {
            getController().getPluginManager().saveConfig();
        }

        requiresServer = ConfigurationProEntry.LICENSE_REQUIRES_SERVER
                .getValueBoolean(getController());

        // Loads into the existing final licenseKey object, which is why every reader sees the
        // change without reassignment.
        LicenseRegistry.getInstance().load(licenseKey, getController());
        // Recomputed after loading because getUserLimit reads the key's user count unless the
        // config overrides it.
        userLimit = getUserLimit();

        // If the registry key is invalid, key files are tried. If none makes it valid, nodes are
        // shut down right away instead of waiting for the first task run.
        if (!isLicenseValid()) {
            if (!loadLicenseFiles()) {
                shutdownNodes();
            }
        }

        if (getController().isUIEnabled()) {
            UiLicenseListener uiListener = new UiLicenseListener();
            ListenerSupportFactory.addListener(licenseListener, uiListener);
            getController().getUIController().invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The activation action is only published to the license model when license
                    // checking is enabled; the model values are updated either way.
                    if (ConfigurationProEntry.LICENSE_CHECK_ENABLED
                            .getValueBoolean(getController())) {
                        getController().getUIController()
                                .getApplicationModel().getLicenseModel()
                                .setActivationAction(
                                        uiListener.getActivationAction());
                    }
                    updateLicenseModel();
                }
            });
        } else {
            ListenerSupportFactory.addListener(licenseListener,
                    new LoggingLicenseListener());
        }

        // First run after 2000 ms, then every 60000 ms.
        getController().scheduleAndRepeat(new LicenseCheckTask(), 2000L,
                60000L);
        // The result is not used here; LicenseCheckTask calls verifyLicense again and acts on it.
        licenseKey.verifyLicense();
        // The checker's start clears the same-key map and sends new checks, so applyLicenseState
        // below only counts replies that have already arrived.
        keyChecker.start();
        applyLicenseState();
    }

    @Override
    public void stop() {
        keyChecker.stop();
    }

    @Override
    public boolean hasOptionsDialog() {
        return true;
    }

    @Override
    public void showOptionsDialog(PreferencesDialog dialog) {
        getLicenseUiPlugin().openActivationWizard();
    }

    // Interface *************************************************************

    /**
     * @return true if the current license is ok
     */
    public boolean isLicensed() {
        return isLicenseValid() && !isUserLimitReached();
    }

    /**
     * Shutdown or start the controller.
     */
    public void applyLicenseState()
    {
        if (isLicensed()) {
            // Starts only a stopped manager and rebuilds the reconnection queue after it; an
            // already running manager is left untouched.
            if (!getController().getNodeManager().isStarted()) {
                getController().getNodeManager().start();
                getController().getReconnectManager().buildReconnectionQueue();
            }
        } else {
            shutdownNodes();
        }
    }

    public LicenseKey getLicenseKey() {
        return licenseKey;
    }

    /**
     * @return true if the current license has a user limit
     */
    public boolean hasUserLimit() {
        // A configured user limit wins over the key: for example, a configured 0 reports no limit
        // even if the key has users.
        if (ConfigurationProEntry.LICENSE_LIMIT_USER
                .hasValue(getController()))
        {
            // Force user limit by config
            return ConfigurationProEntry.LICENSE_LIMIT_USER
                    .getValueInt(getController()) > 0;
        } else {
            return licenseKey != null && licenseKey.hasUsers();
        }
    }

    /**
     * @return number of max allowed users by this registry.
     */
    public int getUserLimit() {
        if (ConfigurationProEntry.LICENSE_LIMIT_USER
                .hasValue(getController()))
        {
            // Force user limit by config
            return ConfigurationProEntry.LICENSE_LIMIT_USER
                    .getValueInt(getController());
        }
        return licenseKey != null ? licenseKey.getNUsers() : 0;
    }

    /**
     * @return true if the current license is a pro license
     */
    public boolean isProLicense() {
        // && binds tighter than ||, so the license is pro with more than one computer, or with
        // users numbering at least 50. For example, 1 computer and 50 users gives true, while 1
        // computer and 49 users gives false.
        return licenseKey != null
                && (licenseKey.getNComputers() > 1 || licenseKey.hasUsers()
                && licenseKey.getNUsers() >= 50);
    }

    /**
     * @return the keychecker, to find the current license keys in use by other members in the network
     */
    public LicenseKeyChecker getKeyCheckManager() {
        return keyChecker;
    }

    /**
     * Gets the plugin to be shown in the ui, created on first use.
     *
     * @return the license ui plugin
     */
    public LicenseUiPlugin getLicenseUiPlugin() {
        if (licenseUiPlugin == null) {
            licenseUiPlugin = new LicenseUiPlugin(getController(), this, getController().getOSClient());
        }
        return licenseUiPlugin;
    }

    // Internal **************************************************************

    /**
     * @return true if the number of computers using the same key has reached
     *         the allowed number.
     */
    private boolean isUserLimitReached() {
        if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED.getValueBoolean(getController())) {
            return false;
        }

        // The map holds only other nodes, so a key for 2 computers is at its limit once 2 other
        // nodes match. With 1 computer, any single match reaches the limit, and with 0 the limit
        // is always reached.
        return keyChecker.getSameLicenseMembers().size() >= licenseKey
                .getNComputers();
    }

    /**
     * @return true if the current key exceeded the storage limit
     */
    boolean isStorageLimitExceeded() {
        return isStorageExceeded(licenseKey);
    }

    /**
     * @return true if the current key is valid and within limits
     */
    public boolean isLicenseValid() {

        if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                .getValueBoolean(getController())) {
            return true;
        }

        return licenseKey != null && isValidKey(licenseKey);
    }

    /**
     * @param key valid?
     * @return true if the license key is valid
     */
    public boolean isValidKey(LicenseKey key) {

        if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                .getValueBoolean(getController())) {
            return true;
        }

        if (key == null) {
            return false;
        }

        // Delegates to the current validator, which setValidator can replace.
        return this.validator.isValid(key);
    }

    /**
     * @param key
     * @return true if the key storage size limit is exceeded
     */
    private boolean isStorageExceeded(LicenseKey key) {

        if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                .getValueBoolean(getController())) {
            return false;
        }

        // Calculate limits
        long size = getLocalSharedSize();

        // A gbSpace of 0 means no limit. The cast to long comes before multiplying: 5 GB is
        // 5368709120 bytes, which overflows int.
        boolean exceeded = key.getGbSpace() != 0
                && size > ((long) key.getGbSpace()) * 1024 * 1024 * 1024;
        if (isFine()) {
        	logFine("Local shared folder size: " + Format.formatBytes(size));
        }

        return exceeded;
    }

    /**
     * @return the flag if the license requires a server to function
     */
    public boolean isRequiresServer() {
        return requiresServer;
    }

    /**
     * Sets if the server must be connected to function
     *
     * @param requiresServer
     */
    public void setRequiresServer(boolean requiresServer) {
        this.requiresServer = requiresServer;
    }

    public void setValidator(LicenseValidator validatorToUse) {
        // Null is rejected, so isValidKey never calls a missing validator.
        Reject.ifNull(validatorToUse, "Validator");
        this.validator = validatorToUse;
    }

    /** Sets whether the node manager is started again once the license is ok. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    private void installEncryptionPlugin() {
        if (SecurityPlugin.getInstance(getController()) != null) {
            // SecurityPlugin already installed
            return;
        }
        logFine("Adding encrytion plugin");
        SecurityPlugin myPlugin = new SecurityPlugin(getController());
        // The encryption plugin is installed enabled, which LicenseKeyChecker needs because it
        // only checks encrypted connections.
        getController().getPluginManager().setEnabled(myPlugin, true);
    }

    private void installHttpConnectionPlugin() {
        if (HttpTunnelPlugin
                .getInstance(getController()) != null) {
            // HttpConnectionPlugin already installed
            return;
        }
        logFine("Adding http connection plugin");
        HttpTunnelPlugin myPlugin = new HttpTunnelPlugin(
                getController());
        getController().getPluginManager().setEnabled(myPlugin, true);
    }

    private void installUdtConnectionPlugin() {
        if (UdtConnectionsPlugin
                .getInstance(getController()) != null) {
            // UDT plugin already installed
            return;
        }
        logFine("Adding direct UDT connection plugin");
        UdtConnectionsPlugin myPlugin = new UdtConnectionsPlugin(getController());
        // This plugin and the system service, file list writer and connect-on-demand plugins are
        // installed disabled; only the encryption and HTTP plugins are enabled here.
        getController().getPluginManager().setEnabled(myPlugin, false);
    }

    private void installSystemServicePlugin() {
        if (SystemServicePlugin.getInstance(getController()) != null) {
            // SystemServicePlugin already installed
            return;
        }
        // Only reached on Windows, because start calls this method only there.
        if (!SystemServicePlugin.isSupported()) {
            logFine("System service not supported on this platform.");
            return;
        }
        logFine("Adding system service plugin");
        SystemServicePlugin myPlugin = new SystemServicePlugin(getController());
        getController().getPluginManager().setEnabled(myPlugin, false);
    }

    private void installFileListWriterPlugin() {
        if (FileListWriterPlugin
                .getInstance(getController()) != null) {
            // FileListWriterPlugin already installed
            return;
        }
        logFine("Adding filelist writer plugin");
        FileListWriterPlugin myPlugin = new FileListWriterPlugin(getController());
        getController().getPluginManager().setEnabled(myPlugin, false);
    }

    private void installConnectOnDemandPlugin() {
        if (ConnectOnDemandPlugin.getInstance(getController()) != null) {
            // ConnectOnDemandPlugin already installed
            return;
        }
        logFine("Adding connect on demand plugin");
        ConnectOnDemandPlugin myPlugin = new ConnectOnDemandPlugin(getController());
        getController().getPluginManager().setEnabled(myPlugin, false);
    }

    /**
     * Loads license key files from the current directory.
     *
     * @return true if the current license key is valid afterwards
     */
    public boolean loadLicenseFiles() {
        // Search in the current directory for key files
        Path dir = Paths.get(".");

        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            public boolean accept(Path file) throws IOException {
                // Accepts regular files whose names end in .key or .txt; directories and other
                // names are skipped.
                return Files.isRegularFile(file) &&
                       (file.getFileName().toString().endsWith(".key") ||
                       file.getFileName().toString().endsWith(".txt"));
            }
        };

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, filter)) {
            for (Path keyfile : stream) {
                // Try to load license file
                LicenseKey licenseKey = LicenseRegistry.getInstance().readKey(keyfile);

                if (licenseKey != null && isValidKey(licenseKey)) {
                    // Once the field key is valid, later files are ignored, so the first valid
                    // file in directory stream order wins; that order is not specified.
                    if (!isLicenseValid()) {
                        logInfo("Found valid license key file, using it: " + keyfile.toAbsolutePath().toString());
                        LicenseRegistry.getInstance().load(this.licenseKey, keyfile);
                        LicensePlugin.userLimit = this.getUserLimit();
                    }
                }
            }
        } catch (IOException ex) {
            // An I/O error returns false even if a valid key was already loaded from an earlier
            // file.
            return false;
        }
        // Outside the loop, licenseKey again refers to the field.
        return isValidKey(licenseKey);
    }

    /**
     * shuts down node manager
     */
    private void shutdownNodes() {
        // Shuts down only a running manager, so repeated calls are harmless.
        if (getController().getNodeManager().isStarted()) {
            getController().getNodeManager().shutdown();
        }
    }

    private long getLocalSharedSize() {
        long sum = 0;
        for (Folder folder : getController().getFolderRepository()
            .getFolders()) {
            // Sums the local size of every folder in the repository; isStorageExceeded compares
            // this total to the key's GB limit.
            sum += folder.getStatistic().getLocalSize();
        }
        return sum;
    }

    /***
     * Tries to switch to a better license assigned through a user name and password
     *
     * @return true if a better or the same best key is in use
     */
    public boolean switchToBetterLicense() {
        if (!ConfigurationProEntry.LICENSE_AUTO_SWITCH
                .getValueBoolean(getController())) {
            logWarning("Not switching to better license. Auto switch disabled");
            // Returning false here makes every listener except the UI one for too many computers
            // shut down the nodes.
            return false;
        }

        // The labelled block lets each failure case break out to the final return false.
        canSwitch:
        {
            LicenseKey betterKey = null;
            ServerClient osClient = getController().getOSClient();
            String username = osClient.getUsername();
            String password = osClient.getPasswordClearText();
            LicenseKey currentKey = licenseKey;

            if (StringUtils.isNotBlank(username)) {
                // The OS client account is tried first.
                betterKey = getLicenseUiPlugin().autoSwitchLicense(username, password);
            }
            // Fall back to the configured license service account
            if (betterKey == null
                    && StringUtils
                    .isNotBlank(ConfigurationProEntry.LICENSE_SERVICE_USERNAME
                            .getValue(getController())))
            {
                // If that found nothing, the configured license service account is tried; its
                // password is decoded from the config entry by LoginUtil.
                username = ConfigurationProEntry.LICENSE_SERVICE_USERNAME
                        .getValue(getController());
                password = Util
                        .toString(LoginUtil
                                .deobfuscate(ConfigurationProEntry.LICENSE_SERVICE_PASSWORD_OBF
                                        .getValue(getController())));
                betterKey = getLicenseUiPlugin().autoSwitchLicense(username, password);
            }

            if (betterKey == null) {
                break canSwitch;
            }

            if (!isValidKey(betterKey)) {
                logWarning("Not valid key or limit hit for: " + betterKey
                        + ". user: " + username);
                break canSwitch;
            }

            // The same key string means no switch is needed; true is returned without storing or
            // reloading anything.
            if (betterKey.getLicenseKey() != null && currentKey != null
                    && betterKey.getLicenseKey().equals(currentKey.getLicenseKey()))
            {
                // Current key is best key
                logInfo("Not better license key found. Best key already in use");
                return true;
            }

            // Stores the new key, then reloads it into the field. The reload must come before
            // getUserLimit and applyLicenseState, because both read the field.
            LicenseRegistry.getInstance().store(betterKey, getController());
            LicenseRegistry.getInstance().load(licenseKey, getController());
            LicensePlugin.userLimit = getUserLimit();
            // Earlier matches refer to the old key, so the same-key members are collected again.
            keyChecker.refreshSameLicenseMembers();
            applyLicenseState();
            getController().saveConfig();
            getController().getOSClient().getServer().markForImmediateConnect();
            logInfo("Automatically switched to better license: " + licenseKey + " / " + licenseKey.getOrderNumber());
            updateLicenseModel();
            return true;
        }
        return false;
    }

    /**
     * UI: Update account model on new license
     */
    private void updateLicenseModel() {
        if (getController().isUIOpen()) {
            LicenseModel licenseModel = getController().getUIController()
                    .getApplicationModel().getLicenseModel();
            licenseModel.getDaysValidModel().setValue(licenseKey.getDaysRemaining());
            // Setting null first makes the next set a real change, even though the same licenseKey
            // object is passed every time.
            licenseModel.getLicenseKeyModel().setValue(null);
            licenseModel.getLicenseKeyModel().setValue(licenseKey);
            licenseModel.getGbAllowedModel().setValue(licenseKey.getGbSpace());
        }
    }

    // Internal helper *******************************************************

    /**
     * A simple license key validator (not the complex crypto logic, but simple
     * checks if the key can he used here)
     *
     */
    public static class LicenseValidator {

        private LicensePlugin plugin;

        public LicenseValidator(LicensePlugin plugin) {
            this.plugin = plugin;
        }

        /**
         * @param key
         *            the key to verify
         * @return true if the key is valid.
         */
        public boolean isValid(LicenseKey key) {
            if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                    .getValueBoolean(plugin.getController())) {
                return true;
            }
            // Must be activated and within the storage size limit
            if (!key.isValid() || plugin.isStorageExceeded(key)) {
                return false;
            }

            // When no server is required, only non-server keys pass; when one is required, only
            // server keys pass.
            boolean requiredServer = key.getType().isServer();
            if (!plugin.isRequiresServer()) {
                // Ok to use. No server requested. All server modes are ok
                return !requiredServer;
            }
            // only allowed if it is a server mode
            return requiredServer;
        }
    }

    private final class LicenseCheckTask extends TimerTask {

        public void run() {
            boolean valid = licenseKey.verifyLicense();
            boolean expired = licenseKey.isExpired();

            if (!ConfigurationProEntry.LICENSE_CHECK_ENABLED
                    .getValueBoolean(getController()))
            {
                // With checking disabled, the key counts as valid and not expired. Storage and
                // user-limit checks then also return false, so no callback fires.
                valid = true;
                expired = false;
                if (isFine()) {
                    logFine("License key check disabled");
                }
            } else {
                if (isFine()) {
                    logFine("Checking license key: " + licenseKey);
                }
            }
            updateLicenseModel();

            boolean problemFound = false;
            if (!valid) {
                problemFound = true;
                // Expired keys get onLicenseExpired; any other invalid key gets onNoValidKey.
                if (expired) {
                    licenseListener.onLicenseExpired(licenseKey);
                } else {
                    licenseListener.onNoValidKey(licenseKey);
                }
            }

            // Storage is checked independently of validity, so one run can fire several callbacks.
            if (isStorageLimitExceeded()) {
                problemFound = true;
                licenseListener.onStorageExceeded(licenseKey);
            }

            // Too many computers is only reported for a valid key.
            if(valid && isUserLimitReached()) {
                problemFound = true;
                licenseListener.onTooManyComputers(licenseKey, keyChecker);
            }

            // Everything ok again, can start again if stopped
            if (!problemFound && !getController().getNodeManager().isStarted() && autoStart)
            {
                applyLicenseState();
            }
        }
    }

    private final class UiLicenseListener implements LicenseListener {
        /**
         * Guards against opening a second wizard while one is being opened.
         */
        private boolean activating;
        private Action activationAction;
        private int retryCount;

        public UiLicenseListener() {
            activationAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    activate();
                }
            };
            retryCount = 0;
        }

        public Action getActivationAction() {
            return activationAction;
        }

        @Override
        public void onNoValidKey(LicenseKey key) {
            // When this setting is true and the first switch fails, switchToBetterLicense runs a
            // second time in the next check.
            if (ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED.
                    getValueBoolean(getController()))
            {
                if (switchToBetterLicense()) {
                    return; // Switch worked
                }
            }
            if (!switchToBetterLicense()) {
                shutdownNodes();
                retry();
            }
        }

        @Override
        public void onLicenseExpired(LicenseKey key) {
            if (!switchToBetterLicense()) {
                shutdownNodes();
                retry();
            }
        }

        @Override
        public void onStorageExceeded(LicenseKey key) {
            if (!switchToBetterLicense()) {
                shutdownNodes();
                retry();
            }
        }

        @Override
        public void onTooManyComputers(LicenseKey key, LicenseKeyChecker checker) {
            // Unlike the logging listener, no license switch is attempted here.
            shutdownNodes();
            retry();
        }

        /**
         * Shows the activation dialog again, a limited number of times.
         */
        private void retry() {
            // Allows four activations (counts 0 to 3). The count is never reset and is shared by
            // all problem kinds.
            if (retryCount <= 3) {
                retryCount++;
                activate();
            }
        }

        /**
         * Runs activation dialog in ui thread.
         */
        private void activate() {
            // Checked both before queuing and inside the runnable, so queued duplicates return
            // early; the flag is cleared in finally even if a wizard throws.
            if (activating) {
                return;
            }
            Runnable activationRunnable = new Runnable() {
                public void run() {
                    if (activating) {
                        return;
                    }
                    activating = true;
                    try {
                        boolean pro = licenseKey.isValid();
                        boolean limited = licenseKey.isExpired();
                        boolean storageExceeded = isStorageLimitExceeded();
                        boolean supportsWWW = getLicenseUiPlugin().getServerClient().supportsWebRegistration();
                        boolean userReached = isUserLimitReached();
                        getLicenseUiPlugin().getLicenseFileModel().setValue(
                            null);
                        // Priority order: a non-valid key opens activation, then the user limit
                        // opens additional licenses, then storage opens limit reached, then expiry
                        // opens purchase. Otherwise activation opens. Both branches for a
                        // non-valid key open the same wizard.
                        if (!pro && supportsWWW) {
                            getLicenseUiPlugin().openActivationWizard();
                        } else if (!pro) {
                            getLicenseUiPlugin().openActivationWizard();
                        } else if (userReached) {
                            getLicenseUiPlugin().openAdditionalLicenseWizard();
                        } else if (storageExceeded) {
                            getLicenseUiPlugin().openLimitReachedWizard();
                        } else if (limited) {
                            getLicenseUiPlugin().openPurchaseWizard();
                        } else {
                            getLicenseUiPlugin().openActivationWizard();
                        }
                    } finally {
                        activating = false;
                    }
                }
            };
            // UI
            getController().getUIController().invokeLater(activationRunnable);
        }

        public boolean fireInEventDispatchThread() {
            // Callbacks run on the event dispatch thread, which the UI wizards need.
            return true;
        }
    }

    /**
     * Used when the UI is disabled: each problem first tries switchToBetterLicense and only logs
     * and shuts down if that fails.
     */
    private final class LoggingLicenseListener implements LicenseListener {
        @Override
        public void onLicenseExpired(LicenseKey key) {
            if (!switchToBetterLicense()) {
                logAndShutdown("WARNING: License key expired on " + key.getValidTo());
            }
        }

        @Override
        public void onNoValidKey(LicenseKey expiredLicense) {
            if (!switchToBetterLicense()) {
                logAndShutdown("No valid license key found.");
            }
        }

        @Override
        public void onStorageExceeded(LicenseKey key) {
            if (!switchToBetterLicense()) {
                logAndShutdown("Total allowed managed size exceeded. Allowed GB by this license: " +
                                key.getGbSpace() + ". Used: " + Format.formatBytesShort(getLocalSharedSize()));
            }
        }

        @Override
        public void onTooManyComputers(LicenseKey key,
            LicenseKeyChecker checker) {
            if (!switchToBetterLicense()) {
                logAndShutdown("WARNING: License key used by too many computers: "
                        + checker.getSameLicenseMembers());
            }
        }

        public boolean fireInEventDispatchThread() {
            return false;
        }

        /**
         * Logs at severe level and prints the message framed by separator lines to standard error,
         * then stops the node manager.
         */
        private void logAndShutdown(String message) {
            logSevere(message);
            System.err.println("--------------------------------");
            System.err.println();
            System.err.println(message);
            System.err.println();
            System.err.println("--------------------------------");
            shutdownNodes();
        }
    }
}
