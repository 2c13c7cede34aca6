/*
 * Horizontal panel that centres its children and stretches them to the tallest child's height. It
 * draws the given nine-patch and uses the patch's outer margin as inner padding, so children sit
 * inside the border. Its width comes from itself, with weight 1.
 */
package app.ui;

import anim.NinePatchLayout;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;

public class SubTitlePanel extends OverlayPanel {
    public SubTitlePanel(NinePatchLayout layout) {
        super(new HorizontalStack().setAnchors(Alignment.CENTER, Alignment.CENTER).setChildrenForcedToMaxHeight(true));
        setDebugTag("SubTitle");
        setFirstImage(layout);

        padding.setInnerMargin(layout.outerMargin);
        policyWidth = SizeRule.FROM_ITSELF;
        layoutWeightX = 1;
    }
}
