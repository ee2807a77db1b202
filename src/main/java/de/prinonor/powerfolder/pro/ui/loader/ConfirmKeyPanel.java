/*
 * Shows the license key that is about to be applied, read-only, and applies it when the wizard
 * moves on. initComponents reads the key from the plugin's presentation model into display fields,
 * and buildContent lays them out. next() stores the key, reloads it into LicensePlugin and, for a
 * valid key, refreshes license state and starts a background login. It then saves the config, lets
 * the dialog dispose on close and waits briefly for the login. Finally it returns the next step.
 * When the wizard context carries SKIP_CONFIRM_KEY as TRUE, afterDisplay advances at once, so the
 * key is never shown.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicensePlugin;
import de.prinonor.powerfolder.pro.loader.LicenseRegistry;
import de.prinonor.powerfolder.ui.util.SimpleComponentFactory;
import de.prinonor.powerfolder.ui.wizard.DesktopSyncSetupPanel;
import de.prinonor.powerfolder.ui.wizard.PFWizardPanel;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.Waiter;

import java.text.DateFormat;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import jwf.WizardPanel;

/**
 * Panel to verify that you are using the valid key
 */
public class ConfirmKeyPanel extends PFWizardPanel {

    /**
     * Wizard context attribute: when TRUE (set by LoginActivationPanel and the skip-confirm
     * wizard), this panel's afterDisplay advances on its own instead of showing the key.
     */
    public static final String SKIP_CONFIRM_KEY = "activation.skip_confirm";

    /**
     * Display fields are created in initComponents from the current LicenseKey; labels and fields
     * for optional values are hidden when the key lacks that value.
     */
    private JTextField nameField;
    private JTextField licenseKeyField;
    private JTextField computersField;
    private JLabel gbLabel;
    private JTextField gbField;
    private JLabel validFromLabel;
    private JLabel validToLabel;
    private JTextField validFromField;
    private JTextField validToField;

    /**
     * Supplies the key presentation model, the username and password models and the server client
     * that next() logs in with.
     */
    private LicenseUiPlugin licenseManager;

    public ConfirmKeyPanel(Controller controller, LicenseUiPlugin licenseManager) {
        super(controller);
        this.licenseManager = licenseManager;
    }

    public PresentationModel<LicenseKey> getLicenseModel() {
        return licenseManager.getPresentationModel();
    }

    @Override
    public boolean hasNext() {
        // Uses the same check as validateNext, so Next is offered only while the key in the model
        // is valid.
        return getLicenseModel().getBean().isValid();
    }

    protected void afterDisplay() {
        super.afterDisplay();

        // Skip the confirmation and continue directly
        if (Boolean.TRUE.equals(getWizardContext().getAttribute(SKIP_CONFIRM_KEY))) {
            getWizard().next();
        }

    }

    @Override
    public boolean validateNext() {
        return getLicenseModel().getBean().isValid();
    }

    /**
     * The order matters: store the key, reload it, apply state for a valid key, save config,
     * switch the dialog to dispose on close, then wait for login before choosing the next panel.
     */
    @Override
    public WizardPanel next() {

        // Save and apply
        LicenseRegistry.getInstance().store(getLicenseModel().getBean(),
            getController());

        // Reloads the plugin's own key from the registry right after storing, so the plugin works
        // with the stored data and not only the model's bean.
        LicenseKey myKey = LicensePlugin.getPlugin(getController())
            .getLicenseKey();
        LicenseRegistry.getInstance().load(myKey, getController());

        // New keys?
        if (getLicenseModel().getBean().isValid()) {
        	// These steps run only for a valid key; an invalid key is still stored and the config
        	// still saved, but no license state is applied and no login starts.
        	LicensePlugin.getPlugin(getController()).getKeyCheckManager().refreshSameLicenseMembers();
            LicensePlugin.getPlugin(getController()).applyLicenseState();
            getController().getOSClient().getServer().markForImmediateConnect();
            final String username = (String) licenseManager.getUsernameModel()
                .getValue();
            final char[] password = Util.toCharArray((String) licenseManager
                .getPasswordModel().getValue());
			// The login runs on the controller's scheduler with delay 0 so next() does not block
			// on the network; the char array is cleared inside the task, after login returns.
			if (StringUtils.isNotBlank(username) && password != null) {
            	getController().schedule(new Runnable() {
					@Override
					public void run() {
		                licenseManager.getServerClient().login(username, password);
		                LoginUtil.clear(password);
					}
				}, 0);
            }
        }

        // Fire node saveable
        getController().saveConfig();

        ((JDialog) getWizardContext().getAttribute("dialog"))
            .setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Open folder if hidden
        openFolderIfHidden();

        // The success panel comes from the wizard context under "successpanel" and is handed on to
        // insertStepIfAvailable below.
        WizardPanel successPanel = (WizardPanel) getWizardContext()
            .getAttribute("successpanel");
        
        // no wait if already signed in
        if (!licenseManager.getServerClient().isLoggedIn()) {
        	// Polls until the server client reports logged in or the Waiter built with 5000 times
        	// out; the step is skipped when already logged in, for example after the worker's own
        	// login.
        	Waiter w = new Waiter(5000);
        	while (!w.isTimeout() && !licenseManager.getServerClient().isLoggedIn()) {
        		w.waitABit();
        	}
        }
        
        // Lets DesktopSyncSetupPanel insert its step before the success panel when available,
        // otherwise the success panel is expected to follow.
        return DesktopSyncSetupPanel.insertStepIfAvailable(getController(),
            successPanel, licenseManager.getServerClient());
    }

    @Override
    public boolean canFinish() {
        // Finishing is never offered here; the wizard can only leave this panel through next().
        return false;
    }

    @Override
    public void finish() {
    }

    protected String getTitle() {
        return Translation.get("wizard.activation.pro_activation");
    }

    protected JComponent buildContent() {
        // Rows alternate content and gaps: row 1 is the heading spanning columns 1 to 3, then rows
        // 3, 5, 7, 9 and 11 hold key, computers, GB, valid from and valid to.
        FormLayout layout = new FormLayout("$wlabel, $lcg, 100dlu, 0:g",
            "pref, 15dlu,  " + "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu"
                + ", pref, 3dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setBorder(createFewContentBorder());
        CellConstraints cc = new CellConstraints();
        int row = 1;
        
        builder.addLabel(Translation.get("wizard.activation.confirm_key"),
            cc.xyw(1, row, 3));
        // Stepping by 2 skips each 3dlu gap row, so every pair lands on a pref row.
        row += 2;
        builder.addLabel(Translation.get("wizard.activation.license_key"), cc
            .xy(1, row));
        builder.add(licenseKeyField, cc.xy(3, row));
        row += 2;
        builder.addLabel(Translation.get("wizard.activation"
            + ".number_of_computers"), cc.xy(1, row));
        builder.add(computersField, cc.xy(3, row));
        row += 2;
        builder.add(gbLabel, cc.xy(1, row));
        builder.add(gbField, cc.xy(3, row));
        row += 2;
        builder.add(validFromLabel, cc.xy(1, row));
        builder.add(validFromField, cc.xy(3, row));
        row += 2;
        builder.add(validToLabel, cc.xy(1, row));
        builder.add(validToField, cc.xy(3, row));

        return builder.getPanel();
    }

    @Override
    protected void initComponents() {
        final PresentationModel<LicenseKey> licenseModel = getLicenseModel();
        // Line that shows at least owner name
        if (StringUtils.isEmpty(getLicenseModel().getBean().getEmail())) {
            // A key with an empty email is first run through LicenseRegistry.load on the same
            // bean, so every field below reads the bean after that load.
            LicenseRegistry.getInstance().load(licenseModel.getBean(),
                getController());
        }
        LicenseKey key = licenseModel.getBean();

        // Controls
        nameField = SimpleComponentFactory.createTextField(false);
        nameField.setOpaque(false);
        nameField.setText(key.getEmail());

        licenseKeyField = SimpleComponentFactory.createTextField(false);
        licenseKeyField.setOpaque(false);
        licenseKeyField.setEditable(false);
        licenseKeyField.setText(getLicenseModel().getBean().toString());
        licenseKeyField.setCaretPosition(0);

        computersField = SimpleComponentFactory.createTextField(false);
        computersField.setOpaque(false);
        computersField.setText("" + key.getNComputers());

        // Label and text field for GB
        gbLabel = new JLabel(Translation.get("wizard.activation.number_gbs"));
        gbField = SimpleComponentFactory.createTextField(false);
        gbField.setOpaque(false);
        // The GB row is shown only for a positive amount: 50 shows "50 GB", while 0 or a negative
        // value hides both label and field.
        int gbs = licenseModel.getBean().getGbSpace();
        gbField.setText(gbs + " GB");
        gbField.setVisible(gbs > 0);
        gbLabel.setVisible(gbs > 0);

        // Label and text field for valid from
        validFromLabel = new JLabel(Translation
            .get("wizard.activation.valid_from"));
        validFromField = SimpleComponentFactory.createTextField(false);
        // Dates use the default locale's date format; a null start date hides the whole valid-from
        // row.
        if (key.getValidFrom() != null) {
            validFromField.setText(DateFormat.getDateInstance().format(
                key.getValidFrom()));
        } else {
            validFromLabel.setVisible(false);
            validFromField.setVisible(false);
        }

        // Label and text field for valid to
        validToLabel = new JLabel(Translation
            .get("wizard.activation.valid_to"));
        validToField = SimpleComponentFactory.createTextField(false);
        validToField.setOpaque(false);
        // The "valid to" field shows the end date and is hidden when the key has none.
        if (key.getValidTo() != null) {
            validToField.setText(DateFormat.getDateInstance().format(
                key.getValidTo()));
        } else {
            validToLabel.setVisible(false);
            validToField.setVisible(false);
        }
    }

    // Helper code
    // ////////////////

    /**
     * Opens the folder basedir when we are hidden
     */
    private void openFolderIfHidden() {
        // Only when the main frame is iconified or hidden is the folders base directory opened.
        if (getController().getUIController().getMainFrame()
            .isIconifiedOrHidden())
        {
            PathUtils.openFile(getController().getFolderRepository()
                .getFoldersBasedir());
        }
    }
}
