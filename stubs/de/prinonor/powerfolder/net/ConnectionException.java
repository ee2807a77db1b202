// Stand-in for the host program's ConnectionException: a connection could not be made or broke down.
package de.prinonor.powerfolder.net;

public class ConnectionException extends Exception {
    private static final long serialVersionUID = 100L;

    private String target;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Notes the connection this problem belongs to (it shows in the message).
     *
     * @return this exception
     */
    public ConnectionException with(ConnectionHandler handler) {
        target = String.valueOf(handler);
        return this;
    }

    @Override
    public String getMessage() {
        return target == null ? super.getMessage() : super.getMessage() + " ["
            + target + "]";
    }
}
