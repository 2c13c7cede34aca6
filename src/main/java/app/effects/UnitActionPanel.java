/*
 * Builds an initially hidden overlay panel for unit action menus. Its layout is a centred vertical
 * stack whose children are forced to the widest one, at least 400 wide, and the panel is sized
 * from its children. iconForAction maps action types to icon indices. performAction clears queued
 * actions and hands the chosen type to the game's action controller. drawLabel tints the capture
 * button on certain tiles, then refreshes game state.
 */
package app.effects;

import anim.DefaultInsets;
import anim.Vector22;

import app.battle.Game;
import app.battle.UnitRace;
import app.battle.WarUnit;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.level2.Tile;
import app.ui3.UiFactory;
import app.widget.IconTextButton;

import action.Action;

import java.util.ArrayList;

import ui.widget.Alignment;
import ui.widget.OverlayPanel;

import calnenix.CalneNixCanvas;

public class UnitActionPanel extends OverlayPanel {
	private final Vector22 point = new Vector22();
	protected final DefaultInsets dragOffset = new DefaultInsets();

	protected final Game game;
	protected final UiFactory app;
	protected final CalneNixCanvas canvas;

	public UnitActionPanel(Game game) {
		this.game = game;
		app = UiFactory.getInstance2();
		canvas = app.canvas;
		LayoutBase layout = new VerticalStack(Alignment.CENTER, Alignment.CENTER);
		layout.setChildrenForcedToMaxWidth(true);
		layout.minWidthLimit = 400;
		setLayout(layout);
		policyWidth = policyHeight = SizeRule.FROM_CHILDREN;
		visibleProperty.setValue(false);
	}

	/**
	 * Maps an action to an icon index, or -1 when none applies. BURY and RESURFACE read unit, so it
	 * must be non-null for them.
	 */
	protected static int iconForAction(Game game, Action.ActionType type, WarUnit unit) {
		// BURY and RESURFACE switch to another index when the unit isSpecialCapable. TRANSFORM
		// chooses by race ordinal; a null unit uses UnitRace.Invalid, and ordinals other than 1 to
		// 3 give -1.
		switch (type) {
		case ATTACK:
			return 90;
		case BUILD:
			return 87;
		case BURY:
			return unit.isSpecialCapable() ? 1552 : 96;
		case CAPTURE_TERRAIN:
			return 91;
		case ABILITY_DELIVER_PLAGUE:
			return 100;
		case ABILITY_DETONATE_EMP:
			return 98;
		case ABILITY_DETONATE_UV:
			return 99;
			
		case MOVE:
			return 89;
		case REPAIR:
			return 88;
		case RESURFACE:
			return unit.isSpecialCapable() ? 1556 : 97;
		case TELEPORT:
			return 95;
		case TRANSFORM: {
			int race = (unit == null ? UnitRace.Invalid : unit.type.race).ordinal();
			switch (race) {
			case 1:
				return 94;
			case 2:
				return 93;
			case 3:
				return 92;

			default:
				return -1;
			}
		}
		case MENU_STAY:
			return 102;
		case MENU_UNDO:
			return 630;
		case MENU_SWITCH_UNIT:
			return 1257;

		default:
			return -1;
		}
	}
	
	private void applyDefaultIcon(IconTextButton button) {
		button.setIconColor(app.guiSheet.getFrame(0x1D));
		app.setBlueToGreen(button, true);
	}
	
	protected String textFor(int index) {
		return app.getText(index);
	}
	
	public boolean hideIfVisible() {
		throw new NullPointerException();
	}

	public boolean isRunning() {
		// Visibility doubles as the running state, and the constructor starts it false.
		return visibleProperty.isVisible();
	}

	public void showOptions(WarUnit unit, ArrayList<Action.ActionType> actions) {
		throw new NullPointerException();
	}
	
	protected void performAction(final Action.ActionType type) {
		// Queued actions are cleared before the menu action runs, so it starts from an empty
		// queue.
		game.queuedActions.clear();
		game.actionController.executeMenuAction(type);
	}

	protected void drawLabel(Action.ActionType type, IconTextButton button) {
		Tile t = game.getTileData(game.cursor);
		// A capture on a tile of type id 2 gets frame 0x1D and the blue-to-green tint.
		if (type == Action.ActionType.CAPTURE_TERRAIN
				&& t != null && t.type.typeId == 2)
		{
			applyDefaultIcon(button);
		}
		// Game state is refreshed for every action type, not only captures.
		game.refreshState();
	}
	
	@Override
	public void updateFrame(int elapsed) {
		super.updateFrame(elapsed);
	}

}
