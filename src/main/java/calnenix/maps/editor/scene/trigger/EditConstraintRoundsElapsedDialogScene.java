/*
 * Edits a DelayTimer's round option and limit, with recurrence controls from the parent class.
 */
package calnenix.maps.editor.scene.trigger;

import app.widget.Spinner;
import game.rule.DelayTimer;

public class EditConstraintRoundsElapsedDialogScene extends EditRecurringConstraintDialogScene {
	private DelayTimer constraint;
	private Spinner roundSpinner;
	private Spinner roundLimitSpinner;

	public EditConstraintRoundsElapsedDialogScene(DelayTimer constraint) {
		super(constraint, 1814, -1);
		this.constraint = constraint;
	}

	@Override
	void applyChanges() {
		super.applyChanges();
		// The round field takes the default menu's option value, not its index.
		constraint.setRound(currentOptionValue(roundSpinner));
		// The limit is the selected index, and syncFromModel selects by getLimit, so the stored
		// number is the index itself.
		constraint.setLimit(roundLimitSpinner.getModel().getSelectedIndex());
	}

	@Override
	void buildContent() {
		roundSpinner = createDefaultMenu();
		roundLimitSpinner = createSteppedRangeMenu(1, 50, 1);
		addToContent(roundSpinner);
		addToContent(roundLimitSpinner);
		buildControls(1, 10, 1, 1, 100, 5, "round(s)");
	}

	@Override
	void syncFromModel() {
		super.syncFromModel();
		selectOption(roundSpinner, constraint.getRound());
		roundLimitSpinner.getModel().select(constraint.getLimit());
	}
}
