// Stand-in for the host program's NodeManager: the TCP listener, the known nodes, message listeners and the relay of a server node.
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.event.NodeManagerListener;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.message.RelayedMessage;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public class NodeManager extends PFComponent {

    private final Member mySelf;
    private final Map<String, Member> nodes = new ConcurrentHashMap<String, Member>();
    private final Set<String> serverIds = ConcurrentHashMap.newKeySet();
    private final Map<Class<?>, List<MessageListener>> messageListeners = new ConcurrentHashMap<Class<?>, List<MessageListener>>();
    private final List<NodeManagerListener> listeners = new CopyOnWriteArrayList<NodeManagerListener>();
    private final Map<String, AbstractRelayedConnectionHandler> relayed = new ConcurrentHashMap<String, AbstractRelayedConnectionHandler>();
    private volatile ServerSocket serverSocket;
    private volatile boolean started;

    public NodeManager(Controller controller) {
        super(controller);
        String id = ConfigurationEntry.NODE_ID.getValue(controller);
        if (StringUtils.isBlank(id)) {
            id = IdGenerator.makeId();
            ConfigurationEntry.NODE_ID.setValue(controller, id);
            controller.saveConfig();
        }
        String nick = ConfigurationEntry.NICK.getValue(controller);
        if (StringUtils.isBlank(nick)) {
            nick = "node-" + id.substring(0, Math.min(6, id.length()));
        }
        mySelf = new Member(controller, new MemberInfo(nick, id));
    }

    // Life cycle *************************************************************

    /**
     * Opens the TCP listener on the first NET_PORT ("0" = any free port) and
     * starts the reconnect manager.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        String ports = ConfigurationEntry.NET_PORT.getValue(getController());
        int port = 0;
        if (StringUtils.isNotBlank(ports)) {
            try {
                port = Integer.parseInt(ports.split(",")[0].trim());
            } catch (NumberFormatException e) {
                logWarning("Bad NET_PORT '" + ports + "', using any free port");
            }
        }
        try {
            ServerSocket socket = new ServerSocket(port);
            serverSocket = socket;
            mySelf.getInfo().setConnectAddress(
                new InetSocketAddress(socket.getLocalPort()));
            Thread listener = new Thread(() -> acceptLoop(socket),
                "Listener (TCP) on port " + socket.getLocalPort());
            listener.setDaemon(true);
            listener.start();
            logInfo("Listening for incoming connections on port "
                + socket.getLocalPort());
        } catch (IOException e) {
            logSevere("Unable to open TCP port " + port + ": " + e);
        }
        started = true;
        loadServerNodes();
        getController().getReconnectManager().start();
    }

    public synchronized void shutdown() {
        started = false;
        ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logFiner(e);
            }
        }
        getController().getReconnectManager().shutdown();
        for (Member node : getConnectedNodes()) {
            node.shutdown();
        }
        logFine("Stopped");
    }

    public boolean isStarted() {
        return started;
    }

    /** @return the port of the TCP listener, -1 if none is open. */
    public int getListenPort() {
        ServerSocket socket = serverSocket;
        return socket != null ? socket.getLocalPort() : -1;
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket incoming = socket.accept();
                if (getController().isLanOnly()
                    && !isOnLANorConfiguredOnLAN(incoming.getInetAddress()))
                {
                    incoming.close();
                    continue;
                }
                NetworkUtil.setupSocket(incoming);
                acceptConnectionAsynchron(new SocketAcceptor(incoming));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    logWarning("Error while accepting: " + e);
                }
            }
        }
    }

    // Nodes ******************************************************************

    public Member getMySelf() {
        return mySelf;
    }

    public Member getNode(String id) {
        if (id == null) {
            return null;
        }
        return mySelf.getId().equals(id) ? mySelf : nodes.get(id);
    }

    /** @return the node of the info; it is added if unknown. */
    public Member addNode(MemberInfo info) {
        Member node = getNode(info.id);
        if (node != null) {
            return node;
        }
        MemberInfo copy = new MemberInfo(info.nick, info.id);
        InetSocketAddress address = info.getConnectAddress();
        if (address != null && address.getAddress() != null
            && !NetworkUtil.isNullIP(address.getAddress()))
        {
            copy.setConnectAddress(address);
        }
        Member created = new Member(getController(), copy);
        node = nodes.putIfAbsent(info.id, created);
        return node != null ? node : created;
    }

    public Collection<Member> getNodesAsCollection() {
        return Collections.unmodifiableCollection(nodes.values());
    }

    public Collection<Member> getConnectedNodes() {
        List<Member> connected = new ArrayList<Member>();
        for (Member node : nodes.values()) {
            if (node.isConnected()) {
                connected.add(node);
            }
        }
        return connected;
    }

    /** @return true if the node is listed in SERVER_NODES. */
    public boolean isServerNode(MemberInfo info) {
        return serverIds.contains(info.id);
    }

    /**
     * Reads SERVER_NODES (comma list of id@host:port) and adds them as known
     * nodes, so the reconnect manager connects to them.
     */
    public void loadServerNodes() {
        String value = ConfigurationEntry.SERVER_NODES.getValue(getController());
        if (StringUtils.isBlank(value)) {
            return;
        }
        for (String entry : value.split(",")) {
            entry = entry.trim();
            int at = entry.indexOf('@');
            int colon = entry.lastIndexOf(':');
            if (at <= 0 || colon < at) {
                logWarning("Bad SERVER_NODES entry: " + entry);
                continue;
            }
            String id = entry.substring(0, at);
            serverIds.add(id);
            if (id.equals(mySelf.getId())) {
                continue;
            }
            try {
                int port = Integer.parseInt(entry.substring(colon + 1));
                Member server = addNode(new MemberInfo(id, id));
                server.getInfo().setConnectAddress(new InetSocketAddress(
                    entry.substring(at + 1, colon), port));
            } catch (IllegalArgumentException e) {
                logWarning("Bad SERVER_NODES entry: " + entry);
            }
        }
    }

    public boolean isOnLANorConfiguredOnLAN(InetAddress address) {
        return address != null && NetworkUtil.isOnLAN(address);
    }

    // Connections ************************************************************

    public void acceptConnectionAsynchron(AbstractAcceptor acceptor) {
        getController().getIOProvider().startIO(acceptor);
    }

    /**
     * Binds an initialized connection (remote identity received) to its
     * member and completes the handshake.
     */
    public void acceptConnection(ConnectionHandler handler)
        throws ConnectionException
    {
        if (!started) {
            handler.shutdown();
            throw new ConnectionException("Node manager not started").with(handler);
        }
        Identity identity = handler.getIdentity();
        if (identity == null || identity.getMemberInfo() == null) {
            handler.shutdown();
            throw new ConnectionException("No identity from remote").with(handler);
        }
        MemberInfo info = identity.getMemberInfo();
        if (mySelf.getId().equals(info.id)) {
            handler.shutdown();
            throw new ConnectionException("Connected to myself").with(handler);
        }
        Member member = addNode(info);
        member.getInfo().nick = info.nick;
        member.setServer(identity.isServer());
        InetSocketAddress remote = handler.getRemoteAddress();
        if (!identity.isTunneled() && remote != null
            && remote.getAddress() != null && identity.getListenerPort() > 0)
        {
            member.getInfo().setConnectAddress(new InetSocketAddress(
                remote.getAddress(), identity.getListenerPort()));
        }

        if (!keepNew(member, handler)) {
            handler.shutdown();
            throw new ConnectionException("Already connected to "
                + member.getNick()).with(handler);
        }
        if (!handler.acceptIdentity(member)) {
            handler.shutdown();
            throw new ConnectionException("Identity not accepted by "
                + member.getNick()).with(handler);
        }
        synchronized (member) {
            if (!keepNew(member, handler)) {
                handler.shutdown();
                throw new ConnectionException("Already connected to "
                    + member.getNick()).with(handler);
            }
            member.setPeer(handler);
        }
        if (!handler.acceptHandshake() || !started) {
            handler.shutdown();
            member.disconnected(handler);
            throw new ConnectionException("Handshake with " + member.getNick()
                + " failed").with(handler);
        }
        logInfo("Connected to " + member.getNick() + " ("
            + (remote != null ? remote : "relayed") + "), encrypted: "
            + handler.isEncrypted() + ", via " + handler.getClass().getSimpleName());
        member.setAnnounced(true);
        fire(l -> l.nodeConnected(new NodeManagerEvent(this, member)));
    }

    /**
     * Decides between a node's connection and a new one (both nodes decide
     * alike): the one with the smaller key stays, the other is shut down.
     *
     * @return true if the new connection may go on
     */
    private static boolean keepNew(Member member, ConnectionHandler handler) {
        ConnectionHandler old = member.getPeer();
        if (old == null || old == handler || !old.isConnected()) {
            return true;
        }
        if (pairKey(old).compareTo(pairKey(handler)) <= 0) {
            return false;
        }
        old.shutdown();
        return true;
    }

    private static String pairKey(ConnectionHandler handler) {
        String a = String.valueOf(handler.getMyMagicId());
        String b = String.valueOf(handler.getRemoteMagicId());
        return a.compareTo(b) < 0 ? a + b : b + a;
    }

    /** Called by a member whose connection ended after nodeConnected. */
    public void nodeDisconnected(Member member) {
        logInfo("Disconnected from " + member.getNick());
        fire(l -> l.nodeDisconnected(new NodeManagerEvent(this, member)));
    }

    // Listeners **************************************************************

    public void addNodeManagerListener(NodeManagerListener listener) {
        listeners.add(listener);
    }

    public void removeNodeManagerListener(NodeManagerListener listener) {
        listeners.remove(listener);
    }

    private void fire(Consumer<NodeManagerListener> call) {
        for (NodeManagerListener listener : listeners) {
            if (listener.fireInEventDispatchThread()) {
                SwingUtilities.invokeLater(() -> call.accept(listener));
            } else {
                call.accept(listener);
            }
        }
    }

    public void addMessageListenerToAllNodes(Class<? extends Message> type,
        MessageListener listener)
    {
        messageListeners.computeIfAbsent(type,
            k -> new CopyOnWriteArrayList<MessageListener>()).add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        for (List<MessageListener> list : messageListeners.values()) {
            list.remove(listener);
        }
    }

    /**
     * Called by a member with each message it received: relays frames, then
     * informs the listeners of the message's class.
     */
    public void messageReceived(Member from, Message message) {
        if (message instanceof RelayedMessage) {
            handleRelayed(from, (RelayedMessage) message);
            return;
        }
        for (Map.Entry<Class<?>, List<MessageListener>> entry : messageListeners
            .entrySet())
        {
            if (!entry.getKey().isInstance(message)) {
                continue;
            }
            for (MessageListener listener : entry.getValue()) {
                if (listener.fireInEventDispatchThread()) {
                    SwingUtilities.invokeLater(() -> listener.handleMessage(
                        from, message));
                } else {
                    listener.handleMessage(from, message);
                }
            }
        }
    }

    // Relay ******************************************************************

    void addRelayedConnection(AbstractRelayedConnectionHandler handler) {
        relayed.put(relayKey(handler.getRemote(), handler.getConnectionId()),
            handler);
    }

    void removeRelayedConnection(AbstractRelayedConnectionHandler handler) {
        relayed.remove(relayKey(handler.getRemote(), handler.getConnectionId()),
            handler);
    }

    private static String relayKey(MemberInfo remote, long connectionId) {
        return remote.id + "/" + connectionId;
    }

    private void handleRelayed(Member from, RelayedMessage message) {
        if (message.destination == null || message.source == null) {
            return;
        }
        if (!mySelf.getInfo().equals(message.destination)) {
            forward(from, message);
            return;
        }
        String key = relayKey(message.source, message.connectionId);
        switch (message.type) {
            case OPEN :
                if (!ConfigurationEntry.NET_USE_RELAYED_CONNECTIONS
                    .getValueBoolean(getController()))
                {
                    from.sendMessagesAsynchron(new RelayedMessage(
                        RelayedMessage.Type.CLOSE, mySelf.getInfo(),
                        message.source, message.connectionId, null));
                    break;
                }
                AbstractRelayedConnectionHandler handler = getController()
                    .getIOProvider().getConnectionHandlerFactory()
                    .createRelayedConnectionHandler(message.source,
                        message.connectionId, from);
                getController().getIOProvider().startIO(() -> {
                    try {
                        handler.init();
                        acceptConnection(handler);
                    } catch (ConnectionException e) {
                        logFine("Relayed connection from "
                            + message.source.nick + " failed: " + e.getMessage());
                        handler.shutdown();
                    }
                });
                break;
            case DATA :
                AbstractRelayedConnectionHandler target = relayed.get(key);
                if (target != null) {
                    target.receivedFrame(message.payload);
                } else {
                    from.sendMessagesAsynchron(new RelayedMessage(
                        RelayedMessage.Type.CLOSE, mySelf.getInfo(),
                        message.source, message.connectionId, null));
                }
                break;
            case CLOSE :
                AbstractRelayedConnectionHandler closed = relayed.get(key);
                if (closed != null) {
                    closed.remoteClosed();
                }
                break;
            default :
                break;
        }
    }

    /** A server node forwards frames between two of its connected nodes. */
    private void forward(Member from, RelayedMessage message) {
        if (!ConfigurationEntry.IS_SERVER.getValueBoolean(getController())) {
            logFine("Not a server, dropping " + message);
            return;
        }
        Member target = getNode(message.destination.id);
        if (target != null && target.isConnected() && target != mySelf) {
            target.sendMessagesAsynchron(message);
        } else if (message.type != RelayedMessage.Type.CLOSE) {
            from.sendMessagesAsynchron(new RelayedMessage(
                RelayedMessage.Type.CLOSE, message.destination, message.source,
                message.connectionId, null));
        }
    }

    // Incoming TCP ***********************************************************

    private class SocketAcceptor extends AbstractAcceptor {
        private final Socket socket;

        private SocketAcceptor(Socket socket) {
            super(NodeManager.this.getController());
            this.socket = socket;
        }

        @Override
        public String getConnectionInfo() {
            return String.valueOf(socket.getRemoteSocketAddress());
        }

        @Override
        protected void accept() throws ConnectionException {
            acceptConnection(getController().getIOProvider()
                .getConnectionHandlerFactory()
                .createAndInitSocketConnectionHandler(socket, false));
        }

        @Override
        protected void shutdown() {
            try {
                socket.close();
            } catch (IOException e) {
                logFiner(e);
            }
        }
    }
}
