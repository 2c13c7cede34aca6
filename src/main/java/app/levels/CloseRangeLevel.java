/*
 * Sets up a Mars mission in which player 0 (Khraleans) starts with two underlings and player 1
 * (Titans) starts with two mechas and has four allowed unit kinds. Three triggers are then
 * registered. The empty trigger plays two dialog scenes, pans the camera and sets objective 0. The
 * two player triggers differ only in the CounterCheck side: 0 leads to BoolAction(false), and 1
 * leads to BoolAction(true) plus a PASSED objective.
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
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.ObjectiveAction;
import game.rule.ObjectiveComplete;
import game.rule.Outcome.ObjectiveState;
import game.rule.Trigger;
import app.maps.Terrain;

public class CloseRangeLevel extends BaseLevel {

	private static HexPosition tile(int x, int y) {
		return HexPosition.of(x, y);
	}

	@Override
	public Mission createLevel(int index) {
		// createState runs before every getMissionState call in the helpers.
		Mission game = new Mission(index);
		game.createState();
		game.mapId = "maps/levels/closerange.level";
		game.theme = Terrain.MARS;
		game.textIdCompletion = 496;

		PlayerState player = game.players[0];
		player.state = UnitRace.Khraleans;
		player.ids.add(tile(1, 0));
		player.createUnit(UnitType.of(UnitKind.UNDERLING), tile(1, 1));
		player.createUnit(UnitType.of(UnitKind.UNDERLING), tile(2, 0));
		// ----
		player = game.players[1];
		player.state = UnitRace.Titans;
		List<UnitType.UnitKind> tags = new ArrayList<>();
		tags.add(UnitKind.MECHA);
		tags.add(UnitKind.SPEEDER);
		tags.add(UnitKind.PLASMA_TANK);
		tags.add(UnitKind.ECLIPSE);
		player.tags = tags;
		
		player.ids.add(tile(7, 6));
		player.createUnit(UnitType.of(UnitKind.MECHA), tile(6, 5));
		player.createUnit(UnitType.of(UnitKind.MECHA), tile(6, 6));

		game.setPlayerOneRewards(2, 3, 4);
		game.setPlayerOneCosts(2, 2, 2);

		// Ids 493 and 492 are the same pair the first dialog scene in addRegionTriggers plays.
		game.setTextIds(game.players[1].state.idOrTwo(), 493, 492);

		addRegionTriggers(game);

		addSetupTriggers(game);

		addCompleteTriggers(game);

		setCameraView(game);
		game.setHumanRewards(-50, 0, 100);
		return game;
	}

	/** Fail triggers. */
	void addSetupTriggers(Mission game) {
		// Has the same shape as addCompleteTriggers except for the CounterCheck side and the
		// boolean passed to BoolAction.
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CounterCheck(0));
		trigger.addAction(new BoolAction(false));
	}

	/** Event triggers: dialogs and camera pan. */
	void addRegionTriggers(Mission game) {
		Trigger trigger = game.getMissionState().createEmptyTrigger();
		// Scenes are added in order, 493/492 and then 382/578; the camera pan reuses the second
		// pair.
		trigger.addAction(new DialogSceneAction(493, 492));
		trigger.addAction(new DialogSceneAction(382, 578));
		trigger.addAction(new CameraPan(382, 578));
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
