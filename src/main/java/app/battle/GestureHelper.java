package app.battle;

import calnenix.scene.ingame.InGameScene;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.input.GestureDetector;

/**
 * Turns the player's gestures on the game screen into camera moves: dragging scrolls the board,
 * pinching and the mouse wheel zoom it.
 */
public class GestureHelper {
    private static final float MIN_ZOOM = 0.5f;
    private static final float MAX_ZOOM = 2.0f;
    private final Game game;
    /** The board's scene: it takes gestures only while shown, with no dialog over it. */
    private final InGameScene scene;
    private float pinchStartZoom = 1.0f;
    public final GestureDetector gestureDetector;
    /** Zooms with the mouse wheel. */
    public final InputAdapter zoomListener;

    public GestureHelper(InGameScene scene) {
        this.game = scene.getGame();
        this.scene = scene;
        this.gestureDetector = new GestureDetector(new GestureDetector.GestureAdapter() {
            @Override
            public boolean touchDown(float x, float y, int pointer, int button) {
                pinchStartZoom = game.getZoom();
                return false;
            }

            @Override
            public boolean pan(float x, float y, float deltaX, float deltaY) {
                if (!scene.isVisible()) {
                    return false;
                }
                game.panning = true;
                game.scrollX.setValue(game.scrollX.getValue() + deltaX / game.getZoom());
                game.scrollY.setValue(game.scrollY.getValue() + deltaY / game.getZoom());
                return true;
            }

            @Override
            public boolean panStop(float x, float y, int pointer, int button) {
                game.panning = false;
                return false;
            }

            @Override
            public boolean zoom(float initialDistance, float distance) {
                if (!scene.isVisible()) {
                    return false;
                }
                game.zooming = true;
                setZoom(pinchStartZoom * distance / initialDistance);
                return true;
            }

            @Override
            public void pinchStop() {
                game.zooming = false;
            }
        });
        this.zoomListener = new InputAdapter() {
            @Override
            public boolean scrolled(float amountX, float amountY) {
                if (!scene.isVisible()) {
                    return false;
                }
                setZoom(game.getZoom() * (float) Math.pow(1.1, -amountY));
                return true;
            }
        };
    }

    private void setZoom(float zoom) {
        game.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), game.getZoom());
    }

    /** Keeps the camera over the board once a drag has stopped. */
    public void update(int elapsedMillis) {
        if (!game.panning) {
            game.resetCamera();
        }
    }

    /** The default view: zoom 1, the board's top-left corner. */
    public void resetZoom() {
        game.setZoom(1.0f, 1.0f);
        game.scrollX.setValue(0.0f);
        game.scrollY.setValue(0.0f);
    }
}
