// Stand-in for the host program's ReconnectManager: every 2 s connects to the CONNECT_TO addresses and known nodes that are not connected.
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.StringUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReconnectManager extends PFComponent {

    private static final long FIRST_RUN_MS = 1000;
    private static final long PERIOD_MS = 2000;

    private final Runnable task = this::reconnect;
    /** The targets (address or node id) with an attempt under way. */
    private final Set<String> inProgress = ConcurrentHashMap.newKeySet();
    private volatile boolean started;

    public ReconnectManager(Controller controller) {
        super(controller);
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        getController().scheduleAndRepeat(task, FIRST_RUN_MS, PERIOD_MS);
        logFine("Started");
    }

    public synchronized void shutdown() {
        if (!started) {
            return;
        }
        started = false;
        getController().removeScheduled(task);
        logFine("Stopped");
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Starts an attempt to every CONNECT_TO address and every known node with
     * a connect address that is not connected.
     */
    public void buildReconnectionQueue() {
        NodeManager nodeManager = getController().getNodeManager();
        List<InetSocketAddress> connected = new ArrayList<InetSocketAddress>();
        for (Member node : nodeManager.getConnectedNodes()) {
            connected.add(node.getInfo().getConnectAddress());
            connected.add(node.getPeer() != null ? node.getPeer()
                .getRemoteAddress() : null);
        }
        for (InetSocketAddress address : configuredAddresses()) {
            if (!connected.contains(address)) {
                connect(address.toString(), () -> getController()
                    .getIOProvider().getConnectionHandlerFactory()
                    .tryToConnect(address));
            }
        }
        for (Member node : nodeManager.getNodesAsCollection()) {
            InetSocketAddress address = node.getInfo().getConnectAddress();
            if (!node.isConnected() && address != null
                && !connected.contains(address))
            {
                connectNow(node);
            }
        }
    }

    /** Starts one attempt to the node now (if none is under way). */
    public void connectNow(Member node) {
        // Keyed like a CONNECT_TO attempt, so one address is never tried twice at once.
        InetSocketAddress address = node.getInfo().getConnectAddress();
        connect(address != null ? address.toString() : node.getId(), () -> getController().getIOProvider()
            .getConnectionHandlerFactory().tryToConnect(node.getInfo()));
    }

    private List<InetSocketAddress> configuredAddresses() {
        List<InetSocketAddress> addresses = new ArrayList<InetSocketAddress>();
        String value = ConfigurationEntry.CONNECT_TO.getValue(getController());
        if (StringUtils.isBlank(value)) {
            return addresses;
        }
        for (String entry : value.split(",")) {
            entry = entry.trim();
            int colon = entry.lastIndexOf(':');
            try {
                addresses.add(new InetSocketAddress(entry.substring(0, colon),
                    Integer.parseInt(entry.substring(colon + 1))));
            } catch (RuntimeException e) {
                logWarning("Bad CONNECT_TO entry: '" + entry + "'");
            }
        }
        return addresses;
    }

    private interface Attempt {
        ConnectionHandler connect() throws ConnectionException;
    }

    private void connect(String target, Attempt attempt) {
        if (!inProgress.add(target)) {
            return;
        }
        getController().getIOProvider().startIO(() -> {
            try {
                ConnectionHandler handler = attempt.connect();
                getController().getNodeManager().acceptConnection(handler);
            } catch (ConnectionException e) {
                logFiner("Unable to connect to " + target + ": " + e.getMessage());
            } finally {
                inProgress.remove(target);
            }
        });
    }

    private void reconnect() {
        if (started && getController().getNodeManager().isStarted()) {
            buildReconnectionQueue();
        }
    }
}
