/*
 * Drives the wizard step where the user either logs in or registers an account for license
 * activation. It shows one of two forms in the same layout cell, chosen by
 * model.canRegisterOnline(). Every field is bound through JGoodies value models to the shared
 * LicenseUiPlugin. A common listener on those models re-evaluates the Next button through
 * hasNext() and swaps the forms through updateVisibility() whenever a value changes.
 * initComponents() must run before buildContent(), which places the check box and forms created
 * there. next() hands the same model on to ConfirmKeyPanel or LoginActivationPanel. A SwingWorker
 * probes the HTTP tunnel URL in the background and shows proxy settings links when the server
 * cannot be reached.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.AbstractConverter;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PreferencesEntry;
import de.prinonor.powerfolder.ui.dialog.ConfigurationLoaderDialog;
import de.prinonor.powerfolder.ui.preferences.HTTPProxySettingsDialog;
import de.prinonor.powerfolder.ui.util.IdPSelectionBox;
import de.prinonor.powerfolder.ui.util.UIUtil;
import de.prinonor.powerfolder.ui.widget.ActionLabel;
import de.prinonor.powerfolder.ui.widget.LinkLabel;
import de.prinonor.powerfolder.ui.wizard.PFWizardPanel;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;
import de.prinonor.powerfolder.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import jwf.WizardPanel;

/**
 * This panel handles the various steps of license activation.
 *
 */
public class ActivationPanel extends PFWizardPanel {

    /**
     * Optional header placed across all five columns of the first content row; when it is null
     * that row stays empty.
     */
    private Component headerComponent;

    private JComponent loginFormPanel;
    private JCheckBox signupCheckBox;
    /**
     * Login fields; they are bound to the same username and password models as the registration
     * fields, so text typed in one form also appears in the other.
     */
    private JTextField usernameField;
    private JPasswordField passwordField;
    /**
     * Hidden until ServerConnectionChecker reports that the server could not be reached.
     */
    private JComponent loginProxySettingsLink;
    private JCheckBox loginRememberPasswordBox;

    private JComponent registrationFormPanel;
    private JTextField registrationUsernameField;
    private JPasswordField registrationPasswordField;
    private JCheckBox registrationRememberPasswordBox;

    /**
     * The combo box is created only when server connection URLs are configured, and the IdP box
     * only when an IdP feed URL is set; otherwise they stay null, and every use in this class is
     * guarded by the same configuration check.
     */
    private JComboBox<String> serverUrlComboBox;
    private JLabel serverLabel;
    private JLabel idpLabel;
    private IdPSelectionBox idpSelectionBox;
    private JCheckBox newsletterCheckBox;
    private JCheckBox agreeTermsCheckBox;
    private JComponent registrationProxySettingsLink;
    private JLabel passwordInfoLabel;
    private JLabel serverInfoLabel;
    private ActionLabel configLoaderLink;

    /**
     * Shared wizard state that this panel edits and then passes on to the next panel.
     */
    private LicenseUiPlugin model;

    public ActivationPanel(Controller controller, LicenseUiPlugin model, Component header) {
        super(controller);
        this.headerComponent = header;
        this.model = model;
    }

    @Override
    public boolean hasNext() {
        // Starts true, so the IdP list only holds back Next when a discovery feed URL is
        // configured.
        boolean idpReady = true;
        if (StringUtils.isNotBlank(
            ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL.getValue(getController()))) {

            idpReady = idpSelectionBox.isListLoaded();
        }
        // Registration needs agreed terms and a password of at least six characters that equals
        // its confirmation; for example "abc12" fails on length while "abc123" passes.
        if (model.canRegisterOnline()) {
            // registration
            return idpReady &&
                (Boolean) model.getTermsAgreedModel().getValue() &&
                model.getPasswordModel().getValue() != null && model.getPasswordModel().getValue()
                .equals(model.getPasswordConfirmModel().getValue()) &&
                ((String) model.getPasswordModel().getValue()).length() >= 6;
        } else {
            // Login reads the field contents directly rather than the models, and needs a
            // non-blank username and a non-empty password.
            return idpReady && StringUtils.isNotBlank(usernameField.getText()) &&
                passwordField.getPassword() != null && passwordField.getPassword().length > 0;
        }
    }

    @Override
    public boolean validateNext() {
        // Always lets the wizard move on, because the gating is done in hasNext().
        return true;
    }

    /**
     * Registers the account first when the registration form is shown. Then an available license
     * file always leads to key confirmation. Otherwise an entered username leads to online login,
     * and no username falls back to key confirmation.
     */
    @Override
    public WizardPanel next() {
        if (model.canRegisterOnline()) {
            model.registerAccount();
        }
        // A license file known to the model wins over any entered username.
        if (model.hasLicenseFile()) {
            return new ConfirmKeyPanel(getController(), model);
        }

        if (model.isUsernameEntered()) {
            return new LoginActivationPanel(getController(), model);
        } else {
            return new ConfirmKeyPanel(getController(), model);
        }
    }

    @Override
    public boolean canFinish() {
        // This step never ends the wizard, which is why finish() has nothing to do.
        return false;
    }

    @Override
    public void finish() {
    }

    /**
     * Cleared every time this panel is shown. next() registers the account first, then routes on
     * hasLicenseFile() before the username.
     */
    @Override
    protected void afterDisplay() {
        // Without this, a file left from an earlier visit would send next() straight to
        // ConfirmKeyPanel.
        model.getLicenseFileModel().setValue(null);

        // Queued on the event thread so the focus request runs after the panel is shown; the
        // username field lies on the login form, which is hidden in registration mode.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                usernameField.requestFocusInWindow();
            }
        });
    }

    @Override
    protected String getTitle() {
        return Translation.get("wizard.activation.pro_activation");
    }

    @Override
    protected JComponent buildContent() {
        // Row 1 holds the header, row 3 the signup toggle, and row 5 the forms, top-aligned at a
        // fixed 97dlu (fits the registration form with its terms box). Row 7 holds the server info.
        FormLayout layout = new FormLayout(
            // columns
            "40dlu, 3dlu, 80dlu, 40dlu, pref:grow",
            // rows
            "pref, 7dlu, pref, 7dlu, top:97dlu, 15dlu, pref");

        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        // row advances by two each step to skip the gap rows: header on row 1, check box on row 3,
        // forms on row 5, server info on row 7.
        int row = 1;
        if (headerComponent != null) {
            builder.add(headerComponent, cc.xyw(1, row, 5));
        }
        row += 2;
        builder.add(signupCheckBox, cc.xyw(1, row, 3));

        // Forms always on the next row, initially behind each other
        row += 2;
        // Both forms share one cell, and updateVisibility() keeps exactly one of them visible.
        builder.add(loginFormPanel, cc.xyw(1, row, 5));
        builder.add(registrationFormPanel, cc.xyw(1, row, 5));

        row += 2;
        // Without server info, row 7 stays empty.
        if (model.getServerClient().showServerInfo()) {
            builder.add(serverInfoLabel, cc.xy(1, row));
            builder.add(configLoaderLink.getUIComponent(), cc.xyw(3, row, 2));
        }

        return builder.getPanel();
    }

    @Override
    protected void initComponents() {
        // One listener serves every bound model, so any value change re-evaluates the Next button
        // and which form is visible.
        PropertyChangeListener updateListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateButtons();
                updateVisibility();
            }
        };

        model.getNotFirstStartModel().addValueChangeListener(updateListener);
        model.getTermsAgreedModel().addValueChangeListener(updateListener);
        // The check box reads and writes through BooleanNotConverter, so its state is always the
        // inverse of the not-first-start model.
        signupCheckBox = BasicComponentFactory.createCheckBox(new BooleanNotConverter(
            model.getNotFirstStartModel()), Translation
            .get("wizard.activation.signup_account"));
        signupCheckBox.setOpaque(false);

        model.getUsernameModel().addValueChangeListener(updateListener);
        model.getPasswordModel().addValueChangeListener(updateListener);
        model.getPasswordConfirmModel().addValueChangeListener(updateListener);

        // Server URL
        if (StringUtils.isNotBlank(ConfigurationEntry.SERVER_CONNECTION_URLS
            .getValue(getController()))) {
            serverLabel = new JLabel(Translation.get("general.server"));
            String servers = ConfigurationEntry.SERVER_CONNECTION_URLS
                .getValue(getController());
            String[] serversarr = servers.split(";");
            String[] serverNames = new String[serversarr.length];
            for (int i = 0; i < serversarr.length; i++) {
                String t = serversarr[i];
                serverNames[i] = t.substring(0, t.indexOf("="));
            }
            serverUrlComboBox = new JComboBox<String>(serverNames);
            // The first entry is selected before the listener is attached, so this initial
            // selection does not call loadConfigURL.
            serverUrlComboBox.setSelectedIndex(0);
            serverUrlComboBox.setEditable(false);
            serverUrlComboBox.addActionListener(new ServerUrlSelectionListener());
        }
        // IDP picker
        if (StringUtils.isNotBlank(
            ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL.getValue(getController()))) {
            idpLabel = new JLabel(Translation.get("general.idp"));
            idpSelectionBox = new IdPSelectionBox(getController());
        }

        // server info label
        serverInfoLabel = new JLabel(Translation.get("general.server"));
        // Link labelled with the server client's server string; clicking it opens the
        // configuration loader dialog.
        configLoaderLink = new ActionLabel(getController(), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new ConfigurationLoaderDialog(getController()).openAndWait();
            }
        });
        configLoaderLink.setText(model.getServerClient().getServerString());

        // login form fields
        usernameField = BasicComponentFactory.createTextField(model
            .getUsernameModel(), false);
        // Key releases re-run updateButtons(), since hasNext() reads these fields' text directly.
        usernameField.addKeyListener(new ActivationKeyListener());
        passwordField = BasicComponentFactory.createPasswordField(model
            .getPasswordModel(), false);
        passwordField.addKeyListener(new ActivationKeyListener());

        loginProxySettingsLink = new ActionLabel(getController(), new AbstractAction(
            Translation.get("general.proxy_settings"))
        {
            @Override
            public void actionPerformed(ActionEvent e) {
                new HTTPProxySettingsDialog(getController(), UIUtil.getParentWindow(e)).open();
            }
        }).getUIComponent();
        // Hidden until the background connection check fails; the top border adds space above the
        // link.
        loginProxySettingsLink.setVisible(false);
        loginProxySettingsLink.setBorder(Borders.createEmptyBorder("3dlu, 0, 0, 0"));

        // Both remember boxes edit the same preference model and start visible only if the
        // configuration allows remembering the password.
        boolean rememberServerPassword = ConfigurationEntry.SERVER_CONNECT_REMEMBER_PASSWORD_ALLOWED
            .getValueBoolean(getController());
        ValueModel remember = PreferencesEntry.SERVER_REMEMBER_PASSWORD.getModel(getController());
        loginRememberPasswordBox = BasicComponentFactory
            .createCheckBox(remember, Translation.get("wizard.login_online_storage.remember_password"));
        loginRememberPasswordBox.setOpaque(false);
        loginRememberPasswordBox.setVisible(rememberServerPassword);

        // registration form fields
        registrationUsernameField = BasicComponentFactory.createTextField(model
            .getUsernameModel(), false);
        registrationPasswordField = BasicComponentFactory.createPasswordField(model
            .getPasswordModel(), false);
        registrationRememberPasswordBox = BasicComponentFactory
            .createCheckBox(remember, Translation.get("wizard.login_online_storage.remember_password"));
        registrationRememberPasswordBox.setOpaque(false);
        registrationRememberPasswordBox.setVisible(rememberServerPassword);

        // save the password, create the confirmation
        model.getPasswordModel().addValueChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                model.getPasswordConfirmModel().setValue(e.getNewValue());
            }
        });

        newsletterCheckBox = BasicComponentFactory.createCheckBox(model.getNewsletterModel(),
            Translation.get("wizard.activation.subscribe_newsletter"));
        // Selecting the bound box also sets the newsletter model to true, although the box itself
        // stays hidden.
        newsletterCheckBox.setSelected(true);
        newsletterCheckBox.setOpaque(false);
        newsletterCheckBox.setVisible(false);

        agreeTermsCheckBox = BasicComponentFactory.createCheckBox(model.getTermsAgreedModel(),
            Translation.get("wizard.activation.agree_gtcs"));
        agreeTermsCheckBox.setOpaque(false);

        registrationProxySettingsLink = new ActionLabel(getController(), new AbstractAction(
            Translation.get("general.proxy_settings"))
        {
            @Override
            public void actionPerformed(ActionEvent e) {
                new HTTPProxySettingsDialog(getController(), UIUtil.getParentWindow(e)).open();
            }
        }).getUIComponent();
        registrationProxySettingsLink.setVisible(false);
        registrationProxySettingsLink.setBorder(Borders.createEmptyBorder("3dlu, 0, 0, 0"));

        // Built only after every field above exists, because the builders place those fields.
        loginFormPanel = buildLoginPanel();
        registrationFormPanel = buildRegistrationPanel();

        // Needs both form panels and passwordInfoLabel, so it cannot run before the builders
        // above.
        updateVisibility();
        updateButtons();

        // Without web registration the panel is forced into login mode and the toggle is hidden;
        // the value change also fires updateListener.
        if (!model.getServerClient().supportsWebRegistration()) {
            model.getNotFirstStartModel().setValue(true);
            signupCheckBox.setVisible(false);
        }

        // Starts the tunnel probe; SwingWorker applies its result in done() on the event thread.
        new ServerConnectionChecker().execute();
    }

    /**
     * The panel for login.
     *
     */
    private JComponent buildLoginPanel() {

        // The base rows are username, password, remember box (17dlu) and proxy link. Two more rows
        // (field and gap) go in front for each of a server list and an IdP feed configured.
        String rows = "pref, 3dlu, pref, 7dlu, 17dlu, 0, pref";

        // Each prepend adds a field row and a gap. With both configured, the server list sits on
        // row 1, the IdP picker on 3, the username on 5, the password on 7, the remember box on 9
        // and the proxy link on 11. With neither configured, the username is on row 1 and the
        // proxy link on 7.
        if (StringUtils
            .isNotBlank(ConfigurationEntry.SERVER_CONNECTION_URLS.getValue(getController())))
        {
            rows = "pref, 3dlu, " + rows;
        }
        if (StringUtils.isNotBlank(ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
            .getValue(getController())))
        {
            rows = "pref, 3dlu, " + rows;
        }

        FormLayout layout = new FormLayout(
            // columns
            "50dlu, 3dlu, 110dlu, 23dlu, pref",
            // rows
            rows);

        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        int row = 1;
        // The same configuration checks as above decide placement, so row stays in step with the
        // rows string.
        if (StringUtils
            .isNotBlank(ConfigurationEntry.SERVER_CONNECTION_URLS.getValue(getController()))) {
            builder.add(serverLabel, cc.xy(1, row));
            builder.add(serverUrlComboBox, cc.xy(3, row));
            row += 2;
        }

        if (StringUtils
            .isNotBlank(ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL.getValue(getController()))) {
            builder.add(idpLabel, cc.xy(1, row));
            builder.add(idpSelectionBox, cc.xy(3, row));
            row += 2;
        }

        builder.addLabel(LoginUtil.getUsernameLabel(getController()), cc.xy(1, row));
        builder.add(usernameField, cc.xy(3, row));
        row += 2;

        builder.addLabel(Translation.get("general.password") + ":", cc.xy(1, row));
        builder.add(passwordField, cc.xy(3, row));
        // A recover-password link sits beside the password field in column 5, only when the server
        // client supports recovery.
        if (model.getServerClient().supportsRecoverPassword()) {
            LinkLabel forgotLink = new LinkLabel(
                getController(), Translation.get("exp.wizard.webservice.recover_password"),
                model.getServerClient().getRecoverPasswordURL());
            forgotLink.convertToBigLabel();
            builder.add(forgotLink.getUIComponent(), cc.xy(5, row));
        }
        row += 2;
        builder.add(loginRememberPasswordBox, cc.xy(3, row));

        row += 2;
        builder.add(loginProxySettingsLink, cc.xy(3, row));

        builder.getPanel().setOpaque(false);

        return builder.getPanel();
    }

    /**
     * The panel for registration.
     *
     */
    private JComponent buildRegistrationPanel() {
        // Rows: 1 username, 3 password, 5 terms box, 7 remember box, 9 proxy link, 11 password
        // policy hint.
        String rows = "pref, 3dlu, pref, 0, pref, 7dlu, 17dlu, 0, pref, 7dlu, pref";

        FormLayout layout = new FormLayout(
            // columns
            "50dlu, 3dlu, 110dlu, 23dlu, pref",
            // rows
            rows);

        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        int row = 1;
        builder.addLabel(LoginUtil.getUsernameLabel(getController()), cc.xy(1, row));
        builder.add(registrationUsernameField, cc.xy(3, row));
        row += 2;
        builder.addLabel(Translation.get("general.password") + ":", cc.xy(1, row));
        builder.add(registrationPasswordField, cc.xy(3, row));
        row += 2;
        // The terms box spans columns 3 to 5; the remember box and the proxy link span columns 3
        // to 4.
        builder.add(agreeTermsCheckBox, cc.xyw(3, row, 3));
        row += 2;
        builder.add(registrationRememberPasswordBox, cc.xyw(3, row, 2));
        row += 2;
        builder.add(registrationProxySettingsLink, cc.xyw(3, row, 2));

        row += 2;
        // HTML lets the policy hint wrap across the full width, and the tooltip repeats the text;
        // the hint starts hidden and updateVisibility() decides when it shows.
        passwordInfoLabel = builder.addLabel("<html><p>"+Translation.get("wizard.activation.password_info")+"</p></html>",
            cc.xyw(1, row, 5));
        passwordInfoLabel.setVisible(false);
        passwordInfoLabel.setToolTipText(Translation.get("wizard.activation.password_info"));

        builder.getPanel().setOpaque(false);
        return builder.getPanel();
    }

    private void updateVisibility() {
        // Both forms and the registration-only boxes follow this one flag, so exactly one form
        // shows.
        boolean registration = model.canRegisterOnline();

        // Each run resets this box to follow the form mode, replacing the configuration-based
        // visibility set in initComponents.
        registrationRememberPasswordBox.setVisible(registration);
        agreeTermsCheckBox.setVisible(registration);

        loginFormPanel.setVisible(!registration);

        registrationFormPanel.setVisible(registration);

        // Reads the registration password field rather than the model, and shows the hint while
        // that password fails LoginUtil.satisfiesUnixPolicy.
        passwordInfoLabel
            .setVisible(!LoginUtil.satisfiesUnixPolicy(Util
                .toString(registrationPasswordField.getPassword())));
    }

    /**
     * Reverses boolean. Used to reverse notFirstStartModel.
     */
    private final class BooleanNotConverter extends AbstractConverter {
        private BooleanNotConverter(ValueModel subject) {
            super(subject);
        }

        @Override
        public Object convertFromSubject(Object subjectValue) {
            // A subject value of true shows as an unticked box.
            return !((Boolean) subjectValue);
        }

        @Override
        public void setValue(Object newValue) {
            // Ticking the box passes true, which writes false back to the subject.
            subject.setValue(!((Boolean) newValue));
        }
    }

    private class ServerUrlSelectionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // get the currently selected item, and extract the corresponding URL
            String selectedServer = (String) ((JComboBox<?>) e.getSource())
                .getSelectedItem();
            String servers = ConfigurationEntry.SERVER_CONNECTION_URLS.getValue(getController());
            // The name is matched at the start of an entry, up to its "=".
            int start = (";" + servers).indexOf(";" + selectedServer + "=")
                + selectedServer.length() + 1;
            int end = servers.indexOf(";", start);
            if (end == -1)
                end = servers.length(); // last combo box entry has no trailing ";"
            String selectedurl = servers.substring(start, end);
            // Hands the chosen URL to the server client to load its configuration.
            model.getServerClient().loadConfigURL(selectedurl);
        }
    }

    private class ActivationKeyListener extends KeyAdapter {
        @Override
        public void keyReleased(KeyEvent e) {
            updateButtons();
        }
    }

    /**
     * Probes the HTTP tunnel URL off the event thread; only a true result keeps the proxy links
     * hidden.
     */
    private class ServerConnectionChecker extends SwingWorker<Boolean, Void> {

        @Override
        protected void done() {
            try {
                // get() rethrows any exception from doInBackground(), such as a malformed URL, and
                // that case also shows both links.
                boolean ok = get();
                loginProxySettingsLink.setVisible(!ok);
                registrationProxySettingsLink.setVisible(!ok);
            } catch (Exception e) {
                // Got exception. Show buttons.
                loginProxySettingsLink.setVisible(true);
                registrationProxySettingsLink.setVisible(true);
            }
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            String url = ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL
                .getValue(getController());
            // No tunnel URL counts as unreachable, so the proxy links appear.
            if (StringUtils.isBlank(url)) {
                return false;
            }

            URL tunnelUrl = new URL(url);
            HttpURLConnection con = (HttpURLConnection) tunnelUrl.openConnection();
            // Connect and read each give up after five seconds, so the check cannot hang for long.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            try {
                con.connect();
                int responseCode = con.getResponseCode();

                // An error code still means the server is reachable
                if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    return true;
                }

                // Other error codes make getInputStream() throw, and the catch below turns that
                // into false.
                InputStream inp = con.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inp, Convert.UTF8));
                // Only a blank first line counts as success; any text in it marks the check as
                // failed.
                boolean ok = StringUtils.isBlank(reader.readLine());
                if (ok) {
                    Logger.getLogger(ActivationPanel.class.getName()).fine(
                        "HTTP connection seems fine. Checked to " + tunnelUrl);
                }
                return ok;
            } catch (Exception e) {
                Logger.getLogger(ActivationPanel.class.getName()).warning(
                    "Unable to connect via HTTP to server: " + tunnelUrl + ". " + e);
                return false;
            } finally {
                // Runs on every exit path, including the early return for a 400 response.
                con.disconnect();
            }
        }
    }
}
