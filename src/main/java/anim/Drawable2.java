/*
 * Abstract base for drawable items. Each size, offset and advance query reduces to one of four
 * abstract margin getters, taken at transformation 0 unless one is given. Subclasses supply those
 * getters, drawContent and getIndexCount. draw goes straight to drawContent, or with a color goes
 * through drawWithState, which swaps the graphics paint color around the call.
 */
package anim;

import app.render.Graphics;

public abstract class Drawable2 {
    /**
     * Starts false; only setEnabled changes it.
     */
    private boolean enabled;

    public float getMinWidth() {
        // Falls through getMinHeight to getBottomMarginAt(0), so the minimum width and minimum
        // height are the same value unless overridden.
        return getMinHeight();
    }

    public float getMinHeight() {
        return getBottomMarginAt(0);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The paint is touched only when the color differs, and the previous ARGB is put back
     * afterwards, so the caller's paint is the same after the call as before it.
     */
    public void drawWithState(Graphics graphics, float positionX, float positionY, int someInteger, int fillColor) {
        int prevFillColor = graphics.getPaintARGB();
        if (prevFillColor != fillColor) {
            graphics.setPaintARGB(fillColor);
        }
        drawContent(graphics, positionX, positionY, someInteger);
        if (prevFillColor != fillColor) {
            graphics.setPaintARGB(prevFillColor);
        }
    }

    protected Drawable2() {
        enabled = false;
    }

    public abstract float getLeftMarginAt(int x);

    public abstract float getRightMarginAt(int x);

    public abstract float getTopMarginAt(int x);

    public float getLeftMargin() {
        return getLeftMarginAt(0);
    }

    public float getRightMargin() {
        return getRightMarginAt(0);
    }

    public float getTopMargin() {
        return getTopMarginAt(0);
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public abstract float getBottomMarginAt(int x);

    public abstract void drawContent(Graphics cx, float posX, float posY, int someInteger);

    public abstract int getIndexCount();

    /** The width when drawn with the given transformation (bit 4 swaps the axes). */
    public float getWidth(int transformation) {
        // Width is read from the bottom-margin getter and height below from the left-margin
        // getter, so a subclass sets these sizes by implementing those abstract methods.
        return getBottomMarginAt(transformation);
    }

    public float getHeight(int transformation) {
        return getLeftMarginAt(transformation);
    }

    /** The x displacement that drawing with the given transformation adds. */
    public float getOffsetXAt(int transformation) {
        return getRightMarginAt(transformation);
    }

    public float getOffsetYAt(int transformation) {
        // Reads the top-margin getter, just as getOffsetXAt reads the right-margin getter.
        return getTopMarginAt(transformation);
    }

    public float getWidth() {
        return getWidth(0);
    }

    public float getHeight() {
        return getHeight(0);
    }

    public float getSize() {
        // Same value as getWidth(), the bottom margin at transformation 0 unless overridden.
        return getWidth();
    }

    public float getOffsetX() {
        return getOffsetXAt(0);
    }

    public float getOffsetY() {
        return getOffsetYAt(0);
    }

    public float getBottomMargin() {
        return getBottomMarginAt(0);
    }

    /** The width of the collision box; the whole width unless a subclass has one. */
    public float getCollWidth() {
        return getWidth();
    }

    /** How far the pen moves after this glyph: its collision width. */
    public float getAdvance() {
        return getCollWidth();
    }

    /**
     * The transformation is passed on as drawContent's last argument.
     */
    public void draw(Graphics graphics, float x, float y, int transformation) {
        drawContent(graphics, x, y, transformation);
    }

    public void draw(Graphics graphics, float x, float y, int transformation, int argb) {
        drawWithState(graphics, x, y, transformation, argb);
    }
}
