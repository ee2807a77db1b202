// Stand-in for the host program's node manager adapter: empty implementations to override.
package de.prinonor.powerfolder.event;

public class NodeManagerAdapter implements NodeManagerListener {

    public NodeManagerAdapter() {
    }

    @Override
    public void nodeConnected(NodeManagerEvent e) {
    }

    @Override
    public void nodeDisconnected(NodeManagerEvent e) {
    }

    @Override
    public void friendAdded(NodeManagerEvent e) {
    }

    @Override
    public void friendRemoved(NodeManagerEvent e) {
    }

    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }
}
