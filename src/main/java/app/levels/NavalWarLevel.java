/*
 * Builds a volcano mission in which player 0 (Titans) starts with three mechas and player 1
 * (Sapiens) starts with two marines and two destroyers and has seven allowed kinds. The variable
 * "obj" starts at 0 in the opening trigger and becomes 1 when a hydronaut is built. That value
 * decides which CounterCheck(1) player trigger can match: addDefeatTriggers while it is not 1,
 * addCaptureTriggers once it equals 1. CounterCheck(0) alone ends in BoolAction(false).
 */
package app.levels;

import java.util.ArrayList;
import java.util.List;

import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.ai.Mission;
import app.ai.PlayerState;
import game.rule.BoolAction;
import game.rule.Comparison;
import game.rule.CameraPan;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.ObjectiveComplete;
import game.rule.Outcome.ObjectiveState;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.UnitBuiltConstraint;
import game.rule.VariableConstraint;
import app.maps.Terrain;

public class NavalWarLevel extends BaseLevel {

	private static HexPosition tile(int x, int y) {
		return HexPosition.of(x, y);
	}

	@Override
	public Mission createLevel(int index) {
		Mission game = new Mission(index);
		game.createState();
		game.mapId = "maps/levels/navalwar.level";
		game.theme = Terrain.VOLCANO;
		game.textIdCompletion = -1;

		PlayerState player = game.players[0];
		player.state = UnitRace.Titans;
		player.addId(tile(1, 0));
		player.createUnit(UnitType.of(UnitKind.MECHA), tile(3, 0));
		player.createUnit(UnitType.of(UnitKind.MECHA), tile(6, 0));
		player.createUnit(UnitType.of(UnitKind.MECHA), tile(11, 0));
		// -----
		player = game.players[1];
		player.state = UnitRace.Sapiens;
		List<UnitType.UnitKind> tags = new ArrayList<>();
		tags.add(UnitKind.MARINE);
		tags.add(UnitKind.ENGINEER);
		tags.add(UnitKind.DESTROYER);
		tags.add(UnitKind.MARAUDER);
		tags.add(UnitKind.TANK);
		tags.add(UnitKind.HELICOPTER);
		tags.add(UnitKind.BATTERY);
		player.tags = tags;
		
		player.addId(tile(13, 17));
		player.createUnit(UnitType.of(UnitKind.MARINE), tile(11, 17));
		player.createUnit(UnitType.of(UnitKind.MARINE), tile(2, 17));
		player.createUnit(UnitType.of(UnitKind.DESTROYER), tile(5, 16));
		player.createUnit(UnitType.of(UnitKind.DESTROYER), tile(10, 16));

		// Reward and cost values here are literals, not derived from list sizes.
		game.setPlayerOneRewards(4, 6, 7);
		game.setPlayerOneCosts(4, 4, 4);

		game.setTextIds(game.players[1].state.idOrTwo(), 508, 507);

		addUnitTriggers(game);

		addHydronautTriggers(game);

		addStartTriggers(game);

		addDefeatTriggers(game);

		addCaptureTriggers(game);

		setCameraView(game);
		game.setHumanRewards(-50, 0, 50);
		return game;
	}

	/** Hydronaut built triggers. */
	void addHydronautTriggers(Mission game) {
		// A general trigger whose only condition is that a hydronaut is built. It sets "obj"
		// before recording the PASSED result and objective 1, so the capture trigger can match
		// from then on.
		Trigger trigger = game.getMissionState().createTrigger();
		trigger.addCondition(new UnitBuiltConstraint(UnitType.of(UnitKind.HYDRONAUT)));
		trigger.addAction(new SetVarAction("obj", 1));
		trigger.addAction(new LevelResult(ObjectiveState.PASSED, 0));
		trigger.addAction(new ObjectiveAction(1));
		trigger.addAction(new ShowToastAction(466));
		trigger.addAction(new DialogSceneAction(382, 578));
	}

	/** Fail triggers. */
	void addStartTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CounterCheck(0));
		trigger.addAction(new BoolAction(false));
	}

	/** Level failure while the objective variable is not set. */
	void addDefeatTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CounterCheck(1));
		trigger.addCondition(new VariableConstraint(Comparison.NOT_EQUALS, "obj", 1));
		// Records a PASSED LevelResult with argument 1 before BoolAction(false), while the
		// hydronaut trigger passes 0.
		trigger.addAction(new LevelResult(ObjectiveState.PASSED, 1));
		trigger.addAction(new BoolAction(false));
	}
	
	/** Event triggers: dialogs and camera pans. */
	void addUnitTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createEmptyTrigger();
		trigger.addAction(new DialogSceneAction(508, 507));
		trigger.addAction(new DialogSceneAction(600, 601));
		trigger.addAction(new CameraPan(600, 601));
		trigger.addAction(new CameraPan(382, 578));
		trigger.addAction(new ObjectiveAction(0));
		// Sets the starting value that addDefeatTriggers tests with NOT_EQUALS 1.
		trigger.addAction(new SetVarAction("obj", 0));
	}

	/** Win triggers once the objective variable is set. */
	void addCaptureTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CounterCheck(1));
		// Can match only after addHydronautTriggers has set "obj" to 1.
		trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "obj", 1));
		trigger.addAction(new BoolAction(true));
		trigger.addAction(new ObjectiveComplete(ObjectiveState.PASSED));
	}
}
