// Stand-in for the host program's folder repository event: the folder and, after a move, the old one.
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;

import java.util.EventObject;

public class FolderRepositoryEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient Folder folder;
    private final transient Folder oldFolder;

    public FolderRepositoryEvent(FolderRepository source, Folder folder) {
        this(source, folder, null);
    }

    public FolderRepositoryEvent(FolderRepository source, Folder folder, Folder oldFolder) {
        super(source);
        this.folder = folder;
        this.oldFolder = oldFolder;
    }

    public Folder getFolder() {
        return folder;
    }

    public Folder getOldFolder() {
        return oldFolder;
    }
}
