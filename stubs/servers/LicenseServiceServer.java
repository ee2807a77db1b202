// Stand-in for the licence/activation service: always refuses, every request gets 401 and no keys.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class LicenseServiceServer {

    /**
     * Starts the service on the port (0 = any free port); answers 401 with an empty body.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            System.out.println("License service: refused " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI());
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("License service listening on port " + server.getAddress().getPort());
    }
}
