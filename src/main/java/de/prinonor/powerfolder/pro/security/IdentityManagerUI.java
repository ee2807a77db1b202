/*
 * Asks the user in a modal yes/no dialog whether to trust a new remote key or one that changed,
 * and logs the answer along with the description from HeadlessIdentityManager. Both decisions go
 * through ask, which fills a translated question with the nick, id and key fingerprint. It runs
 * the dialog on the event dispatch thread and blocks the calling thread until the user answers.
 * Any failure to show the dialog counts as a refusal.
 */
package de.prinonor.powerfolder.pro.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.pro.connection.EncryptedConnectionHandler;
import de.prinonor.powerfolder.util.Translation;

import java.awt.HeadlessException;
import java.lang.reflect.InvocationTargetException;
import java.security.PublicKey;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Identity manager that asks the user whether to trust a computer's key.
 */
public class IdentityManagerUI extends PFComponent implements IdentityManager {

    public IdentityManagerUI(Controller controller) {
        super(controller);
    }

    @Override
    public boolean acceptNewIdentity(EncryptedConnectionHandler handler) {
        boolean accepted = ask(handler, "exp.security.identity.new");
        logInfo((accepted ? "User accepted" : "User refused")
            + " new identity of " + HeadlessIdentityManager.describe(handler));
        return accepted;
    }

    @Override
    public boolean acceptKeyMismatch(EncryptedConnectionHandler handler) {
        boolean accepted = ask(handler, "exp.security.identity.changed");
        logWarning((accepted ? "User accepted" : "User refused")
            + " changed public key of " + HeadlessIdentityManager.describe(handler));
        return accepted;
    }

    /**
     * Shows a modal yes/no question on the event dispatch thread and waits for
     * the answer.
     *
     * @param textKey
     *            translation key of the question; {0} nick, {1} id, {2} key
     *            fingerprint
     * @return true if the user answered yes
     */
    private boolean ask(EncryptedConnectionHandler handler, String textKey) {
        Identity identity = handler.getIdentity();
        MemberInfo info = identity != null ? identity.getMemberInfo() : null;
        PublicKey key = HeadlessIdentityManager.remotePublicKey(handler);
        // Without member info, the remote address stands in for the nick and "?" for the id; a
        // missing key gives "?" as the fingerprint.
        String nick = info != null ? info.nick : String.valueOf(handler
            .getRemoteAddress());
        String id = info != null ? info.id : "?";
        String fingerprint = key != null ? Checksums.fingerprint(key
            .getEncoded()) : "?";
        String text = Translation.get(textKey, nick, id, fingerprint);
        String title = Translation.get("exp.security.name");

        // The dialog may run on another thread, so the answer comes back through this holder; it
        // starts false, so an answer that is never set means no.
        AtomicBoolean answer = new AtomicBoolean(false);
        Runnable question = new Runnable() {
            @Override
            public void run() {
                // Wrapped plain text: one line would run off the screen.
                JTextArea message = new JTextArea(text, 0, 45);
                message.setLineWrap(true);
                message.setWrapStyleWord(true);
                message.setEditable(false);
                message.setOpaque(false);
                // Closing the dialog and choosing No both differ from YES_OPTION and so give
                // false.
                int option = JOptionPane.showConfirmDialog(null, message, title,
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                answer.set(option == JOptionPane.YES_OPTION);
            }
        };
        try {
            // Runs the dialog directly when already on the event dispatch thread, since
            // invokeAndWait called from that thread throws an Error.
            if (SwingUtilities.isEventDispatchThread()) {
                question.run();
            } else {
                SwingUtilities.invokeAndWait(question);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller and refuses the key.
            Thread.currentThread().interrupt();
            return false;
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside the dialog code arrive wrapped; the cause is logged and the
            // key refused.
            logWarning("Unable to ask user about identity of " + nick, e.getCause());
            return false;
        } catch (HeadlessException e) {
            // Without a display no dialog can be shown, so the key is refused.
            logWarning("Unable to ask user about identity of " + nick + ": no display");
            return false;
        }
        return answer.get();
    }
}
