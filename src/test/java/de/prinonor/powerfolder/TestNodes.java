package de.prinonor.powerfolder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Starts nodes the way the program does (a config file, then Controller.start()) in a temporary
 * directory and shuts them all down afterwards. Use one instance per test class or test.
 */
public class TestNodes implements AutoCloseable {

    private final List<Controller> controllers = new ArrayList<Controller>();
    private final Path dir;

    public TestNodes() throws IOException {
        dir = Files.createTempDirectory("nodes");
    }

    public Path getDir() {
        return dir;
    }

    /**
     * @param keyValues
     *            config as key, value, key, value ...
     * @return the controller, not yet started.
     */
    public Controller create(String nick, String... keyValues) throws IOException {
        Properties config = new Properties();
        config.setProperty("NICK", nick);
        // Port 0 keeps nodes off a shared fixed port; tests ask getListenPort() for the actual
        // one.
        config.setProperty("NET_PORT", "0");
        config.setProperty("LOG_LEVEL", "WARNING");
        // A trailing key without a value is ignored. Pairs are applied in order after the
        // defaults, so a later pair replaces both an earlier pair and a default with the same key.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            config.setProperty(keyValues[i], keyValues[i + 1]);
        }
        // The nick names the config file, so two nodes with the same nick in one instance share
        // and overwrite one file.
        Path file = dir.resolve(nick + ".config");
        try (OutputStream out = Files.newOutputStream(file)) {
            config.store(out, null);
        }
        Controller controller = new Controller(file);
        controllers.add(controller);
        return controller;
    }

    /** Creates and starts a node. */
    public Controller start(String nick, String... keyValues) throws IOException {
        Controller controller = create(nick, keyValues);
        controller.start();
        return controller;
    }

    /** Waits up to the given time for the condition, fails the test when it stays false. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition)
        throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // Past the deadline, the condition is checked once more, so the test fails with the
            // message only if it is still false.
            if (System.currentTimeMillis() > deadline) {
                assertTrue("Timed out waiting for: " + what, condition.getAsBoolean());
            }
            Thread.sleep(50);
        }
    }

    @Override
    public void close() {
        // Shuts down every controller made here in creation order, including those created but
        // never started.
        for (Controller controller : controllers) {
            controller.shutdown();
        }
    }
}
