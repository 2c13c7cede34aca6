package calnenix.scene;

import app.render.Graphics;

import app.timeline.Easing;

import app.ui3.UiFactory;

import game.scene.Pointer;
import game.scene.Scene;
import game.scene.SceneManager;

import app.input.DragListener;

import ui.widget.Widget;

/**
 * Full screen panel that slides up from the bottom and can be dragged down to dismiss it. The
 * scene below it is rendered first.
 */
public class FullscreenInterstitialScene extends PositionedFullscreenScene implements DragListener {

    private boolean pressed;
    private long pressTime = 0;
    private long hideTime = 0;

    /**
     * Hides the interstitial once it was dragged down by more than a fifth of the screen height,
     * otherwise moves it back up to its snap position.
     */
    private void onProgressChanged() {
        // Example: on a 1000 px tall screen, a drag below y = 200 dismisses the panel.
        if (viewport.yProperty.getFloat() > SceneManager.getScreenHeight() * 0.2F) {
            animateProgressFinish();
        } else {
            animateProgressStay();
        }
    }

    private float getBottomBarHeight() {
        // On taller screens extraOffsetX is used as the bottom bar height. Otherwise it is 0.
        return SceneManager.getInstance().isScreenTaller() ? UiFactory.extraOffsetX : 0;
    }

    private void layoutInterstitial() {
        viewport.setSizeInternal(SceneManager.getScreenWidth(), SceneManager.getScreenHeight() - getBottomBarHeight());
        viewport.setOrigin(0, 0);
    }

    @Override
    public void updateOverlay(int lifeTime) {
        super.updateOverlay(lifeTime);

        // force to keep viewport within screen height
        if (viewport.yProperty.getFloat() < (SceneManager.getScreenHeight() - viewport.heightProperty.getFloat())) {
            viewport.yProperty.setFloat(SceneManager.getScreenHeight() - viewport.heightProperty.getFloat());
        }

        // hideTime is set by animateProgressFinish. Once that time passes, the parent layout is
        // invalidated one time and hideTime is cleared.
        if (!isFirstTick() && hideTime > 0) {
            if (System.currentTimeMillis() >= hideTime) {
                hideTime = 0;
                remove();
            }
        }
        // A press held over 150 ms with no release is treated as a drop. Clearing pressed makes
        // this fire only once per press.
        if (pressed && (System.currentTimeMillis() - pressTime) > 150) {
            // emulate drop event to snap it in position
            pressed = false;
            onProgressChanged();
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        this.useSafeArea = false;
        // Starts fully below the screen so the first animation slides it up.
        viewport.yProperty.setFloat(SceneManager.getScreenHeight());
        layoutInterstitial();
        animateProgressStay();
        viewport.setDragEnabled(true);
        viewport.getDragHandler().setEnabled(false);
        viewport.getDragHandler().setListener(this);
        viewport.getPopup().setVisible(true);
    }

    /** Whether the panel is sliding out to close. */
    protected boolean isClosing() {
        return hideTime > 0;
    }

    /** Whether the panel may be dragged down to close it. */
    protected void setCloseEnabled(boolean enabled) {
        viewport.getDragHandler().setEnabled(enabled);
    }

    protected void animateProgressStay() {
        // return to stay
        long durationInMillis = (long) (500.0f * viewport.yProperty.getFloat() / SceneManager.getScreenHeight());
        viewport.yProperty.createInterpolationWithCurve(viewport.yProperty.getFloat(), getBottomBarHeight(), (int) durationInMillis, Easing.IN_OUT_QUADRATIC);
    }

    protected void animateProgressFinish() {
        // move down out of the screen
        long durationInMillis = (long) (500.0f * (SceneManager.getScreenHeight() - viewport.yProperty.getFloat()) / SceneManager.getScreenHeight());
        hideTime = System.currentTimeMillis() + durationInMillis;
        viewport.yProperty.createInterpolationWithCurve(viewport.yProperty.getFloat(), SceneManager.getScreenHeight(), (int) durationInMillis, Easing.IN_OUT_QUADRATIC);
    }


    @Override
    public void render(Graphics g) {
        // The scene behind is drawn first so this panel overlays it.
        Scene nextScene = getNextScene();
        if (nextScene != null) {
            nextScene.render(g);
        }
        super.render(g);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // drag event
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onDragMoved(Widget source, Pointer pointer, float shiftX, float shiftY) {
        // Each move counts as a fresh press; held still for 150 ms it snaps (see updateOverlay).
        pressed = true;
        pressTime = System.currentTimeMillis();
        // Stops the running interpolation so the drag controls y.
        viewport.yProperty.setAnimating(false);
    }

    @Override
    public void onDragEnd(Widget sprite, Pointer pointer) {
        pressed = false;
        onProgressChanged();
    }

    @Override
    public void layoutScene() {
        super.layoutScene();
        // Runs after the parent layout and overrides its viewport size and origin.
        layoutInterstitial();
    }
}
