package calnenix.scene.ingame;

import anim.NinePatchSprite;

import app.animation.BoardRenderer;
import app.battle.Game;
import app.render.Graphics;
import app.ui3.UiFactory;
import app.widget.Button;
import app.widget.DropdownHost;
import app.widget.IconTextButton;

import game.scene.SceneManager;

import ui.widget.TableActor;
import ui.widget.Widget;

import calnenix.scene.FullscreenScene;

/**
 * Base scene for all fullscreen windows appearing over the game.
 */
public class GameInBackgroundFullscreenScene extends FullscreenScene {

	/**
	 * Underlying background.
	 */
	protected DropdownHost background;

	/**
	 * Optional header widget.
	 */
	protected IconTextButton headerWidget;

	/**
	 * Optional footer button.
	 */
	protected IconTextButton footerWidget;

	/**
	 * Window title, handed to the background.
	 */
	protected String titleText;

	/**
	 * Game played in the background.
	 */
	protected final Game gameContext;

	/**
	 * @param context
	 *            Currently played game.
	 */
	public GameInBackgroundFullscreenScene(Game context) {
		gameContext = context;
	}

	@Override
	public void onShow() {
		super.onShow();
		if (!app.isMusicPlaying()) {
			resources.playSound("music/music_menu.mp3");
		}
	}

	protected void addWidgets() {
		// The background sits on layer 0 and everything else is added on layer 2 above it.
		addLayer(0, background);

		if (headerWidget != null) {
			addLayer(2, headerWidget);
		}

		// add the footer button on top of everything
		Button footer = footerWidget;
		if (footer != null) {
			footerWidget.setHotKey(8);
			addLayer(2, footerWidget);
		}

		// add global menu button
		addLayer(2, app.createTitleBar());
	}

	/**
	 * titleText must be set before onCreate, since it is handed to the background here.
	 */
	protected void initBackground() {
		background = app.createFrame(this, true);

		// add semi-transparent background
		NinePatchSprite patchData = app.guiSheet.getPatch(58);
		Widget child = new TableActor(patchData.buildPatch());
		// The panel is 80% opaque so the board stays visible behind it.
		child.setAlphaFraction(0.8f);
		background.setFirstOverlay(child);
		background.setPopupText(titleText);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// initBackground must come first: addWidgets adds the background layer, and the menu
		// subclass fills menuPanel there.
		initBackground();

		// add widgets
		addWidgets();
	}

	@Override
	public void render(Graphics g) {
		// fit the game window in the screen
		gameContext.window.setBounds(0.0F, 0.0F, SceneManager.getScreenWidth(), SceneManager.getScreenHeight());

		// render the whole board in the background
		BoardRenderer boardRenderer = gameContext.uiInput;
		// Both flags are forced off on every frame before drawing, whatever other code set them
		// to.
		boardRenderer.visible = false;
		boardRenderer.showOverlay = false;
		boardRenderer.draw(g);

		// Drawn last so the scene's widgets appear over the board.
		super.render(g);
	}

	@Override
	public void layoutScene() {

		// offset the background vertically when the screen is taller
		if (SceneManager.getInstance().isScreenTaller()) {
			// The origin is set before super.layoutScene so the layout uses it.
			background.setOrigin(0.0F, UiFactory.getInstance().extraOffsetX);
		} else {
			background.setOrigin(0.0F, 0.0F);
		}
		super.layoutScene();
	}
}
