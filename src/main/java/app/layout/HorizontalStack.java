/*
 * Lays children out left to right. It measures the stacked width and works out the width the
 * parent should have. It then splits the spare width among weighted children, and places them with
 * an offset given by the horizontal anchor.
 */
package app.layout;

import ui.widget.Widget;

public class HorizontalStack extends StackBase {

    public HorizontalStack(String name) {
        super(name);
        clearForcedHeight();
    }

    public HorizontalStack() {
        clearForcedHeight();
    }

    public HorizontalStack(float gapX) {
        this.gapX = gapX;
        clearForcedHeight();
    }

    public HorizontalStack(float padLeft, float padRight, float gapX) {
        padding.left = padLeft;
        padding.right = padRight;
        this.gapX = gapX;
        clearForcedHeight();
    }

    /**
     * Every constructor turns off forced height, so children keep their own heights.
     */
    private void clearForcedHeight() {
        childrenForcedToMaxHeight = false;
    }

    @Override
    public void layout(Widget parent) {
        computeMaxSizes(parent);

        float rawStackedSize = getStackedWidth(parent);
        // A parent sized from its children wants its adjustment plus the stacked width; any other
        // parent keeps its width. Either value is then clamped to the width limits.
        float expectedSize = parent.policyWidth == SizeRule.FROM_CHILDREN ? parent.adjustmentW + rawStackedSize :
            parent.widthProperty.getFloatValue();
        expectedSize = Math.max(minWidthLimit, Math.min(expectedSize, maxWidthLimit));
        float extraSpace = expectedSize - rawStackedSize;
        float extraSpaceSum = sumNonParentWidths(parent);
        float anchoredSpaceOffset = 0;

        // Weights below 1 leave part of the spare width unplaced. For example, extra 100 with
        // weights summing to 0.25 keeps 25 for the children, and the anchor turns the other 75
        // into an offset.
        if (extraSpace != 0 && extraSpaceSum < 1) {
            float unplacedSpace = (1 - extraSpaceSum) * extraSpace;

            extraSpace -= unplacedSpace;
            anchoredSpaceOffset = horizontalAnchor.scaleToAnchor(unplacedSpace);
        }
        boolean finalSizeChanged = expectedSize > 0 && distributeExtraWidth(parent,
            extraSpaceSum, extraSpace);

        if (finalSizeChanged) {
            computeMaxSizes(parent);
        }
        float stackedHeight = getStackedHeight(parent);
        parent.setSizeIfAdjusted(expectedSize, stackedHeight);
        placeChildren(parent, stackedHeight);
        alignChildrenX(parent, anchoredSpaceOffset);
    }
}
