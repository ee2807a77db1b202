// Stand-in for the host program's folder listener adapter: empty implementations to override.
package de.prinonor.powerfolder.event;

public class FolderAdapter implements FolderListener {

    public FolderAdapter() {
    }

    @Override
    public void fileChanged(FolderEvent folderEvent) {
    }

    @Override
    public void filesDeleted(FolderEvent folderEvent) {
    }

    @Override
    public void remoteContentsChanged(FolderEvent folderEvent) {
    }

    @Override
    public void scanResultCommitted(FolderEvent folderEvent) {
    }

    @Override
    public void statisticsCalculated(FolderEvent folderEvent) {
    }

    @Override
    public void syncProfileChanged(FolderEvent folderEvent) {
    }

    @Override
    public void archiveSettingsChanged(FolderEvent folderEvent) {
    }

    @Override
    public void archivePurged(FolderEvent folderEvent) {
    }

    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }
}
