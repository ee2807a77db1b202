// Stand-in for the host program's transfer manager: only the node's total upload/download byte counters.
package de.prinonor.powerfolder.transfer;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

public class TransferManager extends PFComponent {

    private final TransferCounter totalUpload = new TransferCounter();
    private final TransferCounter totalDownload = new TransferCounter();

    public TransferManager(Controller controller) {
        super(controller);
    }

    public TransferCounter getTotalUploadTrafficCounter() {
        return totalUpload;
    }

    public TransferCounter getTotalDownloadTrafficCounter() {
        return totalDownload;
    }
}
