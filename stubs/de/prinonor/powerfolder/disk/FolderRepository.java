// Stand-in for the host program's folder repository: the folders named in FOLDERS, scanned periodically.
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.message.FolderFilesMessage;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.util.StringUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FolderRepository extends PFComponent {

    private final Map<String, Folder> folders = new LinkedHashMap<>();
    private final FolderRepositoryListener listeners = ListenerSupportFactory
        .createListenerSupport(FolderRepositoryListener.class);
    private final Runnable scanTask = this::scanAllFolders;
    private final NodeListener nodeListener = new NodeListener();
    private final FileListListener fileListListener = new FileListListener();

    /**
     * Creates the folders of FOLDERS ("name=/dir;name2=/dir2") and listens for nodes and their
     * file lists.
     */
    public FolderRepository(Controller controller) {
        super(controller);
        String config = ConfigurationEntry.FOLDERS.getValue(controller);
        if (StringUtils.isNotBlank(config)) {
            for (String entry : config.split(";")) {
                int eq = entry.indexOf('=');
                if (eq <= 0 || StringUtils.isBlank(entry.substring(eq + 1))) {
                    if (StringUtils.isNotBlank(entry)) {
                        logWarning("Ignoring folder entry without directory: " + entry);
                    }
                    continue;
                }
                String name = entry.substring(0, eq).trim();
                Path dir = Paths.get(entry.substring(eq + 1).trim());
                folders.put(name, new Folder(controller, name, dir));
            }
        }
        controller.getNodeManager().addNodeManagerListener(nodeListener);
        controller.getNodeManager().addMessageListenerToAllNodes(FolderFilesMessage.class,
            fileListListener);
    }

    /**
     * Scans all folders now and then every SCAN_INTERVAL_SECONDS.
     */
    public void start() {
        long periodMs = Math.max(1, ConfigurationEntry.SCAN_INTERVAL_SECONDS
            .getValueInt(getController())) * 1000L;
        getController().scheduleAndRepeat(scanTask, 0, periodMs);
        logInfo("Folders: " + getFolders());
    }

    public void shutdown() {
        getController().removeScheduled(scanTask);
        getController().getNodeManager().removeNodeManagerListener(nodeListener);
        getController().getNodeManager().removeMessageListener(fileListListener);
    }

    public synchronized List<Folder> getFolders() {
        return new ArrayList<>(folders.values());
    }

    /**
     * @param includeMetaFolders
     *            there are no meta folders here, so this gives the same as getFolders().
     */
    public List<Folder> getFolders(boolean includeMetaFolders) {
        return getFolders();
    }

    public synchronized Folder getFolder(String name) {
        return folders.get(name);
    }

    public void addFolderRepositoryListener(FolderRepositoryListener listener) {
        ListenerSupportFactory.addListener(listeners, listener);
    }

    public void removeFolderRepositoryListener(FolderRepositoryListener listener) {
        ListenerSupportFactory.removeListener(listeners, listener);
    }

    /**
     * @return FOLDER_BASEDIR, or the user's home directory when it is not set.
     */
    public Path getFoldersBasedir() {
        String dir = ConfigurationEntry.FOLDER_BASEDIR.getValue(getController());
        return StringUtils.isNotBlank(dir)
            ? Paths.get(dir).toAbsolutePath()
            : Paths.get(System.getProperty("user.home"));
    }

    /**
     * Scans every folder now, then fires maintenanceFinished.
     */
    public void scanAllFolders() {
        for (Folder folder : getFolders()) {
            folder.scan();
        }
        listeners.maintenanceFinished(new FolderRepositoryEvent(this, null));
    }

    /**
     * Sends the file lists to connected nodes and forgets disconnected ones as members.
     */
    private final class NodeListener extends NodeManagerAdapter {
        @Override
        public void nodeConnected(NodeManagerEvent e) {
            Member node = e.getNode();
            if (node == null || node.isMySelf()) {
                return;
            }
            for (Folder folder : getFolders()) {
                folder.sendFileList(node);
            }
        }

        @Override
        public void nodeDisconnected(NodeManagerEvent e) {
            if (e.getNode() == null) {
                return;
            }
            for (Folder folder : getFolders()) {
                folder.memberDisconnected(e.getNode());
            }
        }
    }

    /**
     * A node's list of a folder of the same name makes it a member of that folder.
     */
    private final class FileListListener implements MessageListener {
        @Override
        public void handleMessage(Member from, Message message) {
            if (!(message instanceof FolderFilesMessage)) {
                return;
            }
            FolderFilesMessage list = (FolderFilesMessage) message;
            Folder folder = getFolder(list.getFolderName());
            if (folder != null && from != null && !from.isMySelf()) {
                folder.remoteFilesReceived(from, list.getFiles());
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }
}
