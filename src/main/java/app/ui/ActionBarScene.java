/*
 * Holds a bar of icon buttons that appears as a vertical strip on wide screens and as a horizontal
 * row otherwise. The constructor prepares both layouts, sets the background frame and calls the
 * subclass's buildButtons, where each addButton appends one button and a filler. updateLayout then
 * switches between the two layouts based on the screen shape and the interactive flag.
 */
package app.ui;

import app.config.GameConfig;
import app.layout.Gap;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.input.ClickListener;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import calnenix.CalneNixCanvas;

/**
 * The "menu bar" of this game.
 * 
 */
public abstract class ActionBarScene extends OverlayPanel {

	/**
	 * When false, updateLayout always picks the horizontal row, even on a wide screen.
	 */
	public boolean interactive = true;

	/**
	 * The value is 1 in ogres mode and 0.75 otherwise. addButton converts it to an alpha of 191
	 * out of 255, since 0.75 * 255 = 191.25 is truncated.
	 */
	protected static final float BUTTON_ALPHA = GameConfig.ogresMode ? 1f : 0.75f;

	protected final UiFactory app;

	protected final CalneNixCanvas canvas;

	/**
	 * Holds a spacer one font height tall that is added only while the vertical layout is active.
	 */
	private final Gap barPanel;

	private final VerticalStack expandedLayout;

	private final HorizontalStack collapsedLayout;

	/**
	 * buildButtons runs inside this constructor, before any subclass field initializers. A
	 * subclass must therefore not give initial values to fields it assigns in buildButtons, or
	 * those values would overwrite the buttons.
	 */
	public ActionBarScene(Scene origin) {
		this.app = UiFactory.getInstance2();
		this.canvas = this.app.canvas;
		this.barPanel = new Gap(0, this.app.getFontHeight());
		this.expandedLayout = new VerticalStack();
		expandedLayout.childrenForcedToMaxWidth = true;
		expandedLayout.childrenForcedToMaxHeight = true;
		expandedLayout.horizontalAnchor = Alignment.CENTER;
		expandedLayout.padding.set(0, this.app.buttonHeight, 0, this.app.buttonHeight);
		this.collapsedLayout = new HorizontalStack();
		collapsedLayout.childrenForcedToMaxWidth = true;
		collapsedLayout.childrenForcedToMaxHeight = true;
		collapsedLayout.verticalAnchor = Alignment.CENTER;
		collapsedLayout.padding.set(this.app.iconSize, 0, this.app.iconSize, 0);
		setMainImage(this.app.guiSheet.getFrame(59).toImage());
		setSceneAndTag(origin, "ActionBar");
		// Adding this filler before buildButtons means the buttons end up with a filler before the
		// first one and after each one.
		addFiller();
		buildButtons(origin);
	}

	/**
	 * Sends an analytics event through the scene that shows the bar; nothing while detached.
	 */
	protected void trackAction(final String label) {
		final Scene scene = getScene();
		if (scene != null) {
			scene.trackEvent(label);
		}
	}

	public void updateLayout() {
		final SceneManager m = SceneManager.getInstance();
		// On a wide screen with the bar interactive, the vertical strip is used. When
		// UiFactory.extraOffsetX is positive, the two padding values become 1.75 and 0.25 button
		// heights instead of 1 and 1, keeping the same total.
		if (m.isScreenWider() && interactive) {
			if (UiFactory.extraOffsetX > 0) {
				expandedLayout.padding.set(0, this.app.buttonHeight * 1.75f, 0, this.app.buttonHeight * 0.25f);
			} else {
				expandedLayout.padding.set(0, this.app.buttonHeight, 0, this.app.buttonHeight);
			}
			setLayout(expandedLayout);
			policyWidth = SizeRule.FROM_CHILDREN;
			policyHeight = SizeRule.FROM_PARENT;
			addChild(this.barPanel);
		} else {
			setLayout(collapsedLayout);
			// In the row layout, the panel's own padding is cleared as well.
			padding.reset();
			policyWidth = SizeRule.FROM_PARENT;
			policyHeight = SizeRule.FROM_CHILDREN;
			removeChild(this.barPanel);
		}
	}

	/**
	 * Each button gets BUTTON_ALPHA opacity and its text scale multiplied by 1.25. The filler
	 * added after it keeps the buttons spread out evenly.
	 */
	protected IconTextButton addButton(Scene origin, int labelId, ClickListener clickListener) {
		final IconTextButton button = this.app.createIconButton(origin, labelId, clickListener);
		button.setAlphaRecursive((int) (BUTTON_ALPHA * 255));
		button.textScale.set(button.textScale.get() * 1.25f);
		addChild(button);
		addFiller();
		return button;
	}

	protected abstract void buildButtons(Scene origin);

	protected String localizedText(int labelId) {
		return this.app.getText(labelId);
	}
}
