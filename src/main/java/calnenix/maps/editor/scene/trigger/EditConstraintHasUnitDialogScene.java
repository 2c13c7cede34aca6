/*
 * Edits a VariableCompare that counts a player's units, with recurrence controls from the parent
 * class. The player menu, the unit button and the any-unit toggle share unitType. Changing the
 * player rebuilds unitType for that player and keeps its id, the button replaces it outright, and
 * the toggle disables the button. applyChanges writes null as the unit type while the toggle is
 * on, and syncFromModel turns the toggle on when the stored type is null.
 */
package calnenix.maps.editor.scene.trigger;

import app.ai.Mission;
import app.battle.UnitType;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.ModelObserver;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;
import game.rule.VariableCompare;

public class EditConstraintHasUnitDialogScene extends EditRecurringConstraintDialogScene
{
	private WrappedTextLabel label;
	private Spinner unitCountSpinner;
	private IconTextButton unitSelector;
	private IconTextButton anyUnitCheckbox;

	private Spinner comparisonSpinner;
	private Spinner countSpinner;

	private VariableCompare constraint;
	private Mission map;

	private UnitType unitType;
	
	public EditConstraintHasUnitDialogScene(VariableCompare constraint, Mission map)
	{
		super(constraint, 1811, -1);
		this.constraint = constraint;
		this.map = map;
		this.unitType = constraint.getUnitType();
		// A null stored type stands for any unit. A default of id 1 for the constraint's player is
		// built so the button has a unit to show.
		if (unitType == null) {
			unitType = UnitType.of(map.getPlayerStats(this.constraint.getPlayerIndex()), (short) 1);
		}
	}

	@Override
	void applyChanges()
	{
		super.applyChanges();
		// The toggle wins over the button: when checked, the unit picked on the button is not
		// saved.
		if (anyUnitCheckbox.isSelected()) {
			constraint.setUnitType(null);
		} else {
			constraint.setUnitType(unitType);
		}
		constraint.setPlayerIndex(unitCountSpinner.getModel().getSelectedIndex() - 1);
		constraint.setComparison(currentOptionValue(comparisonSpinner));
		constraint.setCount(countSpinner.getModel().getSelectedIndex());
	}

	@Override
	void buildContent()
	{
		label = app.createLabel(getString(404));
		unitCountSpinner = createPlayerMenu(map);
		unitCountSpinner.getModel().addListener(new ModelObserver() {
			@Override
			public void onChanged(Object value) {
				// Same one-off shift as applyChanges, so menu index 0 is player -1.
				int playerIndex = unitCountSpinner.getModel().getSelectedIndex() - 1;
				// Keeps the unit's id while switching its owner, so the icon follows the newly
				// chosen player.
				unitType = createUnitSpec(playerIndex, map, UnitType.idOf(unitType));
				showUnitIcon(unitSelector, unitType);
			}
		});
		unitSelector = createUnitSelectButton(unitType, new UnitChooser() {
			@Override
			public void onUnitChosen(UnitType chosen) {
				unitType = chosen;
			}
		});
		bindMenuSelection(unitCountSpinner, unitSelector);
		anyUnitCheckbox = app.createLabelButton(this, getString(1847));
		anyUnitCheckbox.setSelectionListener(new ItemCallback() {
			@Override
			public void invoke(Button source, boolean checked) {
				// Checked means any unit, so the specific-unit button is disabled.
				if (checked) {
					unitSelector.enabledProperty.setValue(false);
				} else {
					unitSelector.enabledProperty.setValue(true);
				}
			}
		});
		comparisonSpinner = createDefaultMenu();
		countSpinner = createRangeMenu(0, 30);
		
		addToContent(label);
		addToContent(unitCountSpinner);
		addToContent(anyUnitCheckbox);
		addToContent(unitSelector);
		addToContent(comparisonSpinner);
		addToContent(countSpinner);
		
		buildControls(1, 10, 1, 0, 30, 1, "unit(s)");
	}

	@Override
	void syncFromModel()
	{
		super.syncFromModel();
		// Restores the toggle from the stored type being null. unitType was given a default in the
		// constructor, so it cannot show the any-unit case itself.
		boolean hasUnit = constraint.getUnitType() != null;
		anyUnitCheckbox.setSelected(!hasUnit);
		unitSelector.enabledProperty.setValue(hasUnit);
		unitCountSpinner.getModel().select(constraint.getPlayerIndex() + 1);
		selectOption(comparisonSpinner, constraint.getComparison());
		countSpinner.getModel().select(constraint.getCount());
	}	
}
