package app.ui3;

import app.widget.BaseUiFactory;
import calnenix.CalneNixCanvas;

/**
 * Static access to the shared UI factory, with its fonts and sheets, and to its canvas.
 */
public final class AppContext {

    private AppContext() {
    }

    /** Replaces the shared UI factory; null drops it. */
    public static void setInstance(UiFactory factory) {
        BaseUiFactory.setInstance(factory);
    }

    /** The shared UI factory, for its fonts. */
    public static UiFactory getFonts() {
        return UiFactory.getInstance();
    }

    /** The shared UI factory, for its sprite sheets. */
    public static UiFactory getResources() {
        return UiFactory.getInstance();
    }

    public static CalneNixCanvas getCanvas() {
        return UiFactory.getCanvas();
    }

    /** Same as getCanvas. */
    public static CalneNixCanvas getApp() {
        return UiFactory.getCanvas();
    }
}
