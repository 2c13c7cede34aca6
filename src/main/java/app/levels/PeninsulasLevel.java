/*
 * Builds a winter mission in which player 0 (Titans) has three mechas and player 1 (Khraleans) has
 * a single underling and every unit kind allowed. Besides the opening dialog trigger, three player
 * triggers are registered. CounterCheck(0) and DelayTimer(40) each lead to BoolAction(false).
 * CounterCheck(1) leads to BoolAction(true) with a PASSED objective.
 */
package app.levels;

import java.util.List;

import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.ai.Mission;
import app.ai.PlayerState;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.CounterCheck;
import game.rule.DelayTimer;
import game.rule.DialogSceneAction;
import game.rule.ObjectiveAction;
import game.rule.ObjectiveComplete;
import game.rule.Outcome.ObjectiveState;
import game.rule.Trigger;
import app.maps.Terrain;

public class PeninsulasLevel extends BaseLevel {

	private static HexPosition tile(int x, int y) {
		return HexPosition.of(x, y);
	}

	@Override
	public Mission createLevel(int index) {
		Mission game = new Mission(index);
		game.createState();
		game.mapId = "maps/levels/peninsulas.level";
		game.theme = Terrain.WINTER;
		game.textIdCompletion = 511;

		PlayerState player = game.players[0];
		player.state = UnitRace.Titans;
		player.addId(tile(3, 3));
		player.createUnit(UnitType.of(UnitKind.MECHA), tile(3, 4));
		player.createUnit(UnitType.of(UnitKind.MECHA), tile(4, 4));
		player.createUnit(UnitType.of(UnitKind.MECHA), tile(4, 3));
		// ----
		player = game.players[1];
		player.state = UnitRace.Khraleans;
		// Assigns the shared ALL_KINDS list itself, so player.tags and that constant are the same
		// list object.
		List<UnitType.UnitKind> tags = UnitType.ALL_KINDS;
		player.tags = tags;
		
		player.addId(tile(12, 17));
		player.createUnit(UnitType.of(UnitKind.UNDERLING), tile(12, 16));

		// All three reward values equal the number of kinds in ALL_KINDS; if it held 20 kinds,
		// rewards would be 20, 20, 20.
		int count = tags.size();
		game.setPlayerOneRewards(count, count, count);
		game.setPlayerOneCosts(1, 1, 1);

		game.setTextIds(game.players[1].state.idOrTwo(), 510, 509);

		addRegionTriggers(game);

		addSetupTriggers(game);

		addTimerTriggers(game);

		addCompleteTriggers(game);

		setCameraView(game);
		game.setHumanRewards(-50, 0, 100);
		return game;
	}

	/** Fail triggers. */
	void addSetupTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CounterCheck(0));
		trigger.addAction(new BoolAction(false));
	}

	/** Fail triggers after a delay of 40. */
	void addTimerTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		// The delay is the only condition, so this trigger does not depend on either CounterCheck.
		trigger.addCondition(new DelayTimer(40));
		trigger.addAction(new BoolAction(false));
	}

	/** Event triggers: dialogs and camera pan. */
	void addRegionTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createEmptyTrigger();
		trigger.addAction(new DialogSceneAction(510, 509));
		trigger.addAction(new DialogSceneAction(576, 577));
		trigger.addAction(new CameraPan(576, 577));
		trigger.addAction(new ObjectiveAction(0));
	}

	/** Win triggers. */
	void addCompleteTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CounterCheck(1));
		trigger.addAction(new BoolAction(true));
		trigger.addAction(new ObjectiveComplete(ObjectiveState.PASSED));
	}
}
