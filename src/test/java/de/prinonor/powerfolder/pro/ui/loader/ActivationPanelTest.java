package de.prinonor.powerfolder.pro.ui.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jgoodies.binding.value.ValueModel;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.pro.loader.LicensePlugin;
import servers.RegistrationServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The first panel of the activation wizard: when Next is enabled on the sign-up form and on the
 * login form, where Next leads, and the account registration it posts to the registration
 * stand-in. The panel is built without a window, so these run headless.
 */
public class ActivationPanelTest {

    private TestNodes nodes;
    private RegistrationServer registration;

    @Before
    public void startServer() throws Exception {
        nodes = new TestNodes();
        // Port 0 lets the server choose a free port, which model() reads back through getPort().
        registration = RegistrationServer.start(0);
    }

    @After
    public void stopAll() {
        nodes.close();
        registration.stop();
    }

    @Test
    public void signUpNeedsAgreedTermsAndMatchingPasswordsOfSixCharacters() throws Exception {
        LicenseUiPlugin model = model(true);
        ActivationPanel panel = show(model);
        assertTrue("first start with a registration page: sign-up form", model.canRegisterOnline());
        set(model.getUsernameModel(), "new@example.org");
        assertFalse("no password yet", panel.hasNext());

        set(model.getPasswordModel(), "12345");
        assertFalse("5 characters", panel.hasNext());
        set(model.getPasswordModel(), "123456");
        // The confirmation has not been set at this point, yet Next is already enabled. Only once
        // it is set explicitly below must it match the password.
        assertTrue("6 characters, the confirmation follows the password", panel.hasNext());

        set(model.getPasswordConfirmModel(), "654321");
        assertFalse("confirmation differs", panel.hasNext());
        set(model.getPasswordConfirmModel(), "123456");

        set(model.getTermsAgreedModel(), false);
        assertFalse("terms not agreed", panel.hasNext());
        set(model.getTermsAgreedModel(), true);
        assertTrue(panel.hasNext());
    }

    @Test
    public void loginNeedsUsernameAndAnyPassword() throws Exception {
        LicenseUiPlugin model = model(false);
        ActivationPanel panel = show(model);
        assertFalse("not the first start: login form", model.canRegisterOnline());

        set(model.getUsernameModel(), "bob@example.org");
        assertFalse("no password", panel.hasNext());
        set(model.getPasswordModel(), "x");
        assertTrue("one character is enough to log in", panel.hasNext());
        set(model.getTermsAgreedModel(), false);
        assertTrue("logging in asks for no terms", panel.hasNext());
        set(model.getUsernameModel(), "  ");
        assertFalse("blank username", panel.hasNext());
    }

    /** The login form has a row each for a server list and an identity provider. */
    @Test
    public void loginFormBuildsWithServerListAndIdentityProvider() throws Exception {
        // Both server URLs and the discovery feed point at port 1 on the loopback address. The
        // test has no asserts and passes when building and displaying the form throws nothing.
        Controller node = nodes.start("returning", "NODE_ID", "returningNode",
            "SERVER_CONNECTION_URLS", "Main=http://127.0.0.1:1/main;Test=http://127.0.0.1:1/test",
            "SERVER_IDP_DISCO_FEED_URL", "http://127.0.0.1:1/feed");
        show(new LicensePlugin(node).getLicenseUiPlugin());
    }

    @Test
    public void nextGoesToKeyConfirmationForLicenceFileOrNoUsernameElseToLogin()
        throws Exception
    {
        LicenseUiPlugin model = model(false);
        ActivationPanel panel = show(model);
        set(model.getUsernameModel(), "bob@example.org");
        set(model.getPasswordModel(), "pw");

        set(model.getLicenseFileModel(), nodes.getDir().resolve("chosen.key").toString());
        // A chosen licence file takes precedence over a username. Clearing the file leads to the
        // login panel, and with no username either, Next leads to key confirmation.
        assertTrue("licence file", panel.next() instanceof ConfirmKeyPanel);
        set(model.getLicenseFileModel(), null);
        assertTrue("username", panel.next() instanceof LoginActivationPanel);
        set(model.getUsernameModel(), "");
        assertTrue("neither", panel.next() instanceof ConfirmKeyPanel);

        assertNull("the login form registers no account", registration.getLastForm());
    }

    @Test
    public void nextFromSignUpRegistersTheAccountThenGoesToLogin() throws Exception {
        LicenseUiPlugin model = model(true);
        ActivationPanel panel = show(model);
        set(model.getUsernameModel(), "new@example.org");
        set(model.getPasswordModel(), "secret1");

        // The form is read right after next() returns, with no waiting, so the registration post
        // must be finished by then.
        assertTrue(panel.next() instanceof LoginActivationPanel);

        Map<String, String> form = parse(registration.getLastForm());
        assertEquals("true", form.get("Register"));
        assertEquals("new@example.org", form.get("Email"));
        assertEquals("secret1", form.get("Password"));
        // Neither the confirmation nor the terms were set in this test, yet the form carries the
        // password twice and GTCAgree as true.
        assertEquals("secret1", form.get("PasswordConfirm"));
        assertEquals("true", form.get("GTCAgree"));
    }

    /**
     * @param firstStart
     *            true: a new node (no NODE_ID yet), false: a node that ran before. Both have the
     *            registration stand-in as registration page.
     */
    private LicenseUiPlugin model(boolean firstStart) throws Exception {
        String registerUrl = "http://127.0.0.1:" + registration.getPort() + "/register";
        Controller node = firstStart
            ? nodes.start("newcomer", "REGISTER_URL", registerUrl)
            : nodes.start("returning", "NODE_ID", "returningNode", "REGISTER_URL", registerUrl);
        return new LicensePlugin(node).getLicenseUiPlugin();
    }

    /** Builds and displays the panel (header: none) as the wizard does. */
    private static ActivationPanel show(LicenseUiPlugin model) throws Exception {
        // Passes null as the header.
        ActivationPanel panel = new ActivationPanel(model.getController(), model, null);
        SwingUtilities.invokeAndWait(panel::display);
        return panel;
    }

    /** Sets the value as the bound field does, on the event thread. */
    private static void set(ValueModel model, Object value) throws Exception {
        // invokeAndWait returns only after setValue and its listeners have run on the event
        // thread, so the next hasNext() on the test thread sees the change.
        SwingUtilities.invokeAndWait(() -> model.setValue(value));
    }

    private static Map<String, String> parse(String form) {
        assertTrue("registration form received", form != null);
        Map<String, String> fields = new HashMap<String, String>();
        for (String field : form.split("&")) {
            String[] nameValue = field.split("=", 2);
            fields.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return fields;
    }
}
