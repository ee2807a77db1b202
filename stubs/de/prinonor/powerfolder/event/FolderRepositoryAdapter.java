// Stand-in for the host program's folder repository adapter: empty implementations to override.
package de.prinonor.powerfolder.event;

public abstract class FolderRepositoryAdapter implements FolderRepositoryListener {

    public FolderRepositoryAdapter() {
    }

    @Override
    public void folderCreated(FolderRepositoryEvent e) {
    }

    @Override
    public void folderRemoved(FolderRepositoryEvent e) {
    }

    @Override
    public void folderMoved(FolderRepositoryEvent e) {
    }

    @Override
    public void maintenanceFinished(FolderRepositoryEvent e) {
    }
}
