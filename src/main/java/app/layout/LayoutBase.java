/*
 * Base for layouts: it holds the settings they share (gaps, padding, anchors, forcing flags and
 * size limits), measures children into shared max fields, and tracks validity per screen
 * orientation. Subclasses implement layout, usually calling computeMaxSizes or computeMaxPrefSizes
 * first and reading maxChildWidth and the related fields afterwards. Chainable setters, several
 * under alias names, return the layout itself.
 */
package app.layout;

import anim.Margin;
import app.binding.FloatProperty;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;

public abstract class LayoutBase {
    /**
     * Shared by all layouts. refreshOrientation sets it from the screen shape, and a layout counts
     * as valid only while its cached orientation equals it.
     */
    public static Orientation currentOrientation = Orientation.NONE;

    /**
     * Adds the layoutWeightX of each child whose width rule is not FROM_PARENT; the stacks compare
     * this sum with 1 to decide how much spare width the children receive.
     */
    public static float sumNonParentWidths(Widget parent) {
        int count = parent.getChildCount();
        float sum = 0;

        for (int i = 0; i < count; i++) {
            Widget child = parent.getChild(i);
            if (child.policyWidth.isNotFromParent()) {
                sum += child.layoutWeightX;
            }
        }
        return sum;
    }

    /**
     * Height counterpart of sumNonParentWidths.
     */
    public static float sumNonParentHeights(Widget parent) {
        int count = parent.getChildCount();
        float sum = 0;

        for (int i = 0; i < count; i++) {
            Widget child = parent.getChild(i);
            if (child.policyHeight.isNotFromParent()) {
                sum += child.layoutWeightY;
            }
        }
        return sum;
    }

    /**
     * Returns false when the width is zero or less under FROM_PARENT, and otherwise false only
     * when the height is zero or less under FROM_PARENT. For example, width 0 under FROM_CHILDREN
     * with height 50 gives true.
     */
    public static boolean hasExplicitSize(Widget parent) {
        if (parent.widthProperty.getFloatValue() <= 0 && parent.policyWidth == SizeRule.FROM_PARENT) {
            return false;
        }
        return !(parent.heightProperty.getFloatValue() <= 0) || parent.policyHeight != SizeRule.FROM_PARENT;
    }

    /**
     * A size counts as resolved when it is non-zero or will be computed from the children.
     */
    public static boolean isSizeResolved(FloatProperty size, SizeRule sizerule) {
        return size.getFloatValue() != 0 || sizerule == SizeRule.FROM_CHILDREN;
    }

    /**
     * Marking valid caches the current orientation; marking invalid stores NONE, which
     * refreshOrientation never assigns.
     */
    private void setOrientationValid(boolean valid) {
        cachedOrientation = (valid ? currentOrientation : Orientation.NONE);
    }

    /**
     * Calling this after the screen changes shape makes every layout validated under the other
     * orientation report invalid.
     */
    public static void refreshOrientation() {
        currentOrientation =  SceneManager.getInstance().isScreenWider() ?
            Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    public float minWidth;
    public boolean fixedWidth;
    public float gapX, gapY;
    /**
     * Largest child sizes from the last computeMaxSizes (adjusted sizes) or computeMaxPrefSizes
     * (property values).
     */
    protected float maxChildWidth, maxChildHeight, maxPrefWidth, maxPrefHeight;
    public boolean childrenForcedToMaxWidth, childrenForcedToMaxHeight;
    /**
     * Clamps on the size the stacks compute; the upper limits start at Float.MAX_VALUE, so by
     * default nothing is capped.
     */
    public float minWidthLimit, minHeightLimit;
    private Orientation cachedOrientation = Orientation.NONE;
    /**
     * The chained initializer sets both anchors to MIN.
     */
    public Alignment horizontalAnchor, verticalAnchor = horizontalAnchor = Alignment.MIN;
    public Margin padding = new Margin();
    public float maxWidthLimit = Float.MAX_VALUE, maxHeightLimit = Float.MAX_VALUE;
    public String name;

    protected void appendDetails(StringBuilder output) {
    }

    public abstract void layout(Widget parent);

    /**
     * Resets both maxima and then scans every child, so with no children both stay 0.
     */
    public void computeMaxPrefSizes(Widget parent) {
        int count = parent.getChildCount();

        maxPrefWidth = 0;
        maxPrefHeight = 0;
        for (int i = 0; i < count; i++) {
            Widget child = parent.getChild(i);
            maxPrefWidth = Math.max(maxPrefWidth, child.widthProperty.getFloatValue());
            maxPrefHeight = Math.max(maxPrefHeight, child.heightProperty.getFloatValue());
        }
    }

    public void computeMaxSizes(Widget parent) {
        int count = parent.getChildCount();

        maxChildWidth = 0;
        maxChildHeight = 0;
        for (int i = 0; i < count; i++) {
            Widget child = parent.getChild(i);
            maxChildWidth = Math.max(maxChildWidth, child.getAdjustedWidth());
            maxChildHeight = Math.max(maxChildHeight, child.getAdjustedHeight());
        }
    }

    public Alignment getHorizontalAnchor() {
        return horizontalAnchor;
    }

    public Alignment getVerticalAnchor() {
        return verticalAnchor;
    }

    /**
     * Sums this layout's horizontal padding and the parent's.
     */
    public float getLeftOffset(Widget parent) {
        return padding.getHorizontal() + parent.padding.getHorizontal();
    }

    public float sumArray(float[] array) {
        float sum = 0;

        for (int i = 0; i < array.length; i++) {
            sum += array[i];
        }
        return sum;
    }

    /**
     * Sums this layout's vertical padding and the parent's.
     */
    public float getRightOffset(Widget parent) {
        return padding.getVertical() + parent.padding.getVertical();
    }

    public final void invalidate() {
        setOrientationValid(false);
    }

    /**
     * Forcing applies only when the flag is on and the widget passed in allows its height to
     * change; subclasses may narrow it per cell.
     */
    public boolean forcesChildHeight(Widget parent, int childIndex, int arrayIndex) {
        return childrenForcedToMaxHeight && parent.isHeightUnlocked();
    }

    public boolean forcesChildWidth(Widget parent, int childIndex, int arrayIndex) {
        return childrenForcedToMaxWidth && parent.isWidthUnlocked();
    }

    public final boolean isValid() {
        return cachedOrientation == currentOrientation;
    }

    public LayoutBase setHorizontalAnchor(Alignment anchor) {
        horizontalAnchor = anchor;
        return this;
    }

    public LayoutBase setVerticalAnchor(Alignment anchor) {
        verticalAnchor = anchor;
        return this;
    }

    public LayoutBase setAnchors(Alignment horizontalAnchor, Alignment verticalAnchor) {
        this.horizontalAnchor = horizontalAnchor;
        this.verticalAnchor = verticalAnchor;
        return this;
    }

    public LayoutBase setChildrenForcedToMaxHeight(boolean forcedToMaxHeight) {
        this.childrenForcedToMaxHeight = forcedToMaxHeight;
        return this;
    }

    public LayoutBase setChildrenForcedToMaxWidth(boolean forcedToMaxWidth) {
        this.childrenForcedToMaxWidth = forcedToMaxWidth;
        return this;
    }

    /**
     * Sets the horizontal anchor, the one both stacks spread spare width by; setAlignment,
     * withAlignment, withAnchor and align are one method under the names callers use.
     */
    public LayoutBase setAlignment(Alignment anchor) {
        return setHorizontalAnchor(anchor);
    }

    public LayoutBase withAlignment(Alignment anchor) {
        return setHorizontalAnchor(anchor);
    }

    public LayoutBase withAnchor(Alignment anchor) {
        return setHorizontalAnchor(anchor);
    }

    public LayoutBase align(Alignment anchor) {
        return setHorizontalAnchor(anchor);
    }

    /**
     * Same as setAnchors.
     */
    public LayoutBase align(Alignment horizontalAnchor, Alignment verticalAnchor) {
        return setAnchors(horizontalAnchor, verticalAnchor);
    }

    public LayoutBase withAlignment(Alignment horizontalAnchor, Alignment verticalAnchor) {
        return setAnchors(horizontalAnchor, verticalAnchor);
    }

    /**
     * Same as setVerticalAnchor.
     */
    public LayoutBase withVerticalAlignment(Alignment anchor) {
        return setVerticalAnchor(anchor);
    }

    /**
     * Stretches the children to the widest one, as setChildrenForcedToMaxWidth; setStretch,
     * withStretch, setFullWidth, fillWidth and withFill are the names callers use.
     */
    public LayoutBase setStretch(boolean stretch) {
        return setChildrenForcedToMaxWidth(stretch);
    }

    public LayoutBase withStretch(boolean stretch) {
        return setChildrenForcedToMaxWidth(stretch);
    }

    public LayoutBase setFullWidth(boolean stretch) {
        return setChildrenForcedToMaxWidth(stretch);
    }

    public LayoutBase fillWidth(boolean stretch) {
        return setChildrenForcedToMaxWidth(stretch);
    }

    public LayoutBase withFill(boolean stretch) {
        return setChildrenForcedToMaxWidth(stretch);
    }

    /**
     * Stretches the children to the tallest one, as setChildrenForcedToMaxHeight.
     */
    public LayoutBase setFill(boolean stretch) {
        return setChildrenForcedToMaxHeight(stretch);
    }

    /**
     * Marks this layout as valid for the current orientation.
     */
    public final void validate() {
        setOrientationValid(true);
    }

    /**
     * Called after each layout pass: the layout stays valid until invalidated.
     */
    public void finishLayout() {
        validate();
    }

    @Override
    public final String toString() {
        StringBuilder output = new StringBuilder(256);

        output.append(Widget.getObjectClassName(this)).append(" [");
        if (name != null) {
            output.append("name:").append(name).append(',');
        }
        if (!isValid()) {
            output.append(" invalidated,");
        }
        output.append(" anchors:").append(horizontalAnchor).append(',').append(verticalAnchor).append(',');
        if (gapX != 0) {
            output.append(" gapX:").append(gapX).append(',');
        }
        if (gapY != 0) {
            output.append(" gapY:").append(gapY).append(',');
        }
        if (padding.left != 0 || padding.top != 0 || padding.right != 0 || padding.bottom != 0) {
            output.append(' ').append(padding).append(',');
        }
        if (maxChildWidth != 0) {
            output.append(" childMaxWidthNonAdjusted:").append(maxChildWidth).append(',');
        }
        if (maxChildHeight != 0) {
            output.append(" childMaxHeightNonAdjusted:").append(maxChildHeight).append(',');
        }
        appendDetails(output);

        return output.append(']').toString();
    }

    protected LayoutBase() {
    }

    /**
     * A named layout prints its name in toString.
     */
    protected LayoutBase(String userSpecifiedName) {
        name = userSpecifiedName;
    }
}
