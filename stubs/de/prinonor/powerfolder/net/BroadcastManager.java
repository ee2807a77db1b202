// Stand-in for the host program's LAN broadcast manager: not run here (the Controller has none); only the type exists.
package de.prinonor.powerfolder.net;

public class BroadcastManager {

    /** Stops sending LAN broadcasts; this stand-in never sends any. */
    public void shutdown() {
    }
}
