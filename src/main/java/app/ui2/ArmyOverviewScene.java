/*
 * Summarizes a list of war units as a centered grid of unit icons. The constructor counts units
 * per kind, finds the largest count and the number of kinds present, sizes the grid from those,
 * and then fills it in layoutButtons. Each kind that is present and matches the player's race gets
 * an icon button, with a count label such as "3x" before it when any kind has more than one unit.
 * The static button factories can also be used on their own.
 */
package app.ui2;

import anim.MarkupFont;
import app.animation.ScaledSprite;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.layout.GridLayout;
import app.layout.SizeRule;
import app.render.Graphics;
import app.seats.TextBuilder;
import app.ui3.UiFactory;
import app.widget.WrappedTextLabel;
import scene.LabelActor;
import ui.widget.Alignment;
import ui.widget.Widget;

import java.util.ArrayList;

public class ArmyOverviewScene extends Widget {
	private final GamePlayer game;
	private final Game gameData;
	private final TextBuilder tempBuffer;
	private final int[] unitCounts;
	private final int maxUnitCount;
	private final int distinctUnitTypes;
	private final UiFactory app;
	private final GridLayout container;

	public ArmyOverviewScene(GamePlayer player, ArrayList<WarUnit> units) {
		game = player;
		gameData = player.game;
		tempBuffer = new TextBuilder();
		// The counts come first because maxUnitCount, distinctUnitTypes, the column count and
		// layoutButtons are all derived from this array.
		unitCounts = countUnits(gameData, units);
		maxUnitCount = maxCount(unitCounts);
		distinctUnitTypes = countNonZero(unitCounts);
		app = UiFactory.getInstance2();
		int columns = 4;
		// Two cells per kind (count label plus button), at most four kinds per row. For example, 6
		// kinds give 8 columns and 2 kinds give 4 columns.
		container = new GridLayout(Math.min(columns, distinctUnitTypes) * 2, 0);
		container.maxWidthCalculatedPerCol = true;
		container.maxHeightCalculatedPerRow = false;
		container.setAnchors(Alignment.CENTER, Alignment.CENTER);
		container.setChildrenForcedToMaxWidth(false);
		container.setChildrenForcedToMaxHeight(false);
		setLayout(container);
		layoutWeightX = 0;
		policyWidth = policyHeight = SizeRule.FROM_CHILDREN;
		layoutButtons();
	}

	private void addCountLabel(int count) {
		MarkupFont font = gameData.uiInput.defaultFont;
		String text = count + "x";
		Widget label = new WrappedTextLabel(font, text);
		label.padding.set(0, app.spaceWidth, 0, 0);
		label.widthProperty.set(app.spaceWidth);
		label.resetWidthPolicy();
		label.resetHeightPolicy();
		addChild(label);
	}

	private void addUnitButton(UnitType.UnitKind kind) {
		addChild(createUnitButton(kind, game));
	}

	private void layoutButtons() {
		// The loop index is a UnitKind ordinal, so values()[i] recovers the kind that was counted
		// in that slot.
		for (int i = 0; i < unitCounts.length; i++) {
			int count = unitCounts[i];
			if (count == 0) {
				continue;
			}
			if (UnitType.forKind(UnitType.UnitKind.values()[i]).race != game.race) {
				continue;
			}
			// When every kind has exactly one unit, the labels are left out and only buttons are
			// added.
			if (maxUnitCount > 1) {
				addCountLabel(count);
			}
			addUnitButton(UnitType.UnitKind.values()[i]);
		}
	}

	/**
	 * The array is indexed by UnitKind ordinal and sized to the map's unit type table, so every
	 * unit's kind ordinal must be below that length.
	 */
	private int[] countUnits(Game game, ArrayList<WarUnit> units) {
		int[] ret = new int[game.getMap().getUnitTypes().length];
		for (int i = 0; i < units.size(); i++) {
			WarUnit unit = units.get(i);
			ret[unit.type.kind.ordinal()]++;
		}
		return ret;
	}

	private static int countNonZero(int[] arr) {
		int ret = 0;
		for (int i = 0; i < arr.length; i++) {
			ret += arr[i] > 0 ? 1 : 0;
		}
		return ret;
	}

	/**
	 * Returns 0 for an empty or all-zero array, which suppresses the count labels.
	 */
	private int maxCount(int[] arr) {
		int ret = 0;
		for (int i = 0; i < arr.length; i++) {
			ret = Math.max(ret, arr[i]);
		}
		return ret;
	}

	public static LabelActor createUnitButton(UnitType.UnitKind kind, final GamePlayer player) {
		UnitType type = UnitType.forKind(kind);
		return createButton(type, player);
	}

	public static LabelActor createButton(UnitType type, final GamePlayer player) {
		UiFactory app = UiFactory.getInstance2();
		ScaledSprite icon = app.createIconAt(type, player.getPlayerIndex());
		LabelActor button = new LabelActor(icon) {
			@Override
			protected void drawSelf(Graphics g, float anchorX, float anchorY) {
				// Every draw pass makes this button's player the game's selected player before the
				// icon is drawn.
				player.game.selectPlayer(player.playerNumber);
				super.drawSelf(g, anchorX, anchorY);
			}
		};
		button.needsRelayout = true;
		button.setCenterContent(true);
		// Halves the size taken from the icon, so the button is half the icon's natural width and
		// height.
		button.setSizeInternal(button.widthProperty.get() * 0.5f, button.heightProperty.get() * 0.5f);
		return button;
	}
}
