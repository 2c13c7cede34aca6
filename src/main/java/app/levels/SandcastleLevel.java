/*
 * Builds the Sandcastle mission: a Titan player zero with two saved assimilators faces a Khralean
 * player one, and seven triggers lead through objectives 0 to 3 under tutorial restrictions. The
 * opening trigger sets ASSIMILATE and assimilates one assimilator. An assimilator transform passes
 * objective 0, switches to DETONATE_UV and assimilates the other one. SecondaryCondition passes
 * objective 1 and lifts the restriction, and exactly five cyber underlings pass objective 2. At
 * counter check 1 the cyber-underling count decides whether objective 3 passes or fails, while
 * counter check 0 fails it outright.
 */
package app.levels;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.maps.Terrain;

import game.rule.AssimilateAction;
import game.rule.SecondaryCondition;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.ClearAction;
import game.rule.Comparison;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.Outcome;
import game.rule.SetTutorialRestrictionAction;
import game.rule.ShowToastAction;
import game.rule.TransformsConstraint;
import game.rule.Trigger;
import game.rule.VariableCompare;

public class SandcastleLevel extends BaseLevel
{
	// --- EXACTLY 5 CYBER UNDERLINGS: OBJECTIVE 2 PASSED -------------------

	private void addCyberUnderlingRules(Mission about)
	{
		// Only an exact count of 5 fires this rule; the end checks at counter 1 use < 5 and >= 5
		// instead.
		final Trigger t = about.getMissionState() .createTrigger();
		t.addCondition( new VariableCompare(
			Comparison. EQUALS, UnitType. forKind(UnitType. UnitKind. CYBER_UNDERLING), 5, 0) );
		t.addAction( new LevelResult(Outcome. ObjectiveState. PASSED, 2) );
		t.addAction( new ShowToastAction(466) );
		t.addAction( new ObjectiveAction(3) );
		t.addAction( new DialogSceneAction(572, 573) );
	}

	// --- ASSIMILATOR TRANSFORMS: OBJECTIVE 0 PASSED -----------------------

	private void addAssimilatorRules(Mission about, WarUnit target)
	{
		// Receives the assimilator from (1,1). The opening trigger gets the one from (2,2), so the
		// two AssimilateActions act on different units.
		final Trigger t = about.getMissionState() .createTrigger();
		t.addCondition( new TransformsConstraint(UnitType. forKind(UnitType. UnitKind. ASSIMILATOR)) );
		t.addAction( new LevelResult(Outcome. ObjectiveState. PASSED, 0) );
		t.addAction( new ShowToastAction(466) );
		t.addAction( new ObjectiveAction(1) );
		// Same pair as the second pan of the opening trigger.
		t.addAction( new DialogSceneAction(99, 611) );
		t.addAction( new SetTutorialRestrictionAction(Mission.Objective. DETONATE_UV) );
		t.addAction( new AssimilateAction(target) );
	}

	/**
	 * Wraps HexPosition.of so tiles read as (i, j) pairs.
	 */
	private static HexPosition tileAt(int i, int j)
	{
		return HexPosition.of(i, j);
	}
 
	// --- BOTH CONDITIONS MUST HOLD: FEWER THAN 5 CYBER UNDERLINGS, FAILED -

	private void addLessThanRules(Mission about)
	{
		// Created with false, like its passing counterpart, while the counter-0 rule uses true.
		// For example, 4 cyber underlings at counter check 1 record FAILED for objective 3.
		final Trigger t = about.getMissionState() .createPlayerTrigger(false);
		t.addCondition( new CounterCheck(1) );
		t.addCondition( new VariableCompare(
			Comparison. LESS_THAN, UnitType. forKind(UnitType. UnitKind. CYBER_UNDERLING), 5, 0) );
		t.addAction( new LevelResult(Outcome. ObjectiveState. FAILED, 3) );
		t.addAction( new BoolAction(false) );
	}

	// --- COUNTER CHECK 0: LEVEL FAILED ------------------------------------

	private void addFailedRules(Mission about)
	{
		// Fails objective 3 whatever the cyber-underling count.
		final Trigger t = about.getMissionState() .createPlayerTrigger(true);
		t.addCondition( new CounterCheck(0) );
		t.addAction( new LevelResult(Outcome. ObjectiveState. FAILED, 3) );
		t.addAction( new BoolAction(false) );
	}

	// --- OPENING: DIALOGS, CAMERA PANS AND FIRST OBJECTIVE ----------------

	private void addAssimilateRules(Mission about, WarUnit         target)
	{
		// No condition is added. The four pans reuse, in order, the dialog pairs of this opening
		// and of the triggers for objectives 0, 1 and 2.
		final Trigger t = about.getMissionState() .createEmptyTrigger();
		t.addAction( new DialogSceneAction(504, 503) );
		t.addAction( new CameraPan(607, 608) );
		t.addAction( new CameraPan(99, 611) );
		t.addAction( new CameraPan(609, 610) );
		t.addAction( new CameraPan(572, 573) );
		t.addAction( new ObjectiveAction(0) );
		t.addAction( new DialogSceneAction(607, 608) );
		// First of three restriction stages: the objective-0 trigger replaces it with DETONATE_UV,
		// and the objective-1 trigger replaces that with NONE.
		t.addAction( new SetTutorialRestrictionAction(Mission.Objective. ASSIMILATE) );
		t.addAction( new AssimilateAction(target) );
	}

	private void addPassedRules(Mission about)
	{
		// --- OBJECTIVE 1 PASSED, TUTORIAL RESTRICTION LIFTED

		final Trigger t = about.getMissionState() .createTrigger();
		// Lifts the tutorial restriction before clearing and recording objective 1, then shows
		// objective 2.
		t.addCondition( new SecondaryCondition() );
		t.addAction( new SetTutorialRestrictionAction(Mission.Objective. NONE) );
		t.addAction( new ClearAction() );
		t.addAction( new LevelResult(Outcome. ObjectiveState. PASSED, 1) );
		t.addAction( new ShowToastAction(466) );
		t.addAction( new ObjectiveAction(2) );
		t.addAction( new DialogSceneAction(609, 610) );
	}

	// --- BOTH CONDITIONS MUST HOLD: AT LEAST 5 CYBER UNDERLINGS, PASSED ---

	private void addMoreOrEqualRules(Mission about)
	{
		// With 5 or more cyber underlings at counter check 1 this records PASSED for objective 3.
		// Under 5 the less-than rule matches instead, so the two never match together.
		final Trigger t = about.getMissionState() .createPlayerTrigger(false);
		t.addCondition( new CounterCheck(1) );
		t.addCondition( new VariableCompare(
			Comparison. MORE_OR_EQUAL, UnitType. forKind(UnitType. UnitKind. CYBER_UNDERLING), 5, 0) );
		t.addAction( new LevelResult(Outcome. ObjectiveState. PASSED, 3) );
		t.addAction( new BoolAction(true) );
	}

	// --- PUBLIC API FOR LEVEL DATA ----------------------------------------

	@Override public Mission createLevel(int missionNumber)
	{
		final Mission mission = new Mission(missionNumber);
		// Must precede the rule methods, which create triggers through getMissionState().
		mission.createState();

		mission.mapId = "maps/levels/sandcastle.level";
		mission.theme = Terrain. SPRING;

		mission.textIdCompletion = -1;

		// --- TITANS (PLAYER) ----------------------------------------------

		mission.players[0].state = UnitRace. Titans;

		mission.players[0].addTags(new UnitType. UnitKind[] {
			 UnitType. UnitKind. MECHA
			,UnitType. UnitKind. ASSIMILATOR
			,UnitType. UnitKind. SPEEDER
			,UnitType. UnitKind. ECLIPSE
			,UnitType. UnitKind. WALKER
			})
			;

		// Three id tiles in the corner at (0,0), (0,1) and (1,0); player zero's units start on
		// tiles just beyond them.
		mission.players[0].addId(tileAt(0, 0));
		mission.players[0].addId(tileAt(0, 1));
		mission.players[0].addId(tileAt(1, 0));

		mission.spawnForPlayerZero(UnitType. forKind(UnitType. UnitKind. MECHA      ),  tileAt(2, 0));

		// The assimilator at (1,1) goes to the transform trigger, and the one at (2,2) goes to the
		// opening trigger.
		WarUnit unitAssimilator =
		mission.players[0].createUnit(UnitType. forKind(UnitType. UnitKind. ASSIMILATOR), tileAt(1, 1));

		mission.spawnForPlayerZero(UnitType. forKind(UnitType. UnitKind. MECHA      ),  tileAt(1, 2));
		mission.spawnForPlayerZero(UnitType. forKind(UnitType. UnitKind. MECHA      ),  tileAt(2, 1));

		WarUnit targetAssimilator =
		mission.players[0].createUnit(UnitType. forKind(UnitType. UnitKind. ASSIMILATOR), tileAt(2, 2));

		mission.spawnForPlayerZero(UnitType. forKind(UnitType. UnitKind. MECHA      ),  tileAt(1, 3));

		// --- KHRALEANS (PLAYER ONE) ---------------------------------------

		mission.players[1].state = UnitRace. Khraleans;

		mission.players[1].addTags(new UnitType. UnitKind[] {
			 UnitType. UnitKind. UNDERLING
			,UnitType. UnitKind. SWARMER
			,UnitType. UnitKind. PINZER
			,UnitType. UnitKind. WYRM
			})
			;

		mission.players[1].addId(tileAt(12, 11));
		mission.players[1].addId(tileAt(12, 12));
		mission.players[1].addId(tileAt(13, 12));

		mission.spawnForPlayerOne(UnitType. forKind(UnitType. UnitKind. UNDERLING  ), tileAt(12, 10));
		mission.spawnForPlayerOne(UnitType. forKind(UnitType. UnitKind. UNDERLING  ), tileAt(11, 11));
		mission.spawnForPlayerOne(UnitType. forKind(UnitType. UnitKind. UNDERLING  ), tileAt(11, 12));

		// These two underlings start at (1,4) and (2,3), beside player zero's corner units and far
		// from player one's ids at (12,11) to (13,12).
		mission.spawnForPlayerOne(UnitType. forKind(UnitType. UnitKind. UNDERLING  ), tileAt(1, 4));
		mission.spawnForPlayerOne(UnitType. forKind(UnitType. UnitKind. UNDERLING  ), tileAt(2, 3));

		// --- DIFFICULTY ---------------------------------------------------

		mission.setPlayerOneRewards(4, 4, 4);
		mission.setPlayerOneCosts(5, 5, 5);

		// --- RULES --------------------------------------------------------

		addAssimilateRules        (mission, targetAssimilator );
		addAssimilatorRules       (mission, unitAssimilator   );
		addPassedRules            (mission);
		addCyberUnderlingRules    (mission);
		addMoreOrEqualRules       (mission);
		addLessThanRules          (mission);
		addFailedRules            (mission);

		// The last two ids equal the opening dialog pair.
		mission.setTextIds(mission.players[1].state. idOrTwo(), 504, 503);

		setCameraView(mission);

		mission.setHumanRewards(-50, 0, 50);

		return mission;
	}
}
