/*
 * Extends a confirmation dialog with up to four extra buttons and an optional image fetched from a
 * URL. The extra buttons are created in layoutButtons and added only when their show flags are
 * set, ahead of the inherited OK and cancel buttons. onShow creates an empty, nearly transparent
 * image panel before the base class builds the dialog, then starts the download. update watches
 * the download, sizes the panel to the image's aspect ratio, and grows and fades it in while
 * keeping the dialog centred. relayout refits the panel and stretches the image again whenever the
 * layout is rebuilt.
 */
package calnenix.scene.dialog;

import anim.ColorUtil;
import anim.Gob;
import app.config.GameConfig;
import app.layout.SizeRule;
import app.render.Graphics;
import app.render.TextureImage;
import app.timeline.Easing;
import app.ui3.Resource;
import app.widget.IconTextButton;
import game.scene.SceneManager;
import ui.widget.OverlayPanel;
import ui.widget.Renderer;

public class MoreButtonsDialogScene extends ConfirmationDialogScene {
    /** The highlighted button that comes first in the row, for the message's main action. */
    public IconTextButton primaryButton;
    public boolean showPrimaryButton;
    public IconTextButton firstButton;
    public IconTextButton secondButton;
    public IconTextButton thirdButton;

    /**
     * Callers set these flags before the row is built; addButtons reads them each time it adds
     * buttons.
     */
    public boolean showFirstButton;
    public boolean showSecondButton;
    public boolean showThirdButton;

    /**
     * Panel that draws the downloaded image through its pre-draw hook; null until onShow creates
     * it.
     */
    private IconTextButton imagePanel = null;
    private Gob imageResource = null;
    /**
     * Set once the downloaded texture has become an image, so update converts and animates it only
     * once.
     */
    private boolean imageLoaded = false;
    /** Whether the image panel stands under the title; read when the panel is built. */
    private boolean imageAttached = true;
    protected Resource<TextureImage> imageDownload;
    protected String imageUrl = null;
    /**
     * Width over height; 16:9 until an image arrives and its own ratio replaces it.
     */
    protected float aspectRatio = 16.0f / 9.0f;

    /**
     * Length used for both the grow and the fade, shared by all instances; the fade is delayed by
     * the same length, so it starts as the growth ends.
     */
    protected static int frameSize = 300;

    public MoreButtonsDialogScene(String title, String description, String imageUrl) {
        super(title, description);

        this.imageUrl = imageUrl;
    }

    public MoreButtonsDialogScene(String title, String description) {
        this(title, description, null);
    }

    /**
     * Dialogs built from string ids never download an image.
     */
    public MoreButtonsDialogScene(int titleId, int descriptionId) {
        super(titleId, descriptionId);

        imageUrl = null;
    }

    protected MoreButtonsDialogScene() {
        this("", "");
    }

    /** Puts the image panel under the title when the panel is built, or leaves it out. */
    protected void attachImage(boolean attach) {
        imageAttached = attach;
    }

    @Override
    protected void attachImage() {
        // The panel goes directly after the title bar, ahead of the rest of the content.
        if (imageAttached)
            dialogPanel.insertChildAfter(imagePanel, dialogPanel.getTitleBar());

        super.attachImage();
    }

    @Override
    protected void addButtons(OverlayPanel overlayPanel) {
        // Buttons are added in a fixed order (primary, first, second, third, then OK and cancel),
        // whatever order the flags were set in.
        if (showPrimaryButton)
            overlayPanel.addChild(primaryButton);

        if (showFirstButton)
            overlayPanel.addChild(firstButton);

        if (showSecondButton)
            overlayPanel.addChild(secondButton);

        if (showThirdButton)
            overlayPanel.addChild(thirdButton);

        if (showOkButton) {
            overlayPanel.addChild(okButton);
        }

        if (showCancelButton) {
            cancelButton.setHotKey(8);
            overlayPanel.addChild(cancelButton);
        }
    }

    @Override
    protected void layoutButtons() {
        super.layoutButtons();

        // All four are created with the same icon, label and listener, and each call replaces
        // earlier instances, so references taken before layoutButtons go stale.
        firstButton = createButton(68, getString(614), getButtonListener());
        secondButton = createButton(68, getString(614), getButtonListener());
        thirdButton = createButton(68, getString(614), getButtonListener());
        primaryButton = createButton(68, getString(614), getButtonListener());
    }

    protected void startImageDownload(String url) {
        // Only the first call starts a download; contentChanged flags the scene for a refresh.
        if (imageDownload == null) {
            imageDownload = canvas.downloadManager.download(GameConfig.getHostUrl(), url);
            contentChanged = true;
        }
    }

    protected void fitImageToScreen() {
        // Skipped while the grow animation runs, so its target is not overwritten; on tall screens
        // width drives height: a 1000-pixel-wide screen with no padding gives width 750 and, at
        // 16:9, height about 421.9.
        if (imagePanel != null && imageResource != null && !imagePanel.heightProperty.isAnimating()) {
            if (SceneManager.getInstance().isScreenTaller()) {
                imagePanel.widthProperty.setFloat(SceneManager.getScreenWidth() * 0.75f
                        + dialogPanel.getContent().getPadding().left + dialogPanel.getContent().getPadding().right);
                imagePanel.heightProperty.setFloat(imagePanel.widthProperty.getFloat() / aspectRatio);
            } else {
                // On wide screens height drives width: a screen height of 900 with a
                // maxHeightRatio of 0.8 would give height 288 and, at 16:9, width 512.
                imagePanel.heightProperty.setFloat(SceneManager.getScreenHeight() * maxHeightRatio / 2.5f);
                imagePanel.widthProperty.setFloat(imagePanel.heightProperty.getFloat() * aspectRatio);
            }
        }
        if (imagePanel != null) {
            // Centring runs even during the animation, so the panel stays centred as the dialog's
            // width changes.
            imagePanel.xProperty.setFloat((dialogPanel.widthProperty.getFloat() - imagePanel.widthProperty.getFloat()) / 2.0f);
        }
    }

    @Override
    public void update(int appTime) {
        super.update(appTime);
        // Runs once, on the first update after the download holds a value.
        if (imageDownload != null && imageDownload.value != null && !imageLoaded) {
            imageResource = Gob.create(imageDownload.value);
            aspectRatio = imageResource.width / imageResource.height;
            imageLoaded = true;
            fitImageToScreen();
            // The fitted height is saved, the panel collapsed to 1 and then animated back to the
            // saved height, so the image grows into place.
            final float height = imagePanel.heightProperty.getFloat();
            imagePanel.heightProperty.setFloat(1);
            imagePanel.heightProperty.createInterpolationFromCurrentWithCurveAndDelay(height, frameSize, Easing.IN_QUADRATIC, 0);
            imagePanel.alphaProperty.createInterpolationFromCurrentWithCurve(255, frameSize, Easing.IN_QUADRATIC, frameSize);

            dialogPanel.invalidateLayout();

            // The hook draws the image tinted white with the panel's animated alpha, which
            // produces the fade.
            imagePanel.preDrawHook = new Renderer() {
                @Override
                public void render(Graphics g, float x, float y) {
                    if (imageLoaded) {
                        imageResource.draw(g, x, y, 0,
                                ColorUtil.argb(imagePanel.alphaProperty.getInt(), 255, 255, 255));
                    }
                }
            };
            requestLayout();
        }
        // Reads imagePanel without a null check, so update relies on onShow having created it;
        // while the panel grows, the dialog is re-centred each frame because its height changes.
        if (imagePanel.heightProperty.isAnimating()) {
            requestLayout();
            dialogPanel.yProperty.setFloat((SceneManager.getScreenHeight() - dialogPanel.heightProperty.getFloat()) / 2.0f);
            dialogPanel.xProperty.setFloat((SceneManager.getScreenWidth() - dialogPanel.widthProperty.getFloat()) / 2.0f);
        }
    }

    @Override
    public float availableWidth() {
        // Starts from the usable screen height less the button area and subtracts the image
        // panel's current height, so the result shrinks as the image grows.
        float availableW = SceneManager.getScreenHeight() * maxHeightRatio - getButtonAreaHeight();

        if (imagePanel != null) {
            availableW -= imagePanel.heightProperty.getFloat();
        }

        return availableW;
    }

    @Override
    public void onShow() {
        imagePanel = new IconTextButton();
        // Zero height and an alpha of 1 keep the panel invisible until an image arrives; it is
        // created before super.onShow so it exists when the base class builds the dialog.
        imagePanel.heightProperty.setFloat(0);
        imagePanel.alphaProperty.setInt(1);
        imagePanel.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
        super.onShow();

        // A null or empty URL leaves the panel collapsed and starts no download.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            startImageDownload(imageUrl);
        }
    }

    @Override
    public void relayout() {
        fitImageToScreen();
        super.relayout();
        dialogPanel.yProperty.setFloat((SceneManager.getScreenHeight() - dialogPanel.heightProperty.getFloat()) / 2.0f);
        // Once the image is loaded, it is rebuilt from the downloaded texture and stretched to the
        // panel's refitted size.
        if (imageDownload != null && imageDownload.value != null && imageResource != null && imagePanel != null) {
            imageResource = Gob.create(imageDownload.value);
            aspectRatio = imageResource.width / imageResource.height;
            imageResource.stretchTo(imagePanel.getWidth(), imagePanel.getHeight(), false, false);
        }
    }
}
