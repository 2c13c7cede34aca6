/*
 * Dialog for editing a unit placed on the map in the editor. It shows the unit's icon, a
 * description with its type name and position, and two spinners backed by RangeSliders. onCreate
 * builds the controls before the base class finishes creating the dialog. onShow relabels OK and
 * loads the unit's values into the spinners. The OK click closes the dialog and writes the
 * selections back to the Placement, and to the game state when the map has one.
 */
package calnenix.maps.editor.scene.trigger;

import app.battle.UnitRace;
import app.battle.UnitType;
import app.editor.triggers.RangeSlider;
import app.layout.VerticalStack;
import app.maps.GameMap;
import app.pointer.PointerInputEvent;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;
import app.input.ClickListener;
import app.editor.Placement;
import scene.LabelActor;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.scene.dialog.ConfirmationDialogScene;

public class EditInitialUnitDialogScene extends ConfirmationDialogScene {
	private GameMap editorContext;
	private Placement unitData;
	
	private WrappedTextLabel descriptionLabel;
	private Widget unitGroup;
	private LabelActor unitPreview;
	private WrappedTextLabel firstLabel;
	private Spinner levelSpinner;
	private RangeSlider levelRange;
	private WrappedTextLabel statusLabel;
	private Spinner statusSpinner;
	private RangeSlider statusRange;

	public EditInitialUnitDialogScene(Placement unitData, GameMap editorContext) {
		super("Edit unit", null);
		
		this.unitData = unitData;
		this.editorContext = editorContext;
	}

	private void saveUnit() {	
		// health is the level spinner's index and veterancy is the status index plus 1, the
		// inverse of the select calls in onShow; status index 0 gives veterancy 1.
		unitData.health = levelSpinner.getModel().getSelectedIndex();
		unitData.veterancy = (short) (statusSpinner.getModel().getSelectedIndex() + 1);
		
		// The Placement is always updated, but the game state only when the map has one.
		if(editorContext.hasGameState()) {
			editorContext.getGameState().modifyInitialUnit(unitData);
		}
	}

	private void buildControls() {
		unitGroup = new Widget(new VerticalStack().withAlignment(Alignment.CENTER));
		unitPreview = buildPreview();
		descriptionLabel = buildDescription();

		firstLabel = app.createLabel(getString(1844));
		levelSpinner = app.createSpinner(this);
		// Level runs from 1 to 12 in steps of 1, and status from 0 to 2.
		levelRange = new RangeSlider(1, 12, 1);
		levelSpinner.setModel(levelRange);

		statusLabel = app.createLabel(getString(992));
		statusSpinner = app.createSpinner(this);
		statusRange = new RangeSlider(0, 2, 1);
		statusSpinner.setModel(statusRange);
		
		levelRange.link(statusRange, 10);
		levelRange.setPinned(false);
		
		unitGroup.addChild(unitPreview);
		unitGroup.addChild(descriptionLabel);
		unitGroup.addChild(app.createBlankSprite());
		unitGroup.addVerticalSpacer(app.halfLineHeight);
		unitGroup.addChild(firstLabel);
		unitGroup.addChild(levelSpinner);
		unitGroup.addVerticalSpacer(app.halfLineHeight);
		unitGroup.addChild(statusLabel);
		unitGroup.addChild(statusSpinner);
		setContent(unitGroup);
	}

	private WrappedTextLabel buildDescription() {
		StringBuilder builder = new StringBuilder();
		// The race comes from the race lock of the unit's owner, and the unit type's ordinal
		// serves as the id within that race; owner 1, for example, reads locks[1].
		UnitRace race = editorContext.raceLocks.locks[unitData.owner].race;
		builder.append(UnitType.of(race, (short) unitData.type.ordinal()).getName());
		builder.append(", ");
		// A placement with no valid position is labelled as the unit brush instead of a hex.
		if(unitData.position.isValid()) {
			unitData.position.appendLabelled(builder, getString(1831), false);
		} else {
			builder.append("(unit brush)");
		}
		return app.createLabel(builder.toString());
	}

	private LabelActor buildPreview() {
		UnitRace race = editorContext.raceLocks.locks[unitData.owner].race;
		UnitType unitType = UnitType.of(race, (short) unitData.type.ordinal());
		LabelActor preview = new LabelActor(app.createIconAt(unitType, unitData.owner));
		preview.setSizeInternal(160.0F, 160.0F);
		return preview;
	}

	public static void show(Placement unitData, GameMap editorContext) {
		SceneManager.show(new EditInitialUnitDialogScene(unitData, editorContext));
	}
	
	@Override
	public void onShow() {
		super.onShow();
		// These are set after super.onShow, so the relabel and listener apply on top of what the
		// base class sets up.
		okButton.setText("Save changes");
		okButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent inputEvent, Widget widget) {
				close();
				saveUnit();
			}
		});
		
		levelSpinner.getModel().select(unitData.health);
		// Veterancy is stored one higher than the status index, so veterancy 1 selects index 0.
		statusSpinner.getModel().select(unitData.veterancy - 1);
	}
	
	@Override
	public void onCreate() {
		// The controls are built before super.onCreate, so the content passed to setContent is
		// already in place while the base class creates the dialog.
		buildControls();
		super.onCreate();
	}
}
