package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;

import app.render.Graphics;
import calnenix.HeadlessGame;
import calnenix.scene.menu.offline.SelectLoginMethodScene;
import game.scene.Scene;
import game.scene.SceneManager;

public class ScrollViewportTest {

    /** A scroll view clips its children to itself, then gives back the clip that it was drawn in. */
    @Test
    public void drawingRestoresTheClip() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            float[] clip = game.call(() -> {
                Graphics g = new Graphics();
                g.setClip(0, 0, 1280, 720);
                new ScrollViewport(100, 50).drawWithEffects(g, 10, 20);
                return new float[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
            });
            // The clip's bounds take in the pixel at its far edge, so a restored clip may be one wider.
            assertArrayEquals(new float[]{0, 0, 1280, 720}, clip, 2);

            // A closed screen's scroll view leaves the application's input, and is back in it when the screen opens again.
            SelectLoginMethodScene login = game.waitFor(SelectLoginMethodScene.class);
            int[] steady = {0};
            assertTrue(game.until(() -> (steady[0] = SceneManager.getInstance().getTop() == login ? steady[0] + 1 : 0) >= 30));
            ScrollViewport view = game.call(() -> new ScrollViewport(100, 50));
            Scene screen = game.call(() -> new Scene() {
                @Override
                public void onShow() {
                    super.onShow();
                    addLayer(0, view);
                }
            });
            InputProcessor listener = HeadlessGame.field(view, "inputListener");
            InputMultiplexer input = (InputMultiplexer) Gdx.input.getInputProcessor();
            game.run(() -> SceneManager.pushScene(screen));
            game.frames(3);
            assertTrue(game.call(() -> SceneManager.getInstance().getTop() == screen && input.getProcessors().contains(listener, true)));
            game.run(() -> SceneManager.removeScene(screen));
            game.frames(3);
            assertFalse(game.call(() -> SceneManager.getInstance().getTop() == screen || input.getProcessors().contains(listener, true)));
            game.run(() -> SceneManager.pushScene(screen));
            game.frames(3);
            assertTrue(game.call(() -> SceneManager.getInstance().getTop() == screen && input.getProcessors().contains(listener, true)));
        }
    }
}
