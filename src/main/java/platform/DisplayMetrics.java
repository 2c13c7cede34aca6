package platform;

import app.ui3.UiFactory;

/**
 * The screen's safe-area offsets as last read from the UI factory, which the activity updates
 * when the device reports its insets.
 */
public final class DisplayMetrics {
    public static float extraOffsetX;
    public static float extraOffsetY;

    private DisplayMetrics() {
    }

    public static void refresh() {
        extraOffsetX = UiFactory.extraOffsetX;
        extraOffsetY = UiFactory.extraOffsetY;
    }
}
