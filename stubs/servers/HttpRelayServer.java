// Stand-in for the HTTP tunnel relay server: opens a TCP connection per session to a node and moves frames both ways for the polling HTTP tunnel client.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * POST bodies (form fields, frame bytes escaped as #xx):
 * <ul>
 * <li>action=open&host=H&port=P: connects TCP to H:P, answers "SUCCESS\n&lt;id&gt;\n"
 * <li>action=readwrite&id=I&datalength=N&data=D: writes D (a whole frame: 4-byte length + payload)
 * to the node, answers a status byte (1 = open, 0 = closed), then one frame read from the node
 * (4-byte length + payload), length 0 if none came within the poll time or the session is closed
 * <li>action=close&id=I: closes the session
 * </ul>
 */
public class HttpRelayServer {

    /** How long a readwrite waits for a frame from the node. */
    private static final long POLL_MS = 1000;
    private static final byte[] NO_FRAME = new byte[0];

    private final HttpServer server;
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    private HttpRelayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "HTTP relay");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the relay on the port (0 = any free port). */
    public static HttpRelayServer start(int port) throws IOException {
        return new HttpRelayServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        sessions.values().forEach(Session::close);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = parse(exchange.getRequestBody().readAllBytes());
            String action = String.valueOf(form.get("action"));
            byte[] answer;
            if (action.equals("open")) {
                answer = open(form.get("host"), form.get("port"));
            } else if (action.equals("readwrite")) {
                answer = readWrite(sessions.get(parseId(form)), unescape(form.get("data")));
            } else if (action.equals("close")) {
                Session session = sessions.remove(parseId(form));
                if (session != null) {
                    session.close();
                    System.out.println("HTTP relay: closed session " + session.id);
                }
                answer = "OK\n".getBytes(StandardCharsets.US_ASCII);
            } else {
                answer = ("FAILED unknown action " + action + "\n").getBytes(StandardCharsets.US_ASCII);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        } finally {
            exchange.close();
        }
    }

    private byte[] open(String host, String port) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 10000);
            Session session = new Session(nextId.getAndIncrement(), socket);
            sessions.put(session.id, session);
            System.out.println("HTTP relay: session " + session.id + " opened to " + host + ":"
                + port);
            return ("SUCCESS\n" + session.id + "\n").getBytes(StandardCharsets.US_ASCII);
        } catch (IOException | RuntimeException e) {
            System.out.println("HTTP relay: unable to open " + host + ":" + port + ": " + e);
            return ("FAILED " + e + "\n").getBytes(StandardCharsets.US_ASCII);
        }
    }

    private byte[] readWrite(Session session, byte[] data) throws IOException {
        byte[] payload = null;
        if (session != null) {
            try {
                if (data.length > 0 && !session.closed) {
                    session.out.write(data);
                    session.out.flush();
                }
                payload = session.received.poll(session.closed ? 0 : POLL_MS,
                    TimeUnit.MILLISECONDS);
            } catch (IOException e) {
                session.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        boolean open = payload != null || (session != null && !session.closed);
        if (!open && session != null && sessions.remove(session.id) != null) {
            System.out.println("HTTP relay: session " + session.id + " closed by the node");
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(answer);
        out.writeByte(open ? 1 : 0);
        out.writeInt(payload != null ? payload.length : 0);
        out.write(payload != null ? payload : NO_FRAME);
        return answer.toByteArray();
    }

    private static long parseId(Map<String, String> form) {
        try {
            return Long.parseLong(form.get("id"));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Map<String, String> parse(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return form;
    }

    /** Reverses the tunnel client's escaping: #xx is one byte, every other char is itself. */
    private static byte[] unescape(String data) {
        if (data == null) {
            return NO_FRAME;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length());
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == '#' && i + 2 < data.length()) {
                bytes.write(Integer.parseInt(data.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        return bytes.toByteArray();
    }

    /** One TCP connection to a node; a thread reads its frames into the queue. */
    private static class Session {
        final long id;
        final Socket socket;
        final OutputStream out;
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        volatile boolean closed;

        Session(long id, Socket socket) throws IOException {
            this.id = id;
            this.socket = socket;
            this.out = socket.getOutputStream();
            Thread reader = new Thread(this::readLoop, "HTTP relay session " + id);
            reader.setDaemon(true);
            reader.start();
        }

        private void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    received.add(payload);
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                // Closed anyway.
            }
        }
    }

    public static void main(String[] args) throws IOException {
        HttpRelayServer relay = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("HTTP relay listening on port " + relay.getPort());
    }
}
