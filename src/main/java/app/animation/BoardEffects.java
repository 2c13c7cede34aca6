package app.animation;

import app.render.Graphics;
import game.scene.SceneManager;

/**
 * Brackets the drawing of the board's effects. Effects place themselves in screen space from the
 * scroll position, so begin only saves the translation, scale and clip, sets the effect scale and,
 * when asked, opens the clip to the whole screen; end puts them back.
 */
public final class BoardEffects {

    private BoardEffects() {
    }

    /**
     * @param scrollX  horizontal scroll target the effects are laid out against
     * @param scrollY  vertical scroll target the effects are laid out against
     * @param scale    scale to draw the effects at
     * @param cellSize size of a board cell in pixels
     * @param fullClip whether the effects may draw over the whole screen
     */
    public static void begin(Graphics g, float scrollX, float scrollY, float scale, float cellSize, boolean fullClip) {
        g.saveTranslate();
        g.saveScale();
        g.saveClip();
        g.setScale(scale);
        if (fullClip) {
            g.setClip(0, 0, SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
        }
    }

    public static void end(Graphics g) {
        g.popClip();
        g.popScale();
        g.popTranslate();
    }
}
