package de.prinonor.powerfolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects what the logger of one class logs while open (the test's view of what a job did).
 */
public final class LogRecords extends Handler implements AutoCloseable {

    private final Logger logger;
    private final Level oldLevel;
    /**
     * A copy-on-write list, so records published from other threads can be added while a test
     * reads the list.
     */
    public final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();

    public LogRecords(Class<?> type, Level level) {
        logger = Logger.getLogger(type.getName());
        oldLevel = logger.getLevel();
        // The previous level, which may be null for an inherited level, is restored in close().
        // Parent handlers still receive every record.
        logger.setLevel(level);
        logger.addHandler(this);
    }

    public boolean contains(String text) {
        return count(text) > 0;
    }

    /** @return the number of records whose message contains the text. */
    public long count(String text) {
        return records.stream()
            .filter(r -> String.valueOf(r.getMessage()).contains(text)).count();
    }

    /** @return true if a record was logged with an exception thrown inside the method. */
    public boolean thrownIn(String methodName) {
        return records.stream().anyMatch(r -> r.getThrown() != null
            && List.of(r.getThrown().getStackTrace()).stream()
                .anyMatch(f -> f.getMethodName().equals(methodName)));
    }

    @Override
    public void publish(LogRecord record) {
        records.add(record);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        logger.removeHandler(this);
        logger.setLevel(oldLevel);
    }
}
