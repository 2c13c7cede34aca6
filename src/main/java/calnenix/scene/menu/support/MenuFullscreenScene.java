/*
 * Base title-menu scene. It shows a scaled background, a translucent overlay, and a vertical stack
 * of menu entries under a reserved logo area, plus settings and how-to-play icon buttons on a top
 * layer. onCreate requests the logo download and builds every layer. onShow loads the galaxy
 * background and sizes the logo once the scene is ready. onUpdate keeps the overlay full-screen
 * and repositions the corner buttons on every frame, and onHide unloads the downloads. Subclasses
 * can override createMenuButtons and add entries through addButton or addButtonAt, which case and
 * space the buttons.
 */
package calnenix.scene.menu.support;

import anim.Drawable2;
import anim.GobSet;
import anim.MarkupFont;

import app.diagnostics.TextSize;
import app.input.ClickListener;
import app.background.BackgroundType;
import app.layout.Gap;
import app.layout.SizeRule;
import app.layout.Spacer;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.render.TextureImage;
import app.ui3.Resource;
import app.ui3.UiFactory;
import app.widget.IconTextButton;

import scene.LabelActor;

import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.ScaledImage;
import ui.widget.TintedActor;
import ui.widget.Widget;

import calnenix.scene.FullscreenScene;
import calnenix.scene.menu.shared.SettingsScene;
import calnenix.scene.text.TextScene;

public class MenuFullscreenScene extends FullscreenScene {
    protected Widget mainPanel;

    private LabelActor logoView;
    private float logoScale;
    /**
     * If this download has not finished when buildMainPanel runs, the logo view is built with no
     * icon and updateLogoLayout skips sizing it.
     */
    private Resource<GobSet> logoDownload;
    private Resource<TextureImage> galaxyDownload;
    /** The title background; a subclass may set its own before the scene is created. */
    protected ScaledImage background;
    private TintedActor dimOverlay;
    /**
     * An empty box at the top of the stack that reserves the logo's height; the logo is a separate
     * layer drawn over it.
     */
    private Gap screenBox;
    /**
     * When set, this font is applied to each button made by addButton.
     */
    protected MarkupFont buttonListener;
    protected IconTextButton settingsButton, howToPlayButton;
    protected TextSize defaultStyle, largeStyle;
    protected boolean uppercaseButtons;

    public MenuFullscreenScene() {
        defaultStyle = TextSize.DEFAULT;
        largeStyle = TextSize.LARGE;
        // Debug mode is switched off whenever a menu scene is constructed.
        SceneManager.debugMode = false;
        uppercaseButtons = true;
    }

    private void updateLogoLayout() {
        if (!isReady()) return;

        // The previous handle is passed in and the returned one is kept, and onHide later unloads
        // it.
        galaxyDownload = UiFactory.loadDownloadedImage(BackgroundType.GalaxyHighDef.getPath(), background, galaxyDownload);

        Drawable2 logoImage = logoView.getIcon();
        if (logoImage != null) {
            float logoWidth = logoImage.getWidth();
            float logoHeight = logoImage.getHeight();

            // The logo area starts at 40% of the screen height.
            screenBox.heightProperty.setValue(SceneManager.getScreenHeight() * 0.4f);

            float logoRatio = SceneManager.getInstance().isScreenWider() ? .75f : 0.9f;
            // For example, on a wide screen with canvas width 1000, a 500x200 logo and a 400-high
            // box: min(0.75*1000/500 = 1.5, 400*0.8/200 = 1.6) gives a scale of 1.5, so the logo
            // is drawn at 750x300.
            logoScale = Math.min(logoRatio * canvas.getWidth() / logoWidth,
                    screenBox.heightProperty.getBaseValue() * 0.8f / logoHeight);
            logoView.setAnchors(Alignment.CENTER, Alignment.CENTER);

            logoView.xProperty.setValue(SceneManager.getScreenWidth() * 0.5f);
            logoView.yProperty.setValue(screenBox.heightProperty.getBaseValue() / 2);
            logoView.widthProperty.setValue(logoWidth * logoScale);
            logoView.heightProperty.setValue(logoHeight * logoScale);

            // on narrow screens shrink the logo area to twice the logo height
            if(!SceneManager.getInstance().isScreenWider()){
                if(screenBox.heightProperty.getBaseValue() > logoView.heightProperty.getValue() * 2){
                    // For example, with a 400-high box and a logo drawn 150 high, 400 > 300, so
                    // the box shrinks to 300 and the logo is recentred at 150 with anchorY set to
                    // MIN.
                    screenBox.heightProperty.setValue(logoView.heightProperty.getValue() * 2);
                    // readjust the logo view
                    logoView.yProperty.setValue(screenBox.heightProperty.getBaseValue() / 2);
                    logoView.anchorY = Alignment.MIN;
                }
            }
        }
    }

    private void buildMainPanel() {
    	Object downloadContent = logoDownload.value;
		logoView = new LabelActor(downloadContent == null ? null : ((GobSet) downloadContent).getAnimSet().getGob(0));
        logoView.setCenterContent(true);

		mainPanel = new Widget(new VerticalStack(Alignment.CENTER, Alignment.CENTER));
        // The panel takes both dimensions from its parent, so the spacers share out the full
        // screen height.
        mainPanel.policyWidth = mainPanel.policyHeight = SizeRule.FROM_PARENT;
        screenBox = new Gap(0, 0);
        mainPanel.addChild(screenBox);

        // Entries added while createMenuButtons runs, including a subclass's addButton calls, are
        // placed between this spacer and the next.
        mainPanel.addChild(new Spacer(0, 0, 1, 3));

        createMenuButtons();

        mainPanel.addChild(new Spacer(0, 0, 1, 2));

        mainPanel.addVerticalSpacer(app.getFontHeight());

        dimOverlay = new TintedActor(0);
        dimOverlay.alphaProperty.setValue(64);

        // Layer 0 holds the background, the overlay and the panel in that drawing order; the logo
        // is on 1, the transition on 2 and the corner buttons on 3.
        addLayer(0, background);
        addLayer(0, dimOverlay);
        addLayer(0, mainPanel);
        addLayer(1, logoView);

        IconTextButton transitionWidget = createDefaultTransition();
        // createDefaultTransition may return null, and a layer is added only when it does not.
        if (transitionWidget != null) {
            addLayer(2, transitionWidget);
        }
    }

	private void loadLogo() {
    	// A background set by a subclass is kept; only when none exists is an empty one created.
    	if (background == null) {
    		background = new ScaledImage();
    		background.text = "";
    	}
        logoDownload = canvas.downloadManager.requestDownload("title_screens/logo.rsc");
	}

    private void layoutButtons() {
        Alignment alignment = Alignment.MIN;

        float btnHorizPad = app.spaceWidth;
        // The bottom gap is one space width plus three times UiFactory.extraOffsetX.
        float btnVertPad = btnHorizPad + UiFactory.extraOffsetX * 3;
        float gapFromBottom = btnVertPad;
        // Both corner buttons share anchorY MIN and the same y offset, so they sit on one line.
        howToPlayButton.anchorY = alignment;
        howToPlayButton.setPosition(btnHorizPad, gapFromBottom);

        // settings anchored to MAX so its position is measured from the right edge
        float rightMargin = app.spaceWidth;
        settingsButton.anchorX = Alignment.MAX;
        settingsButton.anchorY = alignment;
        settingsButton.setPosition(SceneManager.getScreenWidth() - rightMargin, gapFromBottom);
    }

    @Override
	public void onHide() {
		super.onHide();
        // The logo request always exists after onCreate, but the galaxy one exists only if
        // updateLogoLayout ran while the scene was ready.
        canvas.downloadManager.requestAction(logoDownload, "unload");
        if(galaxyDownload != null) {
			canvas.downloadManager.requestAction(galaxyDownload, "unload");
		}
	}

    @Override
	public void onUpdate(int deltaTimeMillis) {
		super.onUpdate(deltaTimeMillis);

        // These run every frame, so the overlay and the corner buttons follow screen resizes.
        dimOverlay.widthProperty.setValue(SceneManager.getScreenWidth());
        dimOverlay.heightProperty.setValue(SceneManager.getScreenHeight());

        layoutButtons();
    }

    protected IconTextButton addButtonAt(int buttonIconImageId, String text, ClickListener listener) {
        IconTextButton button = addButton(text, listener);
        app.setIcon(button, buttonIconImageId);
        return button;
	}

    protected IconTextButton addButton(String text, ClickListener listener) {
        // The factory's size fields are set only around this one create call, and resetSizeMode
        // follows right after it.
        app.textSize = defaultStyle;
        app.imageSize = largeStyle;
        text = uppercaseButtons ? text.toUpperCase() : text;
        IconTextButton replay = app.createSizedButton(this, text, listener);
        if (buttonListener != null) replay.setFont(buttonListener);
        app.resetSizeMode();
        // When the last child is already a button, a spacer of 0.7 lineHeight and a filler are
        // inserted first; the first entry, or one added after a spacer, gets neither.
        if (mainPanel.getChildCount() > 0 &&
                mainPanel.getChild(mainPanel.getChildCount() - 1) instanceof IconTextButton) {
            mainPanel.addVerticalSpacer(app.lineHeight * 0.7f);
            mainPanel.addFiller();
        }
        mainPanel.addChild(replay);
        return replay;
    }

    protected void createMenuButtons() {

        settingsButton = app.createIconButton(this, 90, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                trackEvent("SETTINGS");
                // A null Game makes the settings tab take its outside-a-game paths after a
                // language change.
                SceneManager.setScene(new SettingsScene(null));
            }
        });
        howToPlayButton = app.createIconButton(this, 374, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                trackEvent("HOW_TO_PLAY");
                SceneManager.setScene(new TextScene(448, 455));
            }
        });

        // place these icon buttons above other layers
        addLayer(3, settingsButton);
        addLayer(3, howToPlayButton);
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // loadLogo must run first, because buildMainPanel reads both logoDownload and background.
        loadLogo();
        buildMainPanel();
	}

    @Override
    public void onShow() {
        // The logo is laid out before the base show runs.
        updateLogoLayout();
        super.onShow();
    }
}
