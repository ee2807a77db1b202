// Stand-in for the host program's node manager event: the node concerned.
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.net.NodeManager;

import java.util.EventObject;

public class NodeManagerEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient Member node;

    public NodeManagerEvent(NodeManager source, Member node) {
        super(source != null ? source : node);
        this.node = node;
    }

    public NodeManager getNodeManager() {
        return source instanceof NodeManager ? (NodeManager) source : null;
    }

    public Member getNode() {
        return node;
    }
}
