/*
 * Edits whether a mission-completing action counts as passed or failed, using a two-entry spinner
 * of localized labels. The constructor loads both labels and buildContent fills the spinner with
 * them. syncFromModel selects the label that matches the action. applyChanges writes back true
 * only when the passed label is selected.
 */
package calnenix.maps.editor.scene.trigger;

import game.rule.BoolAction;

import app.widget.Spinner;

public class EditActionCompleteMissionDialogScene extends EditActionOrConstraintDialogScene
{
	private Spinner optionMenu;
	private BoolAction outcome;
	private String passedText;
	private String failedText;

	public EditActionCompleteMissionDialogScene(final BoolAction outcome)
	{
		super(1825, -1);
		this.outcome = outcome;
		this.passedText = getString(1836);
		this.failedText = getString(1837);
	}

	@Override
	void applyChanges()
	{
		outcome.setPassed(optionMenu.getModel().getSelected().equals(this.passedText));
	}

	@Override
	void buildContent()
	{
		optionMenu = app.createSpinner(this);
		optionMenu.setObjects(new Object[]
		{ passedText, failedText });
		addToContent(optionMenu);
	}

	@Override
	void syncFromModel()
	{
		if (outcome.isPassed())
			optionMenu.getModel().setSelected(passedText);
		else
			optionMenu.getModel().setSelected(failedText);
	}
}
