package app.ui;

import app.battle.Game;
import app.battle.HexPosition;
import app.battle.TacticalRangeCalculator;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.chat2.ChatText;
import app.level2.Tile;
import app.ui3.UiFactory;
import action.Action;

import java.util.HashSet;
import java.util.List;

/**
 * In-game hints, one at most per check. messageId is the text id shown to the player; NONE uses
 * -1.
 */
public enum WarningType {

	/**
	 * Sentinel, no warning.
	 */
	NONE(-1),

	/**
	 * A unit that is capturing gets attacked this turn.
	 */
	CAPPING_UNIT_ATTACKED(1892),

	UNDEFENDED_ARTILLERY(1893),

	IGNORED_GANGUP(1894),

	EXPENSIVE_HARBOR_CAP(1895),

	/**
	 * An enemy unit able to transform can reach one of the user's units.
	 */
	UNIT_TRANSFORMABLE(1889);

	public int messageId;

	private WarningType(int messageId) {
		this.messageId = messageId;
	}

	/**
	 * Checks run in this order and the first match wins, so a capping attack hides every other
	 * warning.
	 */
	public static WarningType determineWarning(Game b) {
		if (hasCappingAttack(b)) {
			return CAPPING_UNIT_ATTACKED;
		}
		if (hasUndefendedArtillery(b)) {
			return UNDEFENDED_ARTILLERY;
		}
		// The double-attack check runs only when the game reports that gang-up matters.
		if (b.isGangupRelevant() && hasDoubleAttack(b.actionsInTurn)) {
			return IGNORED_GANGUP;
		}
		if (capturesValuableTerrain(b, b.actionsInTurn)) {
			return EXPENSIVE_HARBOR_CAP;
		}
		if (canTransform(b)) {
			return UNIT_TRANSFORMABLE;
		}
		return NONE;
	}

	/**
	 * True if the player in turn owns at least 5 non-artillery units.
	 */
	private static boolean hasFiveOwnUnits(Game b) {
		int units = 0;
		for (WarUnit u : b.map.units.items()) {
			if (u.type.isArtillery()) {
				continue;
			}
			if (u.owner == b.positionInTurn) {
				units++;
			}
		}
		return units >= 5;
	}

	/**
	 * True if a capturing unit from the recorded actions is attacked this turn.
	 */
	private static boolean hasCappingAttack(Game b) {
		for (Tile a : b.actions.tiles) {
			// Only the current player's tiles of type id 2 whose unit is still capturing are
			// considered.
			if (a.owner != b.getCurrentPlayer().playerNumber) {
				continue;
			}
			if (a.type.typeId != 2) {
				continue;
			}
			WarUnit cappingUnit = b.getUnitAt(a.position);
			if (cappingUnit == null || !cappingUnit.isCapturing()) {
				continue;
			}
			if (isAttackedBy(b.actionsInTurn, cappingUnit)) {
				// In team matches the answer depends on the players between the acting player's
				// index and the capturing unit's owner. Otherwise any attack on the unit counts.
				return b.isTeamMatch() ? isUniquePlayerAt(b, a.owner, cappingUnit.owner) : true;
			}
		}
		return false;
	}

	/**
	 * True if a capture this turn is on a harbor tile held by a unit costing more than 100.
	 */
	private static boolean capturesValuableTerrain(Game b, List<Action> actionsInTurn) {
		for (Action a : actionsInTurn) {
			if (a.type != Action.ActionType.CAPTURE_TERRAIN) {
				continue;
			}
			boolean isHarbor = b.getTile(a.from).type.typeId == 8;
			boolean isProducer = b.map.getUnitAt(a.from).type.getPrice() > 100;
			if (isHarbor && isProducer) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if an already attacked unit is attacked again right after an attack on a different unit.
	 */
	private static boolean hasDoubleAttack(List<Action> actionsInTurn) {
		// Targets A, B, A give true on the third attack. A, A gives false, because the previous
		// target is the same unit. A, B gives false.
		final HashSet<WarUnit> attackedOnce = new HashSet<WarUnit>();
		WarUnit lastTarget = null;
		for (Action a : actionsInTurn) {
			if (a.type != Action.ActionType.ATTACK) {
				 continue;
			}
			WarUnit currentTarget = a.defender;
			if (attackedOnce.contains(currentTarget)) {
				if (lastTarget != null) {
					if (lastTarget != currentTarget) {
						return true;
					}
				}
			} else {
				attackedOnce.add(currentTarget);
			}
			lastTarget = currentTarget;
		}
		return false;
	}

	/**
	 * True if no player between the two indices is on the team of the first one.
	 */
	private static boolean isUniquePlayerAt(Game b, short actionUnitCode, short cappingUnitCode) {
		final byte cappingTeam = b.players[actionUnitCode].teamPos;
		// When the owner index is at most one above the acting index, the loop doesn't run and the
		// result is true.
		for (int i = actionUnitCode + 1; i < cappingUnitCode; i++) {
			if (b.players[i].teamPos == cappingTeam) {
				return false;
			}
		}
		return true;
	}

	private static boolean hasUndefendedArtillery(Game b) {
		// Only the first artillery built this turn decides; it is undefended unless five other own
		// units exist.
		for (Action a : b.actionsInTurn) {
			if (a.type != Action.ActionType.BUILD) {
				continue;
			}
			if (UnitType.fromCode(a.unitId).isArtillery()) {
				return !hasFiveOwnUnits(b);
			}
		}
		return false;
	}

	private static boolean isAttackedBy(List<Action> actionsInTurn, WarUnit cappingUnit) {
		for (Action a : actionsInTurn) {
			if (a.type != Action.ActionType.ATTACK) {
				continue;
			}
			if (a.defender == cappingUnit) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if a unit of another team that can transform is able to reach a unit of the player in turn.
	 * This is found by simulating the unit's ranges.
	 */
	private static boolean canTransform(Game b) {
		for (WarUnit u : b.map.units.items()) {
			if (u.canTransform(b)) {
				if (b.players[u.owner].teamPos != b.getCurrentTeam()) {
					if (canEnemyReach(b, u)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean canEnemyReach(Game b, WarUnit u) {
		final TacticalRangeCalculator map = b.map;
		// Fills the shared map.visible set, replacing its earlier contents, and reads the result
		// back from it.
		map.fillAttackTargetsOf(u, map.visible);
		map.updateRanges(u, false);
		for (HexPosition d : map.visible.items()) {
			final WarUnit victim = map.getUnitAt(d);
			if (victim.owner == b.positionInTurn) {
				return true;
			}
		}
		return false;
	}

	public String getMessage(UiFactory app, UnitRace type) {
		if (this == UNDEFENDED_ARTILLERY) {
			final UnitType tower = UnitType.forRace(type, (short) 3);
			// #UNIT is replaced by the glyph of this race's unit code 3.
			return app.getText(messageId).replace("#UNIT", "" + ChatText.codeToGlyph(tower.id));
		}
		if (this == UNIT_TRANSFORMABLE) {
			final String ability;
			switch (type) {
			case Sapiens:
				ability = app.getText(92);
				break;
			case Khraleans:
				ability = app.getText(93);
				break;
			case Titans:
				ability = app.getText(94);
				break;
			default:
				ability = "transform";
			}
			// This message is built in code rather than taken from messageId. Only the ability
			// word is localized, by race, with "transform" as the fallback.
			return "The enemy can " + ability + " at least one of your units! It's best to keep your units out of their range";
		}
		return app.getText(messageId);
	}
}
