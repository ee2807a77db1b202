// Stand-in for the host program's Member: a known node, its current connection (peer) and its messages.
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.util.logging.Loggable;

public class Member extends Loggable {

    private final Controller controller;
    private final MemberInfo info;
    private volatile ConnectionHandler peer;
    private volatile boolean server;
    private volatile boolean announced;

    public Member(Controller controller, MemberInfo info) {
        this.controller = controller;
        this.info = info;
    }

    public MemberInfo getInfo() {
        return info;
    }

    public String getId() {
        return info.id;
    }

    public String getNick() {
        return info.nick;
    }

    public ConnectionHandler getPeer() {
        return peer;
    }

    /** Set by the NodeManager when a connection to this node is accepted. */
    public void setPeer(ConnectionHandler peer) {
        this.peer = peer;
    }

    public boolean isConnected() {
        ConnectionHandler p = peer;
        return p != null && p.isConnected();
    }

    /** @return true if listed in SERVER_NODES or its identity says so. */
    public boolean isServer() {
        return server || controller.getNodeManager().isServerNode(info);
    }

    public void setServer(boolean server) {
        this.server = server;
    }

    public boolean isMySelf() {
        return this == controller.getNodeManager().getMySelf();
    }

    public boolean hasJoinedAnyFolder() {
        for (Folder folder : controller.getFolderRepository().getFolders()) {
            for (Member member : folder.getMembersAsCollection()) {
                if (member == this) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Closes the connection to this node. */
    public void shutdown() {
        ConnectionHandler p = peer;
        if (p != null) {
            p.shutdown();
        }
        disconnected(p);
    }

    /** Called by a connection handler that has shut down. */
    public void disconnected(ConnectionHandler handler) {
        synchronized (this) {
            if (handler != peer) {
                return;
            }
            peer = null;
            if (!announced) {
                return;
            }
            announced = false;
        }
        controller.getNodeManager().nodeDisconnected(this);
    }

    /** Set by the NodeManager once nodeConnected was fired. */
    public void setAnnounced(boolean announced) {
        this.announced = announced;
    }

    /**
     * A message from this node: fatal problems end the connection, the rest
     * goes to the message listeners of the NodeManager.
     */
    public void handleMessage(Message message, ConnectionHandler from) {
        if (message instanceof Problem) {
            Problem problem = (Problem) message;
            logWarning("Problem from " + getNick() + ": " + problem.message);
            if (problem.fatal) {
                shutdown();
                return;
            }
        }
        controller.getNodeManager().messageReceived(this, message);
    }

    /** Lets the reconnect manager try to connect to this node now. */
    public void markForImmediateConnect() {
        if (!isConnected() && !isMySelf()) {
            controller.getReconnectManager().connectNow(this);
        }
    }

    public void sendMessagesAsynchron(Message... messages) {
        ConnectionHandler p = peer;
        if (p == null) {
            logFine("Not connected to " + getNick() + ", dropping "
                + messages.length + " message(s)");
            return;
        }
        p.sendMessagesAsynchron(messages);
    }

    @Override
    public String toString() {
        return "Member '" + getNick() + "' (" + getId() + ")"
            + (isConnected() ? " connected" : "");
    }
}
