/*
 * Positions every child of a parent inside the parent's inner area by handing the space left over
 * on each axis to this layout's anchors. It reads child sizes but never changes them.
 */
package app.layout;

import ui.widget.Alignment;
import ui.widget.Widget;

/**
 * Uses anchors to position all children relative to the parent.
 */
public class AnchorLayout extends LayoutBase {

    public AnchorLayout(Alignment alignH, Alignment alignV) {
        setAnchors(alignH, alignV);
    }

    @Override
    public void layout(Widget parent) {
        float innerWidth = parent.getInnerWidth();
        float innerHeight = parent.getInnerHeight();
        int count = parent.getChildCount();

        for (int i = 0; i < count; i++) {
            Widget child = parent.getChild(i);
            // Spare width is the inner width minus the child's width, and the horizontal anchor
            // turns it into the child's x offset.
            child.xProperty.setFloat(horizontalAnchor.scaleToAnchor(innerWidth - child.widthProperty.getFloat()));
            child.yProperty.setFloat(verticalAnchor.scaleToAnchor(innerHeight - child.heightProperty.getFloat()));
        }
    }
}
