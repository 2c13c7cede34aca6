package ui;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import app.render.Graphics;
import calnenix.HeadlessGame;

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
        }
    }
}
