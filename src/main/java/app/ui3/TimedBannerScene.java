/*
 * Fading overlay banner, built invisible and ignoring touches. showBanner fades it in over
 * showDuration milliseconds and shifts the banner's view bounds. startCountdown arms a countdown
 * of hideDuration milliseconds, which updateFrame lowers each frame; near its end the banner fades
 * out, and at zero the view bounds are reset. hideBanner fades out at double speed and cancels the
 * countdown.
 */
package app.ui3;

import scene.LabelActor;
import ui.ScrollViewport;
import ui.widget.OverlayPanel;

public class TimedBannerScene extends OverlayPanel {
    public static int showDuration = 300;
    public static int hideDuration = 1000;

    private int remaining = 0;
    private final LabelActor bannerSprite;
    public ScrollViewport banner;

    public TimedBannerScene(ScrollViewport bannerScene) {
        this.banner = bannerScene;
        this.bannerSprite = UiFactory.getInstance2().createSpacer();
        this.addChild(this.bannerSprite);
        this.bannerSprite.needsRelayout = false;
        this.touchEnabled = false;
        this.alphaProperty.setValue(0);
    }

    public void hideBanner() {
        this.alphaProperty.animate(0, showDuration / 2);
        this.remaining = 0;
    }

    public void startCountdown() {
        this.remaining = hideDuration;
    }

    public void showBanner() {
        this.alphaProperty.animate(255, showDuration);
        // Shifts the view by minus 2.5 times this panel's current height.
        this.banner.setViewBounds(0.0f, this.heightProperty.getFloat() * -2.5f);
    }

    @Override
    public void updateFrame(int deltaMS) {
        super.updateFrame(deltaMS);
        if (this.remaining > 0) {
            this.remaining -= deltaMS;

            // With the defaults, the fade-out starts once 300 of the 1000 ms remain, that is 700
            // ms after startCountdown. The alpha and animation checks stop it from restarting on
            // every later frame.
            if (this.remaining <= showDuration &&
                    this.alphaProperty.getValue() > 200 && !this.alphaProperty.isAnimating()) {
                this.alphaProperty.animate(0, showDuration);
            }

            if (this.remaining <= 0) {
                this.banner.setViewBounds(0.0f, 0.0f);
            }
        }
    }
}
