// Stand-in for the host program's network helpers: null/LAN address checks and socket timeouts.
package de.prinonor.powerfolder.util.net;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkUtil {

    /** A connection that got nothing (not even a keepalive) for this long is dead. */
    public static final int SOCKET_READ_TIMEOUT_MS = 5 * 60 * 1000;

    private NetworkUtil() {
    }

    /** @return true for the wildcard address 0.0.0.0 / ::. */
    public static boolean isNullIP(InetAddress address) {
        return address == null || address.isAnyLocalAddress();
    }

    /** @return true for loopback, site-local and link-local addresses. */
    public static boolean isOnLAN(InetAddress address) {
        return address.isLoopbackAddress() || address.isSiteLocalAddress()
            || address.isLinkLocalAddress();
    }

    public static void setupSocket(Socket socket) throws IOException {
        socket.setSoTimeout(SOCKET_READ_TIMEOUT_MS);
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
    }

    public static void setupSocket(UDTSocket socket,
        InetSocketAddress remote, Controller controller) throws IOException
    {
        socket.setSoTimeout(SOCKET_READ_TIMEOUT_MS);
    }
}
