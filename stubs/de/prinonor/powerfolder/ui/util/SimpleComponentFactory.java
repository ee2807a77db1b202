// Stand-in for the host program's component factory: plain text fields and labels.
package de.prinonor.powerfolder.ui.util;

import javax.swing.JLabel;
import javax.swing.JTextField;

public final class SimpleComponentFactory {

    private SimpleComponentFactory() {
    }

    public static JTextField createTextField(boolean editable) {
        JTextField field = new JTextField();
        field.setEditable(editable);
        return field;
    }

    public static JLabel createLabel() {
        return new JLabel();
    }
}
