// Stand-in for the host program's plain (unencrypted) TCP connection handler, made by the default ConnectionHandlerFactory.
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;

import java.net.Socket;

public class PlainSocketConnectionHandler extends AbstractSocketConnectionHandler {

    public PlainSocketConnectionHandler(Controller controller, Socket socket) {
        super(controller, socket);
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }
}
