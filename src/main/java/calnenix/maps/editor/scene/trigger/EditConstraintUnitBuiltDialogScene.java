/*
 * Edit dialog for a unit-built constraint. buildContent copies the constraint's unit type into a
 * working field, then builds a race spinner and a unit picker that both rewrite that field.
 * applyChanges copies the field back to the constraint. A race change keeps the unit's id and
 * looks that id up again in the new race.
 */
package calnenix.maps.editor.scene.trigger;

import app.battle.UnitRace;
import app.battle.UnitType;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.Spinner;
import game.rule.UnitBuiltConstraint;

public class EditConstraintUnitBuiltDialogScene extends EditActionOrConstraintDialogScene {
	private UnitBuiltConstraint constraint;
	private UnitType unitType;

	private Spinner unitList;
	private IconTextButton unitPicker;
	
	public EditConstraintUnitBuiltDialogScene(UnitBuiltConstraint constraint) {
		super(1824, -1);

		this.constraint = constraint;
	}

	/**
	 * Keeps the id of the current unit and swaps only its race, so the chosen unit carries over
	 * across races.
	 */
	private UnitType replaceUnitType(UnitType currentUnitType, UnitRace race) {
		return UnitType.fromRaceAndId(race, UnitType.idOf(currentUnitType));
	}

	@Override
	void applyChanges() {
		constraint.setUnitType(unitType);
	}

	@Override
	void buildContent() {
		// This must run before the picker is built, because createUnitSelectButton receives
		// unitType as its starting value.
		syncFromModel();
		unitList = app.createEnumSpinner(this, UnitRace.PLAYABLE);
		unitList.getModel().addListener(new ModelObserver() {
			@Override
			public void onChanged(Object data) {
				UnitRace race = (UnitRace) data;
				unitType = replaceUnitType(unitType, race);

				showUnitIcon(unitPicker, unitType);
			}
		});

		unitPicker = createUnitSelectButton(unitType, new UnitChooser() {
			@Override
			public void onUnitChosen(UnitType t) {
				unitType = t;
			}
		});		
		
		addToContent(unitList);
		addToContent(unitPicker);
	}

	@Override
	void syncFromModel() {
		unitType = constraint.getUnitType();
	}

}
