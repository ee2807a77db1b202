package de.prinonor.powerfolder.pro.ui.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeFalse;

import com.sun.net.httpserver.HttpServer;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.TestNodes;
import de.prinonor.powerfolder.pro.loader.LicensePlugin;
import servers.LicenseServiceServer;
import de.prinonor.powerfolder.ui.wizard.PFWizard;
import de.prinonor.powerfolder.util.Translation;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Next from the login form with the refusing licence service stand-in: the login panel asks the
 * service for the user's keys and ends in "unable to login" with the proxy settings link and Try
 * again. The panel needs its wizard window, so this needs a display (CI: xvfb-run).
 */
public class LoginActivationPanelTest {

    @Test
    public void refusedLoginShowsUnableToLoginAndTryAgainGoesBack() throws Exception {
        assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        HttpServer service = LicenseServiceServer.start(0);
        PFWizard wizard = null;
        try (TestNodes nodes = new TestNodes()) {
            Controller node = nodes.start("returning", "NODE_ID", "returningNode",
                "LICENSE_SERVICE_URL",
                "http://127.0.0.1:" + service.getAddress().getPort() + "/keys");
            LicenseUiPlugin model = new LicensePlugin(node).getLicenseUiPlugin();
            ActivationPanel loginForm = new ActivationPanel(node, model, null);
            // The lambdas need a separate, effectively final variable; wizard is assigned twice
            // and serves only the finally block.
            PFWizard shown = new PFWizard(node, "Activation");
            wizard = shown;
            // Modal: open() returns when the wizard is closed.
            SwingUtilities.invokeLater(() -> shown.open(loginForm));
            // invokeLater only queues open() for the event thread, so the test thread waits until
            // the form is actually showing.
            TestNodes.await("login form shown", 10000, loginForm::isShowing);

            SwingUtilities.invokeAndWait(() -> {
                model.getUsernameModel().setValue("bob@example.org");
                model.getPasswordModel().setValue("secret");
                // Calling next() inside the same event-thread task ensures it sees both values
                // just set.
                shown.next();
            });

            String unable = Translation.get("wizard.activation.unable_to_login");
            // Polls for up to 20 seconds until a showing label contains the translated text. The
            // same lookup then yields the panel that holds that label.
            TestNodes.await("unable to login", 20000, () -> label(shown, unable) != null);
            LoginActivationPanel login = (LoginActivationPanel) SwingUtilities
                .getAncestorOfClass(LoginActivationPanel.class, label(shown, unable));
            assertFalse("no key to go on with", login.hasNext());
            TestNodes.await("proxy settings link", 5000,
                () -> label(shown, Translation.get("general.proxy_settings")) != null);

            JLabel tryAgain = label(shown, Translation.get("wizard.activation.try_again"));
            // The link is a label, so the click is a MouseEvent (MOUSE_CLICKED, one click at 1,1)
            // dispatched straight to it on the event thread, where it reaches the label's mouse
            // listeners.
            SwingUtilities.invokeAndWait(() -> tryAgain.dispatchEvent(new MouseEvent(tryAgain,
                MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
            TestNodes.await("back at the login form", 5000, loginForm::isShowing);
        } finally {
            if (wizard != null) {
                // Closing the wizard on the event thread ends the modal open() call queued above.
                SwingUtilities.invokeAndWait(wizard::close);
            }
            service.stop(0);
        }
    }

    /** @return the showing label whose text contains the given text, or null. */
    private static JLabel label(Container container, String text) {
        // The search is depth-first and the first match wins. isShowing skips labels on hidden
        // pages, and contains tolerates extra text around the translation.
        for (Component child : container.getComponents()) {
            if (child instanceof JLabel && child.isShowing()
                && ((JLabel) child).getText() != null && ((JLabel) child).getText().contains(text))
            {
                return (JLabel) child;
            }
            if (child instanceof Container) {
                JLabel found = label((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
