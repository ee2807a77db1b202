// Stand-in for the host program's plain (unencrypted) TCP connection handler, made by the default ConnectionHandlerFactory.
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.message.Identity;

import java.net.Socket;

public class PlainSocketConnectionHandler extends AbstractSocketConnectionHandler {

    public PlainSocketConnectionHandler(Controller controller, Socket socket) {
        super(controller, socket);
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    /** Tells the peer that this connection can't be encrypted. */
    @Override
    protected Identity createOwnIdentity() {
        return new Identity(getController(), getController().getMySelf()
            .getInfo(), getMyMagicId(), false, false, this);
    }
}
