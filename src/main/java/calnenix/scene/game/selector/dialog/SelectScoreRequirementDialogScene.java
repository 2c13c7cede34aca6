/*
 * Confirmation dialog with two time spinners: a minimum bound stored in turnCount and a maximum
 * stored in moveCount, where 0 means no bound. Observers on both spinners keep a nonzero minimum
 * below a nonzero maximum by zeroing the other spinner. The values are copied into the settings
 * only when OK is pressed, after which onAccept runs if present.
 */
package calnenix.scene.game.selector.dialog;

import app.gamesettings.OnlineGameSettings;

import app.input.ClickListener;

import app.pointer.PointerInputEvent;

import app.widget.Callback;
import app.widget.ModelObserver;
import app.widget.Spinner;

import ui.widget.Widget;

import calnenix.scene.dialog.ConfirmationDialogScene;

public class SelectScoreRequirementDialogScene extends ConfirmationDialogScene {

	private OnlineGameSettings requirements;
	private Callback onAccept;

	public SelectScoreRequirementDialogScene(OnlineGameSettings requirements, Callback onAccept) {
		this.requirements = requirements;
		this.onAccept = onAccept;
		title = getString(154);
	}

	@Override
	protected void onInit() {
		super.onInit();
		final Spinner minCount = app.createTimeSpinner(this, getString(797));
		final Spinner maxCount = app.createTimeSpinner(this, getString(798));

		// a minimum at or above the maximum clears the other value
		minCount.getModel().addObserver(new ModelObserver<Integer>() {
			@Override
			public void onChanged(Integer input) {
				int min = minCount.getModel().getValue();
				int max = maxCount.getModel().getValue();
				// Example: a minimum of 5 with a maximum of 3, or of 5, resets the maximum to 0. A
				// zero on either side is never adjusted.
				if (min != 0 && max != 0 && min >= max) {
					maxCount.getModel().setValue(0);
				}
			}
		});
		maxCount.getModel().addObserver(new ModelObserver<Integer>() {
			@Override
			public void onChanged(Integer input) {
				int min = minCount.getModel().getValue();
				int max = maxCount.getModel().getValue();
				// The mirror rule: raising or lowering the maximum to the minimum or below resets
				// the minimum to 0.
				if (min != 0 && max != 0 && min >= max) {
					minCount.getModel().setValue(0);
				}
			}
		});
		// The minimum spinner starts from turnCount and the maximum from moveCount.
		minCount.getModel().setValue(requirements.turnCount);
		maxCount.getModel().setValue(requirements.moveCount);

		Widget panel = dialogPanel.getContent();
		panel.addChild(app.createLabel(app.getLocalizedText(795)));
		panel.addChild(minCount);
		panel.addVerticalSpacer(app.lineHeight);
		panel.addChild(app.createLabel(app.getLocalizedText(796)));
		panel.addChild(maxCount);

		okButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				close();
				// This is the only place the spinner values are copied into requirements. They are
				// read after close(), straight from the spinner models.
				requirements.turnCount = minCount.getModel().getValue();
				requirements.moveCount = maxCount.getModel().getValue();
				if (onAccept != null) {
					onAccept.invoke();
				}
			}
		});
	}

}
