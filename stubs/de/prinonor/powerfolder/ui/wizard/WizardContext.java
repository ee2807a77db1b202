// Stand-in for the host program's wizard context: named values the panels of one wizard share.
package de.prinonor.powerfolder.ui.wizard;

import java.util.HashMap;
import java.util.Map;

public class WizardContext {

    private final Map<String, Object> attributes = new HashMap<>();

    public synchronized void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * @return the value set for the name, or null.
     */
    public synchronized Object getAttribute(String name) {
        return attributes.get(name);
    }
}
