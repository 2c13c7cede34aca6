/*
 * Holds a clickable widget that centers a menu-item button in a vertical stack, with an optional
 * text label below it. The constructor removes the menu item's own listeners, so only the listener
 * given to setListener reacts to clicks. The setters forward text, colour and fade changes to the
 * inner button or label.
 */
package app.ui;

import anim.Gob;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;
import app.input.ClickListener;
import game.scene.Scene;
import ui.widget.Alignment;
import ui.widget.Widget;

public class LabeledButton extends Widget {

	private final UiFactory game;

	/**
	 * Holds the menu item that shows the title and receives clicks.
	 */
	private IconTextButton label;

	/**
	 * Stays null when no icon text was given; setIconText and updatePadding both check for that.
	 */
	private WrappedTextLabel iconButton;

	public LabeledButton(Scene origin, int titleId, String title, String icon) {
		super(new VerticalStack().setAnchors(Alignment.CENTER, Alignment.CENTER));
		game = UiFactory.getInstance2();
		this.label = game.createMenuItem(origin, titleId);
		// Listeners attached by createMenuItem are removed here, so a click does nothing until
		// setListener is called.
		label.removeAllListeners();
		label.policyWidth = SizeRule.FROM_CHILDREN;
		label.policyHeight = SizeRule.FROM_CHILDREN;
		label.setText(title);
		label.setFont(game.buttonFont);
		layoutWeightX = 1F;
		addChild(label);
		// No second label is created for null or empty icon text.
		if (icon != null && icon.length() > 0) {
			iconButton = game.createHeaderLabel(icon);
			addChild(iconButton);
		}
		setIconText(icon);
		setClickable(true);
		setOpaque(true);
		updatePadding();
	}

	/**
	 * Padding is 0.75 times the spacing on one side, and on the other side half of that when the
	 * second label exists. With a spacing of 20, that gives 15 and 7.5, or 15 and 15 without the
	 * label.
	 */
	public void updatePadding() {
		final float sideMargin = game.spacing * 0.75f;
		final float secondarySideMargin = iconButton != null ? sideMargin / 2 : sideMargin;
		padding.set(sideMargin, 0F, secondarySideMargin, 0F);
	}

	/**
	 * Applies a fade with alpha 128 to the inner button.
	 */
	public void setOpaque(boolean isActive) {
		game.setFadeAlpha(label, 128, isActive);
	}

	public void setListener(ClickListener clickListener) {
		this.label.setActionListener(clickListener);
	}

	public void setIconText(String icon) {
		if (iconButton != null && icon != null) {
			iconButton.setText(icon);
		}
	}

	public void setClickable(boolean isActive) {
		game.setBlueToGreen(label, isActive);
	}

	/**
	 * The given Gob is applied as the inner button's icon colour.
	 */
	public void setFont(Gob font) {
		this.label.setIconColor(font);
	}

	public void setLabelText(String title) {
		label.setText(title);
	}
}
