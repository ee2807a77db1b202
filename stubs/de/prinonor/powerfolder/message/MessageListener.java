// Stand-in for the host program's message listener: gets the messages of one class from any node.
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.Member;

public interface MessageListener {
    void handleMessage(Member source, Message message);

    boolean fireInEventDispatchThread();
}
