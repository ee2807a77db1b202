// Stand-in for the host program's identity provider picker: an empty combo box, as there is no provider feed here.
package de.prinonor.powerfolder.ui.util;

import de.prinonor.powerfolder.Controller;

import javax.swing.JComboBox;

public class IdPSelectionBox extends JComboBox<String> {

    private static final long serialVersionUID = 1L;

    public IdPSelectionBox(Controller controller) {
        setEditable(false);
        setEnabled(false);
    }

    /**
     * @return false: the provider list is never loaded here.
     */
    public boolean isListLoaded() {
        return false;
    }
}
