package app.layout;

import ui.widget.Widget;

/**
 * Base of the stacks. Measures children along and across the stacking axis, hands them spare
 * space by weight and places them one after another.
 */
public abstract class StackBase extends LayoutBase {

    protected StackBase() {
    }

    protected StackBase(String name) {
        super(name);
    }

    /**
     * Adjusted widths of all children, one gapX between each pair, plus all horizontal padding.
     */
    protected float getStackedWidth(Widget parent) {
        int count = parent.getChildCount();
        float sum = getLeftOffset(parent);

        for (int i = 0; i < count; i++) {
            sum += (i == 0 ? 0 : gapX) + parent.getChild(i).getAdjustedWidth();
        }
        return sum;
    }

    /**
     * Tallest child plus all vertical padding. computeMaxSizes must have run.
     */
    protected float getStackedHeight(Widget parent) {
        return maxChildHeight + getRightOffset(parent);
    }

    /**
     * Widest child plus all horizontal padding. computeMaxSizes must have run.
     */
    protected float getChildrenWidth(Widget parent) {
        return maxChildWidth + getLeftOffset(parent);
    }

    /**
     * Adjusted heights of all children, one gapY between each pair, plus all vertical padding.
     */
    protected float getChildrenHeight(Widget parent) {
        int count = parent.getChildCount();
        float sum = getRightOffset(parent);

        for (int i = 0; i < count; i++) {
            sum += (i == 0 ? 0 : gapY) + parent.getChild(i).getAdjustedHeight();
        }
        return sum;
    }

    /**
     * Gives each child not sized from its parent its weighted share of the spare width. Returns
     * true if any child's adjustment changed.
     */
    protected boolean distributeExtraWidth(Widget parent, float weightSum, float extraSpace) {
        int count = parent.getChildCount();
        boolean changed = false;

        for (int i = 0; i < count; i++) {
            Widget child = parent.getChild(i);
            if (child.policyWidth.isNotFromParent()) {
                float share = weightSum == 0 ? 0 : extraSpace * child.layoutWeightX / weightSum;
                changed |= child.setWidthAdjustment(share);
            }
        }
        return changed;
    }

    /**
     * Same as distributeExtraWidth, for heights and layoutWeightY.
     */
    protected boolean distributeExtraHeight(Widget parent, float weightSum, float extraSpace) {
        int count = parent.getChildCount();
        boolean changed = false;

        for (int i = 0; i < count; i++) {
            Widget child = parent.getChild(i);
            if (child.policyHeight.isNotFromParent()) {
                float share = weightSum == 0 ? 0 : extraSpace * child.layoutWeightY / weightSum;
                changed |= child.setHeightAdjustment(share);
            }
        }
        return changed;
    }

    /**
     * Across a vertical stack: forced children take the inner width, others not sized from the
     * parent their weighted share of the free width (as Widget.applyAutoAdjust gives it), and each
     * child is placed in it by horizontalAnchor. The inner width comes from childrenWidth, grown by
     * the parent's own weighted share, when the parent sizes from its children. Returns true if any
     * child's width changed.
     */
    protected boolean applyStackWidth(Widget parent, float childrenWidth) {
        float width = parent.policyWidth == SizeRule.FROM_CHILDREN ? parent.adjustmentW + childrenWidth : parent.widthProperty.getFloatValue();
        float inner = width - getLeftOffset(parent);
        int count = parent.getChildCount();
        boolean changed = false;

        for (int i = 0; i < count; i++) {
            Widget child = parent.getChild(i);
            if (forcesChildWidth(parent, i, i)) {
                changed |= child.setWidthAdjustment(inner - child.getAdjustedWidth());
            } else if (child.policyWidth.isNotFromParent() && child.layoutWeightX > 0) {
                changed |= child.setWidthAdjustment((int) (Math.min(1, child.layoutWeightX) * (inner - child.getAdjustedWidth())));
            } else if (child.layoutWeightX > 0 && child.policyWidth.isNotFromParent()) {
                // A weight across the stack takes that share of the spare inner width.
                changed |= child.setWidthAdjustment(Math.min(1, child.layoutWeightX) * (inner - child.getAdjustedWidth()));
            }
            float free = inner - child.widthProperty.getFloatValue();
            child.xProperty.setFloat(padding.left + horizontalAnchor.scaleToAnchor(free)
                + child.anchorX.anchorOffsetFor(child.widthProperty));
        }
        return changed;
    }

    /**
     * Across a horizontal stack: forced children take the inner height, others not sized from the
     * parent their weighted share of the free height, and each child is placed in it by
     * verticalAnchor.
     */
    protected void placeChildren(Widget parent, float stackedHeight) {
        float height = parent.policyHeight == SizeRule.FROM_CHILDREN ? stackedHeight : parent.heightProperty.getFloatValue();
        float inner = height - getRightOffset(parent);
        int count = parent.getChildCount();

        for (int i = 0; i < count; i++) {
            Widget child = parent.getChild(i);
            if (forcesChildHeight(parent, i, i)) {
                child.setHeightAdjustment(inner - child.getAdjustedHeight());
            } else if (child.policyHeight.isNotFromParent() && child.layoutWeightY > 0) {
                child.setHeightAdjustment((int) (Math.min(1, child.layoutWeightY) * (inner - child.getAdjustedHeight())));
            }
            float free = inner - child.heightProperty.getFloatValue();
            child.yProperty.setFloat(padding.top + verticalAnchor.scaleToAnchor(free)
                + child.anchorY.anchorOffsetFor(child.heightProperty));
        }
    }

    /**
     * Places the children left to right from the left padding plus offset, gapX apart.
     */
    protected void alignChildrenX(Widget parent, float offset) {
        int count = parent.getChildCount();
        float x = padding.left + offset;

        for (int i = 0; i < count; i++) {
            Widget child = parent.getChild(i);
            child.xProperty.setFloat(x + child.anchorX.anchorOffsetFor(child.widthProperty));
            x += child.widthProperty.getFloatValue() + gapX;
        }
    }

    /**
     * Places the children top to bottom from the top padding plus offset, gapY apart.
     */
    protected void alignChildrenY(Widget parent, float offset) {
        int count = parent.getChildCount();
        float y = padding.top + offset;

        for (int i = 0; i < count; i++) {
            Widget child = parent.getChild(i);
            child.yProperty.setFloat(y + child.anchorY.anchorOffsetFor(child.heightProperty));
            y += child.heightProperty.getFloatValue() + gapY;
        }
    }
}
