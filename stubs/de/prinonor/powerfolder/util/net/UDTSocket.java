// Stand-in for the host program's UDT socket (native UDT library): carries the stream over TCP on the UDT port + 10000.
package de.prinonor.powerfolder.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Ports seen by the callers are UDT ports; the TCP port underneath is 10000
 * higher, so UDT and TCP listeners on the same port number do not clash.
 */
public class UDTSocket {

    static final int TCP_PORT_OFFSET = 10000;
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;

    private InetSocketAddress bindAddress;
    private ServerSocket serverSocket;
    private Socket socket;
    /** true if this socket came from connect(): its remote port is a UDT port. */
    private boolean outgoing;
    private int soTimeout;
    private boolean closed;

    public UDTSocket() {
    }

    private UDTSocket(Socket accepted) {
        this.socket = accepted;
    }

    public static boolean isSupported() {
        return true;
    }

    public void bind(InetSocketAddress address) throws IOException {
        bindAddress = address;
    }

    public void listen(int backlog) throws IOException {
        if (bindAddress == null) {
            throw new SocketException("Not bound");
        }
        int port = bindAddress.getPort() == 0 ? 0 : tcpPort(bindAddress.getPort());
        ServerSocket server = new ServerSocket();
        try {
            server.bind(new InetSocketAddress(bindAddress.getAddress(), port),
                backlog);
        } catch (IOException e) {
            server.close();
            throw e;
        }
        serverSocket = server;
    }

    public UDTSocket accept() throws IOException {
        if (serverSocket == null) {
            throw new SocketException("Not listening");
        }
        UDTSocket accepted = new UDTSocket(serverSocket.accept());
        accepted.socket.setSoTimeout(soTimeout);
        return accepted;
    }

    public void connect(InetSocketAddress address) throws IOException {
        Socket s = new Socket();
        try {
            s.setSoTimeout(soTimeout);
            s.connect(new InetSocketAddress(address.getAddress(),
                tcpPort(address.getPort())), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        socket = s;
        outgoing = true;
    }

    public void setSoTimeout(int ms) throws IOException {
        soTimeout = ms;
        if (socket != null) {
            socket.setSoTimeout(ms);
        }
    }

    public InputStream getInputStream() throws IOException {
        if (socket == null) {
            throw new SocketException("Not connected");
        }
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        if (socket == null) {
            throw new SocketException("Not connected");
        }
        return socket.getOutputStream();
    }

    public void close() throws IOException {
        closed = true;
        if (serverSocket != null) {
            serverSocket.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public InetSocketAddress getLocalAddress() {
        if (serverSocket != null) {
            return new InetSocketAddress(serverSocket.getInetAddress(),
                serverSocket.getLocalPort() - TCP_PORT_OFFSET);
        }
        if (socket != null) {
            int port = socket.getLocalPort();
            return new InetSocketAddress(socket.getLocalAddress(),
                outgoing ? port : port - TCP_PORT_OFFSET);
        }
        return bindAddress;
    }

    public InetSocketAddress getRemoteAddress() {
        if (socket == null) {
            return null;
        }
        int port = socket.getPort();
        return new InetSocketAddress(socket.getInetAddress(),
            outgoing ? port - TCP_PORT_OFFSET : port);
    }

    private static int tcpPort(int udtPort) throws SocketException {
        int port = udtPort + TCP_PORT_OFFSET;
        if (port > 65535) {
            throw new SocketException("UDT port " + udtPort
                + " too high for the TCP stand-in (port + " + TCP_PORT_OFFSET + ")");
        }
        return port;
    }

    @Override
    public String toString() {
        return "UDTSocket " + (socket != null ? socket : serverSocket);
    }
}
