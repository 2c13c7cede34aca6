package anim;

import app.render.Graphics;

public abstract class Drawable2 {
    private boolean enabled;

    public float getMinWidth() {
        // The minimum width delegates to getMinHeight, which reads the bottom margin at index 0.
        return getMinHeight();
    }

    public float getMinHeight() {
        return getBottomMarginAt(0);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The paint color is switched only when it differs from fillColor, and it is put back after
     * drawing.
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
        // Every instance starts disabled.
        enabled = false;
    }

    public abstract float getLeftMarginAt(int x);

    public abstract float getRightMarginAt(int x);

    public abstract float getTopMarginAt(int x);

    /**
     * The no-index margin getters all read index 0.
     */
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
}
