/*
 * Accepts incoming UDT connections on one port and hands each one to the node manager for an
 * asynchronous handshake. start() opens the server socket unless it is already open, then launches
 * a low-priority thread running AcceptLoop. The loop blocks in accept, drops peers outside the LAN
 * when the controller is LAN-only, and wraps every other socket in a UdtAcceptor. The acceptor
 * builds a UDT connection handler through the IO provider's connection handler factory, or closes
 * the socket on shutdown. stop() clears the running flag, interrupts the thread and closes the
 * socket, so a blocked accept fails and the loop ends.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.net.AbstractAcceptor;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.net.UDTSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Listener for incoming UDT connections on a port. Accepted connections are
 * initialized with help of the IO provider.
 */
public class UdtConnectionListener extends PFComponent {

    /**
     * Volatile so the accept thread sees the write from stop() without locking; checked on every
     * loop pass and again when an IOException occurs.
     */
    private volatile boolean running;
    private Thread listenerThread;
    private UDTSocket serverSocket;
    /**
     * Requested port; a negative constructor argument is replaced by 1337.
     */
    private int port;
    /**
     * Host name or address to bind to; when null or blank, the socket binds to the wildcard
     * address.
     */
    private String bindAddress;

    /**
     * Creates a connection listener for the given controller.
     * 
     * @param controller
     * @param port
     *            the port to listen on, or a negative value for the default
     *            port
     * @param bindAddress
     */
    public UdtConnectionListener(Controller controller, int port,
        String bindAddress)
    {
        super(controller);
        // Example: -1 becomes 1337, while 0 is kept and passed to bind unchanged.
        if (port < 0) {
            this.port = 1337;
        } else {
            this.port = port;
        }
        this.bindAddress = bindAddress;
    }

    /**
     * Opens the server socket if needed and starts the accept thread.
     * 
     * @throws ConnectionException
     *             if the socket could not be opened
     */
    public void start() throws ConnectionException {
        // On the default port the broadcast manager is shut down first, because, as the log
        // message says, it would conflict on the same UDP port.
        if (port == 1337) {
            logFine("Shutting down broadcast manager to avoid conflict on UDP port "
                + port);
            if (getController().getBroadcastManager() != null) {
                getController().getBroadcastManager().shutdown();
            }
        }
        // Allow quick restart
        if (!isSocketOpen()) {
            // A socket still open from an earlier start is reused instead of being bound again.
            openSocket();
        }
        // running must be true before the thread starts, or AcceptLoop would leave its loop at
        // once.
        running = true;
        listenerThread = new Thread(new AcceptLoop(), "Listener (UDT) on port "
            + port);
        // Lowest priority
        listenerThread.setPriority(Thread.MIN_PRIORITY);
        listenerThread.start();
    }

    /**
     * Tells the accept thread to stop.
     */
    public void stop() {
        // The flag is cleared before the socket is closed, so AcceptLoop treats the resulting
        // IOException as a normal stop instead of logging it as severe.
        running = false;
        if (listenerThread != null) {
            listenerThread.interrupt();
        }
        if (serverSocket != null) {
            try {
                // Closing the socket releases a thread blocked in accept, which the interrupt
                // alone may not do.
                serverSocket.close();
            } catch (IOException e) {
                logFiner(e.toString());
            }
        }
        logFine("Stopped");
    }

    /**
     * @return the local port used for listening.
     */
    public int getLocalPort() {
        // Once a socket exists, this reports the port it is bound to; otherwise it reports the
        // configured port.
        return serverSocket != null
            ? serverSocket.getLocalAddress().getPort()
            : port;
    }

    public InetSocketAddress getLocalAddress() {
        return serverSocket != null ? serverSocket.getLocalAddress() : null;
    }

    private void openSocket() throws ConnectionException {
        try {
            logFine("Opening UDT socket for incoming connections on port "
                + port);

            InetAddress bindA = null;
            // An address that cannot be resolved is logged and replaced by null, so start still
            // binds to the wildcard address instead of failing.
            if (bindAddress != null && !StringUtils.isBlank(bindAddress)) {
                try {
                    bindA = InetAddress.getByName(bindAddress);
                } catch (UnknownHostException e) {
                    logInfo("Bad BIND address: " + bindAddress);
                    bindA = null;
                }
            }

            // With a null address, InetSocketAddress stands for the wildcard address.
            InetSocketAddress isa = new InetSocketAddress(
                bindA, port);
            serverSocket = new UDTSocket();
            serverSocket.bind(isa);
            serverSocket.listen(100);
        } catch (IOException e) {
            // Any IOException from creating, binding or listening becomes a ConnectionException
            // with a translated message naming the port.
            throw new ConnectionException(Translation.get(
                "dialog.unable_to_open_port", port + ""), e);
        }
        logInfo("Listening for incoming UDT connections on port " + port);
    }

    private boolean isSocketOpen() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    /**
     * The accept loop.
     */
    private class AcceptLoop implements Runnable {
        @Override
        public void run() {
            // Each pass handles at most one incoming connection; the loop ends on interrupt, on a
            // cleared running flag or on the returns below.
            while (!Thread.currentThread().isInterrupted() && running) {
                try {
                    if (isFiner()) {
                        logFiner("Listening for new connections on "
                            + serverSocket);
                    }
                    UDTSocket socket = serverSocket.accept();
                    boolean accepted = true;
                    // In LAN-only mode the remote IP must be on the LAN or configured as LAN;
                    // otherwise the socket is closed and the loop waits for the next one.
                    if (getController().isLanOnly()) {
                        accepted = getController().getNodeManager()
                            .isOnLANorConfiguredOnLAN(
                                socket.getRemoteAddress().getAddress());
                    }
                    if (!accepted) {
                        // Ignoring, not on LAN
                        socket.close();
                        continue;
                    }
                    if (isFiner()) {
                        logFiner("Incoming connection from: "
                            + socket.getRemoteAddress().getAddress() + ":"
                            + socket.getRemoteAddress().getPort());
                    }

                    // Create acceptor, which performs the handshake
                    getController().getNodeManager().acceptConnectionAsynchron(
                        new UdtAcceptor(socket));

                } catch (SocketException e) {
                    // Socket has been closed
                    logFine("Socket on port " + port + " closed");
                    // A SocketException is taken as the server socket being closed and ends the
                    // thread, whatever the running flag says.
                    return;
                } catch (IOException e) {
                    // If still running. but exception appeared.
                    // This is a problem
                    if (running) {
                        // While still running, other IO errors are logged and accepting goes on;
                        // after stop() the same error just ends the thread.
                        logSevere("Exception while accepting socket: " + e, e);
                        continue;
                    } else {
                        // running flag could be set false just recently.
                        logFine("Socket on port " + port + " closed");
                    }
                    return;
                } catch (RuntimeException e) {
                    // Runtime errors are logged and the loop keeps accepting.
                    logSevere("Exception while accepting socket: " + e, e);
                }
            }
        }
    }

    /**
     * Helper class to allow asynchron accepting of sockets
     * 
     */
    private class UdtAcceptor extends AbstractAcceptor {
        /**
         * The acceptor owns this socket until it is handed to a connection handler or closed in
         * shutdown().
         */
        private UDTSocket socket;

        private UdtAcceptor(UDTSocket socket) {
            super(UdtConnectionListener.this.getController());
            Reject.ifNull(socket, "Socket is null");
            this.socket = socket;
        }

        /**
         * @return the remote address of the socket, for logging.
         */
        @Override
        public String getConnectionInfo() {
            return socket.getRemoteAddress().toString();
        }

        @Override
        protected void accept() throws ConnectionException {
            if (isFiner()) {
                logFiner("Accepting UDT connection: " + socket);
            }
            // The factory creates and initializes the UDT connection handler;
            // AbstractAcceptor.acceptConnection then takes over the result.
            acceptConnection(getController().getIOProvider()
                .getConnectionHandlerFactory()
                .createAndInitUDTSocketConnectionHandler(socket));
        }

        @Override
        protected void shutdown() {
            // Close failures are only logged at finer level, so shutdown never throws.
            try {
                socket.close();
            } catch (IOException e) {
                logFiner("Unable to close socket from acceptor", e);
            }
        }
    }
}
