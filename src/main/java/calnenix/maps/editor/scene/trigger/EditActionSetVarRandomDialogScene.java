/*
 * Edits an action that sets a named variable to a random number between a minimum and a maximum.
 * It reuses the parent's name field and replaces the parent's layout with two IntegerFields, one
 * for each bound.
 */
package calnenix.maps.editor.scene.trigger;

import game.rule.SetVarRandomAction;

public class EditActionSetVarRandomDialogScene extends EditActionOrConstraintWithVarDialogScene
{
	private SetVarRandomAction randomVariable;
	private IntegerField minValue;
	private IntegerField maxValue;

	public EditActionSetVarRandomDialogScene(final SetVarRandomAction randomVariable)
	{
		super(1856, -1);
		this.randomVariable = randomVariable;
		minValue = new IntegerField();
		maxValue = new IntegerField();
	}

	@Override
		void applyChanges()
	{
		// A blank name keeps the current name; both bounds are written as last parsed.
		if (nameField.getText().equals("") == false)
			randomVariable.setVariableName(nameField.getText());
		randomVariable.setRandomMin(minValue.getValue());
		randomVariable.setRandomMax(maxValue.getValue());
	}

	@Override
	void syncFromModel()
	{
		nameField.setText(randomVariable.getVariableName());
		// These fields exist only after addFields has run inside buildContent, which onInit calls
		// first.
		minValue.setValue(randomVariable.getRandomMin());
		maxValue.setValue(randomVariable.getRandomMax());
	}

	@Override
	public void addFields()
	{
		// Replaces the parent layout: a blank sprite follows the 1865 label, then each bound gets
		// a label and its own field.
		addToContent(nameLabel);
		addToContent(nameField);
		addToContent(app.createLabel(app.getLabelText(1865)));
		addToContent(app.createBlankSprite());
		addToContent(app.createLabel(app.getLabelText(1863)));
		addToContent(minValue.createField(getString(1863), 11));
		addToContent(app.createLabel(app.getLabelText(1864)));
		addToContent(maxValue.createField(getString(1864), 11));
	}
}
