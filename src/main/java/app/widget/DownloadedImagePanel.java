/*
 * Panel that downloads an image through the canvas download manager and draws it once it arrives.
 * startDownload starts one task; updateFrame polls its value each frame and, the first time a
 * texture is present, builds the image, takes its aspect ratio, fades alpha in and resizes through
 * layoutImage. The image is then drawn through preDrawHook.
 */
package app.widget;

import anim.ColorUtil;
import anim.Gob;
import app.layout.SizeRule;
import app.render.Graphics;
import app.render.TextureImage;
import app.ui3.Resource;
import game.scene.SceneManager;
import app.timeline.Easing;
import calnenix.CalneNixCanvas;

public class DownloadedImagePanel extends IconTextButton {
    private Resource<TextureImage> downloadTask;
    private Gob image;
    private boolean imageLoaded = false;
    private float aspectRatio;

    public final CalneNixCanvas canvas;

    {
        // Default 16:9 (about 1.778), replaced by the image's own ratio when the texture arrives.
        aspectRatio = 16 / 9f;
    }

    public DownloadedImagePanel(CalneNixCanvas canvas) {
        this.canvas = canvas;
        this.alphaProperty.setInt(1);
        setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
        this.widthProperty.setValue(800);
        this.heightProperty.setValue(500);
    }

    private void drawImage(Graphics g, float x, float y) {
        if (imageLoaded) {
            image.drawWithState(g, x, y, 0, ColorUtil.argb(alphaProperty.getInt(), 255, 255, 255));
        }
    }

    public Resource<TextureImage> getDownloadTask() {
        return downloadTask;
    }

    public void startDownload(String url, String filename) {
        // Later calls are ignored, so the first url and filename win.
        if (downloadTask == null) {
            downloadTask = this.canvas.downloadManager.download(filename, url);
        }
    }

    /**
     * Example: with screenTaller, parentWidth 720 and ratio 16/9 give width 720 and height 405;
     * otherwise parentHeight 1000 gives height 400 and width about 711.1. Without an image or with
     * a locked height the size is kept, but the panel is still centred horizontally in
     * parentWidth.
     */
    public void layoutImage(float parentWidth, float parentHeight, boolean screenTaller) {
        if (image == null || heightProperty.isLocked()) {
        } else {
            if (screenTaller) {
                widthProperty.setValue(parentWidth);
                heightProperty.setValue(parentWidth / aspectRatio);
            } else {
                heightProperty.setValue(parentHeight / 2.5f);
                widthProperty.setValue(heightProperty.getValue() * aspectRatio);
            }
        }
        this.xProperty.setValue((parentWidth - this.widthProperty.getValue()) / 2f);
    }


    @Override
    public void updateFrame(int flag) {
        super.updateFrame(flag);

        if (this.downloadTask != null) {
            TextureImage ti = this.downloadTask.value;

            // imageLoaded makes this block run once per download.
            if (ti != null && !imageLoaded) {
                image = Gob.create(ti);
                this.setFirstImage(BaseUiFactory.getInstance().buttonDisabledImage);
                image.stretchTo(getInnerWidth(), getInnerHeight(), false, false);
                aspectRatio = image.width / image.height;

                imageLoaded = true;
                // Computed from the width before any relayout, for use by the second layoutImage
                // call.
                float height = widthProperty.getValue() / aspectRatio;
                this.alphaProperty.setInt(0);
                // Alpha restarts at 0 and animates to 0xff with quadratic easing, so the image
                // fades in.
                this.alphaProperty.animateTo(0xff, 300, Easing.IN_QUADRATIC, 300);

                layoutImage(image.width, image.height, SceneManager.getInstance().isScreenTaller());
                this.drawOverlayFirst = true;
                this.preDrawHook = this::drawImage;
                layoutImage(this.widthProperty.getValue(), height, SceneManager.getInstance().isScreenTaller());
                this.relayoutSoon();
            }
        }
    }

}
