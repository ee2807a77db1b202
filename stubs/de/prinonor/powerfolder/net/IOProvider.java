// Stand-in for the host program's IOProvider: the current connection handler factory, IO threads and the keepalive check.
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class IOProvider extends PFComponent {

    static final long KEEPALIVE_TIMEOUT_MS = 5 * 60 * 1000L;
    private static final long CHECK_PERIOD_MS = 30 * 1000L;

    private volatile ConnectionHandlerFactory factory;
    private final Set<ConnectionHandler> keepAliveChecks = ConcurrentHashMap.newKeySet();
    private final Runnable keepAliveCheck = this::checkKeepAlive;
    private final AtomicInteger ioThreads = new AtomicInteger();
    private boolean checkScheduled;

    public IOProvider(Controller controller) {
        super(controller);
    }

    public synchronized ConnectionHandlerFactory getConnectionHandlerFactory() {
        if (factory == null) {
            factory = new ConnectionHandlerFactory(getController());
        }
        return factory;
    }

    public synchronized void setConnectionHandlerFactory(
        ConnectionHandlerFactory factory)
    {
        this.factory = factory;
        logFine("Connection handler factory: "
            + (factory != null ? factory.getClass().getSimpleName() : null));
    }

    /** Runs the task on a new thread. */
    public void startIO(Runnable task) {
        // Connections wait for a running Controller.start(), so they use the factory a plug-in
        // installs there.
        Thread thread = new Thread(() -> {
            getController().waitForStart();
            task.run();
        }, "IO-" + ioThreads.incrementAndGet());
        thread.setDaemon(true);
        thread.start();
    }

    public void startKeepAliveCheck(ConnectionHandler handler) {
        keepAliveChecks.add(handler);
        synchronized (this) {
            if (!checkScheduled) {
                checkScheduled = true;
                getController().scheduleAndRepeat(keepAliveCheck,
                    CHECK_PERIOD_MS, CHECK_PERIOD_MS);
            }
        }
    }

    public void removeKeepAliveCheck(ConnectionHandler handler) {
        keepAliveChecks.remove(handler);
    }

    /** Shuts down connections that received nothing for 5 minutes. */
    private void checkKeepAlive() {
        long now = System.currentTimeMillis();
        for (ConnectionHandler handler : keepAliveChecks) {
            if (!handler.isConnected()) {
                keepAliveChecks.remove(handler);
                continue;
            }
            Date last = handler.getLastKeepaliveMessageTime();
            if (last != null && now - last.getTime() > KEEPALIVE_TIMEOUT_MS) {
                logWarning("No keepalive from " + handler + " since " + last
                    + ", disconnecting");
                keepAliveChecks.remove(handler);
                handler.shutdown();
            }
        }
    }
}
