package calnenix.scene;

import app.seats.TextBuilder;

import app.ui3.UiFactory;

import app.widget.IconTextButton;

import game.scene.Scene;
import game.scene.SceneManager;

import app.input.ClickListener;

import calnenix.GameView;
import calnenix.CalneNixCanvas;

/**
 * Base scene that caches the UiFactory instance, its canvas and its resources when constructed.
 */
public class FullscreenScene extends Scene {

    protected final UiFactory app;
    protected final CalneNixCanvas canvas;
    protected final GameView resources;
    protected final TextBuilder textBuilder;

    public FullscreenScene() {
        app = UiFactory.getInstance2();
        canvas = app.canvas;
        resources = canvas.resources;
        textBuilder = new TextBuilder();
    }


    protected IconTextButton createTransitionWith(ClickListener go) {
        return app.createToggleButton(this, go);
    }

    protected IconTextButton createDefaultTransition() {
        return createTransitionFor(getDefaultClickListener());
    }

    /** The scene's back button, in the top corner. */
    protected IconTextButton createBackButton() {
        return createDefaultTransition();
    }

    protected IconTextButton createTransitionFor(ClickListener menuListener) {
        return app.createDismissButton(this, menuListener);
    }

    /**
     * Rebuilds what depends on the screen's shape. The layout calls it when the screen turned
     * since the last layout, and on the first one.
     */
    public void relayout() {
    }

    @Override
    public void layoutScene() {
        if (isLayoutChanged()) {
            relayout();
        }
        super.layoutScene();
    }

    /** Whether this scene is the one on top. */
    public boolean isActive() {
        return SceneManager.getCurrentSceneStatic() == this;
    }

    /** Whether the scene has been loaded, so its widgets exist. */
    public boolean isReady() {
        return isLoaded();
    }

    /** What the default transition button does: it closes this scene. */
    protected ClickListener getDefaultClickListener() {
        return createBackKeyHandler();
    }

    protected IconTextButton createBackTransition() {
        return app.createHelpButton(this);
    }

    /**
     * s is a text id resolved through the canvas.
     */
    public final String getString(int s) {
        return canvas.getText(s);
    }
}
