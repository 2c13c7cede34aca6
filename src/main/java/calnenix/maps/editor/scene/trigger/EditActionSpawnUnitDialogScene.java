/*
 * Edits a constraint that spawns a unit: its owning player, unit type, three numeric spinners and
 * a map position. The player spinner and the unit picker both rebuild selectedUnit and call
 * checkSpawnLimit, which clears the position when that unit cannot occupy it. The position is
 * chosen in SelectMapCoordinateScene, which reports back through accept. OK succeeds only with a
 * valid position; otherwise onRejected offers to remove the action from the owning
 * ActionListScene.
 */
package calnenix.maps.editor.scene.trigger;

import app.editor.triggers.ActionListScene;
import app.editor.triggers.Listener;

import app.input.ClickListener;

import app.layout.LayoutBase;
import app.layout.VerticalStack;

import app.ai.Mission;

import app.pointer.PointerInputEvent;

import game.rule.SpawnUnitConstraint;

import ui.ScrollViewport;

import game.scene.SceneManager;

import app.level2.TileType;

import app.battle.HexPosition;
import app.battle.UnitType;

import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;

import ui.widget.Widget;

import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;

public class EditActionSpawnUnitDialogScene extends EditActionOrConstraintDialogScene implements Listener
{
	/**
	 * Unit type built for the current player; checkSpawnLimit checks it and the map picker
	 * receives it as its constraint.
	 */
	UnitType selectedUnit;
	/**
	 * Chosen spawn position; becomes HexPosition.NONE when checkSpawnLimit clears it, which makes
	 * isValid fail.
	 */
	HexPosition spawnMode;
	private WrappedTextLabel unitLabel;
	private Spinner playerMenu;
	private IconTextButton unitButton;
	private WrappedTextLabel positionLabel;
	private Spinner amountMenu;
	private WrappedTextLabel rangeLabel;
	private Spinner countMenu;
	private WrappedTextLabel repeatLabel;
	private Spinner offsetMenu;
	private WrappedTextLabel coordinateLabel;
	private IconTextButton coordinateButton;
	private Widget panel;
	private ScrollViewport contentView;
	private Mission map;
	private SpawnUnitConstraint spawnData;
	private int playerIndex;
	private short unitType;
	/**
	 * Null when the two-argument constructor is used; confirming removal then only closes the
	 * dialogs.
	 */
	private ActionListScene spawnListener;

	public EditActionSpawnUnitDialogScene(final SpawnUnitConstraint spawn, final Mission map)
	{
		this(spawn, map, null);
	}

	public EditActionSpawnUnitDialogScene(final SpawnUnitConstraint spawn, final Mission map,
			final ActionListScene listener)
	{
		super(1828, -1);
		this.map = map;
		this.spawnData = spawn;
		this.playerIndex = spawn.getUnitId();
		this.unitType = spawn.getPlayerId();
		this.selectedUnit = createUnitSpec(playerIndex, map, unitType);
		this.spawnMode = spawn.getPosition();
		this.spawnListener = listener;
	}

	// Clears the chosen position when the selected unit cannot be spawned there
	private void checkSpawnLimit()
	{
		// Nothing is checked until both a unit and a valid position exist.
		if (selectedUnit == null || this.spawnMode.isValid() == false)
			return;

		final TileType tile = map.getMapInfo().getMapFor(spawnMode);
		// A submerged position needs a tile the unit can submerge on; a surface position needs the
		// tile's cost to fit the unit's move points, so a unit with 3 points is cleared from a
		// tile costing 4.
		if (spawnMode.under && selectedUnit.canSubmergeOn(tile) == false)
			accept(HexPosition.NONE);
		else if (spawnMode.under == false && selectedUnit.getMovePoints() < tile.statFor(selectedUnit).cost)
			accept(HexPosition.NONE);
	}

	@Override
	void applyChanges()
	{
		// Menu index 1 is stored as player 0, and facing is stored one above its menu index;
		// syncFromModel reverses both offsets.
		playerIndex = playerMenu.getModel().getSelectedIndex() - 1;
		final int cost = amountMenu.getModel().getSelectedIndex();
		final int buildTime = countMenu.getModel().getSelectedIndex();
		final int facing = offsetMenu.getModel().getSelectedIndex() + 1;
		spawnData.setAll(playerIndex, unitType, cost, buildTime, facing, spawnMode);
	}

	@Override
	void buildContent()
	{
		panel = new Widget();

		unitLabel = app.createLabel(getString(404));
		playerMenu = createPlayerMenu(map);
		playerMenu.getModel().addListener(new ModelObserver()
		{
			@Override
			public void onChanged(final Object source)
			{
				// Switching player rebuilds the unit from that player's stats with the same unit
				// index, then rechecks the position and redraws the icon.
				playerIndex = playerMenu.getModel().getSelectedIndex() - 1;
				selectedUnit = createUnitSpec(playerIndex, map, unitType);
				checkSpawnLimit();
				showUnitIcon(unitButton, selectedUnit);
			}
		});

		unitButton = createUnitSelectButton(selectedUnit, new UnitChooser()
		{
			@Override
			public void onUnitChosen(final UnitType spec)
			{
				selectedUnit = spec;
				// Records the picked unit's id, so a later player change rebuilds the same type;
				// createUnitSelectButton redraws the button itself.
				unitType = UnitType.idOf(spec);
				checkSpawnLimit();
			}
		});
		// Keep the unit icon in sync with the player selection
		bindMenuSelection(playerMenu, unitButton);

		positionLabel = app.createLabel(getString(195));
		amountMenu = app.createSpinner(this);
		// Runs from 0 to 1000 in steps of 25.
		amountMenu.setRange(0, 1000, 25);
		rangeLabel = app.createLabel(getString(1844));
		countMenu = createRangeMenu(1, 12);
		repeatLabel = app.createLabel(getString(992));
		offsetMenu = createRangeMenu(0, 2);

		// The # in string 1845 is replaced by the position's label, with string 1831 passed to
		// toLabel; accept rebuilds the same text.
		coordinateLabel = app.createLabel(getString(1845).replace("#", spawnMode.toLabel(getString(1831))));
		final EditActionSpawnUnitDialogScene spawnScene = this;
		coordinateButton = app.createLinkButton(this, getString(154), new ClickListener()
		{
			@Override
			public void onClick(final PointerInputEvent event, final Widget source)
			{
				final SelectMapCoordinateScene mapScene =
						new SelectMapCoordinateScene(map.getMapInfo(), spawnMode,
								spawnScene);
				// The picker is limited by the selected unit and calls accept on this scene with
				// the chosen position.
				mapScene.getSelection().setConstraint(selectedUnit);
				SceneManager.show(mapScene);
			}
		});

		panel.addChild(coordinateLabel);
		panel.addChild(coordinateButton);
		panel.addChild(unitLabel);
		panel.addChild(playerMenu);
		panel.addChild(unitButton);
		panel.addChild(positionLabel);
		panel.addChild(amountMenu);
		panel.addChild(rangeLabel);
		panel.addChild(countMenu);
		panel.addChild(repeatLabel);
		panel.addChild(offsetMenu);

		// Children are stretched to the widest one, and the panel sits in a scroll view sized by
		// DialogScene.maxHeightRatio.
		final LayoutBase layout = new VerticalStack(app.smallPadding);
		layout.setChildrenForcedToMaxWidth(true);
		panel.setLayout(layout);
		contentView = app.createScrollView(panel, DialogScene.maxHeightRatio);
		addToContent(contentView);
		// onInit calls syncFromModel again after the parent's onInit.
		syncFromModel();
	}

	@Override
	void syncFromModel()
	{
		playerMenu.getModel().select(spawnData.getUnitId() + 1);
		amountMenu.getModel().select(spawnData.getCost());
		countMenu.getModel().select(spawnData.getBuildTime());
		offsetMenu.getModel().select(spawnData.getFacing() - 1);
	}

	@Override
	public void accept(final HexPosition selection)
	{
		// checkSpawnLimit also calls this with HexPosition.NONE, so the label always matches
		// spawnMode.
		spawnMode = selection;
		coordinateLabel.setText(getString(1845).replace("#", this.spawnMode.toLabel(getString(1831))));
	}

	@Override
	public void onRejected()
	{
		// Reached when OK is pressed without a valid position; the # in string 1846 is replaced by
		// string 1807.
		final ConfirmationDialogScene removeWarning = new ConfirmationDialogScene(getString(1848),
				getString(1846).replace("#", getString(1807)));
		removeWarning.okButton.setClickListener(new ClickListener()
		{
			@Override
			public void onClick(final PointerInputEvent event, final Widget source)
			{
				// Confirming removes the constraint from the list when one was given, then closes
				// the warning and this editor.
				if (EditActionSpawnUnitDialogScene.this.spawnListener != null)
					EditActionSpawnUnitDialogScene.this.spawnListener.removeAction(spawnData);
				removeWarning.close();
				EditActionSpawnUnitDialogScene.this.close();
			}
		});
		SceneManager.show(removeWarning);
	}

	@Override
	public boolean isValid()
	{
		return spawnMode.isValid();
	}
}
