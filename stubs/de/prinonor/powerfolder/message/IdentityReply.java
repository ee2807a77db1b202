// Stand-in for the host program's IdentityReply message: a node's answer to the Identity it received.
package de.prinonor.powerfolder.message;

public class IdentityReply extends Message {
    private static final long serialVersionUID = 100L;

    public boolean accepted;

    private IdentityReply(boolean accepted) {
        this.accepted = accepted;
    }

    public static IdentityReply accept() {
        return new IdentityReply(true);
    }

    @Override
    public String toString() {
        return "IdentityReply: " + (accepted ? "accepted" : "rejected");
    }
}
