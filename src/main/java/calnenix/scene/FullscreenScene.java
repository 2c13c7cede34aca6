package calnenix.scene;

import app.seats.TextBuilder;

import ui.UiFactory;

import app.widget.IconTextButton;

import game.scene.Scene;

import input.ClickListener;

import calnenix.GameView;
import calnenix.CalneNixCanvas;

/**
 * Base scene that caches the UiFactory instance, its canvas and its resources when constructed.
 */
public class FullscreenScene extends Scene {

    protected final UiFactory app;
    protected final CalneNixCanvas canvas;
    protected final GameView resources;
    protected final TextBuilder overlay2;

    public FullscreenScene() {
        app = UiFactory.getInstance2();
        canvas = app.canvas;
        resources = canvas.resources;
        overlay2 = new TextBuilder();
    }


    protected IconTextButton createTransitionWith(ClickListener go) {
        return app.createToggleButton(this, go);
    }

    protected IconTextButton createDefaultTransition() {
        return createTransitionFor(getDefaultClickListener());
    }

    protected IconTextButton createTransitionFor(ClickListener menuListener) {
        return app.createDismissButton(this, menuListener);
    }

    protected IconTextButton createBackTransition() {
        return app.createHelpButton(this);
    }

    /**
     * s is a text id resolved through the canvas.
     */
    protected final String getString(int s) {
        return canvas.getText(s);
    }
}
