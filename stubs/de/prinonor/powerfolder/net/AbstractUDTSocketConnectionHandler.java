// Stand-in for the host program's UDT connection handler base: frames over a UDTSocket's streams.
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.net.UDTSocket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public abstract class AbstractUDTSocketConnectionHandler extends
    AbstractConnectionHandler
{
    private final UDTSocket socket;
    private InputStream in;
    private OutputStream out;

    protected AbstractUDTSocketConnectionHandler(Controller controller,
        UDTSocket socket)
    {
        super(controller);
        Reject.ifNull(socket, "Socket is null");
        this.socket = socket;
    }

    @Override
    protected byte[] readFrame() throws IOException {
        if (in == null) {
            in = new BufferedInputStream(socket.getInputStream());
        }
        return readFrame(in);
    }

    @Override
    protected void writeFrame(byte[] payload) throws IOException {
        if (out == null) {
            out = new BufferedOutputStream(socket.getOutputStream());
        }
        writeFrame(out, payload);
    }

    @Override
    protected void closeTransport() {
        try {
            socket.close();
        } catch (IOException e) {
            logFiner("Unable to close UDT socket", e);
        }
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return socket.getRemoteAddress();
    }
}
