// Stand-in for the host program's worker: construct() runs on its own thread, then finished() on the Swing thread.
package de.prinonor.powerfolder.ui.util;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public abstract class SwingWorker {

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile Object value;

    /**
     * Runs on the worker thread.
     *
     * @return the result, later returned by {@link #get()}.
     */
    public abstract Object construct();

    /**
     * Runs on the event dispatch thread after {@link #construct()} has returned.
     */
    public void finished() {
    }

    /**
     * Starts construct() on a new thread.
     */
    public void start() {
        Thread thread = new Thread(() -> {
            try {
                value = construct();
            } catch (RuntimeException e) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Worker failed", e);
            } finally {
                done.countDown();
                SwingUtilities.invokeLater(this::finished);
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * @return the value returned by construct(), waiting for it if still running; null if it
     *         failed or the wait was interrupted.
     */
    public Object get() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return value;
    }
}
