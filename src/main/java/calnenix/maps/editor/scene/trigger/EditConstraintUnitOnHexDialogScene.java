/*
 * Edit dialog for a unit-on-hex constraint. It keeps a working unit type, that type's id and the
 * target hex in fields. The OK button is routed through ConfirmRemoveListener, so applyChanges
 * runs only when the hex is valid, and otherwise the user is offered removal. The hex comes back
 * from SelectMapCoordinateScene through accept, and changes in the player menu rebuild the unit
 * type from the kept id.
 */
package calnenix.maps.editor.scene.trigger;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.editor.triggers.ConstraintListScene;
import app.editor.triggers.Listener;
import app.pointer.PointerInputEvent;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.ModelObserver;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;
import game.rule.UnitOnHexConstraint;
import app.input.ClickListener;
import game.scene.SceneManager;
import ui.widget.Widget;

public class EditConstraintUnitOnHexDialogScene extends EditActionOrConstraintDialogScene implements Listener {
	private Mission mapData;
	private Spinner unitCountList;
	private IconTextButton anyUnitCheckbox;
	private IconTextButton hexPicker;
	private WrappedTextLabel hexLabel;
	private IconTextButton selectHexButton;
	
	private UnitOnHexConstraint constraint;
	private UnitType hexValue;
	/**
	 * Package-visible so that ConfirmRemoveListener can check its validity before applying
	 * changes.
	 */
	HexPosition coordinate;
	
	/**
	 * The chosen unit's id is kept apart from hexValue, so a player change can rebuild the type
	 * for the new player with the same id.
	 */
	private short unitTypeId;

	public EditConstraintUnitOnHexDialogScene(UnitOnHexConstraint constraint, Mission mapData) {
		this(constraint, mapData, null);
	}
	
	public EditConstraintUnitOnHexDialogScene(UnitOnHexConstraint constraint, Mission mapData, ConstraintListScene listScene) {
		super(1815, -1);
		this.constraint = constraint;
		this.mapData = mapData;
		
		hexValue = constraint.getUnitType();
		// Without a stored type the dialog starts from id 1 in the race of the constraint's
		// player.
		if(hexValue == null) {
			hexValue = UnitType.fromRaceAndId(mapData.getPlayerStats(constraint.getPlayerId()), (short) 1);
		}
		
		coordinate = constraint.getHexPosition();
		unitTypeId = UnitType.idOf(hexValue);
		
		// This replaces the default OK handling, so an invalid hex leads to the removal prompt
		// instead of saving.
		setOkListener(new ConfirmRemoveListener(this, listScene, constraint));
	}

	private void updateLabel() {
		hexLabel.setText(getString(1845).replace("#", coordinate.toLabel(getString(1831))));
	}

	@Override
	void applyChanges() {
		// Menu index 0 stands for player -1, so index 2 stores player 1.
		int playerId = unitCountList.getModel().getSelectedIndex() - 1;
		constraint.setPlayerId(playerId);
		
		// A ticked any-unit box stores a null type, which syncFromModel reads back as the box
		// being ticked.
		if(anyUnitCheckbox.isSelected()) {
			constraint.setUnitType(null);
		} else {
			constraint.setUnitType(hexValue);
		}
		constraint.setHexPosition(coordinate);
	}

	@Override
	void buildContent() {
		unitCountList = createPlayerMenu(mapData);
		unitCountList.getModel().addListener(new ModelObserver() {
			@Override
			public void onChanged(Object data) {
				int playerId = unitCountList.getModel().getSelectedIndex() - 1;
				// The type is rebuilt from unitTypeId rather than from hexValue, so the unit
				// picked earlier survives a change of player.
				hexValue = createUnitSpec(playerId, mapData, unitTypeId);

				showUnitIcon(hexPicker, hexValue);
			}
		});
		
		anyUnitCheckbox = app.createLabelButton(this, getString(1847));
		anyUnitCheckbox.setSelectionListener(new ItemCallback() {
			@Override
			public void invoke(Button button, boolean isSelected) {
				hexPicker.enabledProperty.set(!isSelected);
			}
		});
		
		hexPicker = createUnitSelectButton(hexValue, new UnitChooser() {
			@Override
			public void onUnitChosen(UnitType t) {
				hexValue = t;
				// The id is updated together with the type so that the player listener rebuilds
				// this same unit later.
				unitTypeId = UnitType.idOf(t);
			}
		});
		bindMenuSelection(unitCountList, hexPicker);
		
		hexLabel = app.createLabel(getString(1845).replace("#", coordinate.toLabel(getString(1831))));
		// self is captured because inside the anonymous listener "this" means the listener; the
		// coordinate scene reports back through accept.
		EditConstraintUnitOnHexDialogScene self = this;
		selectHexButton = app.createLinkButton(this, getString(154), new ClickListener() {
			@Override
			public void onClick(PointerInputEvent inputEvent, Widget widget) {
				SceneManager.show(new SelectMapCoordinateScene(mapData.getMapInfo(), coordinate, self));
			}
		});
		addToContent(hexLabel);
		addToContent(selectHexButton);
		addToContent(unitCountList);
		addToContent(anyUnitCheckbox);
		addToContent(hexPicker);
	}

	@Override
	void syncFromModel() {
		unitCountList.getModel().select(constraint.getPlayerId() + 1);
		UnitType unitType = constraint.getUnitType();
		anyUnitCheckbox.setSelected(unitType == null);
		// The label is rebuilt whenever the coordinate changes, both here and in accept.
		coordinate = constraint.getHexPosition();
		updateLabel();
	}

	@Override
	public void accept(HexPosition t) {
		coordinate = t;
		updateLabel();
	}
}
