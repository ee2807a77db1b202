/*
 * Presents a modal options dialog for running the client as a system service. It shows two info
 * labels, install and uninstall buttons, an auto-update checkbox, and OK and Help buttons in one
 * centred column. show() creates and centres the dialog on its first call and gets the panel from
 * getContentPanel(), which first calls initComponents() to create every control it then lays out.
 * The install and uninstall buttons call the SystemServicePlugin instance for this controller and
 * switch that plug-in's enabled state in the plug-in manager. OK saves the controller
 * configuration and closes the dialog.
 */
package de.prinonor.powerfolder.pro.systemservice;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;
import de.prinonor.powerfolder.ui.dialog.DialogFactory;
import de.prinonor.powerfolder.ui.dialog.GenericDialogType;
import de.prinonor.powerfolder.ui.util.Help;
import de.prinonor.powerfolder.util.Translation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Options for the system service.
 *
 */
public class SystemServiceOptionsDialog extends PFUIComponent {

    private JDialog optionsDialog;
    /**
     * Owner of the options dialog and the reference for centring it; when null the dialog is
     * created without an owner and is not repositioned.
     */
    private JDialog parentDialog;
    private JPanel contentPanel;
    private JButton installButton;
    private JButton uninstallButton;
    private JCheckBox autoUpdateCheckBox;

    private JComponent installButtonBar;
    private JButton okButton;
    private JButton helpButton;
    private JComponent buttonBar;

    public SystemServiceOptionsDialog(Controller controller, JDialog parent) {
        super(controller);
        parentDialog = parent;

    }

    public void show() {
        if (optionsDialog == null) {
            // Built only while optionsDialog is still null; the third argument makes the dialog
            // modal, so the setVisible(true) below blocks the caller until the OK or Uninstall
            // listener hides the dialog.
            optionsDialog = new JDialog(parentDialog, Translation
                .get("exp.systemservice.options.title"), true);
            optionsDialog.setContentPane(getContentPanel());
            // The dialog must be packed before its position is computed, because its width and
            // height are only known after pack().
            optionsDialog.pack();
            optionsDialog.setResizable(false);
            if (parentDialog != null) {
                // Centres on the parent. For example, with the parent at x 100 and 600 wide and
                // the dialog 300 wide, x = 100 + (600 - 300) / 2 = 250. A dialog wider than its
                // parent gets a negative offset and sticks out to the left.
                int x = parentDialog.getX()
                    + (parentDialog.getWidth() - optionsDialog.getWidth()) / 2;
                int y = parentDialog.getY()
                    + (parentDialog.getHeight() - optionsDialog.getHeight())
                    / 2;
                optionsDialog.setLocation(x, y);
            }
        }
        optionsDialog.setVisible(true);
    }

    // ////////////////////////////
    // UI Building / Creation //
    // ////////////////////////////

    private JPanel getContentPanel() {
        if (contentPanel == null) {
            initComponents();

            // Obtain a pre-configured builder object
            // to ease creation of the panel.
            FormLayout layout = new FormLayout("center:p",
                // 1. col
                        "p, 3dlu, p, "
                            // 3 rows
                            + "15dlu, " + "p, 7dlu, p, "
                            // 3 rows
                            + "20dlu, p");
            PanelBuilder builder = new PanelBuilder(layout);
            builder.setDefaultDialogBorder();
            CellConstraints cc = new CellConstraints();

            // Start content
            int row = 1;
            builder.addLabel(Translation.get("exp.systemservice.options.info1"),
                cc.xy(1, row));

            row += 2;
            builder.addLabel(Translation.get("exp.systemservice.options.info2"),
                cc.xy(1, row));

            row += 2;
            builder.add(installButtonBar, cc.xy(1, row));

            row += 2;
            builder.add(autoUpdateCheckBox, cc.xy(1, row));

            row += 2;
            builder.add(buttonBar, cc.xy(1, row));

            return builder.getPanel();
        }
        return contentPanel;
    }

    private void initComponents() {
        installButton = new JButton(Translation.get("exp.systemservice.options.install"));
        installButton.addActionListener(new InstallServiceListener());
        uninstallButton = new JButton(Translation.get("exp.systemservice.options.uninstall"));
        uninstallButton.addActionListener(new UninstallServiceListener());
        installButtonBar = ButtonBarFactory.buildCenteredBar(installButton, uninstallButton);

        // The checkbox is bound through JGoodies to the value model of the auto-update config
        // entry, so toggling it writes into that model.
        autoUpdateCheckBox = BasicComponentFactory
            .createCheckBox(
                ConfigurationProEntry.SYSTEM_SERVICE_AUTO_UPDATE.getModel(getController()),
                "Auto update if new version is"
                    + " available");
        // Sets the initial tick from the stored boolean of the same config entry.
        autoUpdateCheckBox.setSelected(ConfigurationProEntry.SYSTEM_SERVICE_AUTO_UPDATE
            .getValueBoolean(getController()));

        okButton = new JButton(Translation.get("general.ok"));
        okButton.addActionListener(new OkListener());
        helpButton = new JButton(Translation.get("general.help"));
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Help.openWikiArticle(getController(), "System_Service");
            }
        });
        buttonBar = ButtonBarFactory.buildCenteredBar(okButton, helpButton);

        refreshState();
    }


    private void refreshState() {
    }

    // ////////////////
    // Inner Classes //
    // ////////////////

    private class InstallServiceListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // installService() reports success as a boolean. On false the user gets an error
            // dialog and the plug-in's enabled state is left as it was.
            if (!SystemServicePlugin.getInstance(getController())
                .installService())
            {
                DialogFactory
                    .genericDialog(
                            getController(),
                        "Unable to install service",
                        "Unable to install client as service.\nMake sure you run the client as administrator\nwhen installing it as service.",
                        GenericDialogType.ERROR);
            } else {
                // Enabled, so the service is kept and started on exit (destroy() uninstalls it
                // while the plug-in is disabled). Uninstall below disables it.
                getController().getPluginManager().setEnabled(
                    SystemServicePlugin.getInstance(getController()), true);
            }
            refreshState();
        }
    }

    private class UninstallServiceListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Uninstalls first and then disables the plug-in. The result of uninstallService() is
            // not checked, and the dialog is closed in every case.
            SystemServicePlugin.getInstance(getController()).uninstallService();
            getController().getPluginManager().setEnabled(
                SystemServicePlugin.getInstance(getController()), false);
            optionsDialog.setVisible(false);
            optionsDialog.dispose();
        }
    }

    private class OkListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Saving here persists any change made through the bound auto-update checkbox before
            // the dialog is hidden and disposed.
            getController().saveConfig();
            optionsDialog.setVisible(false);
            optionsDialog.dispose();
        }
    }
}
