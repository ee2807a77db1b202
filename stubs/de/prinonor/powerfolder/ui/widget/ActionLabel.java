// Stand-in for the host program's action label: a link-like label that performs an Action when clicked.
package de.prinonor.powerfolder.ui.widget;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ActionLabel extends PFUIComponent {

    private final JLabel label;
    private final Action action;
    private String text;

    public ActionLabel(Controller controller, Action action) {
        super(controller);
        this.action = action;
        label = new JLabel();
        label.setForeground(Color.BLUE);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
        label.setEnabled(action.isEnabled());
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (action.isEnabled()) {
                    action.actionPerformed(new ActionEvent(label,
                        ActionEvent.ACTION_PERFORMED, text));
                }
            }
        });
        action.addPropertyChangeListener(evt -> {
            if ("enabled".equals(evt.getPropertyName())) {
                label.setEnabled(action.isEnabled());
            } else if (Action.NAME.equals(evt.getPropertyName())) {
                setText((String) action.getValue(Action.NAME));
            }
        });
        setText((String) action.getValue(Action.NAME));
    }

    public JComponent getUIComponent() {
        return label;
    }

    public void setText(String text) {
        this.text = text;
        label.setText(text == null ? "" : "<html><u>" + text + "</u></html>");
    }
}
