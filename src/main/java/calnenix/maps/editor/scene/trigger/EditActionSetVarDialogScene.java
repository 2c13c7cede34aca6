/*
 * Edits an action that sets a named variable to a fixed value, using the name and value fields of
 * the parent dialog.
 */
package calnenix.maps.editor.scene.trigger;

import game.rule.SetVarAction;

public class EditActionSetVarDialogScene extends EditActionOrConstraintWithVarDialogScene
{
	private SetVarAction variable;

	public EditActionSetVarDialogScene(final SetVarAction variable)
	{
		super(1826, -1);
		this.variable = variable;
	}

	@Override
		void applyChanges()
	{
		// A blank name keeps the existing variable name; the value is always written.
		if (nameField.getText().equals("") == false)
			variable.setVariableName(nameField.getText());
		variable.setVariableValue(valueBinding.getValue());
	}

	@Override
	void syncFromModel()
	{
		setValues(variable.getVariableName(), variable.getVariableValue());
	}

	@Override
		void buildContent()
	{
		super.buildContent();
	}
}
