// Stand-in for the host program's device-to-device socket handler: here the same plain framing as a TCP node connection.
package de.prinonor.powerfolder.d2d;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.net.AbstractSocketConnectionHandler;

import java.net.Socket;

public class D2DSocketConnectionHandler extends AbstractSocketConnectionHandler {

    public D2DSocketConnectionHandler(Controller controller, Socket socket) {
        super(controller, socket);
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }
}
