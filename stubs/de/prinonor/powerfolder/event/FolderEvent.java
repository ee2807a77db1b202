// Stand-in for the host program's folder event: the folder and, after a scan, its scan result.
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.ScanResult;

import java.util.EventObject;

public class FolderEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient ScanResult scanResult;

    public FolderEvent(Folder folder) {
        this(folder, null);
    }

    public FolderEvent(Folder folder, ScanResult scanResult) {
        super(folder);
        this.scanResult = scanResult;
    }

    public Folder getFolder() {
        return (Folder) getSource();
    }

    /**
     * @return the scan result of a scanResultCommitted event, else null.
     */
    public ScanResult getScanResult() {
        return scanResult;
    }
}
