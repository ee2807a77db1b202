// Stand-in for the host program's connection quality: direct connections are GOOD, relayed/tunneled POOR.
package de.prinonor.powerfolder.net;

public enum ConnectionQuality {
    GOOD, POOR
}
