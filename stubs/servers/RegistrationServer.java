// Stand-in for the account registration service: records the last form it got and answers 200.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RegistrationServer {

    private final HttpServer server;
    private volatile String lastForm;

    private RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                lastForm = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            System.out.println("Registration: got form " + lastForm);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /**
     * Starts the service on the port (0 = any free port).
     */
    public static RegistrationServer start(int port) throws IOException {
        return new RegistrationServer(port);
    }

    /** @return the body of the last request, null before the first. */
    public String getLastForm() {
        return lastForm;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RegistrationServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Registration service listening on port " + server.getPort());
    }
}
