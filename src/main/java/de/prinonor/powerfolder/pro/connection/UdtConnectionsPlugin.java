/*
 * Opens UDT connection listeners when the plugin starts and stops them all when it stops.
 * Depending on configuration it binds either one random port per bind address or every
 * comma-separated port in NET_PORT on every bind address, falling back to no bind address when
 * binding fails. Listeners that start are kept in a shared list, and the first one's local address
 * is published as this node's connect address; failures are only logged.
 */
package de.prinonor.powerfolder.pro.connection;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.net.ConnectionException;
import de.prinonor.powerfolder.plugin.AbstractPFPlugin;
import de.prinonor.powerfolder.util.Translation;

import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plugin to allow connects to/from UDT.
 */
public class UdtConnectionsPlugin extends AbstractPFPlugin {

    /**
     * Copy-on-write, so stop can iterate while other code adds listeners without a
     * ConcurrentModificationException.
     */
    private List<UdtConnectionListener> udtListeners = new CopyOnWriteArrayList<UdtConnectionListener>();

    public UdtConnectionsPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return Translation.get("exp.udt_connections.name");
    }

    @Override
    public String getDescription() {
        return Translation.get("exp.udt_connections.description");
    }

    public static UdtConnectionsPlugin getInstance(Controller controller) {
        return (UdtConnectionsPlugin) findPluginByClass(controller,
            UdtConnectionsPlugin.class);
    }

    @Override
    public void start() {
        openListeners();
    }

    @Override
    public void stop() {
        // Each listener is stopped before the list is cleared, so no started listener is
        // forgotten.
        for (UdtConnectionListener udtConnectionListener : udtListeners) {
            udtConnectionListener.stop();
        }
        udtListeners.clear();
    }

    /**
     * Opens the connection listeners on the configured ports and bind
     * addresses.
     * 
     * @return true on success
     */
    private boolean openListeners() {
        // With a random port configured, NET_PORT is ignored.
        if (ConfigurationEntry.NET_BIND_RANDOM_PORT
            .getValueBoolean(getController()))
        {
            openRandomPortListener();
        } else {
            String portString = ConfigurationEntry.NET_PORT
                .getValue(getController());
            // A port of "0" disables listening entirely and counts as success.
            if ("0".equals(portString)) {
                logWarning("Not opening connection listener. (port=0)");
                return true;
            }
            // A missing port is treated as "-1", the same value openRandomPortListener passes for
            // a random port.
            if (portString == null) {
                portString = "-1";
            }

            // Tokens are split on commas only. Example: "7000, 7001" gives "7000" and " 7001"; the
            // second fails Integer.parseInt because of the space and is only logged.
            StringTokenizer tokenizer = new StringTokenizer(portString, ",");
            while (tokenizer.hasMoreElements()) {
                String next = tokenizer.nextToken();
                try {
                    int portNumber = Integer.parseInt(next);

                    // Every port is bound on every configured address, so two ports and two
                    // addresses attempt four listeners.
                    String[] addresses = ConfigurationEntry.NET_BIND_ADDRESS
                        .getValueArray(getController());
                    for (String address : addresses) {
                        boolean ok = bindListener(address, portNumber);
                        // Only the bind that makes the list size exactly 1 publishes an address,
                        // so the first successful listener stays the advertised one.
                        if (ok && udtListeners.size() == 1) {
                            // Signal listening port
                            getController().getMySelf().getInfo()
                                .setConnectAddress(
                                    udtListeners.get(0).getLocalAddress());
                        }

                        if (!ok) {
                            logSevere("Couldn't bind to UDT port "
                                + portNumber);
                        }
                    }

                } catch (NumberFormatException e) {
                    logFine("Unable to read listener port ('" + next
                        + "') from config");
                }
            }

            // Logged only when no listener could be opened for any port or address.
            if (udtListeners.isEmpty()) {
                logSevere("Couldn't bind to UDT ports: " + portString);
            }
        }
        // Every path returns true; failures appear only in the log.
        return true;
    }

    private void openRandomPortListener() {
        String[] bindAddresses = ConfigurationEntry.NET_BIND_ADDRESS
            .getValueArray(getController());
        for (String address : bindAddresses) {
            // Port -1 is passed for every address; each successful bind republishes the address of
            // the first listener in the list.
            boolean ok = bindListener(address, -1);
            if (ok && !udtListeners.isEmpty()) {
                getController().getNodeManager().getMySelf().getInfo()
                    .setConnectAddress(udtListeners.get(0).getLocalAddress());
            } else {
                logSevere("failed to open random UDT port!!!");
            }
        }
    }

    private boolean bindListener(String hostname, int portNumber) {
        // At most two attempts: a failure with a hostname retries once with hostname null, and a
        // failure without one returns false.
        while (true) {
            try {
                UdtConnectionListener listener = new UdtConnectionListener(
                    getController(), portNumber, hostname);
                listener.start();
                // Added only after start succeeded, so the list holds running listeners.
                udtListeners.add(listener);
                return true;
            } catch (ConnectionException e) {
                if (hostname != null) {
                    logSevere("This could've been caused by a binding error"
                        + " on the interface... Retrying without binding");
                    hostname = null;
                } else {
                    return false;
                }
            }
        }
    }
}
