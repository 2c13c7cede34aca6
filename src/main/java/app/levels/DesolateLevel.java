/*
 * Builds the Desolate mission: createLevel sets map, theme and credits, places the Titan player
 * zero and the Khralean player one with their starting units, then registers four triggers on the
 * mission state. The opening trigger restricts player zero to building a plasma tank. The
 * plasma-tank trigger lifts that restriction, widens the allowed list and shows objective 1. Two
 * player triggers end the level: counter check 0 fails it and counter check 1 passes it.
 */
package app.levels;

import java.util.Arrays;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.maps.Terrain;

import game.rule.ActionAllowedUnits;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.CaptureAction;
import game.rule.ClearAction;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.Outcome;
import game.rule.SetTutorialRestrictionAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.UnitBuiltConstraint;

public class DesolateLevel extends BaseLevel
{
	// --- PLASMA TANK BUILT: OBJECTIVE 0 PASSED, ALL UNITS ALLOWED ---------

	private void addPlasmaTankRules(Mission about)
	{
		// Held once so the built-unit condition and the allowed list below use the same kind.
		final UnitType. UnitKind pt = UnitType. UnitKind. PLASMA_TANK;

		// Includes the plasma tank itself, so the tank stays buildable next to the five other
		// kinds once this list applies.
		final UnitType. UnitKind[] buildables = new UnitType. UnitKind[] {
			 UnitType. UnitKind. MECHA
			,UnitType. UnitKind. SPEEDER
			,UnitType. UnitKind. ECLIPSE
			,pt
			,UnitType. UnitKind. WALKER
			,UnitType. UnitKind. ASSIMILATOR
			}
			;

		// On a built plasma tank this replaces the BUILD_PLASMA_TANK restriction set by the
		// opening trigger with NONE, then marks objective 0 passed before showing objective 1.
		final Trigger t = about.getMissionState() .createTrigger();
		t.addCondition( new UnitBuiltConstraint(UnitType. forKind(pt)) );
		t.addAction( new SetTutorialRestrictionAction(Mission.Objective. NONE) );
		t.addAction( new ActionAllowedUnits(buildables, 0));
		t.addAction( new ClearAction() );
		t.addAction( new LevelResult(Outcome. ObjectiveState. PASSED, 0) );
		t.addAction( new ShowToastAction(466) );
		t.addAction( new ObjectiveAction(1) );
		// Same number pair as the opening trigger's second CameraPan.
		t.addAction( new DialogSceneAction(382, 588) );
	}

	/**
	 * Wraps HexPosition.of so every tile below reads as an (i, j) pair.
	 */
	private static HexPosition tileAt(int i, int j)
	{
		return HexPosition.of(i, j);
	}

	// --- COUNTER CHECK 0: LEVEL FAILED ------------------------------------

	private void addSlotZeroFailRules(Mission about)
	{
		// Created with true, unlike the passing counter-1 trigger; here the check records FAILED
		// with index 1 and BoolAction(false).
		final Trigger t = about.getMissionState() .createPlayerTrigger(true);
		t.addCondition( new CounterCheck(0) );
		t.addAction( new LevelResult(Outcome. ObjectiveState. FAILED, 1) );
		t.addAction( new BoolAction(false) );
	}

	// --- OPENING: DIALOGS, CAMERA PANS, ONLY PLASMA TANK BUILDING ---------

	private void addBuildPlasmaTankRules(Mission about)
	{
		// Only actions are added, with no condition. They run as listed: the dialog whose pair
		// matches setTextIds, two pans, objective 0, a second dialog, a capture of tile (2,3),
		// which is player zero's id tile, and last the restriction that the plasma-tank trigger
		// lifts.
		final Trigger t = about.getMissionState() .createEmptyTrigger();
		t.addAction( new DialogSceneAction(506, 505) );
		t.addAction( new CameraPan(598, 599) );
		t.addAction( new CameraPan(382, 588) );
		t.addAction( new ObjectiveAction(0) );
		t.addAction( new DialogSceneAction(598, 599) );
		t.addAction( new CaptureAction(tileAt(2,3)) );
		t.addAction( new SetTutorialRestrictionAction(Mission.Objective. BUILD_PLASMA_TANK) );
	}

	// --- COUNTER CHECK 1: LEVEL PASSED ------------------------------------

	private void addSlotOneRules(Mission about)
	{
		// Counterpart of the counter-0 rule: check 1 records PASSED for index 1 and
		// BoolAction(true).
		final Trigger t = about.getMissionState() .createPlayerTrigger(false);
		t.addCondition( new CounterCheck(1) );
		t.addAction( new LevelResult(Outcome. ObjectiveState. PASSED, 1) );
		t.addAction( new BoolAction(true) );
	}

	// --- PUBLIC API FOR LEVEL DATA ----------------------------------------

	@Override public Mission createLevel(int missionNumber)
	{
		final Mission mission = new Mission(missionNumber);
		// Runs before the rule methods, each of which creates its trigger through
		// getMissionState().
		mission.createState();

		mission.mapId = "maps/levels/desolate.level";
		mission.theme = Terrain. SPRING;
		mission.textIdCompletion = -1;
		mission.startingCredits = 500;

		// --- TITANS (PLAYER) ----------------------------------------------

		mission.players[0].state = UnitRace. Titans;
		// Arrays.asList gives a fixed-size list, so the plasma tank is the only kind in player
		// zero's tags.
		mission.players[0].tags = Arrays.asList(
                 UnitType. UnitKind. PLASMA_TANK
                                  );
		// Same tile that the opening trigger captures.
		mission.players[0].addId(tileAt(2,3));
		mission.spawnForPlayerZero(UnitType. forKind(UnitType. UnitKind. ECLIPSE     ), tileAt(3,4));
		mission.spawnForPlayerZero(UnitType. forKind(UnitType. UnitKind. MECHA       ), tileAt(2,4));
		mission.spawnForPlayerZero(UnitType. forKind(UnitType. UnitKind. MECHA       ), tileAt(3,3));

		// --- KHRALEANS ----------------------------------------------------

		mission.players[1].state = UnitRace. Khraleans;
		mission.players[1].tags = UnitType. KHRALEAN_KINDS;
		mission.players[1].addId(tileAt(8,12));
		mission.spawnForPlayerOne(UnitType. forKind(UnitType. UnitKind. SWARMER      ), tileAt(7,13));
		mission.spawnForPlayerOne(UnitType. forKind(UnitType. UnitKind. GARUDA       ), tileAt(8,13));
		mission.spawnForPlayerOne(UnitType. forKind(UnitType. UnitKind. SWARMER      ), tileAt(9,12));
		mission.spawnForPlayerOne(UnitType. forKind(UnitType. UnitKind. UNDERLING    ), tileAt(7,11));

		// --- DIFFICULTY ---------------------------------------------------

		final int allUnitTypes = mission.players[1].tags .size();

		// allUnitTypes is the size of the Khralean kinds list assigned above, so it has to be read
		// after that assignment. The same value fills all three slots.
		mission.setPlayerOneRewards(allUnitTypes, allUnitTypes, allUnitTypes);
		mission.setPlayerOneCosts(3,3,4);

		// --- RULES --------------------------------------------------------

		addBuildPlasmaTankRules(mission);
		addPlasmaTankRules (mission);
		addSlotOneRules (mission);
		addSlotZeroFailRules(mission);

		// --- SETUP --------------------------------------------------------

		mission.setTextIds(mission.players[1].state. idOrTwo(), 506, 505);
		setCameraView(mission);

		mission.setHumanRewards(-50, 0, 25);

		return mission;
	}
}
