// Stand-in for the websocket tunnel server: for each websocket on /host:port connects TCP to that node and bridges each binary message to one frame and back.
package servers;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WebSocketTunnelServer extends WebSocketServer {

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    private WebSocketTunnelServer(int port) {
        super(new InetSocketAddress(port));
        setReuseAddr(true);
    }

    /** Starts the server on the port (0 = any free port) and waits until it listens. */
    public static WebSocketTunnelServer start(int port) throws IOException, InterruptedException {
        WebSocketTunnelServer server = new WebSocketTunnelServer(port);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS) || server.startError != null) {
            throw new IOException("Websocket tunnel not started on port " + port + ": "
                + server.startError);
        }
        return server;
    }

    @Override
    public void onStart() {
        System.out.println("Websocket tunnel listening on port " + getPort());
        started.countDown();
    }

    /** The path names the node: /host:port. */
    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        String target = handshake.getResourceDescriptor().replaceFirst("^/+", "");
        int colon = target.lastIndexOf(':');
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(target.substring(0, colon),
                Integer.parseInt(target.substring(colon + 1))), 10000);
            ws.setAttachment(socket);
            Thread reader = new Thread(() -> toWebSocket(socket, ws), "Websocket tunnel " + target);
            reader.setDaemon(true);
            reader.start();
            System.out.println("Websocket tunnel: " + ws.getRemoteSocketAddress() + " -> " + target);
        } catch (IOException | RuntimeException e) {
            System.out.println("Websocket tunnel: unable to connect to " + target + ": " + e);
            ws.close(1011, "Unable to connect to " + target);
        }
    }

    /** Frames from the node, each sent as one binary message. */
    private static void toWebSocket(Socket socket, WebSocket ws) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (ws.isOpen()) {
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                ws.send(payload);
            }
        } catch (IOException | RuntimeException e) {
            // Node or websocket gone.
        }
        ws.close();
    }

    @Override
    public void onMessage(WebSocket ws, ByteBuffer message) {
        Socket socket = ws.getAttachment();
        byte[] payload = new byte[message.remaining()];
        message.get(payload);
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException | RuntimeException e) {
            ws.close(1011, "Node connection lost");
        }
    }

    @Override
    public void onMessage(WebSocket ws, String message) {
        ws.close(1003, "Binary messages only");
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Socket socket = ws.getAttachment();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Closed anyway.
            }
        }
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        System.out.println("Websocket tunnel error: " + e);
        if (ws == null) {
            startError = e;
            started.countDown();
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    }
}
