// Stand-in for the host program's folder repository listener: folders created, removed, moved; maintenance.
package de.prinonor.powerfolder.event;

public interface FolderRepositoryListener {

    void folderCreated(FolderRepositoryEvent e);

    void folderRemoved(FolderRepositoryEvent e);

    void folderMoved(FolderRepositoryEvent e);

    /**
     * After a scan of all folders.
     */
    void maintenanceFinished(FolderRepositoryEvent e);

    boolean fireInEventDispatchThread();
}
