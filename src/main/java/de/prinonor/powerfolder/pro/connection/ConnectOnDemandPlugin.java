/*
 * Keeps peer connections open only while there is something to sync, tracking a volatile
 * ConnectMode shared by folder listeners, scheduled tasks and the static ensureConnected entry
 * point. Local file changes, deletions, scans that detect changes, joined members, created or
 * moved folders and an optional periodic task all switch to CONNECT_AND_SYNC and start the
 * reconnect manager. Statistics updates, departed members, folder removal and finished maintenance
 * run checkFoldersSynced. When every folder is fully harmonized or has only one member, the mode
 * becomes WAIT_FOR_CHANGES, and 20 s later disconnectAll shuts down the reconnect manager and
 * every connected member unless the mode has changed. CONNECT_AND_KEEP suppresses both the check
 * and the disconnect.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderMembershipEvent;
import de.prinonor.powerfolder.event.FolderMembershipListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.Waiter;

/**
 * Connects only to sync.
 * <p>
 * If <b>every</b> folder is in sync, all connections are closed after a grace
 * period.
 * <p>
 * Local changes -> Connect to sync with all other members online.
 */
public class ConnectOnDemandPlugin extends AbstractPFPlugin {

    /**
     * Grace period in milliseconds (20000 ms = 20 s) between finding every folder synced and
     * running disconnectAll.
     */
    private static final long DISCONNECT_DELAY = 20000;

    /**
     * Created in start and set to null in stop; stop uses null to tell whether there is anything
     * to unregister.
     */
    private FolderRepositoryListener folderRepositoryListener;
    /**
     * One instance serves as both folder and membership listener on every watched folder, so it
     * can be removed with the same reference.
     */
    private FolderChangeListener folderListener;
    /**
     * Handle of the repeating PeriodicConnectTask, kept so setPeriodicInterval and stop can
     * unschedule it; null while no periodic connect is scheduled.
     */
    private Runnable periodicTask;
    /**
     * Volatile because listeners, scheduled tasks and ensureConnected read and write it from
     * different threads; disconnectAll and the early checks in checkFoldersSynced read it without
     * holding syncLock.
     */
    private volatile ConnectMode mode;

    /**
     * One lock for all folders.
     */
    private Object syncLock = new Object();

    public ConnectOnDemandPlugin(Controller controller) {
        super(controller);
    }

    /**
     * @param controller
     * @return the plugin instance or null when not yet loaded.
     */
    public static ConnectOnDemandPlugin getInstance(Controller controller) {
        return (ConnectOnDemandPlugin) findPluginByClass(controller,
            ConnectOnDemandPlugin.class);
    }

    /**
     * Ensures that the client is connected to the OS-client either just
     * temporarly or keep connected.
     * 
     * @param controller
     * @param keepConnected
     *            true if the connections should be kept alive.
     * @return true if the pro-server is reachable for sure now. false if not.
     */
    public static boolean ensureConnected(Controller controller,
        boolean keepConnected)
    {
        // Without a loaded and enabled plugin nothing is started, and false tells the caller the
        // server cannot be counted on.
        ConnectOnDemandPlugin plugin = getInstance(controller);
        if (plugin == null) {
            return false;
        }
        if (!plugin.isEnabled()) {
            return false;
        }

        ServerClient osClient = controller.getOSClient();
        if (keepConnected) {
            // Connect
            plugin.startConnectingAndKeeping();

            // Wait until reachable / connected
            if (!osClient.isConnected()) {
                // Reached only when not yet connected: the server is flagged for an immediate
                // connect, then polled through a Waiter for at most 60000 ms (60 s), stopping as
                // soon as the OS client reports connected.
                osClient.getServer().markForImmediateConnect();
                Waiter w = new Waiter(60000L);
                while (!w.isTimeout() && !osClient.isConnected()) {
                    w.waitABit();
                }
            }
        } else {
            // Just reset connect timer
            plugin.startConnectingAndSync();
        }
        // Connection state at the moment of return; the non-keeping branch does not wait, so there
        // it is true only if a connection already existed.
        return osClient.isConnected();
    }

    @Override
    public String getDescription() {
        return Translation.get("exp.connect_on_demand.description");
    }

    @Override
    public String getName() {
        return Translation.get("exp.connect_on_demand.name");
    }

    @Override
    public void start() {
        folderRepositoryListener = new FolderRepositoryWatcher();
        folderListener = new FolderChangeListener();
        // The mode must be CONNECT_AND_SYNC before checkFoldersSynced below, because that check
        // returns at once in WAIT_FOR_CHANGES and CONNECT_AND_KEEP.
        mode = ConnectMode.CONNECT_AND_SYNC;
        // Listeners go on the folders present now; folders created or moved later are picked up by
        // FolderRepositoryWatcher.
        for (Folder folder : getController().getFolderRepository().getFolders(
            true))
        {
            folder.addFolderListener(folderListener);
            folder.addMembershipListener(folderListener);
        }
        getController().getFolderRepository().addFolderRepositoryListener(
            folderRepositoryListener);
        logWarning("Started");
        // Reapplies the stored interval, which also writes the same value back to the
        // configuration.
        setPeriodicInterval(ConfigurationProEntry.CONNECT_ON_DEMAND_PERIODIC_INTERVAL
            .getValueInt(getController()));
        checkFoldersSynced();

        // Checks again 10 s after start, but only if the plugin still runs and the reconnect
        // manager is running by then.
        getController().schedule(new StartupCheckTask(), 10000);
    }

    @Override
    public void stop() {
        // Unscheduled first so no periodic connect fires after the listeners are gone.
        if (periodicTask != null) {
            getController().removeScheduled(periodicTask);
            periodicTask = null;
        }
        if (folderRepositoryListener != null) {
            getController().getFolderRepository().removeFolderRepositoryListener(
                folderRepositoryListener);
            folderRepositoryListener = null;
        }
        // Detaches from the folders present at stop time, mirroring the registration in start.
        if (folderListener != null) {
            for (Folder folder : getController().getFolderRepository()
                .getFolders(true))
            {
                folder.removeFolderListener(folderListener);
                folder.removeMembershipListener(folderListener);
            }
            folderListener = null;
        }

        // disconnectAll may have shut the reconnect manager down; once this plugin stops it is
        // restarted so normal reconnecting resumes, but only while the controller is started, not
        // shutting down, and AUTO_CONNECT is on.
        if (!getController().isShuttingDown() && getController().isStarted()
            && ConfigurationEntry.AUTO_CONNECT.getValueBoolean(getController()))
        {
            // Continue reconncting!
            getController().getReconnectManager().start();
        }

    }

    @Override
    public boolean hasOptionsDialog() {
        return true;
    }

    @Override
    public void showOptionsDialog(PreferencesDialog dialog) {
        new ConnectOnDemandDialog(getController(), dialog.getDialog(), this)
            .open();
    }

    // Internal methods *******************************************************

    public void setPeriodicInterval(int seconds) {
        // Any earlier task is removed first, so repeated calls never leave two periodic tasks
        // running.
        if (periodicTask != null) {
            getController().removeScheduled(periodicTask);
            periodicTask = null;
        }

        // Zero or a negative value disables periodic connecting. Example: 300 schedules the first
        // run after 300000 ms and then one every 300000 ms; multiplying by 1000L keeps the product
        // in long range.
        if (seconds > 0) {
            logWarning("Connecting every " + seconds
                + " seconds to check for remote changes");
            periodicTask = new PeriodicConnectTask();
            getController().scheduleAndRepeat(periodicTask,
                seconds * 1000L, seconds * 1000L);
        }

        // Stored even when the task is disabled, so the next start restores the same setting.
        ConfigurationProEntry.CONNECT_ON_DEMAND_PERIODIC_INTERVAL
            .setValueInt(getController(), seconds);
    }

    /**
     * Connect to everyone until logged out again.
     */
    public void startConnectingAndKeeping() {
        // Setting the mode first makes a pending disconnectAll return without disconnecting and
        // stops checkFoldersSynced from scheduling new disconnects.
        mode = ConnectMode.CONNECT_AND_KEEP;
        logWarning("Start connecting and keeping connections");
        if (!getController().getReconnectManager().isStarted()) {
            getController().getReconnectManager().start();
        }
    }

    /**
     * Switches back to connecting only for sync and checks whether all folders
     * are in sync.
     */
    public void startConnectingAndSync() {
        // Unlike startSyncConnecting this does not start the reconnect manager; it only clears
        // WAIT_FOR_CHANGES or CONNECT_AND_KEEP so the check that follows can run and, if all
        // folders are synced, schedule a disconnect.
        mode = ConnectMode.CONNECT_AND_SYNC;
        checkFoldersSynced();
    }

    /**
     * Enter connect mode. Activates connection only switching.
     */
    private void startSyncConnecting() {
        // Returns early only for CONNECT_AND_SYNC; from WAIT_FOR_CHANGES or CONNECT_AND_KEEP it
        // switches to CONNECT_AND_SYNC, so a pending disconnectAll finds the mode changed and does
        // nothing.
        if (mode == ConnectMode.CONNECT_AND_SYNC) {
            // Already running
            return;
        }
        mode = ConnectMode.CONNECT_AND_SYNC;
        logWarning("Start connecting to sync files");
        // disconnectAll shuts the reconnect manager down, so it is restarted here when it is not
        // running.
        if (!getController().getReconnectManager().isStarted()) {
            getController().getReconnectManager().start();
        }
    }

    /**
     * Checks whether all folders are in sync. If so starts a task to disconnect
     * after grace period.
     */
    private void checkFoldersSynced() {
        // These checks without the lock skip the folder scan cheaply when a disconnect is already
        // scheduled or connections are meant to stay.
        if (mode == ConnectMode.WAIT_FOR_CHANGES) {
            // Already checked
            return;
        }
        if (mode == ConnectMode.CONNECT_AND_KEEP) {
            // Already checked
            return;
        }
        synchronized (syncLock) {
            // Rechecked under syncLock: another caller may have set WAIT_FOR_CHANGES between the
            // first check and taking the lock, and without this a second disconnect task would be
            // scheduled.
            if (mode == ConnectMode.WAIT_FOR_CHANGES) {
                // Already checked
                return;
            }
            if (mode == ConnectMode.CONNECT_AND_KEEP) {
                // Already checked
                return;
            }
            boolean allSynced = true;
            for (Folder folder : getController().getFolderRepository()
                .getFolders(true))
            {
                // A folder whose member count is 1 counts as synced whatever its percentage; any
                // other folder needs a harmonized sync percentage of exactly 100. Example: two
                // members at 99 means not synced.
                boolean hasNoOtherMembers = folder.getMembersCount() == 1;
                boolean syncedOrHasNoOtherMembers = hasNoOtherMembers
                    || folder.getStatistic().getHarmonizedSyncPercentage() == 100;
                if (syncedOrHasNoOtherMembers) {
                    // That's fine
                    continue;
                }
                // The per-member breakdown is built only when warning-level logging is on.
                if (isWarning()) {
                    // Debug log
                    StringBuilder sb = new StringBuilder(folder
                        + " not in sync ("
                        + folder.getStatistic()
                            .getHarmonizedSyncPercentage()
                        + "). Keep connecting. ");
                    for (Member member : folder.getMembersAsCollection()) {
                        sb.append(member + " = "
                            + folder.getStatistic().getSyncPercentage(member));
                        sb.append(", ");
                    }
                    logWarning(sb.toString());
                }
                // The first unsynced folder ends the scan, so only that folder is logged and the
                // mode is left as it was.
                allSynced = false;
                break;
            }
            if (allSynced) {
                logWarning("All folders synchronized. Disconnecting in 20s");
                // Set inside the lock before scheduling, so concurrent callers see
                // WAIT_FOR_CHANGES and do not schedule another disconnect.
                mode = ConnectMode.WAIT_FOR_CHANGES;
                getController().schedule(new Runnable() {
                    public void run() {
                        disconnectAll();
                    }
                }, DISCONNECT_DELAY);
            }
        }
    }

    private void disconnectAll() {
        // This runs DISCONNECT_DELAY later. If the plugin was stopped, or a change or keep request
        // moved the mode away from WAIT_FOR_CHANGES in the meantime, nothing is disconnected.
        if (!isEnabled()) {
            return;
        }
        if (mode == ConnectMode.CONNECT_AND_KEEP) {
            return;
        }
        if (mode == ConnectMode.CONNECT_AND_SYNC) {
            return;
        }
        logWarning("Disconnecting now");
        // Stops the reconnect manager, then shuts down each member that is connected at this
        // moment; startSyncConnecting or startConnectingAndKeeping start the manager again later.
        getController().getReconnectManager().shutdown();
        for (Member member : getController().getNodeManager()
            .getNodesAsCollection())
        {
            if (member.isConnected()) {
                member.shutdown();
            }
        }
    }

    // Inner classes **********************************************************

    /**
     * Task run at startup.
     */
    private class StartupCheckTask implements Runnable {

        public void run() {
            // Forces CONNECT_AND_SYNC, even over CONNECT_AND_KEEP, so the check runs again;
            // skipped when the plugin is disabled or the reconnect manager is not running by then.
            if (isEnabled() && getController().getReconnectManager().isStarted()) {
                mode = ConnectMode.CONNECT_AND_SYNC;
                checkFoldersSynced();
            }
        }
    }

    /**
     * Listens on folder events and starts connection if required.
     */
    private class FolderRepositoryWatcher extends FolderRepositoryAdapter {

        /**
         * New folders get both listeners and switch the plugin to sync connecting.
         */
        public void folderCreated(FolderRepositoryEvent e) {
            e.getFolder().addFolderListener(folderListener);
            e.getFolder().addMembershipListener(folderListener);
            startSyncConnecting();
        }

        /**
         * Removing a folder can leave only synced folders, so the check runs again.
         */
        public void folderRemoved(FolderRepositoryEvent e) {
            e.getFolder().removeFolderListener(folderListener);
            e.getFolder().removeMembershipListener(folderListener);
            checkFoldersSynced();
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            // Both listeners move from the old folder object to the new one, so events from the
            // moved folder keep arriving.
            e.getOldFolder().removeFolderListener(folderListener);
            e.getOldFolder().removeMembershipListener(folderListener);
            e.getFolder().addFolderListener(folderListener);
            e.getFolder().addMembershipListener(folderListener);
            startSyncConnecting();
        }

        /**
         * A finished maintenance pass is another point at which all folders may have become
         * synced.
         */
        public void maintenanceFinished(FolderRepositoryEvent e) {
            checkFoldersSynced();
        }

        public boolean fireInEventDispatchThread() {
            return false;
        }

    }

    /**
     * Switches to sync connecting at every interval; once statistics are recalculated and all
     * folders are synced, checkFoldersSynced schedules the disconnect again.
     */
    private class PeriodicConnectTask implements Runnable {

        public void run() {
            startSyncConnecting();
        }
    }

    /**
     * Maps folder and membership events onto two entry points: events that imply local data to
     * upload call startSyncConnecting, events after which syncing may be complete call
     * checkFoldersSynced, and the empty handlers leave the mode untouched.
     */
    private class FolderChangeListener implements FolderListener,
        FolderMembershipListener
    {

        public void fileChanged(FolderEvent folderEvent) {
            // Local change, connect to upload
            startSyncConnecting();
        }

        public void filesDeleted(FolderEvent folderEvent) {
            // Local change, connect to upload
            startSyncConnecting();
        }

        public void remoteContentsChanged(FolderEvent folderEvent) {
        }

        public void scanResultCommitted(FolderEvent folderEvent) {
            // Local change, connect to upload
            if (folderEvent.getScanResult().isChangeDetected()) {
                // Scans that found nothing changed do not reconnect.
                startSyncConnecting();
            }
        }

        /**
         * Recalculated statistics carry the sync percentages that checkFoldersSynced reads.
         */
        public void statisticsCalculated(FolderEvent folderEvent) {
            checkFoldersSynced();
        }

        public void syncProfileChanged(FolderEvent folderEvent) {
        }

        public void archiveSettingsChanged(FolderEvent folderEvent) {
        }

        public void archivePurged(FolderEvent folderEvent) {
        }

        public void memberJoined(FolderMembershipEvent folderMembershipEvent) {
            // A joined member can take a folder past a member count of 1, after which it no longer
            // counts as synced by default, so connecting starts.
            startSyncConnecting();
        }

        public void memberLeft(FolderMembershipEvent folderMembershipEvent) {
            // With a member gone, a folder may drop to one member and count as synced.
            checkFoldersSynced();
        }

        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    /**
     * WAIT_FOR_CHANGES means all folders were synced and a disconnect is scheduled or done;
     * CONNECT_AND_SYNC means connecting until syncing completes; CONNECT_AND_KEEP means
     * connections stay and neither the sync check nor the disconnect runs.
     */
    private enum ConnectMode {
        WAIT_FOR_CHANGES, CONNECT_AND_SYNC, CONNECT_AND_KEEP
    }
}
