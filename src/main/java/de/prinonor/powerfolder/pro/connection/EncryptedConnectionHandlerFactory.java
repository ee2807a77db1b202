/*
 * Opens a connection to a peer by trying transports in a fixed order, returning the first handler
 * that initializes and otherwise throwing one ConnectionException that lists every method tried
 * with its failure. For a member, websocket is tried only for known cluster servers. Direct UDT
 * and TCP follow when the member has a usable address, then UDT rendezvous, relayed and HTTP
 * tunnel when relaying applies, and plain TCP comes last when a proxy tunnel is configured. The
 * address-only variant skips websocket and relaying. The create methods wrap raw sockets in secure
 * handlers and initialize them, shutting the handler down if initialization fails.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.d2d.D2DSocketConnectionHandler;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.net.AbstractRelayedConnectionHandler;
import de.prinonor.powerfolder.net.AbstractUDTSocketConnectionHandler;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.net.ConnectionHandlerFactory;
import de.prinonor.powerfolder.net.HTTPProxySettings;
import de.prinonor.powerfolder.pro.http.HttpRelayConnection;
import de.prinonor.powerfolder.pro.http.HttpTunnelPlugin;
import de.prinonor.powerfolder.pro.http.WebSocketConnectionHandler;
import de.prinonor.powerfolder.pro.security.SecurityPlugin;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.net.NetworkUtil;
import de.prinonor.powerfolder.util.net.UDTSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * A connection handler creator. Creates the following supported of connections
 * based on configuration and availability:
 * 
 * <ul>
 * <li>Websocket to own servers
 * <li>TCP socket
 * <li>Relayed socket via server
 * <li>(UDT) plugin
 * <li>tunneled http
 * </ul>
 * 
 */
public class EncryptedConnectionHandlerFactory extends ConnectionHandlerFactory {
    /**
     * Passed into every secure handler created here, and used for the controller's LAN-only flag.
     */
    private SecurityPlugin securityPlugin;

    public EncryptedConnectionHandlerFactory(SecurityPlugin plugin) {
        super(plugin.getController());
        securityPlugin = plugin;
    }

    @Override
    public ConnectionHandler tryToConnect(MemberInfo to)
            throws ConnectionException
    {
        // An address counts as null when it is missing, unresolved or a null IP. Such targets skip
        // direct UDT, TCP, UDT rendezvous and the final TCP attempt, but websocket, relayed and
        // HTTP tunnel attempts can still run.
        boolean nullAddress = to.getConnectAddress() == null
                || to.getConnectAddress().getAddress() == null
                || NetworkUtil.isNullIP(to.getConnectAddress().getAddress()); 

        // Each failed method appends a name ending in ", " here and a reason ending in " | " to
        // cause; both end up in the final exception message.
        String methods = "Tried: ";
        StringBuilder cause = new StringBuilder();

        if (isWebsocketEnabled()) {
            // Websocket is only used for a target that equals one of the servers in the client's
            // cluster.
            boolean mIsServer = false;
            // Known own server?
            for (Member server : getController().getOSClient().getServersInCluster())
            {
                if (server.getInfo().equals(to)) {
                    mIsServer = true;
                    break;
                }
            }
            if (mIsServer) {
                try {
                    // A successful handler is returned at once, so later transports are never
                    // tried.
                    return connectWebSocket(to);
                } catch (ConnectionException e) {
                    methods += "websocket, ";
                    cause.append("Unable to establish websocket connection to ")
                            .append(to).append(". ")
                            .append(to.getConnectAddress()).append(": ")
                            .append(e).append(" | ");
                    logFine("Unable to establish websocket connection to " + to
                            + ". " + to.getConnectAddress() + ": " + e);
                }
            }
        }

        if (!nullAddress) {
            // Direct UDT comes before TCP, so when the UDT plugin is enabled a UDT failure is what
            // makes TCP get tried.
            if (isUdtPluginEnabled()) {
                try {
                    return connectUdt(to.getConnectAddress());
                } catch (ConnectionException e) {
                    methods += "directUDT, ";
                    cause.append("Unable to establish direct UDT connection to " + 
                            to + ". " + to.getConnectAddress() + ": " + e + " | ");
                    logFine("Unable to establish direct UDT connection to " +
                            to + ". " + to.getConnectAddress() + ": " + e);
                }
            }

            // With a proxy tunnel active, direct TCP is put off until after the relayed and
            // tunneled attempts, at the end of the method.
            if (isTcpEnabled() && !isProxyTunnelEnabled()) {
                // Try normal TCP connect
                try {
                    return tryToConnectTCP(to.getConnectAddress());
                } catch (ConnectionException e) {
                    methods += "TCP, ";
                    cause.append(
                        "Unable to establish direct connection to "
                            + to.getConnectAddress() + ": " + e.toString()
                            + " | ");
                    if (isFiner()) {
                        logFiner("Unable to establish direct connection to "
                            + to.getConnectAddress() + ": " + e.toString());
                        logFiner(e);
                    }
                }
            }
        }

        // Relayed possible?
        if (useRelayedTunneledConnection(to)) {
            // UDT rendezvous still needs the peer's address, unlike the relayed and HTTP tunnel
            // paths below.
            if (useUDTConnections() && !nullAddress) {
                try {
                    return tryToConnectUDTRendezvous(to);
                } catch (ConnectionException e) {
                    methods += "natUDT, ";
                    cause.append(
                        "Unable to establish UDT connection to "
                            + to.nick + ": " + e.toString()
                            + " | ");
                    logFiner("Unable to establish UDT connection to "
                            + to.nick + ": " + e.toString());
                }
            }
            if (useRelayedConnections()) {
                try {
                    return tryToConnectRelayed(to);
                } catch (ConnectionException e) {
                    methods += "relayed, ";
                    cause.append(
                        "Unable to establish relayed connection to "
                            + to.nick + ": " + e.toString()
                            + " | ");
                    if (isFiner()) {
                        logFiner("Unable to establish relayed connection to "
                            + to.nick + ": " + e.toString());
                    }
                }
            }

            if (isHttpTunnelEnabled()) {
                // Only server nodes are reached through the HTTP tunnel; any other node skips it
                // with a fine-level log.
                Member node = to.getNode(getController(), false);
                if (node != null && node.isServer()) {
                    try {
                        // The configured tunnel URL is the default; for a federated server the
                        // child client's own tunnel URL replaces it when one is known.
                        String tunnelURL = ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL
                            .getValue(getController());
                        if (getController().getOSClient()
                            .isFederatedServer(node))
                        {
                            // Try to use http tunnel URL of child
                            ServerClient client = getController().getOSClient()
                                .getChildClient(node);
                            if (client != null && client.getHTTPTunnelURL() != null)
                            {
                                tunnelURL = client.getHTTPTunnelURL();
                                logFine("Connecting to " + node
                                    + " using tunnel: " + tunnelURL);
                            }
                        }

                        return connectHttpTunnel(tunnelURL, to.getConnectAddress());
                    } catch (Exception e) {
                        methods += "HTTPTunnel";
                        cause
                            .append("Unable to establish HTTP tunneled connection to "
                                + to.nick + ": " + e.toString() + " | ");
                        if (isFiner()) {
                            logFiner("Unable to establish HTTP tunneled connection to "
                                + to.nick + ": " + e.toString());
                        }
                    }
                } else {
                    if (isFine()) {
                        logFine("Skipping HTTP connection to " + to);
                    }
                }
            }
        }

        // The last-resort TCP attempt runs only in the proxy case, which is exactly when the
        // earlier TCP attempt was skipped.
        if (isTcpEnabled() && !nullAddress && isProxyTunnelEnabled()) {
            // Try normal TCP connect if Proxy is enabled but not propperly
            // handled
            try {
                return tryToConnectTCP(to.getConnectAddress());
            } catch (ConnectionException e) {
                methods += "TCP, ";
                cause.append(
                    "Unable to establish direct connection to "
                        + to.getConnectAddress() + ": " + e.toString()
                        + " | ");
                if (isFiner()) {
                    logFiner("Unable to establish direct connection to "
                        + to.getConnectAddress() + ": " + e.toString());
                    logFiner(e);
                }
            }
        }

        // The trailing separator is trimmed; for example "Tried: TCP, relayed, " becomes "Tried:
        // TCP, relayed". A list that ends in "HTTPTunnel" has no separator and is left unchanged.
        if (methods.endsWith(", ")) {
            methods = methods.substring(0, methods.length() - 2);
        }
        // No connection by any method possible.
        throw new ConnectionException("Unable to connect to " + to + ". " + methods +
             ". Reason: " + cause);
    }
    
    
    @Override
    public ConnectionHandler tryToConnect(InetSocketAddress address,
                                          boolean preferUDT) 
        throws ConnectionException
    {
        // The preferUDT flag is not used; UDT is already tried first when its plugin is enabled.
        return tryToConnect(address);
    }

    @Override
    public ConnectionHandler tryToConnect(InetSocketAddress address) 
        throws ConnectionException
    {
        // Without a MemberInfo there is no websocket or relay target, so only direct UDT, TCP and
        // HTTP tunnel attempts are possible.
        boolean nullAddress = address.getAddress() == null
                || NetworkUtil.isNullIP(address.getAddress());

        // Starts empty, so the message reads, for example, "via directUDT, TCP Reason: ..." after
        // trimming.
        String methods = "";
        StringBuilder cause = new StringBuilder();

        if (isUdtPluginEnabled()) {
            if (!nullAddress) {
                try {
                    return connectUdt(address);
                } catch (ConnectionException e) {
                    methods += "directUDT, ";
                    cause.append(
                        "Unable to establish direct UDT connection to "
                            + address + ": " + e
                            + " | ");
                    logFine("Unable to establish direct UDT connection to "
                        + address + ": " + e.getMessage(), e);
                }
            }
        }

        // As in the member variant, direct TCP is skipped here when a proxy tunnel is active and
        // retried after the tunnel.
        if (isTcpEnabled() && !nullAddress && !isProxyTunnelEnabled()) {
            // Try normal TCP connect
            try {
                return tryToConnectTCP(address);
            } catch (ConnectionException e) {
                methods += "TCP, ";
                cause.append(
                    "Unable to establish direct connection to " + address
                        + ": " + e.toString() + " | ");
                if (isFiner()) {
                    logFiner("Unable to establish direct connection to "
                        + address + ": " + e.toString());
                }
            }
        }

        // Relayed impossible.

        if (isHttpTunnelEnabled()) {
            // Check if a tunneled connection should be used
            if (useRelayedTunneledConnection(address.getAddress())) {
                try {
                    // The configured tunnel URL is always used here, since no node is known whose
                    // child client could supply another.
                    return connectHttpTunnel(ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL
                        .getValue(getController()), address);
                } catch (Exception e) {
                    methods += "HTTPTunnel";
                    cause
                        .append("Unable to establish HTTP tunneled connection to "
                            + address + ": " + e.toString() + " | ");
                    if (isFiner()) {
                        logFiner("Unable to establish HTTP tunneled connection to "
                            + address + ": " + e.toString());
                    }
                }
            }
        }

        // This proxy-case TCP attempt pairs with the check above, so TCP is attempted at most once
        // per call.
        if (isTcpEnabled() && !nullAddress && isProxyTunnelEnabled()) {
            // Try normal TCP connect if Proxy is enabled but not propperly
            // handled
            try {
                return tryToConnectTCP(address);
            } catch (ConnectionException e) {
                methods += "TCP, ";
                cause.append(
                    "Unable to establish direct connection to " + address
                        + ": " + e.toString() + " | ");
                if (isFiner()) {
                    logFiner("Unable to establish direct connection to "
                        + address + ": " + e.toString());
                }
            }
        }

        // The trailing ", " is cut from the method list the same way as in the member variant.
        if (methods.endsWith(", ")) {
            methods = methods.substring(0, methods.length() - 2);
        }
        // Removes the final " | " separator; a cause of "A | B | " becomes "A | B". An empty cause
        // is left as is.
        if (cause.length() > 3) {
            cause.setLength(cause.length() - 3);
        }
        // No connection by any method possible.
        throw new ConnectionException("Unable to connect to " + address
            + " via " + methods + " Reason: " + cause);
    }

    @Override
    public ConnectionHandler createAndInitSocketConnectionHandler(Socket socket,
        boolean d2d) throws ConnectionException
    {
        ConnectionHandler handler;
        // D2D sockets get a D2D handler; all other sockets get the secure handler that uses the
        // security plugin.
        if (d2d) {
            handler = new D2DSocketConnectionHandler(getController(), socket);
        } else {
            handler = new SecureSocketConnectionHandler(getController(),
                securityPlugin, socket);
        }
        try {
            // On an init failure the handler is shut down before rethrowing, so the caller gets
            // either an initialized handler or an exception.
            handler.init();
            return handler;

        } catch (ConnectionException e) {
            handler.shutdown();
            throw e;
        }

    }

    @Override
    public AbstractRelayedConnectionHandler createRelayedConnectionHandler(
        MemberInfo to, long conId, Member server)
    {
        // Unlike the socket variants, the relayed handler is returned without init being called
        // here.
        return new SecureRelayedConnectionHandler(getController(), to, conId,
            server, securityPlugin);
    }

    @Override
    public AbstractUDTSocketConnectionHandler createAndInitUDTSocketConnectionHandler(
        UDTSocket socket) throws ConnectionException
    {
        // UDT sockets always get the secure handler; there is no D2D case for them.
        AbstractUDTSocketConnectionHandler handler = new SecureUdtConnectionHandler(
            getController(), securityPlugin, socket);
        try {
            // As with TCP, a failed init shuts the handler down before the exception is rethrown.
            handler.init();
            return handler;
        } catch (ConnectionException e) {
            handler.shutdown();
            throw e;
        }
    }

    /**
     * Creates connections to a remote peer using UDT.
     */
    protected ConnectionHandler connectUdt(InetSocketAddress address)
        throws ConnectionException
    {
        // Support is checked before the address, so an unsupported platform reports that even for
        // a null address.
        if (!UDTSocket.isSupported()) {
            throw new ConnectionException(
                "UDT not supported, unable to connect to " + address);
        }
        Reject.ifNull(address, "Remote address is null");

        // The socket is set up from the controller's settings before connecting.
        UDTSocket socket = new UDTSocket();
        try {
            NetworkUtil.setupSocket(socket, address, getController());

            // A ConnectionException from handler init is not an IOException, so it passes through;
            // the handler method has already shut that handler down.
            socket.connect(address);
            // Initialize connection handler based on socket
            return createAndInitUDTSocketConnectionHandler(socket);
        } catch (IOException e) {
            try {
                // A failure to close is only logged, so the caller sees the original connect
                // error.
                socket.close();
            } catch (IOException closeFailure) {
                logFiner(closeFailure.toString());
            }
            throw new ConnectionException("Unable to connect by UDT to: "
                + address + ". " + e, e);
        }
    }

    protected ConnectionHandler connectHttpTunnel(String tunnelURL,
        InetSocketAddress remoteAddress) throws ConnectionException
    {
        ConnectionHandler connectionHandler = null;
        try {
            if (isFiner()) {
                logFiner("Trying HTTP-tunneled connection to " + remoteAddress);
            }
            // The handler reaches the remote address through the given tunnel URL.
            connectionHandler = new HttpRelayConnection(getController(),
                securityPlugin, remoteAddress, tunnelURL);

            connectionHandler.init();
            return connectionHandler;
        } catch (ConnectionException e) {
            if (isFiner()) {
                logFiner("Unable to establish HTTP connection to "
                    + remoteAddress);
            }
            // On an init failure the handler is shut down and the original exception is rethrown.
            connectionHandler.shutdown();
            throw e;
        }
    }

    protected ConnectionHandler connectWebSocket(MemberInfo node)
        throws ConnectionException
    {
        Reject.ifNull(node, "Node");
        // The websocket URI is looked up by the node's id through the client-server client.
        URI clientServerTunnelAddress = getController().getOSClient()
            .getClientWebSocketURI(node.getId());
        ConnectionHandler connectionHandler = null;
        try {
            if (isFine()) {
                logFine("Trying websocket connection to "
                    + clientServerTunnelAddress);
            }
            connectionHandler = new WebSocketConnectionHandler(getController(),
                securityPlugin, node, clientServerTunnelAddress);

            connectionHandler.init();
            if (isInfo()) {
                // The success log names the member from the identity obtained during init, which
                // can differ from the node that was requested.
                logInfo("Websocket connected to "
                    + connectionHandler.getIdentity().getMemberInfo()
                    + " via " + clientServerTunnelAddress);
            }
            return connectionHandler;
        } catch (ConnectionException e) {
            if (isWarning()) {
                logWarning("Unable to establish websocket connection to "
                    + node + ": " + e.getMessage());
            }
            // A failed websocket init is logged as a warning, unlike most other transports, and
            // the handler is shut down.
            connectionHandler.shutdown();
            throw e;
        }
    }

    private boolean isTcpEnabled() {
        // Direct TCP, both normal and the proxy fallback, depends on this setting.
        return ConfigurationProEntry.NET_USE_TCP_CONNECTION.getValueBoolean(getController());
    }

    private boolean isWebsocketEnabled() {
        // Websocket attempts depend on this setting and on the target being a cluster server.
        return ConfigurationProEntry.NET_USE_WEBSOCKET_CONNECTION.getValueBoolean(getController());
    }    
    
    private boolean isHttpTunnelEnabled() {
        HttpTunnelPlugin plugin = HttpTunnelPlugin.getInstance(getController());
        boolean enabled = plugin != null  
            && getController().getPluginManager().isEnabled(plugin);
        // The tunnel counts as disabled when the controller is LAN-only, even if the plugin is
        // installed and enabled.
        return enabled && !securityPlugin.getController().isLanOnly();
    }
    
    private boolean isProxyTunnelEnabled() {
        // A proxy tunnel needs the HTTP tunnel enabled and a configured proxy; it changes where
        // the TCP attempts fall in the order.
        return isHttpTunnelEnabled() 
            && HTTPProxySettings.useProxy(getController());
    }

    private boolean isUdtPluginEnabled() {
        // The UDT plugin must both exist and be enabled in the plugin manager.
        UdtConnectionsPlugin plugin = UdtConnectionsPlugin.getInstance(getController());
        return plugin != null && getController().getPluginManager().isEnabled(plugin);
    }
}
