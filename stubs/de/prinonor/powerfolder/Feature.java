// Stand-in for the host program's feature switches: on by default, can be switched off at run time.
package de.prinonor.powerfolder;

public enum Feature {

    CORRECT_LAN_DETECTION, FILEBROWSER_INTEGRATION;

    private volatile boolean disabled;

    public boolean isDisabled() {
        return disabled;
    }

    public void disable() {
        disabled = true;
    }
}
