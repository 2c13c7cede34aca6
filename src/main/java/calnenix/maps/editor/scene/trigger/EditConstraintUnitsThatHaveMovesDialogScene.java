/*
 * Edit dialog for a constraint that holds a unit type option and a count. A default option menu
 * supplies the type and a range menu from 0 to 25 supplies the count. syncFromModel selects both
 * from the constraint, and applyChanges writes them back.
 */
package calnenix.maps.editor.scene.trigger;

import app.widget.Spinner;
import game.rule.UnitsWithMovesConstraint;

public class EditConstraintUnitsThatHaveMovesDialogScene extends EditActionOrConstraintDialogScene {
	private Spinner unitList;
	private Spinner moveCountList;
	
	private UnitsWithMovesConstraint constraint;
	
	public EditConstraintUnitsThatHaveMovesDialogScene(UnitsWithMovesConstraint constraint) {
		super(1879, -1);
		this.constraint = constraint;
	}

	@Override
	void applyChanges() {
		constraint.setUnitType(currentOptionValue(unitList));
		// The count is stored as the selected index and restored with select, so index and count
		// coincide; for example, index 7 stores a count of 7.
		constraint.setCount(moveCountList.getModel().getSelectedIndex());
	}

	@Override
	protected void buildContent() {
		unitList = createDefaultMenu();
		moveCountList = createRangeMenu(0, 25);
		addToContent(unitList);
		addToContent(moveCountList);
	}

	@Override
	void syncFromModel() {
		selectOption(unitList, constraint.getUnitType());
		moveCountList.getModel().select(constraint.getCount());
	}
}
