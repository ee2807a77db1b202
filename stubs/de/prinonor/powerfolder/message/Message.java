// Stand-in for the host program's message base class: everything sent between nodes is a Serializable Message.
package de.prinonor.powerfolder.message;

import java.io.Serializable;

public class Message implements Serializable {
    private static final long serialVersionUID = 100L;

    public Message() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
