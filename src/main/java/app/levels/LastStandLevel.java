/*
 * Builds a winter mission in which player 0 (Khraleans) has two underlings and a wyrm and player 1
 * (Sapiens) has a single marine. The wyrm returned by createUnit is kept and handed to
 * addAttackTriggers for its AssimilateAction. The variable "obj" links the triggers: the opening
 * trigger sets it to 0 and the wyrm-attack trigger sets it to 1. The two CounterCheck(1) triggers
 * then split on it, NOT_EQUALS 1 ending in BoolAction(false) and EQUALS 1 ending in
 * BoolAction(true). A separate CounterCheck(0) trigger also ends in BoolAction(false).
 */
package app.levels;

import java.util.ArrayList;
import java.util.List;

import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.ai.Mission;
import app.ai.PlayerState;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.ClearAction;
import game.rule.Comparison;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.ObjectiveComplete;
import game.rule.Outcome.ObjectiveState;
import game.rule.SetTutorialRestrictionAction;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.VariableConstraint;
import game.rule.AssimilateAction;
import game.rule.AttacksConstraint;
import app.maps.Terrain;

public class LastStandLevel extends BaseLevel {

	private static HexPosition tile(int x, int y) {
		return HexPosition.of(x, y);
	}

	@Override
	public Mission createLevel(int index) {
		Mission game = new Mission(index);
		game.createState();
		game.mapId = "maps/levels/laststand.level";
		game.theme = Terrain.WINTER;
		game.textIdCompletion = -1;

		PlayerState player = game.players[0];
		player.state = UnitRace.Khraleans;
		player.ids.add(tile(1, 0));
		player.createUnit(UnitType.of(UnitKind.UNDERLING), tile(2, 1));
		player.createUnit(UnitType.of(UnitKind.UNDERLING), tile(4, 0));
		// Kept as a reference so the opening trigger's AssimilateAction gets this exact unit
		// instead of a unit type.
		WarUnit wyrm = player.createUnit(UnitType.of(UnitKind.WYRM), tile(2, 0));
		// ----
		player = game.players[1];
		player.state = UnitRace.Sapiens;
		List<UnitType.UnitKind> tags = new ArrayList<>();
		tags.add(UnitKind.MARINE);
		tags.add(UnitKind.TANK);
		tags.add(UnitKind.MARAUDER);
		tags.add(UnitKind.HELICOPTER);
		tags.add(UnitKind.BATTERY);
		player.tags = tags;
		
		player.ids.add(tile(3, 9));
		player.ids.add(tile(5, 9));
		player.createUnit(UnitType.of(UnitKind.MARINE), tile(4, 4));

		game.setPlayerOneRewards(2, 3, 5);
		game.setPlayerOneCosts(1, 1, 1);

		game.setTextIds(game.players[1].state.idOrTwo(), 489, 488);

		// Must run after the wyrm is created, because it captures that unit.
		addAttackTriggers(game, wyrm);

		addMessageTriggers(game);

		addSetupTriggers(game);

		addAlertTriggers(game);

		addCompleteTriggers(game);

		setCameraView(game);
		game.setHumanRewards(-50, 0, 50);
		return game;
	}

	/** Fail triggers. */
	void addSetupTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CounterCheck(0));
		trigger.addAction(new BoolAction(false));
	}

	/** Fail triggers. */
	void addAlertTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CounterCheck(1));
		// The opening trigger sets "obj" to 0, so this condition holds until the wyrm-attack
		// trigger sets it to 1.
		trigger.addCondition(new VariableConstraint(Comparison.NOT_EQUALS, "obj", 1));
		trigger.addAction(new BoolAction(false));
	}

	/** Event triggers: dialogs, restriction to attacks and camera pans. */
	void addAttackTriggers(Mission game, WarUnit wyrm) {
		Trigger trigger = game.getMissionState().createEmptyTrigger();
		trigger.addAction(new DialogSceneAction(489, 488));
		trigger.addAction(new DialogSceneAction(537, 536));
		// Sets the tutorial restriction to ATTACK; addMessageTriggers sets it back to NONE once a
		// wyrm attack is seen.
		trigger.addAction(new SetTutorialRestrictionAction(Mission.Objective.ATTACK));
		trigger.addAction(new AssimilateAction(wyrm));
		trigger.addAction(new CameraPan(537, 536));
		trigger.addAction(new CameraPan(382, 585));
		trigger.addAction(new ObjectiveAction(0));
		trigger.addAction(new SetVarAction("obj", 0));
	}

	/** Win triggers. */
	void addCompleteTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CounterCheck(1));
		trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "obj", 1));
		trigger.addAction(new BoolAction(true));
		trigger.addAction(new ObjectiveComplete(ObjectiveState.PASSED));
	}

	/** Objective triggers when a wyrm attacks. */
	void addMessageTriggers(Mission game) {
		// Built with createTrigger instead of createPlayerTrigger, and its only condition is an
		// attack by a WYRM-type unit.
		Trigger trigger = game.getMissionState().createTrigger();
		trigger.addCondition(new AttacksConstraint(UnitType.of(UnitKind.WYRM)));
		trigger.addAction(new ShowToastAction(466));
		trigger.addAction(new DialogSceneAction(382, 585));
		trigger.addAction(new ClearAction());
		trigger.addAction(new SetTutorialRestrictionAction(Mission.Objective.NONE));
		trigger.addAction(new LevelResult(ObjectiveState.PASSED, 0));
		trigger.addAction(new ObjectiveAction(1));
		// Setting "obj" to 1 changes which CounterCheck(1) trigger can match: addCompleteTriggers
		// now holds and addAlertTriggers no longer does.
		trigger.addAction(new SetVarAction("obj", 1));
	}
}
