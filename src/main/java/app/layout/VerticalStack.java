/*
 * Lays children out top to bottom. It settles the stack width first, then works out the height and
 * splits the spare height among weighted children. Finally it aligns the column by the vertical
 * anchor. If either the width step or the height distribution reports a change, child sizes are
 * measured once more before the parent is sized.
 */
package app.layout;

import ui.widget.Alignment;
import ui.widget.Widget;

public class VerticalStack extends StackBase {

    public VerticalStack(String name) {
        super(name);
        clearForcedWidth();
    }

    public VerticalStack() {
        clearForcedWidth();
    }

    /**
     * Both anchors can be set here. Every constructor turns off forced width, so children keep
     * their own widths.
     */
    public VerticalStack(Alignment alignH, Alignment alignV) {
        horizontalAnchor = alignH;
        verticalAnchor = alignV;
        clearForcedWidth();
    }

    public VerticalStack(float gapY) {
        this.gapY = gapY;
        clearForcedWidth();
    }

    public VerticalStack(float padTop, float padBottom, float gapY) {
        padding.top = padTop;
        padding.bottom = padBottom;
        this.gapY = gapY;
        clearForcedWidth();
    }

    @Override
    public void layout(Widget parent) {
        computeMaxSizes(parent);

        boolean finalSizeChanged = applyStackWidth(parent, getChildrenWidth(parent));
        float stackedSizeRaw = getChildrenHeight(parent);
        float expectedSize = parent.policyHeight == SizeRule.FROM_CHILDREN ?
            parent.adjustmentH + stackedSizeRaw : parent.heightProperty.getFloatValue();
        expectedSize = Math.max(minHeightLimit, Math.min(expectedSize, maxHeightLimit));
        float extraSpace = expectedSize - stackedSizeRaw;
        float extraSpaceSum = sumNonParentHeights(parent);
        float anchoredSpaceOffset = 0;

        // Only the part of the spare height covered by weights is handed out. For example, weights
        // summing to 0.5 with extra 60 give 30 to the children and leave 30 to the vertical
        // anchor.
        if (extraSpace != 0 && extraSpaceSum < 1) {
            float unplacedSpace = (1 - extraSpaceSum) * extraSpace;

            extraSpace -= unplacedSpace;
            anchoredSpaceOffset = verticalAnchor.scaleToAnchor(unplacedSpace);
        }
        finalSizeChanged |= expectedSize > 0 && distributeExtraHeight(parent,
            extraSpaceSum, extraSpace);

        if (finalSizeChanged) {
            computeMaxSizes(parent);
        }

        // The width is the parent's adjustment plus the children's width measured after any
        // remeasure.
        parent.setSizeIfAdjusted(parent.adjustmentW + getChildrenWidth(parent), expectedSize);
        alignChildrenY(parent, anchoredSpaceOffset);
    }

    private void clearForcedWidth() {
        childrenForcedToMaxWidth = false;
    }
}
