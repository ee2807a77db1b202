// Stand-in for the host program's wait helper: polls in small sleeps until a timeout.
package de.prinonor.powerfolder.util;

public class Waiter {

    private static final long STEP_MS = 100;
    private final long timeoutAt;

    public Waiter(long timeoutMs) {
        this.timeoutAt = System.currentTimeMillis() + timeoutMs;
    }

    public boolean isTimeout() {
        return System.currentTimeMillis() >= timeoutAt;
    }

    /**
     * Sleeps a short while (never past the timeout). An interrupt ends the wait at once.
     */
    public void waitABit() {
        long left = timeoutAt - System.currentTimeMillis();
        if (left <= 0) {
            return;
        }
        try {
            Thread.sleep(Math.min(STEP_MS, left));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
