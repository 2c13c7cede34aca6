/*
 * Builds the jungle mission: Titans player 0 with a walker and three mechas faces Sapiens player 1
 * with two marines on a volcano-themed map. A trigger with no condition opens with dialogs, camera
 * pans and objective 0. When a walker attacks, a second trigger passes objective 0 and shows
 * objective 1. Player triggers on CounterCheck 1 and 0 then pass or fail objective 1, with
 * BoolAction true or false.
 */
package app.levels;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.maps.Terrain;
import game.rule.AttacksConstraint;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.ClearAction;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.Outcome;
import game.rule.ShowToastAction;
import game.rule.Trigger;

public class JungleLevel extends BaseLevel {
    private void addDefeatRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        trigger.addCondition(new CounterCheck(0));
        // Mirrors addVictoryRules on the same objective 1: failed and false instead of passed and
        // true.
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.FAILED, 1));
        trigger.addAction(new BoolAction(false));
    }

    private static HexPosition createPosition(int row, int col) {
        return HexPosition.of(row, col);
    }

    private void addBattleRules(Mission mission, WarUnit warUnit) {
        Trigger trigger = mission.getMissionState().createEmptyTrigger();
        trigger.addAction(new DialogSceneAction(500, 499));
        // The two pans reuse the pairs of the intro's closing dialog and the walker-attack dialog.
        trigger.addAction(new CameraPan(539, 538));
        trigger.addAction(new CameraPan(382, 578));
        trigger.addAction(new ObjectiveAction(0));
        trigger.addAction(new DialogSceneAction(539, 538));
    }

    private void addVictoryRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(false);
        trigger.addCondition(new CounterCheck(1));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 1));
        trigger.addAction(new BoolAction(true));
    }

    private void addSpawnRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        // Fires on an attack by a walker. Player 0's tag list is the only one that includes
        // WALKER.
        trigger.addCondition(new AttacksConstraint(UnitType.ofKind(UnitKind.WALKER)));
        trigger.addAction(new ClearAction());
        // Objective 0 is passed before objective 1 is shown, so the two never overlap.
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 0));
        trigger.addAction(new ShowToastAction(466));
        trigger.addAction(new ObjectiveAction(1));
        trigger.addAction(new DialogSceneAction(382, 578));
    }

    @Override
    public Mission createLevel(int i) {
        Mission mission = new Mission(i);
        mission.createState();
        mission.mapId = "maps/levels/jungle.level";
        mission.theme = Terrain.VOLCANO;
        mission.textIdCompletion = -1;
        mission.players[0].state = UnitRace.Titans;
        // Player 0 may field mechas, speeders and walkers; its single walker is created directly
        // below.
        mission.players[0].addTags(new UnitType.UnitKind[]{UnitKind.MECHA, UnitKind.SPEEDER, UnitKind.WALKER});
        mission.players[0].addId(createPosition(3, 1));
        // Kept as a variable and handed to addBattleRules.
        WarUnit walker = mission.players[0].createUnit(UnitType.ofKind(UnitKind.WALKER), createPosition(1, 0));
        // The three mechas are added through spawnForPlayerZero rather than createUnit.
        mission.spawnForPlayerZero(UnitType.ofKind(UnitKind.MECHA), createPosition(2, 0));
        mission.spawnForPlayerZero(UnitType.ofKind(UnitKind.MECHA), createPosition(0, 1));
        mission.spawnForPlayerZero(UnitType.ofKind(UnitKind.MECHA), createPosition(1, 1));
        mission.players[1].state = UnitRace.Sapiens;
        mission.players[1].addTags(new UnitType.UnitKind[]{UnitKind.MARINE, UnitKind.TANK});
        mission.players[1].addId(createPosition(0, 6));
        mission.spawnForPlayerOne(UnitType.ofKind(UnitKind.MARINE), createPosition(1, 7));
        mission.spawnForPlayerOne(UnitType.ofKind(UnitKind.MARINE), createPosition(1, 5));
        mission.setPlayerOneRewards(2, 2, 2);
        mission.setPlayerOneCosts(2, 2, 2);
        // Rules are registered in stage order: intro, walker attack, victory, then defeat.
        addBattleRules(mission, walker);
        addSpawnRules(mission);
        addVictoryRules(mission);
        addDefeatRules(mission);
        // Opponent race id together with the intro's dialog pair 500, 499.
        mission.setTextIds(mission.players[1].state.idOrTwo(), 500, 499);
        // setCameraView first passes -25, 0, 50 to setHumanRewards; this level then passes -50, 0,
        // 50.
        setCameraView(mission);
        mission.setHumanRewards(-50, 0, 50);
        return mission;
    }
}
