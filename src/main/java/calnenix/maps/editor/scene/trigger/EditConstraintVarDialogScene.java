/*
 * Edit dialog for a variable constraint, built on the shared name-and-value dialog. It adds a type
 * option menu, places it between the name and value fields in addFields, and maps the name, value
 * and type to the constraint.
 */
package calnenix.maps.editor.scene.trigger;

import app.widget.Spinner;
import game.rule.VariableConstraint;

public class EditConstraintVarDialogScene extends EditActionOrConstraintWithVarDialogScene {
	private Spinner unitList;
	private VariableConstraint constraint;

	public EditConstraintVarDialogScene(VariableConstraint constraint) {
		super(1816, -1);
		this.constraint = constraint;
	}

	@Override
	void applyChanges() {
		// An empty name field keeps the constraint's existing name rather than clearing it.
		if(!nameField.getText().equals("")) {
			constraint.setName(nameField.getText());
		}
		constraint.setValue(valueBinding.getValue());
		constraint.setType(currentOptionValue(unitList));
	}
	
	@Override
	void buildContent() {
		// The menu is created first so that it exists when the shared content and fields are
		// built.
		unitList = createDefaultMenu();
		super.buildContent();
	}

	@Override
	void syncFromModel() {
		setValues(constraint.getName(), constraint.getCount());
		selectOption(unitList, constraint.getType());
	}
	
	@Override
	void addFields() {
		addToContent(nameLabel);
		addToContent(nameField);
		addToContent(unitList);
		addToContent(valueLabel);
		addToContent(valueField);
	}
	
}
