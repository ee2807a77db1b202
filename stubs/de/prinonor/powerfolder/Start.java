// Stand-in for the host program's main: starts one node from a config file and runs until stopped.
package de.prinonor.powerfolder;

import java.nio.file.Paths;

public final class Start {

    private Start() {
    }

    /**
     * @param args
     *            the config file (key=value lines, see ConfigurationEntry).
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("Usage: java -jar node.jar <file.config>");
            System.exit(2);
        }
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tH:%1$tM:%1$tS.%1$tL %4$s %3$s: %5$s%6$s%n");
        }
        Controller controller = new Controller(Paths.get(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(controller::shutdown, "Shutdown"));
        controller.start();
        controller.waitForShutdown();
        System.exit(0);
    }
}
