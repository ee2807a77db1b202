package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseKeyChecker;
import de.prinonor.powerfolder.pro.loader.LicensePlugin;
import de.prinonor.powerfolder.pro.loader.LicenseRegistry;
import de.prinonor.powerfolder.ui.PFUIComponent;
import de.prinonor.powerfolder.ui.dialog.DialogFactory;
import de.prinonor.powerfolder.ui.dialog.GenericDialogType;
import de.prinonor.powerfolder.ui.wizard.PFWizard;
import de.prinonor.powerfolder.ui.wizard.TextPanelPanel;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A UI component which handles the activation of a PowerFolder e.g client
 */
public class LicenseUiPlugin extends PFUIComponent {

    /**
     * Ends each Base64-encoded key in the license service response. fetchLicenseKeys splits the
     * stream on it, which works because '#' is not in the Base64 alphabet.
     */
    public static final String KEY_SEPARATOR = "#########################";
    /**
     * A key whose user count equals this and whose computer count equals MAX_NODE_COUNT is treated
     * as unlimited by autoSwitchLicense, and the search stops there.
     */
    public static final int MAX_LICENSE_COUNT = 999999999;
    public static final int MAX_NODE_COUNT = 999;

    private PresentationModel<LicenseKey> licenseModel;
    private LicensePlugin loader;
    private ServerClient serverClient;
    private ValueModel usernameModel;
    private ValueModel passwordModel;
    private ValueModel passwordConfirmModel;
    private ValueModel notFirstStartModel;
    private ValueModel newsletterModel;
    private ValueModel termsAgreedModel;
    private ValueModel licenseFileModel;

    /**
     * Constructor.
     * 
     * @param controller
     * @param loader
     * @param serverClient
     */
    public LicenseUiPlugin(Controller controller, LicensePlugin loader,
        ServerClient serverClient) {
        super(controller);
        Reject.ifNull(serverClient, "Client is null");
        Reject.ifNull(loader, "Loader is null");

        // The bean starts as an empty LicenseKey. This class never replaces it; every load and
        // apply call gets this same instance as its target.
        this.licenseModel = new PresentationModel<LicenseKey>(new LicenseKey());
        this.loader = loader;
        this.serverClient = serverClient;
        // The second argument makes the holder compare old and new values by identity when
        // deciding whether to fire a change.
        this.usernameModel = new ValueHolder(serverClient.getUsername(), true);
        this.passwordModel = new ValueHolder(serverClient.getPasswordClearText(),
            true);
        this.passwordConfirmModel = new ValueHolder(
            serverClient.getPasswordClearText(), true);
        // True means "not first start". In that case canRegisterOnline always returns false.
        this.notFirstStartModel = new ValueHolder(!controller.isFirstStart(),
            true);
        // Both default to true. registerAccount sends the Newsletter and GTCAgree fields only when
        // they are true.
        newsletterModel = new ValueHolder(true, true);
        termsAgreedModel = new ValueHolder(true, true);
        // Null means no license file is selected; see hasLicenseFile.
        licenseFileModel = new ValueHolder(null, true);

        String email = ConfigurationProEntry.LICENSE_EMAIL
            .getValue(getController());
        String key = ConfigurationProEntry.LICENSE_KEY.getValue(getController());
        // The stored license is loaded only when both email and key are configured. Otherwise the
        // bean stays empty.
        if (!StringUtils.isBlank(email) && !StringUtils.isBlank(key)) {
            LicenseRegistry.getInstance().load(licenseModel.getBean(),
                getController());
        }

    }

    /**
     * @return the license server client used for registration and activation.
     */
    public ServerClient getServerClient() {
        return serverClient;
    }

    /**
     * @return license key.
     */
    public LicenseKey getLicenseKey() {
        return licenseModel.getBean();
    }

    /**
     * @return presentation model.
     */
    PresentationModel<LicenseKey> getPresentationModel() {
        return licenseModel;
    }

    /**
     * @return loader information
     */
    public LicenseKeyChecker getLoaderInfo() {
        return loader.getKeyCheckManager();
    }

    /**
     * @return username model for binding e.g on login UI.
     */
    public ValueModel getUsernameModel() {
        return usernameModel;
    }

    /**
     * @return password model for binding e.g on login UI.
     */
    public ValueModel getPasswordModel() {
        return passwordModel;
    }

    /**
     * @return password confirm model for binding e.g on register UI.
     */
    public ValueModel getPasswordConfirmModel() {
        return passwordConfirmModel;
    }

    /**
     * @return boolean if this is not the first start.
     */
    public ValueModel getNotFirstStartModel() {
        return notFirstStartModel;
    }

    /**
     * @return whether user wants to catch the newsletter.
     */
    public ValueModel getNewsletterModel() {
        return newsletterModel;
    }

    /**
     * @return whether the terms and conditions of PowerFolder have been agreed
     *         upon.
     */
    public ValueModel getTermsAgreedModel() {
        return termsAgreedModel;
    }

    /**
     * Holds the licence file name, may be null or empty.
     * 
     * @return the licence file model.
     */
    public ValueModel getLicenseFileModel() {
        return licenseFileModel;
    }

    /**
     * @return true if user/wizard has selected a licence file.
     */
    public boolean hasLicenseFile() {
        // Any non-null value counts as selected, including an empty string. loadLicenseFile then
        // returns false for it.
        return licenseFileModel.getValue() != null;
    }

    /**
     * @return true if username has been entered.
     */
    public boolean isUsernameEntered() {
        // A selected license file takes precedence, so the username counts as not entered while
        // one is set.
        return !hasLicenseFile()
            && StringUtils.isNotBlank((String) usernameModel.getValue());
    }

    /**
     * @return if registration online possible
     */
    public boolean canRegisterOnline() {
        // Only on first start
        if ((Boolean) notFirstStartModel.getValue()) {
            return false;
        }

        // Server supports it
        return getServerClient().supportsWebRegistration();
    }

    /**
     * @return the underlying loader plugin.
     */
    public LicensePlugin getLoader() {
        return loader;
    }

    // UI components ///////////////////////////////////////////////////////////

    /**
     * Opens activation wizard.
     */
    public void openActivationWizard() {
        // The five open*Wizard methods differ only in the thanks text, the panel passed to
        // ActivationPanel and, for skip confirm, one extra context flag.
        PFWizard wizard = new PFWizard(getController(),
            Translation.get("wizard.pfwizard.activation_title"));

        // Install wizard success panel (shown after wizard succeeded).
        TextPanelPanel successPanel = new TextPanelPanel(getController(),
            Translation.get("wizard.activation.successful"),
            Translation.get("wizard.activation.thanks_activation"), true);
        wizard.getWizardContext().setAttribute("successpanel",
            successPanel);

        // Start wizard with first panel
        wizard.open(new ActivationPanel(getController(), this,
            new SpacerPanel(getController()).buildSpacer()));
    }

    /**
     * Opens the activation wizard with skip confirmation enabled.
     */
    public void openSkipConfirmWizard() {
        PFWizard wizard = new PFWizard(getController(),
            Translation.get("wizard.pfwizard.activation_title"));

        // Install wizard success panel (shown after wizard succeeded).
        TextPanelPanel successPanel = new TextPanelPanel(getController(),
            Translation.get("wizard.activation.successful"),
            Translation.get("wizard.activation.thanks_activation"), true);
        wizard.getWizardContext().setAttribute("successpanel",
            successPanel);
        // This is the only opener that sets the skip-confirm flag.
        wizard.getWizardContext().setAttribute(
            "activation.skip_confirm", Boolean.TRUE);

        // Start wizard with first panel
        wizard.open(new ActivationPanel(getController(), this,
            new BlankPanelFactory(getController()).createBlankPanel()));

    }

    /**
     * Opens the purchase wizard.
     */
    public void openPurchaseWizard() {
        PFWizard wizard = new PFWizard(getController(),
            Translation.get("wizard.pfwizard.activation_title"));

        // Install wizard success panel (shown after wizard succeeded).
        TextPanelPanel successPanel = new TextPanelPanel(getController(),
            Translation.get("wizard.activation.successful"),
            Translation.get("wizard.activation.thanks_purchase"), true);
        wizard.getWizardContext().setAttribute("successpanel",
            successPanel);

        // Start wizard with first panel
        wizard.open(new ActivationPanel(getController(), this,
            new KeyExpiredPanelFactory(getController(), this)
                .createKeyExpiredPanel()));
    }

    /**
     * Opens the purchase wizard for a reached license limit.
     */
    public void openLimitReachedWizard() {
        PFWizard wizard = new PFWizard(getController(),
            Translation.get("wizard.pfwizard.activation_title"));

        // Install wizard success panel (shown after wizard succeeded).
        TextPanelPanel successPanel = new TextPanelPanel(getController(),
            Translation.get("wizard.activation.successful"),
            Translation.get("wizard.activation.thanks_activation"), true);
        wizard.getWizardContext().setAttribute("successpanel",
            successPanel);

        // Start wizard with first panel
        wizard.open(new ActivationPanel(getController(), this,
            new LimitReachedPanelFactory(getController())
                .createLimitReachedPanel()));
    }

    /**
     * Opens the purchase wizard for an additional license.
     */
    public void openAdditionalLicenseWizard() {
        PFWizard wizard = new PFWizard(getController(),
            Translation.get("wizard.pfwizard.activation_title"));

        // Install wizard success panel (shown after wizard succeeded).
        TextPanelPanel successPanel = new TextPanelPanel(getController(),
            Translation.get("wizard.activation.successful"),
            Translation.get("wizard.activation.thanks_additional"), true);
        wizard.getWizardContext().setAttribute("successpanel",
            successPanel);

        // Start wizard with first panel
        wizard.open(new ActivationPanel(getController(), this,
            new KeyAbusePanel(getController(), this).buildKeyAbusePanel()));
    }

    /**
     * Loads the license file and activates the license.
     * 
     * @return true if loads successfully, false otherwise.
     */
    public boolean loadLicenseFile() {
        String licenseFile = (String) licenseFileModel.getValue();
        // A null or empty name returns false without showing any dialog.
        if (StringUtils.isEmpty(licenseFile)) {
            return false;
        }
        return loadLicense(Paths.get(licenseFile));
    }

    /**
     * Loads the license file and activates the license.
     * 
     * @param file
     * @return true if loads successfully, false otherwise.
     */
    private boolean loadLicense(Path file) {
        logInfo("Loading license key file: " + file.toAbsolutePath());
        LicenseKey licenseKey = getLicenseKey();
        LicenseKey loadedKey = LicenseRegistry.getInstance()
            .load(licenseKey, file);
        // Null means the file could not be read. Validity is checked afterwards on the shared
        // bean, not on the returned object.
        if (loadedKey == null) {
            DialogFactory.genericDialog(getController(),
                Translation.get("wizard.activation.error_unable_to_read"),
                Translation.get("wizard.activation.error_reading_file"),
                GenericDialogType.ERROR);
            return false;
        }
        if (!getLicenseKey().isValid()) {
            logSevere("Invalid license key");
            showInvalidKeyError();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Applies an activation key to the license.
     * 
     * @param keyContents
     * @return true if the resulting key is valid.
     */
    public boolean activateKey(String keyContents) {
        LicenseKey licenseKey = getLicenseKey();
        // The loader validates the same bean that was passed to applyLicenseKey.
        LicenseRegistry.getInstance().applyLicenseKey(licenseKey, keyContents);
        if (!loader.isValidKey(licenseKey)) {
            logSevere("Invalid license key");
            // The dialog is shown only when the UI is open. Otherwise the failure is just logged
            // and false returned.
            if (getController().isUIOpen()) {
                showInvalidKeyError();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fetches the activation keys from the server.
     * 
     * @param username
     * @param password
     * @return the received keys or null on failure.
     */
    public List<String> fetchLicenseKeys(String username, String password) {
        // Returns null here and on any IOException. autoSwitchLicense treats null the same as an
        // empty list.
        if (serverClient.getActivationURL() == null) {
            logSevere("Unable to activate, activation URL of server is missing: "
                + serverClient.getServer());
            return null;
        }
        URLConnection con = null;
        try {
            URL url;
            // Node ID and nick are appended, URL-encoded, only when the loader does not require a
            // server. Server-based loaders get the bare URL.
            if (!loader.isRequiresServer()) {
                url = new URL(serverClient.getActivationURL() + "?nodeID="
                    + Util.encodeForURL(getController().getMySelf().getId())
                    + "&nodeName="
                    + Util.encodeForURL(getController().getMySelf().getNick()));
            } else {
                url = new URL(serverClient.getActivationURL());
            }
            logFine("Retrieving licenses keys from " + url);
            con = url.openConnection();
            // Each of connect and read may take up to 30 seconds.
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            // Basic authentication is sent only when both username and password are non-blank.
            // Otherwise the request goes out without an Authorization header.
            if (StringUtils.isNotBlank(username)
                && StringUtils.isNotBlank(password))
            {
                String authString = username + ":" + password;
                // DONT_BREAK_LINES keeps the encoded credentials on one header line.
                String auth = Base64.encodeBytes(authString.getBytes("UTF-8"),
                    Base64.DONT_BREAK_LINES);
                con.setDoInput(true);
                con.setRequestProperty("Authorization", "Basic " + auth);
            }
            con.connect();
            String encoding = con.getContentEncoding();
            // Falls back to UTF-8 when the response has no content encoding header.
            if (encoding == null) {
                encoding = "UTF-8";
            }
            List<String> keys = new ArrayList<String>();
            InputStreamReader isr = new InputStreamReader(new BufferedInputStream(
                con.getInputStream()), encoding);
            StringBuilder result = new StringBuilder();
            int read;
            // The response is read one character at a time. Whenever the buffer ends with
            // KEY_SEPARATOR, the text before it is Base64-decoded as UTF-8 and the buffer is
            // reset. Example: the Base64 of "ABC" followed by the separator adds "ABC" to the
            // list.
            while ((read = isr.read()) != -1) {
                char c = (char) read;
                result.append(c);
                String contents = result.toString();
                if (contents.endsWith(KEY_SEPARATOR)) {
                    String base64 = contents.substring(0, contents.length()
                        - KEY_SEPARATOR.length());
                    byte[] bpEncoded = Base64.decode(base64);
                    keys.add(new String(bpEncoded, "UTF-8"));
                    result = new StringBuilder();
                }
            }
            // Trailing text without a separator is not a key. It is dropped and logged, cut to 100
            // characters, and keys found earlier are still returned.
            if (result.length() > 0) {
                if (result.length() > 100) {
                    result.setLength(100);
                }
                logWarning("Got unknown content from license key service @ "
                    + url + ". " + result);
            }
            logFine("Received " + keys.size() + " license keys");
            return keys;
        } catch (IOException e) {
            // Tries to close the stream, ignoring any failure, then reports failure as null.
            try {
                if (con != null) {
                    con.getInputStream().close();
                }
            } catch (IOException e1) {
                // IGNORE
            }
            logFine("Unable to retrieve license keys from license service with username "
                + username);
            logFiner(e);
            return null;
        }
    }

    /**
     * Registers an user account on the server.
     */
    public void registerAccount() {
        // Without web registration nothing is sent. This method returns no result; every failure
        // is only logged.
        if (!serverClient.supportsWebRegistration()) {
            logSevere("Unable to register, no web register page on server "
                + serverClient.getServer());
            return;
        }

        URLConnection con = null;
        URL url = null;
        try {
            url = new URL(serverClient.getRegisterURL());
            logFine("Registering at " + url);
            con = url.openConnection();
            // Registration allows 10 seconds each for connect and read.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setDoOutput(true);
            con.setDoInput(true);
            // Form fields: Register, Email (taken from the username model), Password and
            // PasswordConfirm, all URL-encoded as UTF-8.
            StringBuilder formData = new StringBuilder();
            formData.append("Register=true");
            formData.append("&Email=");
            formData.append(urlEncode((String) usernameModel.getValue()));
            formData.append("&Password=");
            formData.append(urlEncode((String) passwordModel.getValue()));
            formData.append("&PasswordConfirm=");
            formData.append(urlEncode((String) passwordConfirmModel.getValue()));
            if (((Boolean) newsletterModel.getValue()).booleanValue()) {
                formData.append("&Newsletter=true");
            }
            if (((Boolean) termsAgreedModel.getValue()).booleanValue()) {
                formData.append("&GTCAgree=true");
            }
            formData.append("&ProgramVersion=");
            formData.append(URLEncoder.encode("23.2.100",
                "UTF-8"));
            // The body is pure ASCII after URL encoding, so the writer's default charset does not
            // change it.
            OutputStreamWriter outWriter = new OutputStreamWriter(
                con.getOutputStream());
            outWriter.write(formData.toString());
            outWriter.flush();

            // getOutputStream already opened the connection, so URLConnection ignores this call.
            con.connect();
            String encoding = con.getContentEncoding();
            if (encoding == null) {
                encoding = "UTF-8";
            }
            InputStreamReader isr = new InputStreamReader(new BufferedInputStream(
                con.getInputStream()), encoding);
            StringBuilder result = new StringBuilder();
            int read;
            // The response text is read fully and discarded. Reading it is what makes an HTTP
            // error status surface as an IOException.
            while ((read = isr.read()) != -1) {
                result.append((char) read);
            }
        } catch (IOException e) {
            try {
                if (con != null) {
                    con.getInputStream().close();
                }
            } catch (IOException e1) {
                // IGNORE
            }
            logSevere("Unable to register at " + url + ". " + e.toString());
            logFiner(e);
        }
    }

    /**
     * Automatically loads a license from the server that is better than current
     * used. If a license was switched, it is immediately taken as active and
     * returned.
     * 
     * @param username
     * @param password
     * @return the license key that was applied or null if not applied.
     */
    public LicenseKey autoSwitchLicense(String username, String password) {
        List<String> licenseKeys = fetchLicenseKeys(username, password);
        LicenseKey bestKey = null;
        if (licenseKeys != null && !licenseKeys.isEmpty()) {
            // Reversed so the last key sent by the server is examined first. This decides ties,
            // because a candidate replaces the best only under a strict rule, and the loop stops
            // at the first unlimited key.
            Collections.reverse(licenseKeys);
            for (String licenseKeyString : licenseKeys) {
                LicenseKey candidate = LicenseRegistry.getInstance()
                    .parseLicenseKey(licenseKeyString);
                // Skips keys the loader rejects, and the loader's current key while the loader is
                // not licensed.
                if (!loader.isValidKey(candidate)
                    || (candidate.equals(loader.getLicenseKey()) && !loader
                        .isLicensed()))
                {
                    continue;
                }
                boolean onlineLicense = candidate.getType().isServer();
                // Server-based loaders accept only online license types.
                if (loader.isRequiresServer() && !onlineLicense) {
                    // Server based loader and license is offline: Continue to
                    // find online license.
                    continue;
                }
                // The first matching branch decides. Example: best 50 GB, candidate 100 GB, so the
                // candidate wins. Best 50 GB, candidate 0 GB, so the candidate also wins, because
                // no GB limit beats any limit.
                if (bestKey == null) {
                    bestKey = candidate;
                } else if (bestKey.getGbSpace() > 0
                    && candidate.getGbSpace() <= 0)
                {
                    // New candidate has no GB size set, the other one has
                    bestKey = candidate;
                } else if (bestKey.getGbSpace() > 0
                    && candidate.getGbSpace() > 0
                    && candidate.getGbSpace() > bestKey.getGbSpace())
                {
                    // Take the one with higher GB
                    bestKey = candidate;
                } else if (bestKey.getDaysRemaining() > 0
                    && candidate.getDaysRemaining() == -1)
                {
                    // New candidate is better (is not expiring)

                    bestKey = candidate;
                } else if (bestKey.getNSubDevices() > 0
                    && candidate.getNSubDevices() > 0
                    && candidate.getNSubDevices() > bestKey.getNSubDevices())
                {
                    // Take the one with more sub-devices
                    bestKey = candidate;
                } else if (candidate.getDaysRemaining() > bestKey
                    .getDaysRemaining())
                {
                    // New candidate is better (lives longer)

                    bestKey = candidate;
                } else if (candidate.getNUsers() == MAX_LICENSE_COUNT
                    && candidate.getNComputers() == MAX_NODE_COUNT)
                {
                    // Take unlimited
                    bestKey = candidate;
                    // An unlimited key ends the search, so later keys are never compared.
                    break;
                }
            }
        }

        if (bestKey == null) {
            logFine("Unable to automatically switch license - no better found for user "
                + username);
            // No license found
            return null;
        } else if (bestKey.getLicenseKeyContents().equals(
            getLicenseKey().getLicenseKeyContents()))
        {
            logFine("Not automatically switching license - no better found among "
                + licenseKeys.size() + " license keys");
            // That's the current license
            return null;
        } else {
            // Try to apply license
            LicenseRegistry.getInstance().applyLicenseKey(getLicenseKey(),
                bestKey.getLicenseKeyContents());
            if (getLicenseKey().isValid()) {
                logInfo("Automatically switching to better license: "
                    + getLicenseKey() + " / " + getLicenseKey().getOrderNumber());
                return getLicenseKey();
            } else {
                return null;
            }
        }
    }

    // Helper methods //////////////////////////////////////////////////////////

    private void showInvalidKeyError() {
        // The same text is used for both the title and the message.
        DialogFactory.genericDialog(getController(),
            Translation.get("wizard.activation.error_invalid_key"),
            Translation.get("wizard.activation.error_invalid_key"),
            GenericDialogType.ERROR);
    }

    private static String urlEncode(String source) {
        try {
            return URLEncoder.encode(source, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to happen.
            throw new RuntimeException("Encoding UTF-8 not found", e);
        }
    }

}
