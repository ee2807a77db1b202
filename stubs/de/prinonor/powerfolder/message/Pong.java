// Stand-in for the host program's Pong message: sent on idle connections so the peer sees they are alive.
package de.prinonor.powerfolder.message;

public class Pong extends Message {
    private static final long serialVersionUID = 100L;
}
