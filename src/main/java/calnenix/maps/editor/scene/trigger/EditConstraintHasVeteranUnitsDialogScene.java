/*
 * Edits a VeteranUnitsConstraint: a level, a comparison against a count, an optional player, an
 * optional unit type and a map coordinate, plus recurrence controls from the parent class.
 * unitType is shared by the player menu, the race spinner and the unit button, and each of them
 * rewrites it and refreshes the icon. With no player chosen (index -1) the race spinner is shown
 * so a race can be picked directly. Choosing a player hides that spinner and selects the player's
 * entry in it. The coordinate goes out to SelectMapCoordinateScene, which calls accept with the
 * picked hex.
 */
package calnenix.maps.editor.scene.trigger;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.editor.triggers.Listener;
import app.pointer.PointerInputEvent;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.ModelObserver;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;
import app.input.ClickListener;
import game.rule.VeteranUnitsConstraint;
import game.scene.SceneManager;
import ui.widget.Widget;

public class EditConstraintHasVeteranUnitsDialogScene extends EditRecurringConstraintDialogScene implements Listener {
	private Spinner levelSpinner;
	private Spinner comparisonSpinner;
	private Spinner rankSpinner;
	private Spinner countSpinner;
	private IconTextButton anyUnitCheckbox;
	private Spinner unitTypeSpinner;
	private IconTextButton unitSelector;
	private WrappedTextLabel label;
	private IconTextButton selectCoordinateButton;

	private VeteranUnitsConstraint constraint;
	private Mission map;
	private HexPosition selectedBase;
	private UnitType unitType;

	public EditConstraintHasVeteranUnitsDialogScene(VeteranUnitsConstraint constraint, Mission map) {
		super(constraint, 1878, -1);
		this.constraint = constraint;
		this.map = map;
		selectedBase = constraint.getCoordinate();
		unitType = constraint.getUnitType();
		if (unitType == null) {
			// No stored type, so a default unit for the constraint's player is built for the
			// button to show.
			unitType = unitTypeFor(constraint.getPlayerIndex(), map);
		}
	}

	@Override
	void applyChanges() {
		super.applyChanges();
		// Stored level is index plus one, and syncFromModel subtracts it back, so index 0 gives
		// level 1.
		constraint.setLevel(levelSpinner.getModel().getSelectedIndex() + 1);
		constraint.setComparison(currentOptionValue(comparisonSpinner));
		// rankSpinner supplies the count and countSpinner the player index, each by selected
		// index.
		constraint.setCount(rankSpinner.getModel().getSelectedIndex());
		// Menu index 0 stores -1, the no-player case that shows the race spinner. Index 2 stores
		// 1.
		constraint.setPlayerIndex(countSpinner.getModel().getSelectedIndex() - 1);
		// Here the toggle is on when a specific unit is wanted. Checked keeps unitType and
		// unchecked stores null.
		if (anyUnitCheckbox.isSelected()) {
			constraint.setUnitType(unitType);
		} else {
			constraint.setUnitType(null);
		}
		constraint.setCoordinate(selectedBase);
	}

	@Override
	void buildContent() {
		contentPanel.getLayout().gapY = app.smallPadding;
		levelSpinner = app.createSpinner(this);
		levelSpinner.setRange(1, 2, 1);
		comparisonSpinner = createDefaultMenu();
		rankSpinner = app.createSpinner(this);
		rankSpinner.setRange(0, 25, 1);
		countSpinner = createOptionalPlayerMenu(map, true);
		countSpinner.getModel().addListener(new ModelObserver() {
			@Override
			public void onChanged(Object value) {
				// Reads unitTypeSpinner and unitSelector, which are assigned further down, so this
				// listener must not fire before they exist.
				int playersIndex = countSpinner.getModel().getSelectedIndex() - 1;
				unitTypeSpinner.visibleProperty.setValue(playersIndex == -1);
				// Only a real player re-targets unitType. At -1 the race spinner takes over.
				if (playersIndex > -1) {
					unitTypeSpinner.getModel().setSelected(map.getPlayerStats(playersIndex));
					unitType = createUnitSpec(playersIndex, map, UnitType.idOf(unitType));
					showUnitIcon(unitSelector, unitType);
				}
			}
		});
		anyUnitCheckbox = app.createLabelButton(this, getString(1885));
		anyUnitCheckbox.setSelectionListener(new ItemCallback() {
			@Override
			public void invoke(Button source, boolean checked) {
				// Checked enables both the unit button and the race spinner, matching the
				// keep-unitType branch in applyChanges.
				unitSelector.enabledProperty.setValue(checked);
				unitTypeSpinner.enabledProperty.setValue(checked);
			}
		});
		unitTypeSpinner = app.createEnumSpinner(this, UnitRace.PLAYABLE);
		unitTypeSpinner.getModel().addListener(new ModelObserver() {
			@Override
			public void onChanged(Object value) {
				// Race path: value is the chosen UnitRace, and the unit id is kept while the race
				// is swapped.
				unitType = UnitType.of((UnitRace) value, UnitType.idOf(unitType));
				showUnitIcon(unitSelector, unitType);
			}
		});
		unitSelector = createUnitSelectButton(unitType, new UnitChooser() {
			@Override
			public void onUnitChosen(UnitType chosen) {
				unitType = chosen;
			}
		});
		bindMenuSelection(countSpinner, unitSelector);
		// Relies on the constraint's coordinate being non-null, since toLabel is called on it
		// before any pick.
		label = app.createLabel(getString(1845).replace("#", selectedBase.toLabel(getString(1831))));
		final EditConstraintHasVeteranUnitsDialogScene dialog = this;
		selectCoordinateButton = app.createLinkButton(this, getString(154), new ClickListener() {
			@Override
			public void onClick(PointerInputEvent pointerEvent, Widget target) {
				SelectMapCoordinateScene scene = new SelectMapCoordinateScene(map.getMapInfo(), selectedBase, dialog);
				// Allows clearing, unlike the restricted pick in the capturing-base dialog.
				scene.getSelection().setCleared();
				SceneManager.pushScene(scene);
			}
		});

		addToContent(app.createLabel(app.getLocalizedText(992)));
		addToContent(levelSpinner);
		addToContent(app.createLabel(app.getLocalizedText(1890)));
		addToContent(comparisonSpinner);
		addToContent(rankSpinner);
		addToContent(app.createLabel(getString(1891)));
		addToContent(app.createBlankSprite());
		addToContent(app.createLabel(app.getLocalizedText(404)));
		addToContent(countSpinner);
		addToContent(anyUnitCheckbox);
		addToContent(unitTypeSpinner);
		addToContent(unitSelector);
		addToContent(label);
		addToContent(selectCoordinateButton);
		buildControls(1, 10, 1, 0, 25, 1, "unit(s)");
	}

	@Override
	void syncFromModel() {
		super.syncFromModel();
		levelSpinner.getModel().select(constraint.getLevel() - 1);
		selectOption(comparisonSpinner, constraint.getComparison());
		rankSpinner.getModel().select(constraint.getCount());
		int playerIndex = constraint.getPlayerIndex();
		countSpinner.getModel().select(playerIndex + 1);
		boolean hasUnit = constraint.getUnitType() != null;
		// Checked when a specific type is stored, the same meaning that applyChanges gives the
		// toggle.
		anyUnitCheckbox.setSelected(hasUnit);
		unitSelector.enabledProperty.setValue(hasUnit);
		unitTypeSpinner.enabledProperty.setValue(hasUnit);
		// The race spinner is visible only when there is no player, the same rule the player
		// listener applies on change.
		unitTypeSpinner.visibleProperty.setValue(playerIndex == -1);
	}

	@Override
	public void accept(HexPosition selectedBase) {
		// Called by the coordinate picker. Updates both the stored hex that applyChanges writes
		// and the label text.
		this.selectedBase = selectedBase;
		label.setText(getString(1845).replace("#", selectedBase.toLabel(getString(1831))));
	}
}
