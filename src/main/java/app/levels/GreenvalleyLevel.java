/*
 * Builds the Greenvalley mission with the Khralean player zero and the Sapien player one.
 * Objectives 0 to 3 are chained through triggers: each one marks the previous objective passed,
 * shows the next and stores that index in the "obj" variable. Progress runs from the opening
 * trigger to CountCondition, then to an infector transform, which assimilates the saved infected
 * marine, then to the ResetAction condition, and finally to exactly five infected marines. Three
 * player triggers decide the end. Counter check 0 gives false. Counter check 1 gives true or false
 * depending on whether the infected-marine count reaches 5.
 */
package app.levels;

import java.util.ArrayList;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.maps.Terrain;

import game.rule.ActionAllowedUnits;
import game.rule.AssimilateAction;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.ClearAction;
import game.rule.Comparison;
import game.rule.CountCondition;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.ObjectiveComplete;
import game.rule.Outcome;
import game.rule.ResetAction;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.TransformsConstraint;
import game.rule.Trigger;
import game.rule.VariableCompare;

public class GreenvalleyLevel extends BaseLevel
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
		// Must precede the rule methods, since each one gets its trigger from getMissionState().
		mission.createState();

		mission.mapId = "maps/levels/greenvalley.level";
		mission.theme = Terrain. WINTER;
		mission.textIdCompletion = -1;

		// --- KHRALEANS (PLAYER) -------------------------------------------

		mission.players[0].state = UnitRace. Khraleans;
		mission.players[0].tags = UnitType. KHRALEAN_KINDS;
		mission.players[0].ids.add(tileAt(1, 4));

		mission.players[0].createUnit(
			UnitType. forKind(UnitType. UnitKind. UNDERLING), tileAt(1, 1));

		// Kept so that addInfectorRules can hand this marine, placed at (1,5), to AssimilateAction
		// when an infector transforms.
		WarUnit targetInfected =
		mission.players[0].createUnit(
			UnitType. forKind(UnitType. UnitKind. INFECTED_MARINE), tileAt(1, 5));

		WarUnit unitInfectorTarget =
		mission.players[0].createUnit(
			UnitType. forKind(UnitType. UnitKind. INFECTOR), tileAt(1, 3));

		WarUnit unitInfectorHelper =
		mission.players[0].createUnit(
			UnitType. forKind(UnitType. UnitKind. INFECTOR), tileAt(2, 4));

		// --- SAPIENS (PLAYER ONE) -----------------------------------------

		mission.players[1].state = UnitRace. Sapiens;

		final ArrayList <UnitType. UnitKind> p1ids
		= new ArrayList <UnitType. UnitKind> ();
		p1ids.add(UnitType. UnitKind. MARINE);
		p1ids.add(UnitType. UnitKind. ENGINEER);
		p1ids.add(UnitType. UnitKind. BATTERY);
		p1ids.add(UnitType. UnitKind. HELICOPTER);
		mission.players[1].tags = p1ids;

		mission.players[1].tags = UnitType. SAPIEN_KINDS;

		mission.players[1].ids.add(tileAt(8, 2));

		// The first marine starts at (2,3), among player zero's units. The other five stand around
		// player one's id tile (8,2).
		mission.players[1].createUnit(
			UnitType. forKind(UnitType. UnitKind. MARINE), tileAt(2, 3));

		mission.players[1].createUnit(
			UnitType. forKind(UnitType. UnitKind. MARINE), tileAt(8, 1));

		mission.players[1].createUnit(
			UnitType. forKind(UnitType. UnitKind. MARINE), tileAt(9, 2));

		mission.players[1].createUnit(
			UnitType. forKind(UnitType. UnitKind. MARINE), tileAt(8, 3));

		mission.players[1].createUnit(
			UnitType. forKind(UnitType. UnitKind. MARINE), tileAt(9, 4));

		mission.players[1].createUnit(
			UnitType. forKind(UnitType. UnitKind. MARINE), tileAt(8, 5));

		// --- DIFFICULTY ---------------------------------------------------

		mission.setPlayerOneRewards(2, 3, 4);
		mission.setPlayerOneCosts(6, 6, 6);

		// The last two ids equal the pair used by the first opening dialog.
		mission.setTextIds(mission.players[1].state. idOrTwo(), 487, 486);

		// --- RULES --------------------------------------------------------

		addSpawnRules(mission, unitInfectorHelper);
		addCapturedRules(mission, unitInfectorTarget);
		addInfectorRules(mission, targetInfected);
		addHelperRules(mission);
		addInfectedMarineRules(mission);
		addFlagRules(mission);
		addLessThanMarineRules(mission);
		addMoreOrEqualMarineRules(mission);
		// --- SETUP --------------------------------------------------------

		setCameraView(mission);

		mission.setHumanRewards(-50, 0, 50);

		return mission;
	}

	// --- OBJECTIVE 2 PASSED, OBJECTIVE 3 SHOWN ----------------------------

	void addHelperRules(Mission about)
	{
		// Uses a ResetAction as its condition. When it fires, objective 2 is passed, objective 3
		// is shown and obj is set to 3, the highest stage value stored here.
		final Trigger t = about.getMissionState() .createTrigger();
		t.addCondition( new ResetAction() );
		t.addAction( new ShowToastAction(466) );
		t.addAction( new ClearAction() );
		t.addAction( new DialogSceneAction(604, 605) );
		t.addAction( new LevelResult(Outcome. ObjectiveState. PASSED, 2) );
		t.addAction( new ObjectiveAction(3) );
		t.addAction( new SetVarAction("obj", 3) );
	}

	// --- EXACTLY 5 INFECTED MARINES: OBJECTIVE 3 PASSED -------------------

	void addInfectedMarineRules(Mission about)
	{
		// Needs exactly 5. With 6 infected marines this trigger does not fire, but the
		// MORE_OR_EQUAL end check at counter 1 still gives true.
		Trigger t = about.getMissionState() .createTrigger();
		t.addCondition( new VariableCompare(
			Comparison. EQUALS, UnitType. forKind(UnitType. UnitKind. INFECTED_MARINE), 5, 0) );
		t.addAction( new LevelResult(Outcome. ObjectiveState. PASSED, 3) );
		t.addAction( new DialogSceneAction(574, 575) );
	}

	// --- INFECTOR TRANSFORMS: OBJECTIVE 1 PASSED --------------------------

	void addInfectorRules(Mission about, WarUnit inf)
	{
		// Fires on an infector transform. AssimilateAction receives the infected marine created in
		// createLevel, then objective 1 is passed and objective 2 shown.
		final Trigger t = about.getMissionState() .createTrigger();
		t.addCondition( new TransformsConstraint(
			UnitType. forKind(UnitType. UnitKind. INFECTOR) ) );
		t.addAction( new ShowToastAction(466) );
		t.addAction( new AssimilateAction(inf) );
		t.addAction( new DialogSceneAction(548, 549) );
		t.addAction( new LevelResult(Outcome. ObjectiveState. PASSED, 1) );
		t.addAction( new ObjectiveAction(2) );
		t.addAction( new SetVarAction("obj", 2));
	}

	// --- COUNTER CHECK 0: LEVEL FAILED ------------------------------------

	void addFlagRules(Mission about)
	{
		// Counter check 0 gives BoolAction(false) whatever the infected-marine count.
		final Trigger t = about.getMissionState() .createPlayerTrigger(true);
		t.addCondition( new CounterCheck(0) );
		t.addAction( new BoolAction(false) );
	}

	// --- IF NOT ENOUGH MARINES INFECTED, FAIL -----------------------------

	void addLessThanMarineRules(Mission about)
	{
		// Together with addMoreOrEqualMarineRules this splits counter check 1 on the
		// infected-marine count, and exactly one of the two matches any count. With 4 this rule
		// applies and gives false; with 5 or more the other gives true.
		final Trigger t = about.getMissionState() .createPlayerTrigger(true);
		t.addCondition( new CounterCheck(1) );
		t.addCondition( new VariableCompare(
			Comparison. LESS_THAN, UnitType. forKind(UnitType. UnitKind. INFECTED_MARINE), 5, 0) );
		t.addAction( new BoolAction(false) );
	}

	// --- COUNT CONDITION: OBJECTIVE 0 PASSED ------------------------------

	void addCapturedRules(Mission about, WarUnit split)
	{
		final Trigger t = about.getMissionState() .createTrigger();
		// CountCondition is built without arguments. On firing, objective 0 is passed, objective 1
		// is shown and obj becomes 1.
		t.addCondition( new CountCondition() );
		t.addAction( new ShowToastAction(466) );
		t.addAction( new DialogSceneAction(602, 603) );
		t.addAction( new LevelResult(Outcome. ObjectiveState. PASSED, 0) );
		t.addAction( new ObjectiveAction(1) );
		t.addAction( new SetVarAction("obj", 1) );
	}

	// --- OPENING: DIALOGS, CAMERA PANS, ALLOWED UNITS ---------------------

	void addSpawnRules(Mission about, WarUnit target)
	{
		// No condition is added. After the first, the four pans reuse, in order, the dialog pairs
		// that the triggers for objectives 0, 1, 2 and 3 show later.
		final Trigger t = about.getMissionState() .createEmptyTrigger();
		t.addAction( new DialogSceneAction(487, 486) );
		t.addAction( new DialogSceneAction(100, 606) );
		t.addAction( new CameraPan(100, 606) );
		t.addAction( new CameraPan(602, 603) );
		t.addAction( new CameraPan(548, 549) );
		t.addAction( new CameraPan(604, 605) );
		t.addAction( new CameraPan(574, 575) );
		t.addAction( new ObjectiveAction(0) );
		t.addAction( new SetVarAction("obj", 0) );
		// These five Khralean kinds are what player zero may build; no later trigger here changes
		// the list.
		t.addAction( new ActionAllowedUnits( new UnitType. UnitKind[] {
			 UnitType. UnitKind. UNDERLING
			,UnitType. UnitKind. SWARMER
			,UnitType. UnitKind. INFECTOR
			,UnitType. UnitKind. GARUDA
			,UnitType. UnitKind. PINZER
			} , 0) );
	}

	// --- AT LEAST 5 INFECTED MARINES: LEVEL PASSED ------------------------

	void addMoreOrEqualMarineRules(Mission about)
	{
		// Besides giving true, records the objective as PASSED through ObjectiveComplete.
		final Trigger t = about.getMissionState() .createPlayerTrigger(true);
		t.addCondition( new CounterCheck(1) );
		t.addCondition( new VariableCompare(
			Comparison. MORE_OR_EQUAL, UnitType. forKind(UnitType. UnitKind. INFECTED_MARINE), 5, 0) );
		t.addAction( new BoolAction(true));
		t.addAction( new ObjectiveComplete(Outcome. ObjectiveState. PASSED));
	}
}
