/*
 * Modal dialog that lets the user pick one replay category to browse. It shows six buttons, and
 * each one sets a ReplayNavigator game filter and closes the dialog. The constructor sets the
 * title and hides the OK button, so the mode buttons are the only way offered here to choose.
 * onInit then appends the button column from buildModeButtons to the dialog content the superclass
 * has prepared.
 */
package calnenix.scene.games;

import app.input.ClickListener;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;

import calnenix.game.ui.ReplayNavigator;
import calnenix.scene.dialog.DialogScene;

import ui.widget.Alignment;
import ui.widget.Widget;

/**
 * Dialog for choosing which featured Calnenix Tube game mode to browse.
 *
 * <p>
 * It shows buttons for several game categories and relays the chosen mode back to the game UI.
 * </p>
 *
 */
public class CalnenixTubeInteractionDialogScene extends DialogScene {

	/**
	 * Title is string 154; the buttons are added in onInit.
	 */
	public CalnenixTubeInteractionDialogScene() {
		super();

		this.title = this.getString(154);
		// With OK hidden, the filter is set only from the click handlers of the mode buttons.
		this.showOkButton = false;
	}

	/**
	 * Builds a new panel on each call. The order of the addChild calls is the top-to-bottom order
	 * of the buttons in the vertical stack.
	 */
	private Widget buildModeButtons() {
		final Widget panel = new Widget();

		panel.addChild(this.app.createSizedButton(this, "1 vs 1", new ClickListener() {
			@Override
			public void onClick(final PointerInputEvent e, final Widget source) {
				// Every button passes -1 for both trailing arguments, so only the filter value
				// differs between them.
				ReplayNavigator.setFilter(ReplayNavigator.GameFilter.SOLO, -1, -1);
				// The filter is set before closing, so the navigator already holds the choice by
				// the time the dialog goes away.
				CalnenixTubeInteractionDialogScene.this.close();
			}
		}));
		panel.addChild(this.app.createSizedButton(this, "2 vs 2", new ClickListener() {
			@Override
			public void onClick(final PointerInputEvent e, final Widget source) {
				ReplayNavigator.setFilter(ReplayNavigator.GameFilter.TEAM_2V2, -1, -1);
				CalnenixTubeInteractionDialogScene.this.close();
			}
		}));
		panel.addChild(this.app.createSizedButton(this, "3 vs 3", new ClickListener() {
			@Override
			public void onClick(final PointerInputEvent e, final Widget source) {
				ReplayNavigator.setFilter(ReplayNavigator.GameFilter.TEAM_3V3, -1, -1);
				CalnenixTubeInteractionDialogScene.this.close();
			}
		}));
		panel.addChild(this.app.createSizedButton(this, "4 vs 4", new ClickListener() {
			@Override
			public void onClick(final PointerInputEvent e, final Widget source) {
				ReplayNavigator.setFilter(ReplayNavigator.GameFilter.TEAM_4V4, -1, -1);
				CalnenixTubeInteractionDialogScene.this.close();
			}
		}));

		panel.addChild(this.app.createSizedButton(this, "Editor's pick", new ClickListener() {
			@Override
			public void onClick(final PointerInputEvent e, final Widget source) {
				ReplayNavigator.setFilter(ReplayNavigator.GameFilter.FEATURED_BY_MOD, -1, -1);
				CalnenixTubeInteractionDialogScene.this.close();
			}
		}));

		panel.addChild(this.app.createSizedButton(this, "Noteworthy", new ClickListener() {
			@Override
			public void onClick(final PointerInputEvent e, final Widget source) {
				ReplayNavigator.setFilter(ReplayNavigator.GameFilter.FEATURED_BY_SERVER, -1, -1);
				CalnenixTubeInteractionDialogScene.this.close();
			}
		}));

		// Gap between buttons is three quarters of a text line. Forcing children to the maximum
		// width makes all six buttons equally wide, centred horizontally.
		panel.setLayout(new VerticalStack(this.app.lineHeight * .75f)
				.setHorizontalAnchor(Alignment.CENTER)
				.setChildrenForcedToMaxWidth(true));

		return panel;
	}

	@Override
	protected void onInit() {
		super.onInit();

		// Added after the superclass has filled the panel, so the buttons come last.
		this.dialogPanel.getContent().addChild(this.buildModeButtons());
		// Runs after super.onInit, so this font replaces whatever font the superclass set on the
		// title label during its own init.
		this.titleLabel.setFont(this.app.fontWhite);
	}
}
