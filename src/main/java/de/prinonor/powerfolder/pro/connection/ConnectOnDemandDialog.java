/*
 * Shows a modal dialog where the user sets, in minutes, how often connect-on-demand connects
 * periodically, and stores the choice as seconds. open() builds the dialog only on its first call,
 * through buildContentPanel, which calls initComponents to create the spinner and button bar and
 * then lays them out in a form grid. The spinner starts from the configured interval divided by
 * 60. OK multiplies the entered minutes by 60, passes the result to the plugin and saves the
 * controller configuration. OK and Cancel both hide and dispose the dialog.
 */
package de.prinonor.powerfolder.pro.connection;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;
import de.prinonor.powerfolder.ui.util.Help;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.Translation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;

/**
 * Dead simple dialog to set the auto connect interval.
 */
public class ConnectOnDemandDialog extends PFUIComponent {
    /**
     * Holds the interval in whole minutes; OkListener reads it when OK is pressed.
     */
    private JSpinner intervalSpinner;

    private JButton okButton;
    private JButton helpButton;

    private JComponent buttonBar;

    /**
     * Receives the new interval in seconds; the constructor rejects null, so OkListener calls it
     * without a check.
     */
    private ConnectOnDemandPlugin plugin;

    /**
     * Created by open() only while still null, then reused on later calls; OK and Cancel both
     * dispose it.
     */
    private JDialog optionsDialog;
    /**
     * May be null; the dialog then has no owner and is not centred.
     */
    private JDialog parentDialog;
    private JPanel contentPanel;

    public ConnectOnDemandDialog(Controller controller, JDialog parentDialog,
                                 ConnectOnDemandPlugin plugin) {
        super(controller);
        Reject.ifNull(plugin, "Plugin");
        this.parentDialog = parentDialog;
        this.plugin = plugin;
    }

    /**
     * Because the dialog is modal, setVisible(true) blocks the caller until OK or Cancel hides it.
     */
    public void open() {
        if (optionsDialog == null) {
            optionsDialog = new JDialog(parentDialog, Translation
                    .get("exp.connect_on_demand.options.title"), true);
            optionsDialog.setContentPane(buildContentPanel());
            // pack() must run before the centring below, because the offsets use the dialog's
            // packed width and height.
            optionsDialog.pack();
            optionsDialog.setResizable(false);

            if (parentDialog != null) {
                // Centers the dialog over its parent.
                int x = parentDialog.getX()
                        + ((parentDialog.getWidth() - optionsDialog.getWidth()) / 2);
                int y = parentDialog.getY()
                        + ((parentDialog.getHeight() - optionsDialog.getHeight()) / 2);
                optionsDialog.setLocation(x, y);
            }
        }

        optionsDialog.setVisible(true);
    }

    /**
     * Lays out two full-width info labels, then the label, spinner and unit label in columns 1, 3
     * and 5, then the button bar across all five columns; row advances by 2 to step over the gap
     * rows of the layout.
     */
    private JPanel buildContentPanel() {
        if (contentPanel == null) {
            // Must run before the grid is filled, because it creates the spinner and buttonBar
            // that are added below.
            initComponents();
            // Columns are label, gap, a fixed 30dlu spinner, gap and a growing unit label; rows
            // alternate content and gaps, with 15dlu before the interval row and 20dlu before the
            // buttons.
            FormLayout layout = new FormLayout(
                "p, 3dlu, 30dlu, 3dlu, 0:grow",
                "p, 3dlu, p, 15dlu, p, 20dlu, p");
            PanelBuilder builder = new PanelBuilder(layout);
            builder.setDefaultDialogBorder();
            CellConstraints cc = new CellConstraints();
            int row = 1;
            // =========================================/
            // Help at top.

            builder.addLabel(Translation
                .get("exp.connect_on_demand.options.info1"), cc.xyw(1, row, 5));
            row += 2;
            builder.addLabel(Translation
                .get("exp.connect_on_demand.options.info2"), cc.xyw(1, row, 5));

            row += 2;
            builder.addLabel(Translation
                    .get("exp.connect_on_demand.options.connect_every"), cc.xy(1, row));
            builder.add(intervalSpinner, cc.xy(3, row));
            builder.addLabel(Translation
                    .get("exp.connect_on_demand.options.minutes"), cc.xy(5, row));

            // Buttonbar
            row += 2;
            builder.add(buttonBar, cc.xyw(1, row, 5));

            return builder.getPanel();
        }
        return contentPanel;
    }

    private void initComponents() {

        // A default JSpinner uses an integer number model, which the Integer conversion in
        // OkListener relies on.
        intervalSpinner = new JSpinner();
        // The configuration holds seconds; integer division shows whole minutes, so 600 s appears
        // as 10 and 90 s as 1.
        intervalSpinner.setValue(
                ConfigurationProEntry.CONNECT_ON_DEMAND_PERIODIC_INTERVAL.
                        getValueInt(getController()) / 60);

        okButton = new JButton(Translation.get("general.ok"));
        okButton.addActionListener(new OkListener());

        helpButton = new JButton(Translation.get("general.help"));
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the help article and leaves this dialog open.
                Help.openWikiArticle(getController(), "Connect_on_demand");
            }
        });

        JButton cancelButton = new JButton(Translation.get("general.cancel"));
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Close
                optionsDialog.setVisible(false);
                optionsDialog.dispose();
            }
        });

        buttonBar = ButtonBarFactory
                .buildCenteredBar(okButton, helpButton, cancelButton);
    }

    private class OkListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            // Parses the spinner value through its string form; a value whose text is not a
            // decimal integer would throw NumberFormatException.
            int interval = Integer.valueOf(String.valueOf(intervalSpinner
                .getValue()));

            // Convert to seconds.
            int secs = interval * 60;
            // Example: 15 minutes become 900 seconds passed to the plugin.
            plugin.setPeriodicInterval(secs);

            // Saves the configuration only after the plugin holds the new value, then closes the
            // dialog.
            getController().saveConfig();
            optionsDialog.setVisible(false);
            optionsDialog.dispose();
        }
    }

}
