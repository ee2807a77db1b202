// Stand-in for the host program's logging base: logs through java.util.logging with the class name.
package de.prinonor.powerfolder.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Loggable {

    private transient Logger logger;

    public Loggable() {
    }

    private Logger logger() {
        if (logger == null) {
            logger = Logger.getLogger(getClass().getName());
        }
        return logger;
    }

    public boolean isFine() {
        return logger().isLoggable(Level.FINE);
    }

    public boolean isFiner() {
        return logger().isLoggable(Level.FINER);
    }

    public boolean isInfo() {
        return logger().isLoggable(Level.INFO);
    }

    public boolean isWarning() {
        return logger().isLoggable(Level.WARNING);
    }

    public void logFine(String message) {
        logger().fine(message);
    }

    public void logFine(String message, Throwable t) {
        logger().log(Level.FINE, message, t);
    }

    public void logFiner(String message) {
        logger().finer(message);
    }

    public void logFiner(Throwable t) {
        logger().log(Level.FINER, String.valueOf(t), t);
    }

    public void logFiner(String message, Throwable t) {
        logger().log(Level.FINER, message, t);
    }

    public void logInfo(String message) {
        logger().info(message);
    }

    public void logWarning(String message) {
        logger().warning(message);
    }

    public void logWarning(String message, Throwable t) {
        logger().log(Level.WARNING, message, t);
    }

    public void logSevere(String message) {
        logger().severe(message);
    }

    public void logSevere(Throwable t) {
        logger().log(Level.SEVERE, String.valueOf(t), t);
    }

    public void logSevere(String message, Throwable t) {
        logger().log(Level.SEVERE, message, t);
    }
}
