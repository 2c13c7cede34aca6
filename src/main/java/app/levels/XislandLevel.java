/*
 * Builds the Xisland mission, where both players are Khralean. The opening trigger captures player
 * zero's id tile, shows objective 0, sets "obj" to 0 and allows only the garuda. Building a garuda
 * passes objective 0, widens the allowed list, shows objective 1 and sets obj to 1. Counter check
 * 0 gives false. Counter check 1 gives true only when obj equals 1, so the garuda trigger has to
 * have fired before that check.
 */
package app.levels;

import java.util.ArrayList;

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
import game.rule.Comparison;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.ObjectiveComplete;
import game.rule.Outcome;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.UnitBuiltConstraint;
import game.rule.VariableConstraint;

public class XislandLevel extends BaseLevel
{
	/**
	 * Wraps HexPosition.of so tiles read as (i, j) pairs.
	 */
	private static HexPosition tileAt(int i, int j)
	{
		return HexPosition.of(i, j);
	}

	// --- PUBLIC API FOR LEVEL DATA ----------------------------------------

	@Override
	public Mission createLevel(int missionNumber)
	{
		final Mission mission = new Mission(missionNumber);
		mission.createState();

		mission.mapId = "maps/levels/xisland.level";
		mission.theme = Terrain. OASIS;
		mission.textIdCompletion = -1;

		// --- KHRALEANS (PLAYER) -------------------------------------------

		mission.players[0].state = UnitRace. Khraleans;
		mission.players[0].tags = UnitType. KHRALEAN_KINDS;
		// Same tile that the opening trigger captures.
		mission.players[0].ids.add(tileAt(0, 0));

		mission.players[0].createUnit(
			UnitType. forKind(UnitType. UnitKind. UNDERLING), tileAt(2, 0));

		mission.players[0].createUnit(
			UnitType. forKind(UnitType. UnitKind. UNDERLING), tileAt(1, 2));

		// --- KHRALEANS (PLAYER ONE) --------------------------------------

		mission.players[1].state = UnitRace. Khraleans;

		// Player one gets these four kinds, while player zero takes the full KHRALEAN_KINDS list.
		final ArrayList <UnitType. UnitKind> p1ids = new ArrayList <UnitType. UnitKind> ();
		p1ids.add(UnitType. UnitKind. UNDERLING);
		p1ids.add(UnitType. UnitKind. PINZER);
		p1ids.add(UnitType. UnitKind. SWARMER);
		p1ids.add(UnitType. UnitKind. GARUDA);
		mission.players[1].tags = p1ids;
		mission.players[1].ids.add(tileAt(13, 12));

		mission.players[1].createUnit(
			UnitType. forKind(UnitType. UnitKind. UNDERLING), tileAt(11, 12));

		mission.players[1].createUnit(
			UnitType. forKind(UnitType. UnitKind. UNDERLING), tileAt(12, 10));

		// --- DIFFICULTY ---------------------------------------------------

		mission.setPlayerOneRewards(2, 3, 4);
		mission.setPlayerOneCosts(2, 2, 2);

		// The last two ids equal the opening dialog pair.
		mission.setTextIds(mission.players[1].state. idOrTwo(), 485, 484);

		// --- RULES --------------------------------------------------------

		addEnemyRules(mission);
		addGarudaRules(mission);
		addSlotZeroRules(mission);
		addSlotOneRules(mission);
		addPassedFlagRules(mission);

		// --- SETUP --------------------------------------------------------

		setCameraView(mission);

		// Every value here is zero or below, unlike the (-50, 0, 50) triples of the Greenvalley
		// and Sandcastle levels.
		mission.setHumanRewards(-75, -25, 0);

		return mission;
	}

	// --- GARUDA BUILT: OBJECTIVE 0 PASSED, ALL UNITS ALLOWED --------------

	void addGarudaRules(Mission about)
	{
		// Fires when a garuda is built. The list it then allows holds the same four kinds as
		// player one's tags.
		final Trigger t = about.getMissionState() .createTrigger();
		t.addCondition( new UnitBuiltConstraint(
			UnitType. forKind(UnitType. UnitKind. GARUDA)) );
		t.addAction( new ShowToastAction(466) );
		t.addAction( new ClearAction() );
		t.addAction( new LevelResult(Outcome. ObjectiveState. PASSED, 0) );
		t.addAction( new ActionAllowedUnits(new UnitType. UnitKind[] {
			 UnitType. UnitKind. UNDERLING
			,UnitType. UnitKind. PINZER
			,UnitType. UnitKind. SWARMER
			,UnitType. UnitKind. GARUDA
			}, 0));
		// Same pair as the opening trigger's second CameraPan.
		t.addAction( new DialogSceneAction(382, 583) );
		t.addAction( new ObjectiveAction(1) );
		t.addAction( new SetVarAction("obj", 1));
	}

	// --- COUNTER CHECK 0: LEVEL FAILED ------------------------------------

	void addSlotZeroRules(Mission about)
	{
		final Trigger t = about.getMissionState() .createPlayerTrigger(true);
		t.addCondition( new CounterCheck(0) );
		t.addAction( new BoolAction(false) );
	}

	// --- COUNTER CHECK 1: LEVEL FAILED ------------------------------------

	void addSlotOneRules(Mission about)
	{
		// Trace: if counter check 1 comes while obj is still 0 because no garuda was built,
		// NOT_EQUALS holds and this gives false. Once obj is 1, only the passing rule matches.
		final Trigger t = about.getMissionState() .createPlayerTrigger(true);
		t.addCondition( new CounterCheck(1) );
		t.addCondition( new VariableConstraint(Comparison. NOT_EQUALS, "obj", 1) );
		t.addAction( new BoolAction(false) );
	}

	// --- OPENING: DIALOGS, CAMERA PANS, ONLY GARUDA ALLOWED ---------------

	void addEnemyRules(Mission about)
	{
		// No condition is added. It sets obj to 0, the value both counter-1 rules compare against
		// 1.
		final Trigger t = about.getMissionState() .createEmptyTrigger();
		t.addAction( new DialogSceneAction(485, 484) );
		t.addAction( new DialogSceneAction(544, 545) );
		t.addAction( new CaptureAction(tileAt(0, 0)) );
		t.addAction( new CameraPan(544, 545) );
		t.addAction( new CameraPan(382, 583) );
		t.addAction( new ObjectiveAction(0) );
		t.addAction( new SetVarAction("obj", 0));
		// Only the garuda is allowed until the garuda trigger widens the list.
		t.addAction( new ActionAllowedUnits(new UnitType. UnitKind[] {
			 UnitType. UnitKind. GARUDA
			}, 0));
	}

	// --- COUNTER CHECK 1: LEVEL PASSED ------------------------------------

	void addPassedFlagRules(Mission about)
	{
		final Trigger t = about.getMissionState() .createPlayerTrigger(true);
		t.addCondition( new CounterCheck(1) );
		// Records PASSED through ObjectiveComplete before giving true.
		t.addCondition( new VariableConstraint(Comparison. EQUALS, "obj", 1) );
		t.addAction( new ObjectiveComplete(Outcome. ObjectiveState. PASSED) );
		t.addAction( new BoolAction(true) );
	}
}
