/*
 * Fetches the user's license keys on display and activates one of them. afterDisplay starts an
 * ActivationWorker. Its construct() gets key codes by Shibboleth ECP login when IdP settings are
 * configured, otherwise with the username and password models, keeps the valid keys in keyList and
 * logs in. finished() then reports a failure or a missing key, activates a single key and
 * advances, or shows a combo box to choose from several keys. workerFinished and validSelection,
 * set by the worker and the combo selection listener, decide hasNext. next() activates the chosen
 * key and returns a ConfirmKeyPanel.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseRegistry;
import de.prinonor.powerfolder.ui.preferences.HTTPProxySettingsDialog;
import de.prinonor.powerfolder.ui.util.SwingWorker;
import de.prinonor.powerfolder.ui.util.UIUtil;
import de.prinonor.powerfolder.ui.widget.ActionLabel;
import de.prinonor.powerfolder.ui.widget.LinkLabel;
import de.prinonor.powerfolder.ui.wizard.PFWizardPanel;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.ProUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.Util;

import edu.kit.scc.dei.ecplean.ECPAuthenticationException;
import edu.kit.scc.dei.ecplean.ECPAuthenticator;
import edu.kit.scc.dei.ecplean.ECPUnauthorizedException;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.ListModel;

import jwf.WizardPanel;

import org.apache.http.impl.client.HttpClientBuilder;

/**
 * A panel providing the activation of existing PowerFolder Pro keys. That
 * requires a fetch of existing keys of the user.
 */
public class LoginActivationPanel extends PFWizardPanel {

    private JLabel activatingLabel;
    private JComponent contactSupportLabel;
    private JComponent tryAgainLabel;
    private JComponent proxySettingsLabel;
    private JProgressBar progressBar;
    private JComboBox keyComboBox;

    /**
     * Both must be true for Next: workerFinished is set in finished(), validSelection by the combo
     * selection listener and reset in finished().
     */
    private boolean workerFinished;
    private boolean validSelection;

    private final LicenseUiPlugin licenseManager;
    /**
     * Filled by the worker and read by finished(); the combo box reads it through keySelection, so
     * key entries appear there as they are added.
     */
    private final ArrayListModel<KeyEntry> keyList;
    private SelectionInList<KeyEntry> keySelection;

    /**
     * Initializes a new <code>LoginActivationPanel</code> with the given key model.
     * 
     * @param controller
     * @param licensePlugin
     */
    public LoginActivationPanel(Controller controller,
        LicenseUiPlugin licensePlugin)
    {
        super(controller);
        // A null plugin is rejected here, because nearly every step reads its models or its server
        // client.
        Reject.ifNull(licensePlugin, "Model is null");
        this.licenseManager = licensePlugin;

        keyList = new ArrayListModel<KeyEntry>();
    }

    @Override
    protected String getTitle() {
        return Translation.get("wizard.activation.activating");
    }

    @Override
    protected void initComponents() {
        progressBar = new JProgressBar();
        // Indeterminate because the fetch gives no progress count; it is shown only while the
        // worker runs.
        progressBar.setIndeterminate(true);

        keySelection = new SelectionInList<KeyEntry>((ListModel) keyList);
        keyComboBox = BasicComponentFactory.createComboBox(keySelection);
        // Stays hidden unless finished() finds more than one valid key.
        keyComboBox.setVisible(false);
        keySelection.getSelectionHolder()
            .addValueChangeListener(new PropertyChangeListener() {
                // A selection counts only when it is non-null and its key reports valid;
                // updateButtons then re-reads hasNext.
                public void propertyChange(PropertyChangeEvent evt) {
                    KeyEntry selection = keySelection.getSelection();
                    validSelection = selection != null
                        && selection.getLicenseKey().isValid();
                    updateButtons();
                }
            });

        contactSupportLabel = new LinkLabel(getController(),
            Translation.get("wizard.activation.contact_support"),
            ConfigurationEntry.PROVIDER_CONTACT_URL.getValue(getController()))
            .getUIComponent();

        Action tryAgainAction = new AbstractAction(
            Translation.get("wizard.activation.try_again"))
        {
            public void actionPerformed(ActionEvent e) {
                // Goes back one wizard step so the user can retry from there.
                getWizard().back();
            }
        };
        tryAgainLabel = new ActionLabel(getController(), tryAgainAction)
            .getUIComponent();

        // At least display the proxy settings.
        Action proxySettingsAction = new AbstractAction(
            Translation.get("general.proxy_settings"))
        {
            public void actionPerformed(ActionEvent e) {
                new HTTPProxySettingsDialog(getController()).open();
            }
        };
        proxySettingsLabel = new ActionLabel(getController(),
            proxySettingsAction).getUIComponent();
        // Shown only by finished() after a failed fetch or login.
        proxySettingsLabel.setVisible(false);
    }

    public boolean hasNext() {
        return workerFinished && validSelection;
    }

    public WizardPanel next() {
        // Activates the selected key only when the combo box has a selection; in the single-key
        // case no selection is set, since finished() has already activated that key.
        if (keyComboBox.getSelectedItem() != null) {
            KeyEntry ke = (KeyEntry) keyComboBox.getSelectedItem();
            licenseManager.activateKey(ke.getKeyCode());
        }

        return new ConfirmKeyPanel(getController(), licenseManager);
    }

    protected JPanel buildContent() {
        // Progress bar and try-again label share row 4, and the proxy link takes row 5 just below;
        // row 7 holds the key combo with the recover-password link in column 3, and row 9 the
        // support link.
        FormLayout layout = new FormLayout("140dlu, 23dlu, pref",
            "15dlu, pref, 5dlu, top:15dlu, pref, 5dlu, top:15dlu, 10dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setBorder(createFewContentBorder());
        CellConstraints cc = new CellConstraints();
        int row = 2;

        activatingLabel = builder.addLabel(Translation
            .get("wizard.activation.activating"), cc.xyw(1, row, 3));

        LinkLabel orderNowLabel = new LinkLabel(getController(),
            Translation.get("wizard.activation.order_now"),
            ProUtil.getBuyNowURL(getController()));
        // The order link is hidden when the buy URL is blank.
        orderNowLabel.setVisible(StringUtils.isNotBlank(ProUtil.getBuyNowURL(getController())));
        orderNowLabel.convertToBigLabel();
        UIUtil.setFontStyle(orderNowLabel.getUIComponent(), Font.BOLD);
        builder.add(orderNowLabel.getUIComponent(), cc.xy(3, row));

        row += 2;
        builder.add(progressBar, cc.xy(1, row));
        // Shares a cell with the progress bar; afterDisplay shows only the bar and finished()
        // hides the bar and shows this label, so they never appear together.
        builder.add(tryAgainLabel, cc.xyw(1, row, 2));
        row += 1;
        builder.add(proxySettingsLabel, cc.xyw(1, row, 2));
        row += 2;
        builder.add(keyComboBox, cc.xy(1, row));
        // The recover-password link is added only when the server client supports it.
        if (licenseManager.getServerClient().supportsRecoverPassword()) {
            LinkLabel recoverPasswordLabel = new LinkLabel(getController(),
                Translation.get("wizard.activation.recover_password"),
                licenseManager.getServerClient().getRecoverPasswordURL());
            recoverPasswordLabel.convertToBigLabel();
            builder.add(recoverPasswordLabel.getUIComponent(), cc.xy(3, row));
        }
        row += 2;
        builder.add(contactSupportLabel, cc.xyw(1, row, 2));

        return builder.getPanel();
    }

    protected void afterDisplay() {
        // The first display starts the worker; showing the panel again after the worker has
        // finished, for example on Back from ConfirmKeyPanel, moves one step further back instead
        // of fetching again.
        if (!workerFinished) {
            SwingWorker worker = new ActivationWorker();
            progressBar.setVisible(true);
            tryAgainLabel.setVisible(false);
            keyComboBox.setVisible(false);
            workerFinished = false;
            worker.start();
        } else {
            getWizard().back();
        }
        updateButtons();
    }

    // Worker **********************************************************

    /**
     * Performs the fetching and activating key and continues.
     */
    private class ActivationWorker extends SwingWorker {

        /**
         * Set when a fetched key is rejected and also expired, so finished() can ask for a
         * purchase rather than report no key.
         */
        private boolean purchaseNeeded;

        @Override
        public Object construct() {

            if (licenseManager.getServerClient().isLoginPending()) {
                // Logs out when a login is still pending, so the login at the end of construct()
                // starts fresh.
                licenseManager.getServerClient().logout();
            }

            purchaseNeeded = false;
            // Cleared first so a rerun does not keep keys from an earlier fetch.
            keyList.clear();
            String username = (String) licenseManager.getUsernameModel()
                .getValue();
            String password = (String) licenseManager.getPasswordModel()
                .getValue();

            Collection<String> keyCodes = null;

            // The Shibboleth ECP route is used only when both the IdP discovery feed URL and the
            // last connected IdP are set; otherwise the credentials go straight to
            // fetchLicenseKeys.
            if (StringUtils
                .isNotBlank(ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                    .getValue(getController()))
                && StringUtils
                    .isNotBlank(ConfigurationEntry.SERVER_IDP_LAST_CONNECTED
                        .getValue(getController())))
            {
                URI shibbolethUri;
                try {
                    // The service URL is built from the server's web URL plus this node's id.
                    shibbolethUri = new URI(licenseManager
                        .getServerClient()
                        .getWebURL(
                            "/login/shibboleth/client/"
                                + getController().getMySelf().getId(), false));
                    URI ecpUri = new URI(
                        ConfigurationEntry.SERVER_IDP_LAST_CONNECTED_ECP
                            .getValue(getController()));
                    HttpClientBuilder clientBuilder = Util
                        .createHttpClientBuilder(getController());
                    String proxyUsername = ConfigurationEntry.HTTP_PROXY_USERNAME
                        .getValue(getController());
                    String proxyPassword = Util
                        .toString(LoginUtil
                            .deobfuscate(ConfigurationEntry.HTTP_PROXY_PASSWORD
                                .getValue(getController())));

                    ECPAuthenticator authenticator = new ECPAuthenticator(
                        clientBuilder, username, password, ecpUri,
                        shibbolethUri, proxyUsername, proxyPassword);

                    // The two values returned by authenticate() take the place of username and
                    // password when key codes are fetched.
                    String[] shibResult = authenticator.authenticate();
                    keyCodes = licenseManager
                        .fetchLicenseKeys(shibResult[0], shibResult[1]);
                } catch (URISyntaxException e) {
                    Logger
                        .getLogger(ActivationPanel.class.getName())
                        .warning(
                            "URL Syntax exception: "
                                + ConfigurationEntry.SERVER_IDP_LAST_CONNECTED_ECP
                                    .getValue(getController()) + ". " + e);
                    // A malformed URI or an authentication problem returns null, which finished()
                    // reports as unable to login.
                    return null;
                } catch (ECPUnauthorizedException e) {
                    // Wrong credentials leave keyCodes null, so the null check below returns null
                    // with the same result.
                    Logger
                        .getLogger(ActivationPanel.class.getName())
                        .warning(
                            "Username or Password wronng: " + e.getMessage());
                    // will return null below
                } catch (ECPAuthenticationException e) {
                    Logger.getLogger(ActivationPanel.class.getName()).warning(
                        "Problem while authenticating: " + e);
                    return null;
                }
            } else {
                keyCodes = licenseManager.fetchLicenseKeys(username, password);
            }

            // A null result skips the key loop and the login.
            if (keyCodes == null) {
                return null;
            }
            // Keys that pass the loader's isValidKey are listed with their raw code; rejected keys
            // are dropped, and only an expired one sets purchaseNeeded.
            for (String keyCode : keyCodes) {
                LicenseKey key = LicenseRegistry.getInstance().parseLicenseKey(keyCode);
                if (licenseManager.getLoader().isValidKey(key)) {
                    keyList.add(new KeyEntry(keyCode, key));
                } else {
                    if (key.isExpired()) {
                        purchaseNeeded = true;
                    }
                }
            }

            // Now login!
            char[] passwordChars = Util.toCharArray(password);
            // The login happens only after key codes were fetched; the char copy of the password
            // is cleared right after.
            licenseManager.getServerClient().login(username, passwordChars);
            LoginUtil.clear(passwordChars);

            // Returns the list even when empty, so finished() can tell "no key" (empty) from a
            // failure (null).
            return keyList;
        }

        @Override
        public void finished() {
            // Runs once the fetch has ended, whatever its outcome: marks the worker done, clears
            // the selection state and swaps the progress bar for the try-again link.
            workerFinished = true;
            validSelection = false;
            progressBar.setVisible(false);
            tryAgainLabel.setVisible(true);
            proxySettingsLabel.setVisible(false);
            // Set on every outcome, so ConfirmKeyPanel will skip its display whenever it is
            // reached after this worker.
            getWizardContext().setAttribute(
                ConfirmKeyPanel.SKIP_CONFIRM_KEY, Boolean.TRUE);

            // Failure shows the unable-to-login text and the proxy settings link, since a proxy
            // setting may be the cause.
            if (get() == null) {
                // Fetching and activation of keys failed
                updateButtons();
                activatingLabel.setText(Translation
                    .get("wizard.activation.unable_to_login"));
                proxySettingsLabel.setVisible(true);
            } else if (keyList.isEmpty()) {
                // NO key available, order or renew
                updateButtons();
                // With no usable key, the text depends on whether any fetched key had expired.
                if (purchaseNeeded) {
                    activatingLabel.setText(Translation
                        .get("wizard.activation.please_purchase"));
                } else {
                    activatingLabel.setText(Translation
                        .get("wizard.activation.no_key_available"));
                }
            } else if (keyList.size() == 1) {
                // Show the single available key.
                activatingLabel.setText(Translation
                    .get("wizard.activation.one_key_available"));
                // The only key is activated directly; on success the wizard advances on its own,
                // and on failure the panel stays with Next disabled because validSelection is
                // false.
                KeyEntry entry = keyList.iterator().next();
                String keyCode = entry.getKeyCode();
                if (licenseManager.activateKey(keyCode)) {
                    updateButtons();

                    getWizardContext().setAttribute(
                        ConfirmKeyPanel.SKIP_CONFIRM_KEY, Boolean.TRUE);
                    // Continue
                    getWizard().next();
                }
            } else {
                // Several keys: the combo box is shown so the user can choose one.
                activatingLabel.setText(Translation
                    .get("wizard.activation.multiple_key_select"));
                keyComboBox.setVisible(true);
                // Every non-trial key is selected in turn, so the last non-trial key in list order
                // stays selected; for trial A, full B, full C that is C. If all are trials nothing
                // is selected and Next stays off until the user picks.
                for (KeyEntry e : keyList) {
                    if (!e.getLicenseKey().isTrial())
                    {
                        keySelection.setSelection(e);
                    }
                }
            }
        }
    }

    /**
     * Class to show a key code with a toString
     */
    private class KeyEntry {
        /**
         * Pairs the raw key code, which activateKey needs, with the parsed key used for validity
         * checks and display.
         */
        private final String keyCode;
        private final LicenseKey licenseKey;

        private KeyEntry(String keyCode, LicenseKey licenseKey) {
            this.keyCode = keyCode;
            this.licenseKey = licenseKey;
        }

        public String getKeyCode() {
            return keyCode;
        }

        public LicenseKey getLicenseKey() {
            return licenseKey;
        }

        @Override
        public String toString() {
            // The combo box shows the parsed key's own text, not the raw code.
            return licenseKey.toString();
        }
    }

}
