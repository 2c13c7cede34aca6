package calnenix.scene.ingame;

import app.battle.Game;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.diagnostics.TextSize;
import app.widget.IconTextButton;
import app.widget.ItemCallback;

import app.input.ClickListener;

import ui.widget.Alignment;
import ui.widget.Widget;

/**
 * Base class for menus whose buttons are displayed over the game.
 */
public abstract class GameInBackgroundFullscreenMenuScene extends GameInBackgroundFullscreenScene {
	/**
	 * The main list panel.
	 */
	protected Widget menuPanel;

	/**
	 * @param context
	 *            Currently played game.
	 */
	public GameInBackgroundFullscreenMenuScene(Game context) {
		super(context);
	}

	@Override
	protected void addWidgets() {
		// start by pushing all elements down.
		int topPadding = app.getTopPadding();
		// menuPanel exists here because onCreate runs initBackground before addWidgets.
		menuPanel.addVerticalSpacer(topPadding);
		super.addWidgets();
	}

	@Override
	protected void initBackground() {
		super.initBackground();

		// add the menu panel, but don't add the buttons yet
		menuPanel = new Widget(new VerticalStack(Alignment.CENTER, Alignment.CENTER).setStretch(true));
		menuPanel.policyWidth = SizeRule.FROM_PARENT;
		menuPanel.layoutWeightY = 1;
		background.addChild(menuPanel);
	}

	protected void addMenuButton(IconTextButton btn) {
		// Any existing child, including the top spacer from addWidgets, means no leading filler is
		// added.
		if (menuPanel.getChildCount() == 0) {
			// start with a filler before the first button
			menuPanel.addFiller();
		}
		menuPanel.addChild(btn);
		// A filler follows every button, so buttons are separated by fillers.
		menuPanel.addFiller();
	}

	protected IconTextButton createMenuButton(int iconId, int textKey,
			ClickListener l) {
		return createButtonWithText(iconId, getString(textKey), l);
	}

	protected IconTextButton createButtonWithText(int iconId, String text, ClickListener listener) {
		// imageSize is shared factory state; it is reset right after creation so other buttons
		// keep the default size.
		app.imageSize = TextSize.SMALL;
		IconTextButton btn = app.createActionButton(this, iconId, text, listener);
		app.resetSizeMode();
		addMenuButton(btn);
		return btn;
	}

	protected IconTextButton createTextButton(String text, boolean isSelected, ItemCallback callback) {
		app.imageSize = TextSize.SMALL;
		IconTextButton btn = app.createLabelButton(this, text);
		app.resetSizeMode();
		// Same filler layout as addMenuButton, applied to a selectable label button.
		if (menuPanel.getChildCount() == 0) {
			menuPanel.addFiller();
		}
		btn.setSelected(isSelected);
		btn.setSelectionListener(callback);
		menuPanel.addChild(btn);
		menuPanel.addFiller();
		return btn;
	}
}
