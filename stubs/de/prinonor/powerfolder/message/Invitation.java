// Stand-in for the host program's folder invitation message: only the type is used here (InvitationHandler).
package de.prinonor.powerfolder.message;

public class Invitation extends Message {
    private static final long serialVersionUID = 100L;
}
