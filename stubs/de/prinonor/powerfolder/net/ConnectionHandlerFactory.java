// Stand-in for the host program's connection handler factory: plain (unencrypted) TCP, UDT and relayed connections.
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.d2d.D2DSocketConnectionHandler;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.RelayedMessage;
import de.prinonor.powerfolder.util.net.NetworkUtil;
import de.prinonor.powerfolder.util.net.UDTSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ThreadLocalRandom;

public class ConnectionHandlerFactory extends PFComponent {

    static final int CONNECT_TIMEOUT_MS = 10 * 1000;

    public ConnectionHandlerFactory(Controller controller) {
        super(controller);
    }

    // Connecting *************************************************************

    public ConnectionHandler tryToConnect(MemberInfo node)
        throws ConnectionException
    {
        if (node.getConnectAddress() == null) {
            throw new ConnectionException("No connect address for " + node);
        }
        return tryToConnectTCP(node.getConnectAddress());
    }

    public ConnectionHandler tryToConnect(InetSocketAddress address,
        boolean preferUDT) throws ConnectionException
    {
        return tryToConnect(address);
    }

    public ConnectionHandler tryToConnect(InetSocketAddress address)
        throws ConnectionException
    {
        return tryToConnectTCP(address);
    }

    protected ConnectionHandler tryToConnectTCP(InetSocketAddress address)
        throws ConnectionException
    {
        if (address == null || address.getAddress() == null) {
            throw new ConnectionException("Unresolved address: " + address);
        }
        Socket socket = new Socket();
        try {
            NetworkUtil.setupSocket(socket);
            socket.connect(address, CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e2) {
                logFiner(e2);
            }
            throw new ConnectionException("Unable to connect to " + address
                + ": " + e, e);
        }
        return createAndInitSocketConnectionHandler(socket, false);
    }

    /**
     * Stand-in for UDT rendezvous through NAT: a direct UDT connect to the
     * node's connect address.
     */
    protected ConnectionHandler tryToConnectUDTRendezvous(MemberInfo node)
        throws ConnectionException
    {
        InetSocketAddress address = node.getConnectAddress();
        if (!UDTSocket.isSupported() || address == null
            || address.getAddress() == null)
        {
            throw new ConnectionException("UDT not possible to " + node);
        }
        UDTSocket socket = new UDTSocket();
        try {
            NetworkUtil.setupSocket(socket, address, getController());
            socket.connect(address);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e2) {
                logFiner(e2);
            }
            throw new ConnectionException("Unable to connect by UDT to " + node
                + ": " + e, e);
        }
        return createAndInitUDTSocketConnectionHandler(socket);
    }

    /**
     * Opens a connection relayed by a connected server node and waits until
     * the remote identity arrived.
     */
    protected ConnectionHandler tryToConnectRelayed(MemberInfo node)
        throws ConnectionException
    {
        Member relay = null;
        for (Member candidate : getController().getNodeManager()
            .getConnectedNodes())
        {
            if (candidate.isServer() && !candidate.getInfo().equals(node)) {
                relay = candidate;
                break;
            }
        }
        if (relay == null) {
            throw new ConnectionException("No relay server connected to reach "
                + node);
        }
        long connectionId = ThreadLocalRandom.current().nextLong(1,
            Long.MAX_VALUE);
        AbstractRelayedConnectionHandler handler = createRelayedConnectionHandler(
            node, connectionId, relay);
        relay.sendMessagesAsynchron(new RelayedMessage(
            RelayedMessage.Type.OPEN, getController().getMySelf().getInfo(),
            node, connectionId, null));
        return initOrShutdown(handler);
    }

    // Creating handlers ******************************************************

    public ConnectionHandler createAndInitSocketConnectionHandler(
        Socket socket, boolean d2d) throws ConnectionException
    {
        ConnectionHandler handler = d2d
            ? new D2DSocketConnectionHandler(getController(), socket)
            : new PlainSocketConnectionHandler(getController(), socket);
        return initOrShutdown(handler);
    }

    public AbstractUDTSocketConnectionHandler createAndInitUDTSocketConnectionHandler(
        UDTSocket socket) throws ConnectionException
    {
        AbstractUDTSocketConnectionHandler handler = new PlainUDTConnectionHandler(
            getController(), socket);
        return initOrShutdown(handler);
    }

    public AbstractRelayedConnectionHandler createRelayedConnectionHandler(
        MemberInfo node, long connectionId, Member relay)
    {
        return new PlainRelayedConnectionHandler(getController(), node,
            connectionId, relay);
    }

    // Settings ***************************************************************

    protected boolean useRelayedTunneledConnection(MemberInfo node) {
        return !getController().isLanOnly();
    }

    protected boolean useRelayedTunneledConnection(InetAddress address) {
        return !getController().isLanOnly();
    }

    protected boolean useUDTConnections() {
        return ConfigurationEntry.NET_USE_UDT_CONNECTIONS
            .getValueBoolean(getController());
    }

    protected boolean useRelayedConnections() {
        return ConfigurationEntry.NET_USE_RELAYED_CONNECTIONS
            .getValueBoolean(getController());
    }

    // Plain handlers *********************************************************

    private static class PlainUDTConnectionHandler extends
        AbstractUDTSocketConnectionHandler
    {
        PlainUDTConnectionHandler(Controller controller, UDTSocket socket) {
            super(controller, socket);
        }

        @Override
        public boolean isEncrypted() {
            return false;
        }
    }

    private static class PlainRelayedConnectionHandler extends
        AbstractRelayedConnectionHandler
    {
        PlainRelayedConnectionHandler(Controller controller, MemberInfo node,
            long connectionId, Member relay)
        {
            super(controller, node, connectionId, relay);
        }

        @Override
        public boolean isEncrypted() {
            return false;
        }
    }

    /** @return the initialised handler; one whose init fails is shut down. */
    private static <H extends ConnectionHandler> H initOrShutdown(H handler)
        throws ConnectionException
    {
        try {
            handler.init();
            return handler;
        } catch (ConnectionException e) {
            handler.shutdown();
            throw e;
        }
    }
}
