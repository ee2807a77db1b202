// Stand-in for the host program's folder listener: told about a folder's scans, changes and statistics.
package de.prinonor.powerfolder.event;

public interface FolderListener {

    void fileChanged(FolderEvent folderEvent);

    void filesDeleted(FolderEvent folderEvent);

    void remoteContentsChanged(FolderEvent folderEvent);

    void scanResultCommitted(FolderEvent folderEvent);

    void statisticsCalculated(FolderEvent folderEvent);

    void syncProfileChanged(FolderEvent folderEvent);

    void archiveSettingsChanged(FolderEvent folderEvent);

    void archivePurged(FolderEvent folderEvent);

    boolean fireInEventDispatchThread();
}
