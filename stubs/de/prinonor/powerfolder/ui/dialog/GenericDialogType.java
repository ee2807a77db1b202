// Stand-in for the host program's message kinds for DialogFactory.genericDialog.
package de.prinonor.powerfolder.ui.dialog;

import javax.swing.JOptionPane;

public enum GenericDialogType {
    ERROR(JOptionPane.ERROR_MESSAGE),
    WARN(JOptionPane.WARNING_MESSAGE);

    private final int messageType;

    GenericDialogType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * @return the matching JOptionPane message type.
     */
    public int getMessageType() {
        return messageType;
    }
}
