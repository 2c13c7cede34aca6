/*
 * Edits an action that shows a mission objective. The objective button opens
 * SelectObjectiveDialogScene and receives the choice in onObjectiveSelected, which stores the
 * index at once. Two checkable buttons control whether a dialog is shown and whether the objective
 * becomes current. Those two flags are written only by applyChanges on OK.
 */
package calnenix.maps.editor.scene.trigger;

import app.chat2.ChatText;

import app.input.ClickListener;

import app.ai.Mission;

import app.pointer.PointerInputEvent;

import game.rule.Outcome;
import game.rule.ShowObjectiveAction;

import game.scene.SceneManager;

import ui.widget.Widget;

import app.widget.IconTextButton;

public class EditActionShowObjectiveDialogScene extends EditActionOrConstraintDialogScene
		implements ObjectiveListener
{
	private IconTextButton titleField;
	private IconTextButton descriptionField;
	private IconTextButton objectiveButton;
	private Mission mapData;
	private ShowObjectiveAction objectiveData;

	public EditActionShowObjectiveDialogScene(final ShowObjectiveAction objective, final Mission map)
	{
		super(1858, -1);
		this.objectiveData = objective;
		this.mapData = map;
	}

	@Override
	void applyChanges()
	{
		// titleField maps to the show-dialog flag and descriptionField to the make-current flag.
		objectiveData.setShowDialog(titleField.isChecked());
		objectiveData.setMakeCurrent(descriptionField.isChecked());
	}

	@Override
	void buildContent()
	{
		// Falls back to glyph 277 and string 1860 when the stored index is not below the outcome
		// count.
		objectiveButton = addIconButton(87,
				(mapData.rules.getOutcomes().size() > objectiveData.getObjectiveIndex())
						? mapData.rules.getOutcomes().get(objectiveData.getObjectiveIndex()).getName()
						: (ChatText.codeToGlyph(277) + getString(1860)),
				new ClickListener()
				{
					@Override
					public void onClick(final PointerInputEvent event, final Widget source)
					{
						SceneManager.show(new SelectObjectiveDialogScene(mapData,
								EditActionShowObjectiveDialogScene.this));
					}
				});
		titleField = app.createLabelButton(this, getString(1857));
		descriptionField = app.createLabelButton(this, getString(1866));
		addToContent(titleField);
		addToContent(descriptionField);
	}

	@Override
	void syncFromModel()
	{
		titleField.setChecked(objectiveData.isShowDialog());
		descriptionField.setChecked(objectiveData.isMakeCurrent());
	}

	@Override
	public void onObjectiveSelected(final int index, final Outcome objective)
	{
		// Stored immediately, unlike the two flags, which wait for OK.
		objectiveData.setObjectiveIndex(index);
		objectiveButton.setText(objective.getName());
	}
}
