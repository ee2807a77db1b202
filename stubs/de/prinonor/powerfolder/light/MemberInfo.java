// Stand-in for the host program's MemberInfo: the serializable description of a node (nick, id, connect address).
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Objects;

public class MemberInfo implements Serializable {
    private static final long serialVersionUID = 100L;

    public String nick;
    public String id;
    private volatile InetSocketAddress connectAddress;

    public MemberInfo(String nick, String id) {
        this.nick = nick;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public InetSocketAddress getConnectAddress() {
        return connectAddress;
    }

    public void setConnectAddress(InetSocketAddress connectAddress) {
        this.connectAddress = connectAddress;
    }

    /**
     * @param create
     *            add the node to the node manager if it is not known yet
     * @return the node of this info, or null if unknown and not created
     */
    public Member getNode(Controller controller, boolean create) {
        if (create) {
            return controller.getNodeManager().addNode(this);
        }
        return controller.getNodeManager().getNode(id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MemberInfo && Objects.equals(id, ((MemberInfo) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return nick + " (" + id + ")";
    }
}
