// Stand-in for the host program's relayed message: a connection frame carried through a server node.
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.light.MemberInfo;

public class RelayedMessage extends Message {
    private static final long serialVersionUID = 100L;

    public enum Type {
        /** Ask the destination to open a relayed connection. */
        OPEN,
        /** One frame of the relayed connection. */
        DATA,
        /** The relayed connection is closed (or could not be opened). */
        CLOSE
    }

    public final Type type;
    public final MemberInfo source;
    public final MemberInfo destination;
    public final long connectionId;
    public final byte[] payload;

    public RelayedMessage(Type type, MemberInfo source, MemberInfo destination,
        long connectionId, byte[] payload)
    {
        this.type = type;
        this.source = source;
        this.destination = destination;
        this.connectionId = connectionId;
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "RelayedMessage " + type + " #" + connectionId + " " + source
            + " -> " + destination
            + (payload != null ? " (" + payload.length + " bytes)" : "");
    }
}
