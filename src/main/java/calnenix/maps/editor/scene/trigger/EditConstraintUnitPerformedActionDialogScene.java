/*
 * Edit dialog for a constraint on a unit performing an action, optionally narrowed to a unit type,
 * a start hex and a target hex. The action type is picked in SelectActionTypeDialogScene, which
 * calls back onActionTypeSelected. That callback writes the type to the constraint at once and
 * adapts the target-hex controls. Each hex is held by a CoordinateItem whose label and button go
 * into the content, and applyChanges copies both coordinates and the ticked unit type into the
 * constraint.
 */
package calnenix.maps.editor.scene.trigger;

import action.Action.ActionType;
import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.editor.triggers.CoordinateItem;
import app.pointer.PointerInputEvent;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.ModelObserver;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;
import game.rule.UnitPerformedActionConstraint;
import app.input.ClickListener;
import game.scene.SceneManager;
import ui.widget.Widget;

public class EditConstraintUnitPerformedActionDialogScene extends EditActionOrConstraintDialogScene implements ActionTypeListener {
	private UnitPerformedActionConstraint constraint;
	private Mission mapData;
	private IconTextButton hasUnitCheckbox;
	private Spinner unitTypeList;
	private IconTextButton unitTypePicker;
	private UnitType unitType;
	
	private WrappedTextLabel beforeUnitLabel;
	private IconTextButton beforeUnitCheckbox;
	private CoordinateItem beforeUnitPicker;	
	private WrappedTextLabel afterUnitLabel;
	private IconTextButton afterUnitCheckbox;
	private CoordinateItem afterUnitPicker;
	private IconTextButton actionTypeButton;
	
	public EditConstraintUnitPerformedActionDialogScene(UnitPerformedActionConstraint constraint, Mission mapData) {
		super(1880, -1);
		this.constraint = constraint;
		this.mapData = mapData;
		
		unitType = constraint.getUnitType();
		// Without a stored type the picker starts from a fixed unit kind; the checkbox state set
		// in syncFromModel decides whether that type is ever written.
		if(unitType == null) {
			unitType = UnitType.fromKind(UnitType.UnitKind.MARINE);
		}
	}

	private void updateForActionType(ActionType actionType) {
		switch (actionType) {
		// Actions that have a target hex keep its selector enabled and refresh its label, which
		// the branch below may have overwritten.
		case MOVE:
		case ATTACK:
		case TRANSFORM:
		case TELEPORT:
			afterUnitCheckbox.enabledProperty.set(true);
			afterUnitPicker.updateLabel();
			break;
		case BUILD:
		case REPAIR:
		case CAPTURE_TERRAIN:
		case BURY:
		case RESURFACE:
		case ABILITY_DETONATE_EMP:
		case ABILITY_DETONATE_UV:
		case ABILITY_DELIVER_PLAGUE:
			// These actions stay on their hex, so there is no target hex
			afterUnitPicker.setCoordinate(HexPosition.NONE);
			// The label's placeholder is filled with a different localized text, and the selector
			// stays disabled until an action with a target hex is chosen.
			afterUnitLabel.setText(app.getLocalizedText(1887).replace("#", getString(1888)));
			afterUnitCheckbox.enabledProperty.set(false);
			break;
		// Any other action type leaves the controls as they are.
		default:
			break;
		}
	}

	@Override
	void applyChanges() {
		// Both hexes are written whatever the action type; for in-place actions the target has
		// already been reset to HexPosition.NONE.
		constraint.setFromHex(beforeUnitPicker.getCoordinate());
		constraint.setToHex(afterUnitPicker.getCoordinate());
		if(hasUnitCheckbox.isSelected()) {
			constraint.setUnitType(unitType);
		} else {
			constraint.setUnitType(null);
		}
	}

	@Override
	void buildContent() {
		addToContent(app.createLabel(getString(1884)));
		// self lets the anonymous listener pass this dialog as the callback target.
		EditConstraintUnitPerformedActionDialogScene self = this;
		actionTypeButton = addButtonForTextId(1884, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent inputEvent, Widget widget) {
				SceneManager.show(new SelectActionTypeDialogScene(self));
			}
		});
		
		hasUnitCheckbox = app.createLabelButton(this, getString(1885));
		hasUnitCheckbox.setSelectionListener(new ItemCallback() {
			@Override
			public void invoke(Button button, boolean isSelected) {
				unitTypeList.enabledProperty.set(isSelected);
				unitTypePicker.enabledProperty.set(isSelected);
			}
		});

		unitTypeList = app.createEnumSpinner(this, UnitRace.PLAYABLE);
		unitTypeList.getModel().addListener(new ModelObserver() {
			@Override
			public void onChanged(Object data) {
				UnitRace race = (UnitRace) data;
				unitType = UnitType.fromRaceAndId(race, UnitType.idOf(unitType));

				showUnitIcon(unitTypePicker, unitType);
			}
		});
		unitTypePicker = createUnitSelectButton(unitType, new UnitChooser() {
			@Override
			public void onUnitChosen(UnitType t) {
				unitType = t;
				showUnitIcon(unitTypePicker, unitType);
			}
		});

		HexPosition beforeUnitCoordinate = constraint.getFromHex();
		HexPosition afterUnitCoordinate = constraint.getToHex();
		
		// Each CoordinateItem owns its coordinate, and applyChanges reads it back from the item.
		// Only the item's label and the button returned by openCoordinateSelect are added to the
		// content.
		beforeUnitPicker = new CoordinateItem(app, beforeUnitCoordinate, 1886);
		beforeUnitLabel = beforeUnitPicker.getLabel();
		beforeUnitCheckbox = beforeUnitPicker.openCoordinateSelect(mapData, this);
		
		afterUnitPicker = new CoordinateItem(app, afterUnitCoordinate, 1887);
		afterUnitLabel = afterUnitPicker.getLabel();
		afterUnitCheckbox = afterUnitPicker.openCoordinateSelect(mapData, this);
		
		addToContent(hasUnitCheckbox);
		addToContent(unitTypeList);
		addToContent(unitTypePicker);
		addToContent(beforeUnitLabel);
		addToContent(beforeUnitCheckbox);
		addToContent(afterUnitLabel);
		addToContent(afterUnitCheckbox);
	}

	@Override
	public void onActionTypeSelected(ActionType actionType) {
		// The action type goes to the constraint here and not in applyChanges, so the choice is
		// kept on the constraint as soon as it is made.
		actionTypeButton.setText(SelectActionTypeDialogScene.getActionTypeLabel(actionType, app));
		constraint.setActionType(actionType);
		updateForActionType(actionType);
	}

	@Override
	void syncFromModel() {
		unitTypeList.getModel().setSelected(unitType.race);
		ActionType actionType = constraint.getActionType();
		// The label is set even for a null action type, but updateForActionType is skipped then,
		// because a switch on null would throw a NullPointerException.
		actionTypeButton.setText(SelectActionTypeDialogScene.getActionTypeLabel(actionType, app));
		if(actionType != null) {
			updateForActionType(actionType);
		}

		// The unit controls are enabled only when the constraint already has a unit type.
		boolean hasUnit = constraint.getUnitType() != null;
		hasUnitCheckbox.setSelected(hasUnit);
		unitTypeList.enabledProperty.set(hasUnit);
		unitTypePicker.enabledProperty.set(hasUnit);
	}
}
