// Stand-in for the host program's acceptor: sets up one incoming connection on an IO thread, then hands it to the NodeManager.
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

public abstract class AbstractAcceptor extends PFComponent implements Runnable {

    protected AbstractAcceptor(Controller controller) {
        super(controller);
    }

    /** @return a description of the incoming connection, for logging. */
    public abstract String getConnectionInfo();

    /** Builds the connection handler and calls acceptConnection with it. */
    protected abstract void accept() throws ConnectionException;

    /** Releases the incoming connection after a failure. */
    protected abstract void shutdown();

    protected void acceptConnection(ConnectionHandler handler)
        throws ConnectionException
    {
        getController().getNodeManager().acceptConnection(handler);
    }

    @Override
    public void run() {
        try {
            accept();
        } catch (ConnectionException e) {
            logFine("Unable to accept connection " + getConnectionInfo() + ": "
                + e.getMessage());
            shutdown();
        } catch (RuntimeException e) {
            logSevere("Error while accepting connection " + getConnectionInfo(),
                e);
            shutdown();
        }
    }
}
