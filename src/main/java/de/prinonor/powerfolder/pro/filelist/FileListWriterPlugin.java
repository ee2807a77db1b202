/*
 * Keeps a CSV file list, named by FILELIST_NAME, inside each folder's local base directory and
 * rewrites it when the folder's contents change. start attaches one shared folder listener to
 * every existing folder and a repository listener that attaches or detaches it as folders are
 * created, removed or moved; stop undoes this. The folder listener regenerates the list after
 * committed scans with changes, after file changes and after deletions. Scans whose only change is
 * the list file itself are skipped, because writing the list is itself picked up by the next scan.
 */
package de.prinonor.powerfolder.pro.filelist;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.Debug;
import de.prinonor.powerfolder.util.Translation;

import java.util.Collection;

public class FileListWriterPlugin extends AbstractPFPlugin {

    public static final String FILELIST_NAME = "Filelist.csv";
    private FolderRepositoryListener repositoryListener;
    private FolderListener folderListener;

    public static FileListWriterPlugin getInstance(Controller controller) {
        return (FileListWriterPlugin) findPluginByClass(controller,
            FileListWriterPlugin.class);
    }

    /**
     * Both listeners are created once, so the same instances that start and folderCreated register
     * can later be removed by stop and folderRemoved.
     */
    public FileListWriterPlugin(Controller controller) {
        super(controller);
        repositoryListener = new RepositoryListener();
        folderListener = new FolderChangeListener();
    }

    @Override
    public String getName() {
        return Translation.get("filelist_writer.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("filelist_writer.description");
    }

    @Override
    public void start() {
        getController().getFolderRepository().addFolderRepositoryListener(
            repositoryListener);

        // Only folders existing at start are handled here; folders added later get the listener
        // through RepositoryListener.folderCreated.
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            folder.addFolderListener(folderListener);
        }
    }

    @Override
    public void stop() {
        getController().getFolderRepository().removeFolderRepositoryListener(
            repositoryListener);
        // Folders already removed by then were detached earlier in
        // RepositoryListener.folderRemoved.
        for (Folder folder : getController().getFolderRepository().getFolders())
        {
            folder.removeFolderListener(folderListener);
        }
    }

    /**
     * Writes the known files of the folder to the list file in its local base, headed by the
     * title. Returns true when Debug.writeFileListCSV returns non-null.
     */
    private boolean writeFileList(Folder folder) {
        logFine("Writing filelist for folder " + folder);
        Collection<FileInfo> files = folder.getKnownFiles();
        String title = "Filelist of folder '" + folder.getName()
            + "'. Sorted by change time - newest files ontop.";
        return Debug.writeFileListCSV(folder.getLocalBase().resolve(
            FILELIST_NAME), files, title) != null;
    }

    // /////////////////
    // Inner classes //
    // /////////////////

    private class FolderChangeListener extends FolderAdapter {

        /**
         * Matches by suffix of the relative name, so "docs/Filelist.csv" and "OldFilelist.csv"
         * also count as the list file.
         */
        private boolean isFileListFile(FileInfo fInfo) {
            return fInfo.getRelativeName().endsWith(FILELIST_NAME);
        }

        @Override
        public void scanResultCommitted(FolderEvent folderEvent) {
            // A committed scan without detected changes needs no rewrite.
            if (!folderEvent.getScanResult().isChangeDetected()) {
                return;
            }
            // Only a scan touching exactly one file can come from the list write alone. For
            // example, 1 changed file that is the list file is ignored, while the list file plus 1
            // new file (sum 2) still triggers a rewrite.
            if (folderEvent.getScanResult().getChangedFiles().size()
                + folderEvent.getScanResult().getNewFiles().size() == 1)
            {
                if (folderEvent.getScanResult().getChangedFiles().size() == 1
                    && isFileListFile(folderEvent.getScanResult()
                        .getChangedFiles().iterator().next()))
                {
                    logFine("Ignoring change caused by filelist csv change");
                    return;
                }
                if (folderEvent.getScanResult().getNewFiles().size() == 1
                    && isFileListFile(folderEvent.getScanResult().getNewFiles()
                        .iterator().next()))
                {
                    logFine("Ignoring new caused by filelist csv change");
                    return;
                }
            }

            // Any other change, including the list file together with other files, regenerates the
            // list.
            writeFileList(folderEvent.getFolder());
        }

        @Override
        public void fileChanged(FolderEvent folderEvent) {
            writeFileList(folderEvent.getFolder());
        }

        @Override
        public void filesDeleted(FolderEvent folderEvent) {
            writeFileList(folderEvent.getFolder());
        }

        /**
         * Returning false keeps these callbacks, and so the file writing, off the event dispatch
         * thread.
         */
        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    private final class RepositoryListener extends FolderRepositoryAdapter {
        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            e.getFolder().addFolderListener(folderListener);
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            e.getFolder().removeFolderListener(folderListener);
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            // The listener moves from the old folder instance to the new one, so the old instance
            // stops triggering writes.
            e.getOldFolder().removeFolderListener(folderListener);
            e.getFolder().addFolderListener(folderListener);
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

}
