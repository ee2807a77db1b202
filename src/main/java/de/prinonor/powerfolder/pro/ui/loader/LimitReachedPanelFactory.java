/*
 * Builds the top panel of the limit-reached purchase wizard. The panel has a limit message with a
 * bold order link beside it and a purchase request below. The message is filled in with the
 * maximum node count and with the GB space of the key held by the controller's LicensePlugin. That
 * key is read once, when the panel is built.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.pro.loader.LicensePlugin;
import de.prinonor.powerfolder.ui.util.UIUtil;
import de.prinonor.powerfolder.ui.widget.LinkLabel;
import de.prinonor.powerfolder.util.ProUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;

import java.awt.Component;
import java.awt.Font;

/**
 * Class for creating the purchase panel.
 */
public class LimitReachedPanelFactory extends PFComponent {

    /**
     * Constructor.
     *
     * @param controller
     */
    public LimitReachedPanelFactory(Controller controller) {
        super(controller);
    }

    /**
     * @return purchase panel.
     */
    public Component createLimitReachedPanel() {
        // Read once per build. A value of zero or below is shown as it is.
        int gbAmount = LicensePlugin.getPlugin(getController())
            .getLicenseKey().getGbSpace();
        // Column 1 is a fixed 163dlu text column and column 2 takes the link at its preferred
        // width. Rows 1 and 3 are separated by a 2dlu gap.
        FormLayout layout = new FormLayout( // 
            "163dlu, pref", //
            "pref, 2dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        int row = 1;
        // Both numbers become strings by concatenation with an empty string. For example, a node
        // limit of 999 and a gbAmount of 50 give the arguments "999" and "50".
        builder.addLabel(Translation.get("wizard.activation.limit_hit",
            LicenseUiPlugin.MAX_NODE_COUNT + "", gbAmount + ""), cc.xy(1, row));

        LinkLabel buyNow = new LinkLabel(getController(),
            Translation.get("wizard.activation.order_now"),
            ProUtil.getBuyNowURL(getController()));
        // The link is hidden when no buy URL is configured.
        buyNow.setVisible(StringUtils.isNotBlank(ProUtil
                .getBuyNowURL(getController())));
        buyNow.convertToBigLabel();
        UIUtil.setFontStyle(buyNow.getUIComponent(), Font.BOLD);
        builder.add(buyNow.getUIComponent(), cc.xy(2, row));

        // Steps over the gap row to row 3.
        row += 2;
        builder.addLabel(Translation.get("wizard.activation.please_purchase"),
            cc.xy(1, row));

        builder.getPanel().setOpaque(false);

        return builder.getPanel();
    }
}
