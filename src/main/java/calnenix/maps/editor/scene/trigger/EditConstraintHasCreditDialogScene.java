/*
 * Edits a CreditCondition's player, credit type and amount. Recurrence settings are handled by
 * EditRecurringConstraintDialogScene through the super calls in applyChanges and syncFromModel.
 */
package calnenix.maps.editor.scene.trigger;

import app.ai.Mission;
import app.widget.Spinner;
import game.rule.CreditCondition;

public class EditConstraintHasCreditDialogScene extends EditRecurringConstraintDialogScene {
	private CreditCondition constraint;
	private Spinner minCreditSpinner;
	private Spinner comparisonSpinner;
	private Spinner maxCreditSpinner;

	private Mission map;

	public EditConstraintHasCreditDialogScene(CreditCondition constraint, Mission map) {
		super(constraint, 1869, -1);
		this.constraint = constraint;
		this.map = map;
	}

	@Override
	void applyChanges() {
		super.applyChanges();
		// Player is stored one below the menu index, so item 0 becomes -1 and item 2 becomes 1.
		// syncFromModel adds the one back.
		constraint.setPlayerIndex(minCreditSpinner.getModel().getSelectedIndex() - 1);
		constraint.setCreditType(currentOptionValue(comparisonSpinner));
		// The stored amount is the spinner's selected index, and syncFromModel selects by
		// getCreditAmount. Both directions therefore use the index, not a value from the 100 to
		// 2000 range.
		constraint.setAmount(maxCreditSpinner.getModel().getSelectedIndex());
	}

	@Override
	void buildContent() {
		minCreditSpinner = createPlayerMenu(map);
		comparisonSpinner = createDefaultMenu();
		maxCreditSpinner = app.createSpinner(this);
		maxCreditSpinner.setRange(100, 2000, 50);
		addToContent(app.createLabel(getString(404)));
		addToContent(minCreditSpinner);
		addToContent(app.createLabel(getString(106)));
		addToContent(comparisonSpinner);
		addToContent(maxCreditSpinner);
		buildControls(25, 1000, 25, 0, 3000, 100, "credit(s)");
	}

	@Override
	void syncFromModel() {
		super.syncFromModel();
		minCreditSpinner.getModel().select(constraint.getPlayerIndex() + 1);
		selectOption(comparisonSpinner, constraint.getCreditType());
		maxCreditSpinner.getModel().select(constraint.getCreditAmount());
	}
}
