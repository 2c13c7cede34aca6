package platform;

import anim.Size;

/**
 * Works out the size that the game draws at from the screen's size in pixels. The game lays out
 * in physical pixels (it scales its UI by the density itself), so the virtual size is the
 * physical one and the scale factor is 1.
 */
public class ViewportCalculator {
    private final Size physicalSize;
    private final int rotation;
    private final String sliceKey;
    private final Size virtualSize;

    public ViewportCalculator(Size physicalSize, int rotation, String sliceKey) {
        this.physicalSize = physicalSize;
        this.rotation = rotation;
        this.sliceKey = sliceKey;
        this.virtualSize = new Size(physicalSize.width, physicalSize.height);
    }

    public Size getVirtualSize() {
        return virtualSize;
    }

    /** Logical pixels per physical pixel. */
    public float getScaleFactor() {
        return physicalSize.width > 0 ? virtualSize.width / physicalSize.width : 1f;
    }

    @Override
    public String toString() {
        return "Viewport " + (int) physicalSize.width + "x" + (int) physicalSize.height + " rot:" + rotation
                + " slice:'" + sliceKey + "' -> " + (int) virtualSize.width + "x" + (int) virtualSize.height;
    }
}
