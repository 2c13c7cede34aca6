package ui.widget;

import app.render.Graphics;

/**
 * Draws up to two floating children over an owner widget.
 * Two independent slots (active and inactive) can be shown simultaneously,
 * with each rendered according to its associated condition.
 */
public class ChildOverlay {
    public final Widget owner;

    /** Whether the active slot is currently enabled. */
    public boolean showActive;

    /** Whether the inactive slot is currently enabled. */
    public boolean showInactive;

    /** Condition that must match for the active slot to display. */
    public boolean activeWhen = true;

    /** Condition that must match for the inactive slot to display. */
    public boolean inactiveWhen = true;

    /** The widget assigned to the active slot. */
    public Widget activeChild;

    /** The widget assigned to the inactive slot. */
    public Widget inactiveChild;

    /**
     * @param owner widget to which this overlay rendering belongs
     */
    public ChildOverlay(Widget owner) {
        this.owner = owner;
    }

    /**
     * Renders or draws a single floating child,
     * adding it to the owner's layout, sizing it to the owner's dimensions, and letting the widget render.
     *
     * @param canvas     graphics context
     * @param x          draw position, x
     * @param y          draw position, y
     * @param floating   widget to draw
     * @param ownW       owner widget width
     * @param ownH       owner widget height
     */
    protected void drawChild( Graphics canvas, float x, float y, Widget floating, float ownW, float ownH) {
        // The child is attached only for the duration of its draw, so it never stays in the
        // owner's children. It is resized to the owner on every draw.
        owner.addChild(floating);
        floating.setSizeInternal(ownW, ownH);
        floating.drawWithEffects(canvas, x, y);
        owner.removeChild(floating);
    }

    /**
     * Draws all enabled overlay children that match the current condition state.
     *
     * @param canvas     graphics context
     * @param x          initial draw position, x
     * @param y          initial draw position, y
     * @param state      current boolean state used to match slot conditions
     */
    public void draw(Graphics canvas, float x, float y, boolean state) {

        // A slot draws only when it is enabled, its condition equals state, and a child is
        // assigned. Both slots can draw in one call.
        boolean drawA = showActive && activeWhen == state && activeChild != null;
        boolean drawI = showInactive && inactiveWhen == state && inactiveChild != null;

        if (!drawA && !drawI) return;

        float ownW = owner.widthProperty.getFloatValue();
        float ownH = owner.heightProperty.getFloatValue();
        // Both children share this origin, moved left and up by the owner's padding, and both use
        // the owner's full width and height.
        float drawX = x - owner.getPadding().left;
        float drawY = y - owner.getPadding().top;

        // The active child draws first, so the inactive child is painted over it.
        if (drawA) drawChild(canvas, drawX, drawY, activeChild, ownW, ownH);
        if (drawI) drawChild(canvas, drawX, drawY, inactiveChild, ownW, ownH);
    }

    /**
     * Returns this so the setters can be chained.
     */
    public ChildOverlay setSelected(boolean show) {
        this.showActive = show;
        return this;
    }

    public ChildOverlay setFocused(boolean show) {
        this.showInactive = show;
        return this;
    }
}
