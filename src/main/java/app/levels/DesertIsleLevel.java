/*
 * Builds the desert isle mission: two Titans players on an oasis-themed map, scripted by triggers
 * that move an "Obj" variable from 0 to 2. A trigger with no condition plays the intro dialogs and
 * camera pans, sets the TELEPORT tutorial restriction and assimilates one mecha. A
 * ScriptedCondition trigger then lifts the restriction, passes objective 0, captures hex (7,1) and
 * narrows the allowed units to speeders. Building a speeder passes objective 1 and allows both
 * mechas and speeders again. Two player triggers on CounterCheck 1 and 0 then pass or fail
 * objective 2, with BoolAction true or false.
 */
package app.levels;

import app.ai.Mission;
import app.ai.Mission.Objective;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.maps.Terrain;
import game.rule.ActionAllowedUnits;
import game.rule.AssimilateAction;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.CaptureAction;
import game.rule.ClearAction;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.ScriptedCondition;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.Outcome;
import game.rule.SetTutorialRestrictionAction;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.UnitBuiltConstraint;

public class DesertIsleLevel extends BaseLevel {
    /**
     * Fires when a speeder is built. It passes objective 1, sets Obj to 2, shows a toast and
     * objective 2 with its dialog, then allows mechas and speeders.
     */
    private void addSpawnRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        UnitKind unitKind = UnitKind.SPEEDER;
        trigger.addCondition(new UnitBuiltConstraint(UnitType.ofKind(unitKind)));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 1));
        trigger.addAction(new SetVarAction("Obj", 2));
        trigger.addAction(new ShowToastAction(466));
        trigger.addAction(new ObjectiveAction(2));
        trigger.addAction(new DialogSceneAction(382, 578));
        // Reuses unitKind, so the allowed list always contains the kind whose build fired this
        // trigger.
        trigger.addAction(new ActionAllowedUnits(new UnitType.UnitKind[]{UnitKind.MECHA, unitKind}, 0));
        trigger.addAction(new ClearAction());
    }

    private static HexPosition createPosition(int row, int col) {
        return HexPosition.of(row, col);
    }

    private void addVictoryRules(Mission mission) {
        // Paired with addDefeatRules: CounterCheck 1 here and 0 there judge the same final
        // objective 2, with passed and true here, failed and false there.
        Trigger trigger = mission.getMissionState().createPlayerTrigger(false);
        trigger.addCondition(new CounterCheck(1));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 2));
        trigger.addAction(new BoolAction(true));
    }

    /**
     * warUnit is the mecha that createLevel places at (6,2), passed in so the intro assimilates
     * that exact unit.
     */
    private void addTeleportRules(Mission mission, WarUnit warUnit) {
        Trigger trigger = mission.getMissionState().createEmptyTrigger();
        trigger.addAction(new DialogSceneAction(498, 497));
        // The three pans reuse the message pairs shown later by the intro, event and speeder
        // dialogs.
        trigger.addAction(new CameraPan(590, 591));
        trigger.addAction(new CameraPan(594, 595));
        trigger.addAction(new CameraPan(382, 578));
        trigger.addAction(new SetVarAction("Obj", 0));
        trigger.addAction(new ObjectiveAction(0));
        trigger.addAction(new DialogSceneAction(590, 591));
        // The TELEPORT restriction stays in place until addEventRules sets it to NONE.
        trigger.addAction(new SetTutorialRestrictionAction(Objective.TELEPORT));
        trigger.addAction(new AssimilateAction(warUnit));
    }

    private void addDefeatRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        trigger.addCondition(new CounterCheck(0));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.FAILED, 2));
        trigger.addAction(new BoolAction(false));
    }

    private void addEventRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        trigger.addCondition(new ScriptedCondition());
        // The restriction is lifted and the trigger cleared before objective 0 is passed and
        // objective 1 shown.
        trigger.addAction(new SetTutorialRestrictionAction(Objective.NONE));
        trigger.addAction(new ClearAction());
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 0));
        trigger.addAction(new SetVarAction("Obj", 1));
        trigger.addAction(new ShowToastAction(466));
        trigger.addAction(new ObjectiveAction(1));
        trigger.addAction(new DialogSceneAction(594, 595));
        // Hex (7,1) is the one createLevel registers for player 0 with addId.
        trigger.addAction(new CaptureAction(createPosition(7, 1)));
        // Speeders become the only allowed kind until the speeder trigger widens the list.
        trigger.addAction(new ActionAllowedUnits(new UnitType.UnitKind[]{UnitKind.SPEEDER}, 0));
    }

    @Override
    public Mission createLevel(int i) {
        Mission mission = new Mission(i);
        mission.createState();
        mission.mapId = "maps/levels/desertisle.level";
        mission.theme = Terrain.OASIS;
        mission.textIdCompletion = -1;
        mission.players[0].state = UnitRace.Titans;
        mission.players[0].addTags(new UnitType.UnitKind[]{UnitKind.MECHA, UnitKind.SPEEDER});
        mission.players[0].addId(createPosition(7, 1));
        mission.players[0].createUnit(UnitType.ofKind(UnitKind.MECHA), createPosition(6, 1));
        // Kept in a variable for addTeleportRules; the mecha at (6,1) is not referenced again.
        WarUnit mecha = mission.players[0].createUnit(UnitType.ofKind(UnitKind.MECHA), createPosition(6, 2));
        mission.players[1].state = UnitRace.Titans;
        mission.players[1].addTags(new UnitType.UnitKind[]{UnitKind.MECHA});
        mission.players[1].addId(createPosition(1, 5));
        mission.players[1].createUnit(UnitType.ofKind(UnitKind.MECHA), createPosition(3, 4));
        mission.spawnForPlayerOne(UnitType.ofKind(UnitKind.MECHA), createPosition(2, 4));
        mission.spawnForPlayerOne(UnitType.ofKind(UnitKind.MECHA), createPosition(2, 5));
        mission.setPlayerOneRewards(1, 1, 1);
        mission.setPlayerOneCosts(1, 1, 3);
        // Rules are registered in stage order: intro, event, speeder, victory, then defeat.
        addTeleportRules(mission, mecha);
        addEventRules(mission);
        addSpawnRules(mission);
        addVictoryRules(mission);
        addDefeatRules(mission);
        // The opponent race's id together with the intro dialog's pair 498, 497.
        mission.setTextIds(mission.players[1].state.idOrTwo(), 498, 497);
        // setCameraView also calls setHumanRewards, with -25, 0, 50; the call below passes -75, 0,
        // 0 after it.
        setCameraView(mission);
        mission.setHumanRewards(-75, 0, 0);
        return mission;
    }
}
