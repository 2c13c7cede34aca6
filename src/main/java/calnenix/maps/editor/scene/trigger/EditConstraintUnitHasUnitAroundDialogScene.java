/*
 * Edit dialog for a constraint on a unit and a unit near it, each of which may be left unset. The
 * constructor fills firstUnit and secondUnit from the constraint, or from unitTypeFor when a type
 * is unset, so the widgets always have a type to show. buildContent wires each unit's checkbox,
 * race spinner and picker to those fields. syncFromModel sets the widgets from the constraint, and
 * applyChanges writes a type back only where its checkbox is ticked, storing null otherwise. The
 * player menu also forces the second unit's race and hides its race spinner.
 */
package calnenix.maps.editor.scene.trigger;

import app.battle.UnitRace;
import app.battle.UnitType;
import app.ai.Mission;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.ModelObserver;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;
import game.rule.HasUnitNearbyConstraint;

public class EditConstraintUnitHasUnitAroundDialogScene extends EditActionOrConstraintDialogScene {
	private HasUnitNearbyConstraint constraint;
	private Mission mapData;
	
	private IconTextButton firstCheckbox;
	private UnitType firstUnit;
	private Spinner firstUnitList;
	private IconTextButton firstUnitPicker;
	
	private IconTextButton secondCheckbox;
	private UnitType secondUnit;
	private Spinner unitCountList;
	private Spinner secondUnitList;
	private IconTextButton secondUnitPicker;

	public EditConstraintUnitHasUnitAroundDialogScene(HasUnitNearbyConstraint constraint, Mission mapData) {
		super("Unit has unit around", null);
		this.constraint = constraint;
		this.mapData = mapData;
		
		UnitType unitType = constraint.getUnitType();
		// An unset first unit falls back to unitTypeFor with player -1, the value that the player
		// menu's first entry maps to.
		if(unitType == null) {
			unitType = unitTypeFor(-1, mapData);
		}
		this.firstUnit = unitType;
		
		UnitType secondUnitType = constraint.getNearbyUnitType();
		// An unset nearby unit is derived from the constraint's own player id instead.
		if(secondUnitType == null) {
			secondUnitType = unitTypeFor(constraint.getPlayerId(), mapData);
		}
		this.secondUnit = secondUnitType;
	}

	@Override
	void applyChanges() {
		if(firstCheckbox.isSelected()) {
			constraint.setUnitType(firstUnit);
		} else {
			constraint.setUnitType(null);
		}
		
		if(secondCheckbox.isSelected()) {
			constraint.setNearbyUnitType(secondUnit);
		} else {
			constraint.setNearbyUnitType(null);
		}
		
		// The player menu has an extra leading entry, so index 0 maps to player -1 and index 3 to
		// player 2; syncFromModel applies the inverse +1.
		int playerId = unitCountList.getModel().getSelectedIndex() - 1;
		constraint.setPlayerId(playerId);
	}

	@Override
	void buildContent() {
		firstCheckbox = app.createLabelButton(this, getString(1885) + " 1");
		// Unticking only disables the spinner and picker; firstUnit keeps its value, but
		// applyChanges then stores null.
		firstCheckbox.setSelectionListener(new ItemCallback() {
			@Override
			public void invoke(Button button, boolean isSelected) {
				firstUnitList.enabledProperty.set(isSelected);
				firstUnitPicker.enabledProperty.set(isSelected);
			}
		});
		
		firstUnitList = app.createEnumSpinner(this, UnitRace.PLAYABLE);
		firstUnitList.getModel().addListener(new ModelObserver() {
			@Override
			public void onChanged(Object data) {
				UnitRace race = (UnitRace) data;
				// The current id is looked up again in the newly chosen race, and the picker icon
				// is refreshed to match.
				firstUnit = UnitType.fromRaceAndId(race, UnitType.idOf(firstUnit));

				showUnitIcon(firstUnitPicker, firstUnit);
			}
		});
		
		firstUnitPicker = createUnitSelectButton(firstUnit, new UnitChooser() {
			@Override
			public void onUnitChosen(UnitType t) {
				firstUnit = t;
			}
		});
		
		secondCheckbox = app.createLabelButton(this, getString(1885) + " 2");
		secondCheckbox.setSelectionListener(new ItemCallback() {
			@Override
			public void invoke(Button button, boolean isSelected) {
				secondUnitList.enabledProperty.set(isSelected);
				secondUnitPicker.enabledProperty.set(isSelected);
			}
		});
		
		unitCountList = createOptionalPlayerMenu(mapData, true);
		unitCountList.getModel().addListener(new ModelObserver() {
			@Override
			public void onChanged(Object data) {
				int selectedIndex = unitCountList.getModel().getSelectedIndex() - 1;
				// A chosen player fixes the race, so the race list is only shown for "any player"
				if(selectedIndex >= 0) {
					// The player's race is pushed into the race spinner, and secondUnit is
					// remapped to that race, before the spinner is detached, so the hidden spinner
					// still matches the forced race.
					UnitRace playerStats = mapData.getPlayerStats(selectedIndex);
					secondUnitList.getModel().setSelected(playerStats);
					secondUnit = UnitType.fromRaceAndId(playerStats, UnitType.idOf(secondUnit));
					
					showUnitIcon(secondUnitPicker, secondUnit);
					contentPanel.removeChild(secondUnitList);
				} else {
					// For any player the race spinner is reinserted directly before the picker,
					// which restores the order that buildContent uses.
					contentPanel.insertChildBeforeSibling(secondUnitList, secondUnitPicker);
				}
				contentPanel.layoutIfNeeded();
			}
		});
		
		secondUnitList = app.createEnumSpinner(this, UnitRace.PLAYABLE);
		secondUnitList.getModel().addListener(new ModelObserver() {
			@Override
			public void onChanged(Object data) {
				UnitRace race = (UnitRace) data;
				secondUnit = UnitType.fromRaceAndId(race, UnitType.idOf(secondUnit));

				showUnitIcon(secondUnitPicker, secondUnit);
			}
		});

		secondUnitPicker = createUnitSelectButton(secondUnit, new UnitChooser() {
			@Override
			public void onUnitChosen(UnitType t) {
				secondUnit = t;
			}
		});

		addToContent(firstCheckbox);
		addToContent(firstUnitList);
		addToContent(firstUnitPicker);
		addToContent(secondCheckbox);
		WrappedTextLabel orLabel = app.createLabel(app.getLocalizedText(404));
		addToContent(orLabel);
		addToContent(unitCountList);
		
		// The race spinner is attached only for a negative stored player id, matching the menu
		// listener. It comes before the picker so that a later reinsert lands in the same slot.
		contentPanel.setChildAttached(secondUnitList, constraint.getPlayerId() < 0);
		addToContent(secondUnitPicker);
	}

	@Override
	void syncFromModel() {
		// A checkbox starts ticked only when the constraint itself holds that type; the
		// constructor's fallback types still fill the spinners either way.
		boolean isFirstSelected = constraint.getUnitType() != null;
		boolean isSecondSelected = constraint.getNearbyUnitType() != null;
		
		firstUnitList.getModel().setSelected(firstUnit.race);
		secondUnitList.getModel().setSelected(secondUnit.race);
		// +1 skips the menu's leading entry, the inverse of the -1 in applyChanges.
		unitCountList.getModel().select(constraint.getPlayerId() + 1);
		
		firstCheckbox.setSelected(isFirstSelected);
		firstUnitList.enabledProperty.set(isFirstSelected);
		firstUnitPicker.enabledProperty.set(isFirstSelected);
		
		secondCheckbox.setSelected(isSecondSelected);
		secondUnitList.enabledProperty.set(isSecondSelected);
		secondUnitPicker.enabledProperty.set(isSecondSelected);
	}
}
