package calnenix.scene.dialog;

import app.layout.SizeRule;
import app.render.Graphics;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.TintedActor;
import ui.widget.Widget;

import calnenix.scene.FullscreenScene;

/**
 * Shows a panel that fades in over the dimmed scene below.
 */
public abstract class AnimatedGameOverlayScene extends FullscreenScene {

    /** Time the panel takes to fade in, in milliseconds. */
    private static final int FADE_MILLIS = 300;
    private Widget panel;

    /** Puts the panel in the middle of the screen and fades it in. */
    protected void showPanel(Widget widget) {
        if (panel != null) {
            panel.removeFromParent();
        }
        panel = widget;
        TintedActor shade = new TintedActor(0xff000000);
        shade.alphaProperty.setInt(128);
        shade.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
        shade.setSizeInternal(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
        addLayer(0, shade);
        addLayer(1, panel);
        panel.validateLayout();
        panel.xProperty.setFloat((SceneManager.getScreenWidth() - panel.widthProperty.getFloat()) / 2f);
        panel.yProperty.setFloat((SceneManager.getScreenHeight() - panel.heightProperty.getFloat()) / 2f);
        panel.alphaProperty.setInt(0);
        panel.alphaProperty.createInterpolationFromCurrent(255, FADE_MILLIS);
    }

    public void close() {
        SceneManager.removeScene(this);
    }

    @Override
    public void render(Graphics g) {
        Scene below = getNextScene();
        if (below != null) {
            below.render(g);
        }
        super.render(g);
    }
}
