/*
 * Overlay panel with a centred vertical layout that can hold a popup button and an origin gap, and
 * draws a preview label just below an anchor widget. setPopup swaps the popup and makes it the
 * anchor when none is set; removePopup drops it and clears the anchor if it was the popup.
 * drawSelf draws the preview only while both the preview label and the anchor are set.
 */
package app.widget;

import anim.Gob;
import anim.NinePatchLayout;
import anim.Vector22;
import app.layout.Gap;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.render.AppInstance;
import app.render.Graphics;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.TableActor;
import ui.widget.Widget;

public class DropdownHost extends OverlayPanel {

    private VerticalStack backdrop;
    private TableActor previewLabel;
    private Widget anchor;
    private IconTextButton popup;
    /**
     * Reused by each drawSelf to receive the anchor's absolute position.
     */
    private Vector22 scratchRect = new Vector22();
    private Gap layoutOrigin;

    public DropdownHost() {
        initLayout();
    }

    private void initLayout() {
        // The origin gap is added at priority 0; setOrigin sizes it and initBottomLayer restores
        // it.
        addChildWithPriority(0, layoutOrigin = new Gap(0f, 0f));
        backdrop = new VerticalStack();
        backdrop.horizontalAnchor = Alignment.CENTER;
        this.setLayout(backdrop);
    }

    /**
     * The label takes the gob's patch and height, sizes itself and gets zero layout weight; the
     * label is kept for drawSelf, which sets its width from the anchor.
     */
    public TableActor createPreviewLabel(Gob gob) {
        previewLabel = new TableActor(gob.getPatch());
        previewLabel.heightProperty.setValue(gob.height);
        previewLabel.policyHeight = previewLabel.policyWidth = SizeRule.FROM_ITSELF;
        previewLabel.layoutWeightX = previewLabel.layoutWeightY = 0;
        return previewLabel;
    }

    public IconTextButton getPopup() {
        return popup;
    }

    public void clearPreview() {
        previewLabel = null;
    }

    @Override
    protected void drawSelf(Graphics g, float x, float y) {
        super.drawSelf(g, x, y);
        if (previewLabel == null || anchor == null) {
            return;
        }
        // The preview takes the anchor's width and sits at the anchor's bottom edge, less its
        // left padding.
        previewLabel.widthProperty.setValue(anchor.widthProperty.getRawValue());
        Vector22 r = scratchRect;
        anchor.fillAbsolutePosition(r);
        x = r.x;
        // Example: an anchor at y=100 with height 40 and left padding 4 puts the preview at y=136.
        y = r.y + anchor.heightProperty.getRawValue() - anchor.padding.left;
        float unitScale = AppInstance.getInstance()
                .getApplication()
                .getPhysicalToLogicalScaleFactor();
        // When one logical unit spans more than one physical pixel, y is reduced by the scale
        // factor, e.g. 2 for a factor of 2.
        y-=unitScale > 1 ? unitScale : 0;


        g.saveClip();
        // The clip limits the preview to its own width and height at that point.
        g.setClip(x, y, previewLabel.widthProperty.getValue(), previewLabel.heightProperty.getValue());
        previewLabel.drawWithEffects(g, x, y);
        g.pushClip();

    }

    /**
     * Unlike setPopup(null), this uses removeChild on this host.
     */
    public void removePopup() {
        if (popup != null) {
            removeChild(popup);
            if (anchor == popup) {
                anchor = null;
            }
            popup  = null;
        }
    }

    public void setAnchor(Widget anchor) {
        this.anchor = anchor;
    }

    public void setPopupText(String text) {
        getPopup().setText(text);
    }

    /**
     * The gap's width and height are the origin offsets.
     */
    public void setOrigin(float originX, float originY) {
        this.layoutOrigin.widthProperty.setValue(originX);
        this.layoutOrigin.heightProperty.setValue(originY);
    }
    public void setPopup(IconTextButton popup) {

        // The old popup is detached and stops being the anchor; a new popup is added at priority 0
        // and becomes the anchor only if none is set, and null just removes the old one.
        if (this.popup != null) {
            this.popup.removeFromParent();
            if (anchor == this.popup) {
                anchor = null;
            }
        }
        this.popup = popup;
        if (popup != null) {
            addChildWithPriority(0, popup);
            if (anchor == null) {
                anchor = popup;
            }
        }

    }

    /** Puts the title popup back on top of the content if it was detached. */
    public void initTopLayer() {
        if (popup != null && popup.getParent() != this) {
            addChildWithPriority(0, popup);
        }
    }

    /** Puts the origin gap that setOrigin sizes back under the content if it was detached. */
    public void initBottomLayer() {
        if (layoutOrigin.getParent() != this) {
            addChildWithPriority(0, layoutOrigin);
        }
    }

    public DropdownHost(NinePatchLayout backgroundImage) {
        super(backgroundImage);
        initLayout();
    }

}
