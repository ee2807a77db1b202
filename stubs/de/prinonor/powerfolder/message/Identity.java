// Stand-in for the host program's Identity message: the first frame of a connection, telling who the sender is.
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.net.ConnectionHandler;

public class Identity extends Message {
    private static final long serialVersionUID = 100L;

    private final MemberInfo memberInfo;
    private final String magicId;
    private final boolean supportsEncryption;
    private final boolean tunneled;
    private final Boolean useCompressedStream;
    private final int listenerPort;
    private final boolean server;
    private final long timeMillis;

    /**
     * @param supportsEncryption
     *            the sender can encrypt the connection
     * @param tunneled
     *            the connection is relayed or tunneled, not a direct socket
     * @param handler
     *            the connection this identity is sent over; compression is
     *            used when it is not on the LAN
     */
    public Identity(Controller controller, MemberInfo member, String magicId,
        boolean supportsEncryption, boolean tunneled, ConnectionHandler handler)
    {
        this.memberInfo = member;
        this.magicId = magicId;
        this.supportsEncryption = supportsEncryption;
        this.tunneled = tunneled;
        this.useCompressedStream = handler != null && !handler.isOnLAN();
        this.listenerPort = controller.getNodeManager() != null
            ? controller.getNodeManager().getListenPort()
            : -1;
        this.server = ConfigurationEntry.IS_SERVER.getValueBoolean(controller);
        this.timeMillis = System.currentTimeMillis();
    }

    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    public String getNick() {
        return memberInfo != null ? memberInfo.nick : null;
    }

    public String getMagicId() {
        return magicId;
    }

    public boolean isSupportsEncryption() {
        return supportsEncryption;
    }

    public boolean isTunneled() {
        return tunneled;
    }

    public Boolean isUseCompressedStream() {
        return useCompressedStream;
    }

    /**
     * @return the sender's TCP listener port, or a value <= 0 if it has none.
     */
    public int getListenerPort() {
        return listenerPort;
    }

    public boolean isServer() {
        return server;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    @Override
    public String toString() {
        return "Identity: " + memberInfo + (server ? " (server)" : "");
    }
}
