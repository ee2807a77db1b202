// Stand-in for the host program's invitation handler: told about folder invitations received.
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.message.Invitation;

public interface InvitationHandler {

    void gotInvitation(Invitation invitation);
}
