// Stand-in for the host program's node manager listener: nodes connecting/disconnecting, friends.
package de.prinonor.powerfolder.event;

public interface NodeManagerListener {

    void nodeConnected(NodeManagerEvent e);

    void nodeDisconnected(NodeManagerEvent e);

    void friendAdded(NodeManagerEvent e);

    void friendRemoved(NodeManagerEvent e);

    boolean fireInEventDispatchThread();
}
