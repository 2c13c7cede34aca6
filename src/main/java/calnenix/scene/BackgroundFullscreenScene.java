/*
 * Draws a downloaded background image behind the scene's scroll viewport. updateOverlay picks the
 * widget to decorate and attaches a post-draw renderer to it. onShow creates the ScaledImage, and
 * layoutScene requests the download before the parent layout runs, but only when the orientation
 * has changed. The renderer widens the clip over the widget's padding and fits the image to that
 * enlarged area, and unload releases the download handle.
 */
package calnenix.scene;

import anim.Margin;

import app.render.Graphics;
import app.render.TextureImage;

import app.ui3.Resource;
import app.ui3.UiFactory;

import app.background.BackgroundType;

import ui.widget.Renderer;
import ui.widget.ScaledImage;
import ui.widget.Widget;

/**
 * Render a background picture behind the overaly. This picture is downloaded from an external server.
 */
public class BackgroundFullscreenScene extends PositionedFullscreenScene {

    /**
     * Handed back into each loadDownloadedImage call and released in unload.
     */
    private Resource<TextureImage> backgroundHandle;
    private Widget backgroundSprite;
    private ScaledImage backgroundImage;
    protected BackgroundType backgroundType = BackgroundType.GalaxyLowDef;
    private Renderer backgroundRenderer = new Renderer() {
        @Override
        public void render(Graphics g, float x, float y) {
            if (backgroundSprite != null) {
                // draw the image over the sprite including its padding
                Margin padding = backgroundSprite.getPadding();
                float placeX = x - padding.left;
                float placeY = y - padding.top;
                g.saveClip();
                // Example: a 300x200 clip with 10 px padding on every side gives a 320x220 area
                // starting 10 px further up and left, and the image is fitted to it.
                float maxWidth = g.getClipWidth() + padding.getHorizontal();
                float maxHeight = g.getClipHeight() + padding.getVertical();
                g.setClip(g.getClipX() - padding.left, g.getClipY() - padding.top, maxWidth, maxHeight);
                backgroundImage.fitToSize(maxWidth, maxHeight);
                float scale = backgroundImage.scale;
                // The draw position is divided by the scale that fitToSize just produced.
                backgroundImage.drawWithEffects(g, placeX / scale, placeY / scale);
                g.pushClip();
            }

        }
    };

    @Override
    public void unload() {
        super.unload();
        if (backgroundHandle != null) {
            canvas.downloadManager.release(backgroundHandle, "unload");
        }
    }

    private void loadBackground() {
        // Nothing is loaded while isOrientationChanged() is false.
        if (!isOrientationChanged()) {
            return;
        }
        // BackgroundType.None skips the download and leaves the handle unchanged.
        if (backgroundType != BackgroundType.None) {
            backgroundHandle = UiFactory.loadDownloadedImage(backgroundType.getUrl(), backgroundImage, backgroundHandle);
        }
    }

    @Override
    public void updateOverlay(int lifeTime) {
        super.updateOverlay(lifeTime);
        // Rebuilt on every overlay update; with BackgroundType.None there is no sprite, so the
        // renderer draws nothing.
        backgroundSprite = backgroundType == BackgroundType.None ? null : createBackgroundSprite();
        if (backgroundSprite != null) {
            backgroundSprite.postDrawHook = backgroundRenderer;
        }
    }

    protected Widget createBackgroundSprite() {
        return getScrollViewport();
    }

    @Override
    public void onShow() {
        super.onShow();
        backgroundImage = new ScaledImage();
        backgroundImage.alphaProperty.set(backgroundType.id);
        backgroundImage.text = "";
    }

    @Override
    public void layoutScene() {
        loadBackground();
        super.layoutScene();
    }
}
