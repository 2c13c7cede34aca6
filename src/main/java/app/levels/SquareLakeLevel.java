/*
 * Builds a Mars mission in which player 0 (Khraleans) starts with three underlings and two wyrms
 * and player 1 (Sapiens) starts with a marine and a destroyer. "obj" is set to 0 by the opening
 * trigger and to 1 by the trigger for a built leviathan. The two CounterCheck(1) triggers split on
 * that variable: not 1 gives BoolAction(false), and equals 1 gives BoolAction(true) with a PASSED
 * objective. CounterCheck(0) alone also leads to BoolAction(false).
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
import game.rule.CameraPan;
import game.rule.Comparison;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.ObjectiveAction;
import game.rule.ObjectiveComplete;
import game.rule.Outcome.ObjectiveState;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.UnitBuiltConstraint;
import game.rule.VariableConstraint;
import game.rule.LevelResult;
import app.maps.Terrain;

public class SquareLakeLevel extends BaseLevel {

	private static HexPosition tile(int x, int y) {
		return HexPosition.of(x, y);
	}

	@Override
	public Mission createLevel(int index) {
		Mission game = new Mission(index);
		game.createState();
		game.mapId = "maps/levels/squarelake.level";
		game.theme = Terrain.MARS;
		game.textIdCompletion = -1;

		PlayerState player = game.players[0];
		player.state = UnitRace.Khraleans;
		player.ids.add(tile(4, 4));
		player.ids.add(tile(3, 5));
		player.createUnit(UnitType.of(UnitKind.UNDERLING), tile(4, 6));
		player.createUnit(UnitType.of(UnitKind.UNDERLING), tile(4, 5));
		player.createUnit(UnitType.of(UnitKind.UNDERLING), tile(5, 4));
		player.createUnit(UnitType.of(UnitKind.WYRM), tile(3, 6));
		player.createUnit(UnitType.of(UnitKind.WYRM), tile(4, 3));
		// ----
		player = game.players[1];
		player.state = UnitRace.Sapiens;
		List<UnitType.UnitKind> tags = new ArrayList<>();
		tags.add(UnitKind.MARINE);
		tags.add(UnitKind.ENGINEER);
		tags.add(UnitKind.DESTROYER);
		tags.add(UnitKind.HELICOPTER);
		tags.add(UnitKind.BATTERY);
		player.tags = tags;
		
		player.ids.add(tile(14, 15));
		player.ids.add(tile(14, 16));
		player.createUnit(UnitType.of(UnitKind.MARINE), tile(13, 15));
		player.createUnit(UnitType.of(UnitKind.DESTROYER), tile(12, 14));

		// Literal reward and cost values; the tag list above does not change them.
		game.setPlayerOneRewards(3, 4, 5);
		game.setPlayerOneCosts(2, 2, 2);

		game.setTextIds(game.players[1].state.idOrTwo(), 491, 490);
		
		addAttackTriggers(game);

		addMessageTriggers(game);

		addSetupTriggers(game);

		addWinTriggers(game);

		addCompleteTriggers(game);

		setCameraView(game);
		game.setHumanRewards(-50, 0, 25);
		return game;
	}

	/** Triggers when a leviathan is built. */
	void addMessageTriggers(Mission game) {
		// A general trigger whose only condition is that a leviathan is built. Its toast, dialog,
		// result and objective actions run before "obj" becomes 1.
		Trigger trigger = game.getMissionState().createTrigger();
		trigger.addCondition(new UnitBuiltConstraint(UnitType.of(UnitKind.LEVIATHAN)));
		trigger.addAction(new ShowToastAction(466));
		trigger.addAction(new DialogSceneAction(382, 586));
		trigger.addAction(new LevelResult(ObjectiveState.PASSED, 0));
		trigger.addAction(new ObjectiveAction(1));
		trigger.addAction(new SetVarAction("obj", 1));
	}

	/** Fail triggers. */
	void addSetupTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CounterCheck(0));
		trigger.addAction(new BoolAction(false));
	}

	/** Fail triggers while the objective variable is not set. */
	void addWinTriggers(Mission game) {
		// Ends in BoolAction(false) like addSetupTriggers, but only while "obj" is not 1, that is,
		// before the leviathan trigger has fired.
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CounterCheck(1));
		trigger.addCondition(new VariableConstraint(Comparison.NOT_EQUALS, "obj", 1));
		trigger.addAction(new BoolAction(false));
	}

	/** Event triggers: dialogs and camera pans. */
	void addAttackTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createEmptyTrigger();
		trigger.addAction(new DialogSceneAction(491, 490));
		trigger.addAction(new DialogSceneAction(546, 547));
		trigger.addAction(new CameraPan(546, 547));
		trigger.addAction(new CameraPan(382, 586));
		trigger.addAction(new ObjectiveAction(0));
		// Sets the starting value that the NOT_EQUALS 1 check in addWinTriggers relies on.
		trigger.addAction(new SetVarAction("obj", 0));
	}

	/** Win triggers once the objective variable is set. */
	void addCompleteTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CounterCheck(1));
		// Can match only after addMessageTriggers has set "obj" to 1.
		trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "obj", 1));
		trigger.addAction(new BoolAction(true));
		trigger.addAction(new ObjectiveComplete(ObjectiveState.PASSED));
	}
}
