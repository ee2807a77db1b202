// Stand-in for the host program's main window: a small frame with the node's nick, its licence and two buttons.
package de.prinonor.powerfolder.ui;

import com.jgoodies.binding.value.ValueModel;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.model.LicenseModel;
import de.prinonor.powerfolder.ui.preferences.PreferencesDialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class MainFrame extends PFUIComponent {

    private final LicenseModel licenseModel;
    private JFrame frame;
    private JLabel licenseKeyLabel;
    private JLabel daysValidLabel;
    private JLabel gbAllowedLabel;
    private JButton activateButton;

    public MainFrame(Controller controller, LicenseModel licenseModel) {
        super(controller);
        this.licenseModel = licenseModel;
    }

    /**
     * Builds and shows the window. Must run in the event dispatch thread.
     */
    void open(String title) {
        frame = new JFrame(title);
        frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        licenseKeyLabel = new JLabel();
        daysValidLabel = new JLabel();
        gbAllowedLabel = new JLabel();
        JPanel info = new JPanel(new GridLayout(0, 2, 10, 4));
        info.add(new JLabel("Licence key:"));
        info.add(licenseKeyLabel);
        info.add(new JLabel("Days valid:"));
        info.add(daysValidLabel);
        info.add(new JLabel("GB allowed:"));
        info.add(gbAllowedLabel);

        activateButton = new JButton("Activate licence...");
        activateButton.addActionListener(this::activate);
        JButton preferencesButton = new JButton("Preferences...");
        preferencesButton.addActionListener(e -> new PreferencesDialog(getController()).open());
        JPanel buttons = new JPanel();
        buttons.add(activateButton);
        buttons.add(preferencesButton);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(info, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        frame.setContentPane(content);

        bind(licenseModel.getLicenseKeyModel());
        bind(licenseModel.getDaysValidModel());
        bind(licenseModel.getGbAllowedModel());
        bind(licenseModel.getActivationActionModel());
        refresh();

        frame.pack();
        frame.setLocationByPlatform(true);
        frame.setVisible(true);
    }

    void close() {
        if (frame != null) {
            frame.dispose();
        }
    }

    /**
     * @return true if the window is not built yet, not visible or minimised.
     */
    public boolean isIconifiedOrHidden() {
        JFrame f = frame;
        return f == null || !f.isVisible()
            || (f.getExtendedState() & Frame.ICONIFIED) != 0;
    }

    private void bind(ValueModel model) {
        model.addValueChangeListener(evt -> SwingUtilities.invokeLater(this::refresh));
    }

    private void refresh() {
        licenseKeyLabel.setText(text(licenseModel.getLicenseKeyModel()));
        daysValidLabel.setText(text(licenseModel.getDaysValidModel()));
        gbAllowedLabel.setText(text(licenseModel.getGbAllowedModel()));
        activateButton.setEnabled(licenseModel.getActivationActionModel().getValue() != null);
    }

    private void activate(ActionEvent e) {
        Action action = (Action) licenseModel.getActivationActionModel().getValue();
        if (action != null) {
            action.actionPerformed(e);
        }
    }

    private static String text(ValueModel model) {
        Object value = model.getValue();
        return value == null ? "-" : value.toString();
    }
}
