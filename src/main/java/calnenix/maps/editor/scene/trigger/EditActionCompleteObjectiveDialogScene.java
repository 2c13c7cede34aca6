/*
 * Edits an action that marks one mission objective as passed or failed. A button names the target
 * objective and opens SelectObjectiveDialogScene, which calls back onObjectiveSelected, and a
 * spinner picks the state. The chosen index is written to the result at once. The state is written
 * only when the dialog's OK runs applyChanges.
 */
package calnenix.maps.editor.scene.trigger;

import app.chat2.ChatText;

import app.input.ClickListener;

import app.ai.Mission;

import app.pointer.PointerInputEvent;

import game.rule.LevelResult;
import game.rule.Outcome;

import game.scene.SceneManager;

import ui.widget.Widget;

import app.widget.IconTextButton;
import app.widget.Spinner;

public class EditActionCompleteObjectiveDialogScene extends EditActionOrConstraintDialogScene
		implements ObjectiveListener
{
	private IconTextButton objectiveButton;
	private Mission mapData;
	private LevelResult objectiveResult;
	private Spinner objectiveMenu;
	/**
	 * Shared by every instance and loaded on the first construction, or again whenever either
	 * label is still null.
	 */
	private static String passedLabel;
	private static String failedLabel;

	public EditActionCompleteObjectiveDialogScene(final LevelResult result, final Mission map)
	{
		super(1853, -1);
		this.objectiveResult = result;
		this.mapData = map;
		if (passedLabel == null || failedLabel == null)
		{
			passedLabel = getString(1861);
			failedLabel = getString(1862);
		}
	}

	@Override
	void applyChanges()
	{
		// Any text other than the passed label stores FAILED.
		if (objectiveMenu.getModel().getText().equals(passedLabel))
			objectiveResult.setState(Outcome.ObjectiveState.PASSED);
		else
			objectiveResult.setState(Outcome.ObjectiveState.FAILED);
	}

	@Override
	void buildContent()
	{
		// Shows the objective's name when the stored index is within the outcome list; with 3
		// outcomes, index 3 falls back to glyph 277 followed by string 1860.
		objectiveButton = addIconButton(87,
				(mapData.rules.getOutcomes().size() > objectiveResult.getObjectiveIndex())
						? mapData.rules.getOutcomes().get(objectiveResult.getObjectiveIndex()).getName()
						: (ChatText.codeToGlyph(277) + getString(1860)),
				new ClickListener()
				{
					@Override
					public void onClick(final PointerInputEvent event, final Widget source)
					{
						SceneManager.show(new SelectObjectiveDialogScene(mapData,
								EditActionCompleteObjectiveDialogScene.this));
					}
				});
		objectiveMenu = app.createSpinner(this);
		objectiveMenu.setObjects(new String[]
		{ passedLabel, failedLabel });
		objectiveMenu.measureAll();
		addToContent(objectiveMenu);
	}

	@Override
	void syncFromModel()
	{
		// Any other state leaves the spinner on its default entry.
		switch (objectiveResult.getState())
		{
			case PASSED:
				objectiveMenu.getModel().setSelected(passedLabel);
				break;
			case FAILED:
				objectiveMenu.getModel().setSelected(failedLabel);
				break;
			default:
				break;
		}
	}

	@Override
	public void onObjectiveSelected(final int index, final Outcome objective)
	{
		// The index goes into the result at once, so it stays even if the dialog is closed without
		// pressing OK.
		objectiveResult.setObjectiveIndex(index);
		objectiveButton.setText(objective.getName());
		// The panel is centred again on its new width.
		requestLayout();
	}
}
