/*
 * Full-screen scene built around a frame widget sized to the screen, with a scroll viewport
 * created next to it. Each layout resizes the frame and, on taller screens, moves its origin down
 * by the factory's extra offset unless useSafeArea is false.
 */
package calnenix.scene;

import app.ui3.UiFactory;

import app.widget.DropdownHost;

import game.scene.SceneManager;

import ui.ScrollViewport;

public class PositionedFullscreenScene extends FullscreenScene {

    protected ScrollViewport backdrop;
    protected DropdownHost viewport;
    /**
     * Whether the viewport is moved down by the extra offset on tall screens
     */
    protected boolean useSafeArea;

    @Override
    public void onShow() {
        super.onShow();
        // Reset on every show, so a subclass must clear it after calling super.onShow to keep the
        // frame at the top.
        useSafeArea = true;
        backdrop = app.createScrollViewport();
        viewport = app.createFrame(this, true);
    }

    @Override
    public void layoutScene() {
        viewport.setSizeInternal(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
        if (SceneManager.getInstance().isScreenTaller() && useSafeArea) {
            viewport.setOrigin(0, UiFactory.getInstance2().extraOffsetX);
        } else {
            viewport.setOrigin(0, 0);
        }
        super.layoutScene();
    }

}
