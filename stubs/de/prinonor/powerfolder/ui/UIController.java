// Stand-in for the host program's UI controller: owns the application model and opens the main window.
package de.prinonor.powerfolder.ui;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.ui.model.ApplicationModel;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

public class UIController extends PFUIComponent {

    private final ApplicationModel applicationModel;
    private final MainFrame mainFrame;
    private volatile boolean started;

    public UIController(Controller controller) {
        super(controller);
        applicationModel = new ApplicationModel();
        mainFrame = new MainFrame(controller, applicationModel.getLicenseModel());
    }

    /**
     * Opens the main window, titled with the node's nick. Without a display it only logs.
     */
    public void start() {
        if (GraphicsEnvironment.isHeadless()) {
            logWarning("No display available, main window not opened");
            return;
        }
        Member mySelf = getMySelf();
        String nick = mySelf != null
            ? mySelf.getNick()
            : ConfigurationEntry.NICK.getValue(getController());
        started = true;
        invokeLater(() -> mainFrame.open(nick));
        logInfo("UI started");
    }

    public boolean isStarted() {
        return started;
    }

    public void shutdown() {
        started = false;
        invokeLater(mainFrame::close);
    }

    public ApplicationModel getApplicationModel() {
        return applicationModel;
    }

    public MainFrame getMainFrame() {
        return mainFrame;
    }

    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }
}
