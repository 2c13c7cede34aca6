/*
 * Edits a UnitMovedCondition's unit type with a race spinner and a unit-pick button. The choice is
 * held in unitType until applyChanges writes it. Changing the race rebuilds unitType with the same
 * kind code under the new race and refreshes the button icon.
 */
package calnenix.maps.editor.scene.trigger;

import app.battle.UnitRace;
import app.battle.UnitType;
import app.ui3.PlayerSetting;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.Spinner;
import game.rule.UnitMovedCondition;

public class EditConstraintMovesDialogScene extends EditActionOrConstraintDialogScene {
	private IconTextButton unitSelector;
	private Spinner playerSpinner;
	private UnitMovedCondition constraint;

	private UnitType unitType;

	public EditConstraintMovesDialogScene(UnitMovedCondition constraint) {
		super(1873, -1);
		this.constraint = constraint;
		unitType = constraint.getUnitType();
	}

	@Override
	void applyChanges() {
		constraint.setUnitType(unitType);
	}

	@Override
	void buildContent() {
		PlayerSetting setting = (PlayerSetting) (playerSpinner = app.createEnumSpinner(this, UnitRace.PLAYABLE)).getModel();
		playerSpinner.getModel().addListener(new ModelObserver() {
			@Override
			public void onChanged(Object value) {
				// Keeps the kind code and swaps only the race, so unitType must be non-null when
				// the spinner changes.
				unitType = UnitType.of(setting.getPlayer(), (short) unitType.kind.code);
				showUnitIcon(unitSelector, unitType);
			}
		});
		unitSelector = createUnitSelectButton(unitType, new UnitChooser() {
			@Override
			public void onUnitChosen(UnitType chosen) {
				unitType = chosen;
			}
		});
		addToContent(app.createLabel(app.getLocalizedText(1876)));
		addToContent(playerSpinner);
		addToContent(unitSelector);
	}

	/**
	 * Nothing is re-read. The button is seeded from unitType at build time, and the race spinner
	 * is never set from the constraint.
	 */
	@Override
	void syncFromModel() {
	}
}
