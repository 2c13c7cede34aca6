/*
 * Edits an AttacksConstraint's target unit type with a race spinner and a unit-pick button. The
 * choice is held in unitFilter until applyChanges writes it back. Changing the race rebuilds
 * unitFilter with the same kind code under the new race and refreshes the button icon.
 */
package calnenix.maps.editor.scene.trigger;

import app.battle.UnitRace;
import app.battle.UnitType;
import app.ui3.PlayerSetting;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.Spinner;
import game.rule.AttacksConstraint;

public class EditConstraintAttacksDialogScene extends EditActionOrConstraintDialogScene {
	private IconTextButton unitSelector;
	private Spinner playerSpinner;
	private AttacksConstraint constraint;

	/**
	 * Working copy of the target. The spinner listener, the pick button and applyChanges all read
	 * or replace it.
	 */
	private UnitType unitFilter;

	public EditConstraintAttacksDialogScene(AttacksConstraint constraint) {
		super(1870, -1);
		this.constraint = constraint;
		unitFilter = constraint.getTarget();
	}

	@Override
	void applyChanges() {
		constraint.setTarget(unitFilter);
	}

	@Override
	void buildContent() {
		PlayerSetting setting = (PlayerSetting) (playerSpinner = app.createEnumSpinner(this, UnitRace.PLAYABLE)).getModel();
		playerSpinner.getModel().addListener(new ModelObserver() {
			@Override
			public void onChanged(Object value) {
				// Keeps the kind code and swaps only the race, so unitFilter must be non-null
				// here.
				unitFilter = UnitType.of(setting.getPlayer(), (short) unitFilter.kind.code);
				showUnitIcon(unitSelector, unitFilter);
			}
		});
		unitSelector = createUnitSelectButton(unitFilter, new UnitChooser() {
			@Override
			public void onUnitChosen(UnitType chosen) {
				unitFilter = chosen;
			}
		});
		addToContent(app.createLabel(app.getLocalizedText(1875)));
		addToContent(playerSpinner);
		addToContent(unitSelector);
	}

	/**
	 * Nothing is re-read here. The button is seeded from unitFilter at build time, and the race
	 * spinner is never set from the constraint.
	 */
	@Override
	void syncFromModel() {
	}
}
