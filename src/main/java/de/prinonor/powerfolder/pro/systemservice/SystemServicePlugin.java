/*
 * Runs the application as a Windows system service through WrapperManager and the wrapper.exe
 * tool, and keeps the service's files and settings in step with the desktop copy. The plugin
 * lifecycle drives the flow. Inside the service, init only sets up auto-update. Otherwise init
 * stops a running service and copies the enabled flag from the service once, and destroy installs,
 * fills and starts the service on exit, or uninstalls it when the plugin is disabled. Both script
 * runners first call ensureServiceFilesInstalled, which writes the scripts, wrapper binaries, jar
 * and wrapper.conf into the service directory under all-users app data. The running and installed
 * fields are only as fresh as the last refreshServiceState call.
 */
package de.prinonor.powerfolder.pro.systemservice;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.event.InvitationHandler;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.ui.dialog.DialogFactory;
import de.prinonor.powerfolder.ui.dialog.GenericDialogType;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.util.ConfigurationLoader;
import de.prinonor.powerfolder.util.DateUtil;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.PropertiesUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.os.OSUtil;
import de.prinonor.powerfolder.util.os.Win32.WinUtils;
import de.prinonor.powerfolder.util.update.Updater;
import de.prinonor.powerfolder.util.update.UpdaterEvent;
import de.prinonor.powerfolder.util.update.UpdaterHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * A plugin for managing the Windows system service. <BR>
 * Maintains auto updates when running as system service <BR>
 * Updates the Windows installation when running as system service.
 */
public class SystemServicePlugin extends AbstractPFPlugin {

    /**
     * Set once the plugin state was migrated on this machine. Only set system
     * service plugin to enabled/disabled once on first migration to new
     * plugin. The first plugin state is taken from the installed service.
     */
    private static final String migratedKey = "system.service.migrated.4.0.4";

    /**
     * Keys in wrapper.conf that writeWrapperConf sets or rebuilds: java command, classpath entry,
     * service name, display name and description, and the numbered additional JVM arguments that
     * share additionalPropsPrefix.
     */
    private static final String javaCommandKey = "wrapper.java.command";
    private static final String classpathKey = "wrapper.java.classpath.2";
    private static final String ntServiceNameKey = "wrapper.ntservice.name";
    private static final String ntServiceDisplayNameKey = "wrapper.ntservice.displayname";
    private static final String ntServiceDescriptionKey = "wrapper.ntservice.description";
    private static final String additionalPropsPrefix = "wrapper.java.additional.";
    /**
     * The only setting that installWrapperConf carries over from an existing wrapper.conf when it
     * rewrites that file from the bundled copy.
     */
    private static final String maxMemoryKey = "wrapper.java.maxmemory";

    /**
     * Folder name under the all-users app data directory; the service directory and the copied
     * config files live below it. It stays empty if reading Default.config throws, because the
     * exception is swallowed.
     */
    private static String distName = "";

    static {
        try {
            // A dist.name entry in Default.config on the classpath wins; a null result or a
            // missing key falls back to the configuration default.
            Properties properties = ConfigurationLoader
                .loadPreConfigFromClasspath("Default.config");
            if (properties != null && properties.containsKey("dist.name")) {
                distName = properties.getProperty("dist.name");
            } else {
                distName = ConfigurationEntry.DIST_NAME.getDefaultValue();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * running and installed mirror bits 2 and 1 of the last wrapper.exe -qs result. filesInstalled
     * becomes true once ensureServiceFilesInstalled completes, and it makes later calls return at
     * once.
     */
    private boolean running;
    private boolean installed;
    private boolean filesInstalled;

    public SystemServicePlugin(Controller controller) {
        super(controller);
    }

    public static SystemServicePlugin getInstance(Controller controller) {
        return (SystemServicePlugin) findPluginByClass(controller,
            SystemServicePlugin.class);
    }

    /**
     * Requires Windows and a regular launch, so Web Start and JET runtimes are excluded. init,
     * start, destroy and showOptionsDialog each check this before doing anything else.
     */
    public static boolean isSupported() {
        return OSUtil.isWindowsSystem() && !OSUtil.isWebStart()
            && !OSUtil.isJETRuntime();
    }

    // Overwrites
    // ////////////////

    @Override
    public String getName() {
        return Translation.get("exp.system_service.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("exp.system_service.description");
    }

    @Override
    public void init() {
        // On an unsupported platform init does nothing further; start is where the plugin actually
        // gets disabled.
        if (!isSupported()) {
            logWarning("System service not supported on this platform");
            return;
        }

        // A disabled plugin is marked as migrated, so a later enable can never have its state
        // overridden by the installed-service check below.
        if (!isEnabled()) {
            // Just mark as migrated
            getController().getPreferences().putBoolean(migratedKey, true);
            return;
        }

        // Inside the service process, only auto-update is installed and file browser integration
        // is turned off; installing and controlling the service is left to the desktop instance.
        if (isLaunchedAsService()) {
            logInfo("Running as system service");
            setupAutoUpdate();
            Feature.FILEBROWSER_INTEGRATION.disable();
            return;
        }

        // Check if system service is installed/running
        refreshServiceState();

        // While the desktop instance runs, a running service is stopped; destroy starts it again
        // on exit if the plugin is still enabled.
        if (running) {
            stopService();
        }

        // On the first run without the migrated key, the plugin's enabled state is copied from
        // whether the service is installed. The key is then stored, so this happens only once per
        // machine.
        if (!getController().getPreferences().getBoolean(migratedKey, false)) {
            logWarning("New system service plugin state. Enabled? " + installed);
            getPluginManager().setEnabled(this, installed);
            getController().getPreferences().putBoolean(migratedKey, true);
        }
    }

    @Override
    public void start() {
        // On supported platforms start does nothing. Otherwise it disables the plugin and, if a UI
        // is open, shows a warning dialog.
        if (!isSupported()) {
            getController().getPluginManager().setEnabled(this, false);
            if (getController().isUIOpen()) {
                DialogFactory.genericDialog(getController(), Translation
                    .get("exp.systemservice.unsupported.title"), Translation
                    .get("exp.systemservice.unsupported.message"),
                    GenericDialogType.WARN);
            }
        }
    }

    @Override
    public void stop() {
        // NOP
    }

    @Override
    public void destroy() {
        if (!isSupported()) {
            return;
        }

        // The service process never installs, starts or removes itself.
        if (isLaunchedAsService()) {
            return;
        }

        // When enabled on exit, the service is installed if missing, then given the current config
        // and started. installService refreshes the installed flag, which is why installed is
        // checked a second time after the install attempt.
        if (isEnabled()) {
            // Refresh again once just in case
            refreshServiceState();

            // Install service that we can continue
            if (!installed) {
                installService();
            }
            if (installed) {
                copyConfigFilesToServiceDir();
                startService();
            }

        } else {
            // installed holds whatever the last refresh found. When init returned early it is
            // still false, so in that case no uninstall happens.
            if (installed) {
                uninstallService();
            }
        }
    }

    @Override
    public boolean hasOptionsDialog() {
        return true;
    }

    @Override
    public void showOptionsDialog(PreferencesDialog dialog) {
        // An unsupported platform disables the plugin instead of opening the options dialog.
        if (!isSupported()) {
            getController().getPluginManager().setEnabled(this, false);
        } else {
            new SystemServiceOptionsDialog(getController(), dialog.getDialog())
                .show();
        }
    }

    // Instance stuff
    // ////////////////

    public boolean installService() {
        // executeScript only launches the script and does not wait, so true here means it started.
        // The 500 ms pause gives the install time to register, and the result then comes from the
        // installed bit alone; running is set to true without checking.
        if (executeScript("InstallService.bat")) {
            copyConfigFilesToServiceDir();

            try {
                // Failures while removing the desktop autostart entry are logged and do not stop
                // the install.
                if (WinUtils.isSupported()) {
                    // Remove executable from autostart.
                    WinUtils.getInstance().setPFStartup(false,
                        getController());
                }
            } catch (Exception e) {
                logSevere("Unable to remove PowerFolder from autostart: "
                    + e.getMessage());
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                // An interrupt becomes an unchecked exception, so the caller leaves installService
                // at this point without a result.
                throw new RuntimeException(ex);
            }

            refreshServiceState();
            running = true; // Assume
            if (!installed) {
                logSevere("Failed to install system service");
                return false;
            }
            return true;
        }
        return false;
    }

    public void uninstallService() {
        // The script's outcome is ignored; after the pause, installed and running come only from
        // the refreshed query.
        executeScript("UninstallService.bat");

        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        refreshServiceState();
    }

    private void startService() {
        logInfo("Starting system service");
        // Fire and forget: nothing waits for the service to come up or checks the result.
        executeScript("StartService.bat");
    }

    private void stopService() {
        logInfo("Stopping system service");
        try {
            // Unlike startService this goes through runScript, which waits for the script to exit,
            // for at most about 5 seconds.
            runScript("StopService.bat");
        } catch (IOException e) {
            logSevere("Unable to stop the system service", e);
        }
    }

    /**
     * Refreshes the internal running and installed values.
     */
    private void refreshServiceState() {
        // The exit code is a bit set. For example, 3 (binary 11) means installed and running, 1
        // means installed but stopped, 0 means neither, and -1 from a failed query means neither
        // as well.
        int result = queryServiceState();

        logFine("System service query result: " + result);

        // A failed query (-1) counts as neither running nor installed.
        running = result >= 0 && (result & 2) == 2;
        installed = result >= 0 && (result & 1) == 1;
    }

    private int queryServiceState() {
        try {
            // runScript resolves this string against the service directory, and
            // Runtime.exec(String) splits it at whitespace, so -qs is passed as the argument and
            // the exit code is returned.
            return runScript("wrapper.exe -qs");
        } catch (IOException e) {
            logSevere(
                "Unable to execute the system service script: "
                    + getServiceDirectory().toAbsolutePath()
                    + "/wrapper.exe -qs", e);
        }
        return -1;
    }

    private final int runScript(String scriptName) throws IOException {
        try {
            // Missing service files are only logged; the command is still attempted with whatever
            // is on disk.
            ensureServiceFilesInstalled();
        } catch (IOException e) {
            logSevere("Unable to install/overwrite the required system service files. Please run as Administrator: "
                + e.getMessage());
        }

        String scriptPath = getServiceDirectory().toAbsolutePath().resolve(
            scriptName).toAbsolutePath().toString();

        final Process p = Runtime.getRuntime().exec(scriptPath);
        try {
            // The scheduled destroy caps the wait at 5000 ms. A hung script is killed, and waitFor
            // then returns the exit value of the killed process instead of blocking forever.
            getController().schedule(new Runnable() {

                @Override
                public void run() {
                    p.destroy();
                }
            }, 5000L);
            // An interrupted wait yields -1, which refreshServiceState reads as neither installed
            // nor running.
            return p.waitFor();
        } catch (InterruptedException e) {
            // interrupted
            logFiner(e);
            return -1;
        }
    }

    private boolean executeScript(String scriptName) {
        try {
            ensureServiceFilesInstalled();
        } catch (IOException e) {
            logSevere("Unable to install/overwrite the required system service files. Please run as Administrator: "
                + e.getMessage());
        }

        try {
            Path path = getServiceDirectory().resolve(scriptName);
            // A missing script goes through the same IOException path as a failed launch, so the
            // method logs it and returns false.
            if (Files.notExists(path)) {
                throw new IOException("Script file not exist: "
                    + path.toAbsolutePath());
            }
            // No pipes: the script's output is discarded and its input closed.
            new ProcessBuilder(path.toAbsolutePath().toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                .getOutputStream().close();
            // true only means the process was started; the script's exit status is never read.
            return true;
        } catch (IOException e) {
            logSevere("Unable to execute the system service script: "
                + scriptName, e);
        }
        return false;
    }

    /**
     * Copies the misc files and the config files to the app data (all users)
     * directory used by the service.
     */
    private void copyConfigFilesToServiceDir() {
        // Config
        Reject.ifBlank(
            WinUtils.getAppDataAllUsers(),
            "Unable to retrieve app data (all users) directory. WinUtils: "
                + WinUtils.getInstance());
        // The service reads its config from distName under all-users app data, the parent of
        // getServiceDirectory().
        Path dataAllDir = Paths.get(WinUtils.getAppDataAllUsers(), distName);
        Path sourceDir = Controller.getMiscFilesLocation();
        // The equality check avoids copying a directory onto itself when the desktop already uses
        // the same location.
        if (!sourceDir.equals(dataAllDir)) {
            copyMiscFiles(sourceDir, dataAllDir);
        } else {
            logInfo("Not copying misc dir. Same directory: " + sourceDir);
        }

        Path src = getController().getConfigFile();
        Path dest = dataAllDir.resolve(getController().getConfigFilename());
        if (!src.equals(dest)) {
            try {
                PathUtils.copyFile(src, dest);
                logInfo("Copied config file from " + src + " to " + dest);
            } catch (IOException e) {
                logSevere("Unable to copy config file to system service. From: "
                    + src + " To: " + dest);
            }
        } else {
            logInfo("Not copying config. Same directory: " + src);
        }

        // If not null copy folder-settings config also
        src = getController().getConfigFolderFile();
        // The folder config name is derived from the main one, for example Default.config becomes
        // Default-Folder.config. replace acts on every occurrence of .config in the name.
        dest = dataAllDir.resolve(getController().getConfigFilename().replace(
            ".config", "-Folder.config"));
        // Skipped when there is no folder config, when it does not exist, or when it already is
        // the destination; all three cases log the same-directory message.
        if (src != null && Files.exists(src) && !src.equals(dest)) {
            try {
                PathUtils.copyFile(src, dest);
                logInfo("Copied config file from " + src + " to " + dest);
            } catch (IOException e) {
                logSevere("Unable to copy config file to system service. From: "
                    + src + " To: " + dest);
            }
        } else {
            logInfo("Not copying config. Same directory: " + src);
        }

    }

    /**
     * Copies the jar of the current version to the service directory. If the
     * copy fails and overwrite is not set, numbered file names are tried.
     * 
     * @param source
     *            the jar to copy
     * @param overwrite
     *            if set, no alternative file names are tried
     * @return the target jar or null if it could not be copied
     */
    private Path copyJarToServiceDir(Path source, boolean overwrite) {
        if (Files.notExists(source)) {
            logSevere("Source file does not exists: " + source);
            return null;
        }

        int n = 0;
        Path dest = getServiceDirectory().resolve(getController().getJARName());

        try {
            // Equal size counts as up to date and returns the existing target, so a different jar
            // of exactly the same size is kept.
            if (Files.exists(dest) && Files.size(source) == Files.size(dest)) {
                return dest;
            }
        } catch (IOException e) {
            logWarning("Unable to get the size of source jar '"
                + source.toAbsolutePath() + "' and target jar '"
                + dest.toAbsolutePath() + "'. " + e);
            return null;
        }

        do {
            try {
                logInfo("Source jar: " + source.toAbsolutePath()
                    + ". modified: "
                    + new Date(Files.getLastModifiedTime(source).toMillis())
                    + " size: " + Files.size(source));
                if (Files.exists(dest)) {
                    logInfo("Target jar: "
                        + dest.toAbsolutePath()
                        + ". modified: "
                        + new Date(Files.getLastModifiedTime(dest).toMillis())
                        + " size: " + Files.size(dest));
                }
                PathUtils.copyFile(source, dest);
                return dest;
            } catch (IOException e) {
                // With overwrite set, the first failure ends the attempt. Otherwise every dot in
                // the jar name gets a counter: for app.jar the retries are app-1.jar, app-2.jar
                // and so on up to app-101.jar, after which null is returned.
                if (n > 100 || overwrite) {
                    logSevere("Uable to copy jar file to " + dest);
                    return null;
                }
                n++;
                String nextFilename = getController().getJARName().replace(".",
                    "-" + n + ".");
                dest = getServiceDirectory().resolve(nextFilename);
            }
        } while (true);
    }

    /**
     * Copies the regular files of a directory to the target directory.
     * 
     * @param sourceDir
     *            the directory to copy from
     * @param targetDir
     *            the directory to copy to
     */
    private void copyMiscFiles(final Path sourceDir, Path targetDir) {
        try {
            // Only regular files directly inside sourceDir are copied; the filter skips
            // subdirectories.
            Files.createDirectories(targetDir);
        } catch (IOException e) {
            logSevere("Unable to create directory: "
                + targetDir.toAbsolutePath() + ". " + e);
            return;
        }

        if (Files.notExists(targetDir) || !Files.isDirectory(targetDir)) {
            logSevere("Unable to copy misc dir. Directory not created: "
                + targetDir.toAbsolutePath());
            return;
        }

        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) {
                return Files.isRegularFile(entry);
            }
        };
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourceDir,
            filter)) {
            // cpIdx counts successful copies and fileIdx counts attempts. A single failed file is
            // logged at fine level and the loop continues; the summary reports the attempted
            // count.
            int cpIdx = 0;
            int fileIdx = 0;
            for (Path file : stream) {
                fileIdx++;
                Path targetFile = targetDir.resolve(file.getFileName());
                try {
                    PathUtils.copyFile(file, targetFile);
                    cpIdx++;
                } catch (IOException e) {
                    logFine("Unable to copy misc file from "
                        + file.toAbsolutePath() + " to "
                        + targetFile.toAbsolutePath() + ". " + e);
                    logFiner(e);
                }
            }

            if (cpIdx == 0) {
                logWarning("Unable to copy " + fileIdx + " misc files from "
                    + sourceDir.toAbsolutePath() + " to "
                    + targetDir.toAbsolutePath());
            } else {
                logInfo("Copied " + fileIdx + " misc files from " + sourceDir
                    + " to " + targetDir.toAbsolutePath());
            }
        } catch (IOException e) {
            logWarning("Unable to read directory: " + sourceDir.toAbsolutePath());
        }
    }

    /**
     * Verifies that all resources stored in the system service base directory
     * are installed
     * 
     * @throws IOException
     *             if the service directory could not be created or a file
     *             could not be installed
     */
    private synchronized void ensureServiceFilesInstalled() throws IOException {
        // Synchronized, so the flag check and the install run under one lock. If an exception
        // escapes part way, filesInstalled stays false and the next script run repeats the whole
        // install.
        if (filesInstalled) {
            return;
        }
        Files.createDirectories(getServiceDirectory());
        if (Files.notExists(getServiceDirectory())) {
            logSevere("Unable to create service base dir: "
                + getServiceDirectory());
            // Returns without throwing, and filesInstalled stays false, so the next call tries
            // again.
            return;
        }

        installResource("InstallService.bat");
        installResource("UninstallService.bat");
        installResource("StartService.bat");
        installResource("StopService.bat");
        installResource("StartConsole.bat");
        // wrapper.conf is handled separately so an existing max memory value survives the update.
        installWrapperConf("wrapper.conf");

        String path;
        // Only the bundled source folder depends on the platform; the target names are the same
        // for both.
        if (OSUtil.is64BitPlatform()) {
            path = "win64/";
        } else {
            path = "win32/";
        }
        copyResourceIfChanged(path + "wrapper.dll", "wrapper.dll");
        copyResourceIfChanged(path + "wrapper.exe", "wrapper.exe");
        copyResourceIfChanged(path + "wrapper.jar", "wrapper.jar");

        // The running jar is copied with overwrite set, so a failed copy gives null rather than a
        // numbered name. writeWrapperConf then leaves the classpath entry as it is, because a null
        // name counts as blank.
        Path currentJar = Paths.get(getController().getJARName());
        Path jarFile = copyJarToServiceDir(currentJar, true);

        String jarName = jarFile != null ? jarFile.getFileName().toString()
            : null;
        writeWrapperConf(jarName);

        filesInstalled = true;
    }

    /**
     * Installs a wrapper.conf file, keeping the max memory setting of an
     * existing one.
     * 
     * @param resourceName
     *            the name of the bundled resource and the target file
     * @throws IOException
     *             if the file could not be read or written
     */
    private void installWrapperConf(String resourceName) throws IOException {
        // With no existing file this is a plain bundled copy. An existing file is always rewritten
        // from the bundle rather than checked for size and date.
        Path destination = getServiceDirectory().resolve(resourceName);
        if (Files.notExists(destination)) {
            installResource(resourceName);
            return;
        }

        URL resource = Thread.currentThread().getContextClassLoader()
            .getResource("service/" + resourceName);
        if (resource == null) {
            logSevere("Cannot locate 'wrapper.conf' in bundle. SystemService cannot be started.");
            return;
        }
        // Example: for a line wrapper.java.maxmemory=1024 the start index lands just after the '='
        // and the value runs up to the next newline, giving 1024. The first occurrence of the key
        // in the file is used.
        String existingConf = new String(Files.readAllBytes(destination),
            StandardCharsets.UTF_8);
        // Skip the key and the following separator
        int start = existingConf.indexOf(maxMemoryKey)
            + (maxMemoryKey.length() + 1);
        String maxMemoryValue = existingConf.substring(start, existingConf
            .indexOf('\n', start));

        URLConnection resourceConnection = resource.openConnection();
        String line;
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(resourceConnection.getInputStream()));
                OutputStream stream = Files.newOutputStream(destination,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // Each bundled line is written unchanged, except the max memory line, which gets the
            // old value. Every line is written with a \n ending in UTF-8.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(maxMemoryKey)) {
                    line = maxMemoryKey + "=" + maxMemoryValue;
                }
                stream.write((line + '\n').getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Installs a resource from bundle
     * 
     * @param filename
     *            the name of the resource and the target file
     * @throws IOException
     *             if the file could not be installed
     */
    private void installResource(String filename) throws IOException {
        copyResourceIfChanged(filename, filename);
    }

    /**
     * Copies a resource from the app bundle to the service directory, unless
     * the target has the same size and modification date.
     * 
     * @param resourceName
     *            the name of the bundled resource
     * @param targetName
     *            the name of the target file
     * @throws IOException
     *             if the file could not be copied
     */
    private void copyResourceIfChanged(String resourceName, String targetName)
        throws IOException
    {
        // Bundled resources are looked up under the service/ prefix of the context class loader.
        URL resource = Thread.currentThread().getContextClassLoader()
            .getResource("service/" + resourceName);

        URLConnection resourceConnection = resource.openConnection();
        long lastModif = resourceConnection.getLastModified();
        // getContentLength can be -1 when the length is unknown. Then the size never matches and
        // the file is rewritten every time.
        int size = resourceConnection.getContentLength();

        Path destination = getServiceDirectory().resolve(targetName);

        // The copy is skipped only when the target exists with the same size and a modification
        // time that DateUtil considers equal to the resource's.
        boolean overwrite = Files.notExists(destination)
            || Files.size(destination) != size
            || !DateUtil.equalsFileDateCrossPlattform(Files
                .getLastModifiedTime(destination).toMillis(), lastModif);
        if (!overwrite) {
            logFiner("File doesn't require an update: " + targetName);
            return;
        }

        try (InputStream resourceStream = resourceConnection.getInputStream();
                OutputStream targetStream = Files.newOutputStream(destination))
        {
            logFine("Installing file: " + resourceName + " to " + destination);
            StreamUtils.copyToStream(resourceStream, targetStream);
        } finally {
            // Synch lastmod on file
            if (Files.exists(destination)) {
                Files.setLastModifiedTime(destination,
                    FileTime.fromMillis(lastModif));
            }
        }
    }

    /**
     * Gets the directory of the SystemService data files.
     * 
     * @return the directory of the SystemService data files.
     */
    public static Path getServiceDirectory() {
        // Builds <all-users app data>/<distName>/service. The all-users location is passed through
        // Reject.ifBlank before it is used; this method and copyConfigFilesToServiceDir both
        // depend on it.
        String appDataAllusers = WinUtils.getAppDataAllUsers();
        Reject.ifBlank(appDataAllusers,
            "Unable to retrieve system service target directory. WinUtils: "
                + WinUtils.getInstance());
        String pfDir = appDataAllusers + "/";
        String path = pfDir + distName;
        path += "/service";
        return Paths.get(path);
    }

    private static boolean isLaunchedAsService() {
        return WrapperManager.isLaunchedAsService();
    }

    /**
     * Setup the automatic update mechanism. Will update the service along the
     * way.
     */
    private void setupAutoUpdate() {
        // A NullPointerException anywhere in this setup is logged and skips the remaining steps.
        // Periodic update checks are installed only when this node is not a server; the invitation
        // handler is added in every other case.
        try {
            ConfigurationEntry.DOWNLOAD_AUTO_CLEANUP_FREQUENCY.setValue(
                getController(), 0);
            ConfigurationEntry.UPLOAD_AUTO_CLEANUP_FREQUENCY.setValue(
                getController(), 0);

            if (!getController().getMySelf().isServer()) {
                Updater.installPeriodicalUpdateCheck(getController(),
                    new AutoUpdateHandler());
            }

            getController().addInvitationHandler(new InvitationAcceptHandler());
        } catch (NullPointerException e) {
            logWarning("Unable to setup auto-update mechanism", e);
        }
    }

    private boolean updateWindowsInstallation(Path inJar) {
        // Called only from the auto-update handler, with the jar already in the service directory.
        // There is nothing to update without an installation directory.
        Path installDir = WinUtils.getProgramInstallationPath(getController());
        if (installDir == null) {
            return false;
        }
        Path jarFile = installDir.resolve(getController().getJARName());
        try {
            // Equal sizes count as up to date. Files.size throws for a missing file, so a missing
            // installation jar ends here with a logged error and false.
            if (Files.size(inJar) == Files.size(jarFile)) {
                logFine("No need to update Windows installation jar. Is already up to date: "
                    + jarFile);
                return false;
            }
        } catch (IOException e) {
            logSevere("Unable to retrieve the file size of " + inJar + " or "
                + jarFile + ". " + e, e);
            return false;
        }

        if (Files.notExists(jarFile)) {
            logSevere("Unable to update Windows installation of PowerFolder. Jar file not found: "
                + jarFile);
            return false;
        }
        try {
            // Returns true only after a successful copy; the only caller ignores the result.
            PathUtils.copyFile(inJar, jarFile);
            logInfo("Updated Windows installation jar: " + jarFile);
            return true;
        } catch (IOException e) {
            logSevere(
                "Unable to update Windows installation of PowerFolder. Copy failed from "
                    + inJar + " to " + jarFile + ". " + e, e);
            return false;
        }
    }

    /**
     * Modifies the wrapper.conf to the expected values
     * 
     * @param systemServiceJar
     *            the jar file that will be used for executing the system
     *            service.
     */
    private void writeWrapperConf(String systemServiceJar) {
        // loadWrapperConf returns null for a missing or unreadable file, and the result is passed
        // through Reject.ifNull before any change is made.
        Properties wrapperConf = loadWrapperConf();
        Reject
            .ifNull(wrapperConf,
                "Unable to modify wrapper.conf. File not found: "
                    + getWrapperConfFile());
        // A failed backup is only logged; the modification still goes ahead.
        Path backup = getServiceDirectory().resolve("wrapper.conf.backup");
        try {
            PathUtils.copyFile(getWrapperConfFile(), backup);
        } catch (IOException e) {
            logSevere("Unable to create backup for wrapper.conf: " + backup);
        }
        try {
            // Set jre install dir
            Path installDir = WinUtils.getProgramInstallationPath(getController());
            // The java command points at the jre under the installation directory when one exists.
            // .exe is stripped and backslashes become slashes, so C:\App\jre\bin\java.exe becomes
            // C:/App/jre/bin/java.
            Path jrePath = installDir != null ? installDir.resolve("jre/bin/java.exe") : null;
            if (jrePath != null && Files.exists(jrePath)) {
                wrapperConf
                    .put(
                        javaCommandKey,
                        jrePath.toAbsolutePath().toString()
                            .replace(".exe", "").replace("\\", "/"));
            }

            // Without a distribution, the service name, display name and description keep their
            // current values.
            if (getController().getDistribution() != null) {
                String name = getController().getDistribution().getName();

                wrapperConf.put(ntServiceNameKey, getController()
                    .getDistribution().getBinaryName());
                wrapperConf.put(ntServiceDisplayNameKey, name);
                wrapperConf.put(ntServiceDescriptionKey, name
                    + " System Service");
            }
            if (StringUtils.isNotBlank(systemServiceJar)) {
                wrapperConf.put(classpathKey, systemServiceJar);
            }

            // Reset and re-add additional props
            Set<String> addProps = new TreeSet<>();
            // Every additional-argument key is removed. Values that do not start with -Dpf. go
            // into a TreeSet, which sorts them and drops duplicates, so the old numbering is lost.
            for (String key : wrapperConf.stringPropertyNames()) {
                if (key.startsWith(additionalPropsPrefix)) {
                    if (!wrapperConf.getProperty(key).startsWith("-Dpf.")) {
                        addProps.add(wrapperConf.getProperty(key));
                    }
                    wrapperConf.remove(key);
                }
            }
            logFine("Extracted add props: " + addProps);

            // Add the pf.* system props
            for (String key : System.getProperties().stringPropertyNames()) {
                // Every pf.* system property of this process is added as -Dpf.key=value, replacing
                // the removed -Dpf. entries. For example, pf.x=1 becomes -Dpf.x=1.
                if (!key.startsWith("pf.")) {
                    continue;
                }
                String value = System.getProperty(key);
                logFine("Adding add prop: " + key + " = " + value);
                addProps.add("-D" + key + "=" + value);
            }

            // Write new props
            int idx = 1;
            // Numbers restart at 1 in sorted order. For example, a kept -Xss1m and an added
            // -Dpf.a=b become additional.1=-Dpf.a=b and additional.2=-Xss1m, because D sorts
            // before X.
            for (String prop : addProps) {
                wrapperConf.put(additionalPropsPrefix + idx, prop);
                idx++;
            }

            // Write new wrapper.conf
            PropertiesUtil.saveConfig(getWrapperConfFile(), wrapperConf,
                "System Service wrapper config file");
        } catch (Exception e) {
            // Any failure while building or saving is logged; the backup from before the change
            // stays in the service directory.
            logSevere("Unable to modify wrapper config: "
                + getWrapperConfFile(), e);
        }
    }

    /**
     * @return the parsed wrapper.conf file
     */
    private Properties loadWrapperConf() {
        // Returns null when the file is missing or cannot be parsed, and logs which of the two
        // happened.
        Path file = getWrapperConfFile();
        if (Files.notExists(file)) {
            logWarning("Unable to modify wrapper.conf. File not existing: "
                + file);
            return null;
        }
        try (InputStream inputStream = Files.newInputStream(file)) {
            Properties props = new Properties();
            props.load(inputStream);
            return props;
        } catch (Exception e) {
            logSevere("Unable to load wrapper config file: " + file + ". " + e,
                e);
            return null;
        }
    }

    private static Path getWrapperConfFile() {
        return getServiceDirectory().resolve("wrapper.conf");
    }

    // Internal classes
    //////////////////////////

    private class InvitationAcceptHandler implements InvitationHandler {

        /**
         * When AUTO_SETUP_ACCOUNT_FOLDERS is on, the only action is a warning; the invitation
         * itself is not acted on here.
         */
        @Override
        public void gotInvitation(Invitation invitation) {
            if (ConfigurationEntry.AUTO_SETUP_ACCOUNT_FOLDERS
                .getValueBoolean(getController()))
            {
                logWarning("Unable to auto accept invite");
            }
        }
    }

    /**
     * Handler to auto update the system service
     */
    private class AutoUpdateHandler implements UpdaterHandler {

        @Override
        public boolean shouldCheckForNewVersion() {
            // Checked by the updater before each periodic check, so turning this setting off stops
            // service auto-updates without removing the handler.
            return ConfigurationProEntry.SYSTEM_SERVICE_AUTO_UPDATE
                .getValueBoolean(getController());
        }

        @Override
        public void noNewReleaseAvailable(UpdaterEvent updaterEvent) {
            // NOP
        }

        @Override
        public void newReleaseAvailable(UpdaterEvent e) {
            // A release without a Windows installer URL is ignored. The jar URL keeps everything
            // up to the last slash, so a URL ending in /dl/Setup.exe yields /dl/ plus the jar
            // name, with /dl/webstart/ plus the jar name as the fallback.
            URL newWindowsExeURL = e.getNewWindowsExeURL();
            if (newWindowsExeURL == null) {
                return;
            }
            try {
                String exeUrlStr = newWindowsExeURL.toExternalForm();
                int idx = exeUrlStr.lastIndexOf('/');
                String jarUrl = exeUrlStr.subSequence(0, idx + 1)
                    + "PowerFolder.jar";
                URL url = new URL(jarUrl);
                logWarning("New update available: " + url
                    + ". Triggered auto update.");
                // A null download counts as failure. It triggers the webstart attempt, and the
                // same null check follows that attempt.
                Path src = e.getUpdater().download(url, null);

                if (src == null) {
                    // Try webstart jar file
                    jarUrl = exeUrlStr.subSequence(0, idx + 1)
                        + "webstart/PowerFolder.jar";
                    url = new URL(jarUrl);
                    src = e.getUpdater().download(url, null);
                }

                if (src == null) {
                    logSevere("Unable to download release jar file from " + url);
                    return;
                }

                // Copy to service dir
                logWarning("Source jar: " + src);
                // With overwrite off, a locked target gets a numbered copy, and wrapper.conf is
                // pointed at whichever file name was actually written.
                src = copyJarToServiceDir(src, false);
                if (src == null) {
                    return;
                }

                // Adjust wrapper configuration
                writeWrapperConf(src.getFileName().toString());

                // Also update installation
                if (OSUtil.isWindowsSystem()) {
                    // The installation update result is ignored. WrapperManager.restart() follows
                    // either way, so the service starts again from the jar now named in
                    // wrapper.conf.
                    updateWindowsInstallation(src);
                }

                // Initiate restart
                WrapperManager.restart();
            } catch (Exception e1) {
                // Any failure, including a malformed derived URL, is logged before the restart is
                // reached, so the service keeps running its current jar.
                logSevere("Error while auto updating system service. " + e1, e1);
            }
        }
    }
}
