/*
 * Builds a panel telling the user that the license key is in use on more computers than it allows,
 * with an order link, the allowed count and the found count. buildKeyAbusePanel() first calls
 * updateLabels(), which creates both value labels and fills them from the license key and the
 * loader info, so the labels exist before the builder places them.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ui.PFUIComponent;
import de.prinonor.powerfolder.ui.util.SimpleComponentFactory;
import de.prinonor.powerfolder.ui.util.UIUtil;
import de.prinonor.powerfolder.ui.widget.LinkLabel;
import de.prinonor.powerfolder.util.ProUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * Shows how many computers the license key allows and on how many it was found.
 */
public class KeyAbusePanel extends PFUIComponent {
    
    private JLabel computersAllowedLabel;
    private JLabel computersFoundLabel;
    private LicenseUiPlugin activationModel;
    
    public KeyAbusePanel(Controller controller, LicenseUiPlugin model) {
        super(controller);
        this.activationModel = model;
    }
    
    
    public Component buildKeyAbusePanel() {
        // Must come first, because it creates the labels placed below; each build gets fresh
        // labels.
        updateLabels();
        
        FormLayout layout = new FormLayout(
            "80dlu, 3dlu, 40dlu, 40dlu, pref",
            "pref, 3dlu, pref, 3dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        
        int row = 1;
        builder.addLabel(Translation.get("wizard.activation.key_abuse"),
            cc.xyw(1, row, 4));
        LinkLabel orderLabel = new LinkLabel(getController(), Translation
            .get("wizard.activation.order_now"), ProUtil.getBuyNowURL(getController()));
        // The order link is hidden when no buy-now URL is configured.
        orderLabel.setVisible(StringUtils.isNotBlank(ProUtil.getBuyNowURL(getController())));
        orderLabel.convertToBigLabel();
        UIUtil.setFontStyle(orderLabel.getUIComponent(), Font.BOLD);
        builder.add(orderLabel.getUIComponent(), cc.xy(5, row));
        
        row += 2;
        builder.addLabel(Translation.get("wizard.activation.computers_allowed"),
            cc.xy(1, row));
        builder.add(computersAllowedLabel, cc.xy(3, row));
        
        row += 2;
        builder.addLabel(Translation.get("wizard.activation.computers_found"),
            cc.xy(1, row));
        builder.add(computersFoundLabel, cc.xy(3, row));
        
        builder.getPanel().setOpaque(false);
        
        return builder.getPanel();
    }
    
    protected void updateLabels() {
        computersAllowedLabel = SimpleComponentFactory.createLabel();
        computersFoundLabel = SimpleComponentFactory.createLabel();
        computersAllowedLabel.setText("" + activationModel.getLicenseKey().getNComputers());
        // the other computers plus this one
        computersFoundLabel.setText("" + (activationModel.getLoaderInfo().getSameLicenseMembers().size() + 1));

        // Logs the member list as a warning on every call, which means once per built panel.
        logWarning("Key in use on: "
            + activationModel.getLoaderInfo().getSameLicenseMembers());
    }
}
