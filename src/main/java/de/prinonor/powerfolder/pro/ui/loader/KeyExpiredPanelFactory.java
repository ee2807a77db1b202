/*
 * Builds the top panel of the purchase wizard shown for an expired key. The panel has an expiry
 * message with a bold order link beside it, the key's valid-until date, and a request to purchase.
 * The date comes from the LicenseUiPlugin passed to the constructor and is read once when the
 * panel is built. The panel does not change after that.
 */
package de.prinonor.powerfolder.pro.ui.loader;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.ui.util.SimpleComponentFactory;
import de.prinonor.powerfolder.ui.util.UIUtil;
import de.prinonor.powerfolder.ui.widget.LinkLabel;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.ProUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translation;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * Class for creating the key expired purchase panel.
 */
public class KeyExpiredPanelFactory extends PFComponent {

    /** The valid till label. */
    private JLabel validTillLabel;

    /** The activation component. */
    private LicenseUiPlugin activation;

    /**
     * Constructor.
     *
     * @param controller
     * @param activation
     */
    public KeyExpiredPanelFactory(Controller controller,
                                LicenseUiPlugin activation) {
        super(controller);
        this.activation = activation;
    }

    /**
     * @return purchase panel.
     */
    public Component createKeyExpiredPanel() {
        // This call is the only place the field gets a value, so it has to run before the label is
        // added in column 3 below. Each build gets its own new label.
        updateValidTillLabel();
        // Five columns: column 1 holds captions, column 2 is a 3dlu gap, column 3 holds the date,
        // column 4 pads the spanned text, and column 5 holds the link. The 3dlu rows between the
        // three content rows are gaps.
        FormLayout layout = new FormLayout( // 
            "40dlu, 3dlu, 80dlu, 40dlu, pref", //
            "pref, 3dlu, pref, 3dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        // The row advances by 2 to step over the gap rows, so content lands on rows 1, 3 and 5.
        int row = 1;
        builder.addLabel(Translation.get("wizard.activation.key_expired"),
                cc.xyw(1, row, 4));

        LinkLabel buyNow = new LinkLabel(getController(),
                Translation.get("wizard.activation.order_now"),
                ProUtil.getBuyNowURL(getController()));
        // The link is hidden when the buy URL is blank. The URL is fetched a second time here to
        // make that check.
        buyNow.setVisible(StringUtils.isNotBlank(ProUtil
                .getBuyNowURL(getController())));
        buyNow.convertToBigLabel();
        UIUtil.setFontStyle(buyNow.getUIComponent(), Font.BOLD);
        builder.add(buyNow.getUIComponent(), cc.xy(5, row));

        row += 2;
        builder.addLabel(Translation.get("wizard.activation.key_valid_till"),
                cc.xy(1, row));
        // Shows the expiry date on row 3, to the right of its caption.
        builder.add(validTillLabel, cc.xy(3, row));

        row += 2;
        builder.addLabel(Translation.get("wizard.activation.please_purchase"),
                cc.xyw(1, row, 4));

        builder.getPanel().setOpaque(false);

        return builder.getPanel();
    }

    ///////////////////
    // Other methods //
    ///////////////////

    /**
     * Update the 'Valid until' label.
     */
    protected void updateValidTillLabel() {
        validTillLabel = SimpleComponentFactory.createLabel();
        // When the key has no end date, no text is set on the label.
        if (activation.getLicenseKey().getValidTo() != null) {
            validTillLabel.setText(Format.formatDateShort(activation
                        .getLicenseKey().getValidTo()));
        }
    }

}
