/*
 * Edits an action that makes a chosen mission objective current. Its only control is a button
 * labelled with the objective's name; clicking it opens SelectObjectiveDialogScene, which calls
 * onObjectiveSelected. That callback writes the index straight to the action, so applyChanges and
 * syncFromModel have nothing to do.
 */
package calnenix.maps.editor.scene.trigger;

import app.chat2.ChatText;

import app.input.ClickListener;

import app.ai.Mission;

import app.pointer.PointerInputEvent;

import game.rule.ObjectiveAction;
import game.rule.Outcome;

import game.scene.SceneManager;

import ui.widget.Widget;

import app.widget.IconTextButton;

public class EditActionCurrentObjectiveDialogScene extends EditActionOrConstraintDialogScene
		implements ObjectiveListener
{
	private IconTextButton objectiveButton;
	private Mission mapData;
	private ObjectiveAction objectiveData;

	public EditActionCurrentObjectiveDialogScene(final ObjectiveAction objective, final Mission map)
	{
		super(1854, -1);
		this.objectiveData = objective;
		this.mapData = map;
	}

	@Override
	void applyChanges()
	{
		// The objective index is stored as soon as it is selected
	}

	@Override
	void buildContent()
	{
		// An index past the end of the outcome list, such as 5 with 5 outcomes, shows glyph 277
		// and string 1860 instead of a name.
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
								EditActionCurrentObjectiveDialogScene.this));
					}
				});
	}

	@Override
	void syncFromModel()
	{
		// Nothing to do
	}

	@Override
	public void onObjectiveSelected(final int index, final Outcome objective)
	{
		// Written before OK is pressed, so the choice persists even if the dialog is closed
		// without OK.
		objectiveData.setObjectiveIndex(index);
		objectiveButton.setText(objective.getName());
	}
}
