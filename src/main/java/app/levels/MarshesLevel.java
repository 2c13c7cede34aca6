/*
 * Builds the marshes mission: Titans player 0, starting with one mecha, faces Sapiens player 1
 * with an engineer and a marine on a winter-themed map. The opening trigger shows dialogs and
 * pans, sets objective 0, allows only the eclipse and captures hex (5,6), which player 0
 * registers. Building an eclipse reopens all four Titan kinds, passes objective 0 and shows
 * objective 1. Player triggers on CounterCheck 1 and 0 then pass or fail objective 1.
 */
package app.levels;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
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
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.UnitBuiltConstraint;

public class MarshesLevel extends BaseLevel {
    /**
     * Fires when an eclipse is built. The allowed list reuses unitKind, so it always adds the
     * built kind to mecha, speeder and walker.
     */
    private void addReinforcementRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        UnitKind unitKind = UnitKind.ECLIPSE;
        trigger.addCondition(new UnitBuiltConstraint(UnitType.ofKind(unitKind)));
        trigger.addAction(new ActionAllowedUnits(new UnitType.UnitKind[]{UnitKind.MECHA, UnitKind.SPEEDER, UnitKind.WALKER, unitKind}, 0));
        trigger.addAction(new ClearAction());
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 0));
        trigger.addAction(new ShowToastAction(466));
        trigger.addAction(new ObjectiveAction(1));
        // Same pair 382, 587 as the intro's second camera pan.
        trigger.addAction(new DialogSceneAction(382, 587));
    }

    private static HexPosition createPosition(int row, int col) {
        return HexPosition.of(row, col);
    }

    private void addDefeatRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        trigger.addCondition(new CounterCheck(0));
        // Mirrors addVictoryRules on objective 1: failed and false instead of passed and true.
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.FAILED, 1));
        trigger.addAction(new BoolAction(false));
    }

    private void addBattleRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createEmptyTrigger();
        // This dialog pair matches the ids passed to setTextIds in createLevel.
        trigger.addAction(new DialogSceneAction(502, 501));
        trigger.addAction(new CameraPan(596, 597));
        trigger.addAction(new CameraPan(382, 587));
        trigger.addAction(new ObjectiveAction(0));
        trigger.addAction(new DialogSceneAction(596, 597));
        // Until an eclipse is built, it is the only allowed kind.
        trigger.addAction(new ActionAllowedUnits(new UnitType.UnitKind[]{UnitKind.ECLIPSE}, 0));
        // Hex (5,6) is the one createLevel registers for player 0 with addId.
        trigger.addAction(new CaptureAction(createPosition(5, 6)));
    }

    private void addVictoryRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(false);
        trigger.addCondition(new CounterCheck(1));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 1));
        trigger.addAction(new BoolAction(true));
    }

    @Override
    public Mission createLevel(int i) {
        Mission mission = new Mission(i);
        mission.createState();
        mission.mapId = "maps/levels/marshes.level";
        mission.theme = Terrain.WINTER;
        mission.textIdCompletion = -1;
        mission.players[0].state = UnitRace.Titans;
        // Player 0 lists all four kinds that the eclipse trigger later allows.
        mission.players[0].addTags(new UnitType.UnitKind[]{UnitKind.MECHA, UnitKind.SPEEDER, UnitKind.WALKER, UnitKind.ECLIPSE});
        mission.players[0].addId(createPosition(5, 6));
        // Player 0 starts with a single mecha, added through spawnForPlayerZero.
        mission.spawnForPlayerZero(UnitType.ofKind(UnitKind.MECHA), createPosition(4, 8));
        mission.players[1].state = UnitRace.Sapiens;
        mission.players[1].addTags(new UnitType.UnitKind[]{UnitKind.MARINE, UnitKind.ENGINEER, UnitKind.HELICOPTER});
        mission.players[1].addId(createPosition(5, 4));
        mission.spawnForPlayerOne(UnitType.ofKind(UnitKind.ENGINEER), createPosition(5, 3));
        mission.spawnForPlayerOne(UnitType.ofKind(UnitKind.MARINE), createPosition(6, 2));
        mission.setPlayerOneRewards(3, 3, 3);
        mission.setPlayerOneCosts(2, 2, 2);
        // Rules are registered in stage order: intro, eclipse build, victory, then defeat.
        addBattleRules(mission);
        addReinforcementRules(mission);
        addVictoryRules(mission);
        addDefeatRules(mission);
        mission.setTextIds(mission.players[1].state.idOrTwo(), 502, 501);
        // setCameraView first passes -25, 0, 50 to setHumanRewards; this level then passes -50, 0,
        // 50.
        setCameraView(mission);
        mission.setHumanRewards(-50, 0, 50);
        return mission;
    }
}
