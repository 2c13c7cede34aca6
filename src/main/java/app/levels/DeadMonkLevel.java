/*
 * Builds a spring-map mission between a Sapiens squad of four marines and a tank and a single
 * Titans mecha, with its progress held in the variable "Obj". The start trigger limits player 0 to
 * marines and tanks, shows the intro and sets Obj to 0. A scripted condition then moves Obj to 1
 * and makes objective 1 current. CounterCheck(1) leads to BoolAction(true) when Obj is 1 and to
 * BoolAction(false) while Obj is 0, and CounterCheck(0) leads to false at any stage.
 */
package app.levels;

import java.util.ArrayList;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.maps.Terrain;

import game.rule.ActionAllowedUnits;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.Comparison;
import game.rule.CounterCheck;
import game.rule.DelayTimer;
import game.rule.DialogSceneAction;
import game.rule.ScriptedCondition;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.Outcome;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.VariableConstraint;

public class DeadMonkLevel extends BaseLevel {

    @Override
    public Mission createLevel(int h) {
        // Uses the single-argument constructor and never assigns textIdName, textIdIntro or
        // hasBriefing itself.
        Mission mission = new Mission(h);
        mission.createState();
        mission.textIdCompletion = -1;
        mission.mapId = "maps/levels/deadmonk.level";
        mission.theme = Terrain.SPRING;
        mission.players[0].state = UnitRace.Sapiens;
        mission.players[0].tags = UnitType.DEFAULT_TAGS;
        mission.players[0].ids.add(tileAt(2, 8));
        mission.players[0].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(1, 6));
        mission.players[0].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(1, 7));
        mission.players[0].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(2, 6));
        mission.players[0].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(3, 8));
        mission.players[0].createUnit(UnitType.typeOf(UnitKind.TANK), tileAt(2, 7));
        mission.players[1].state = UnitRace.Titans;
        mission.players[1].ids.add(tileAt(8, 8));
        mission.players[1].createUnit(UnitType.typeOf(UnitKind.MECHA), tileAt(8, 6));
        // The spawn trigger below reads mission.textIdName and textIdIntro, which this class never
        // assigns, rather than the 470 and 469 passed here.
        mission.setTextIds(mission.players[1].state.idOrTwo(), 470, 469);
        ArrayList<UnitType.UnitKind> tags = new ArrayList<>();
        tags.add(UnitKind.MECHA);
        tags.add(UnitKind.SPEEDER);
        mission.players[1].tags = tags;
        // Player 1's figures are set through the player-one setters, not through setRewardsFor and
        // setCostsFor with an index.
        mission.setPlayerOneRewards(1, 1, 2);
        mission.setPlayerOneCosts(1, 1, 1);
        addSpawnTriggers(mission);
        addTimerTrigger(mission);
        addObjectiveTriggers(mission);
        addWaitTriggers(mission);
        addHideTrigger(mission);
        addFailTrigger(mission);
        setCameraView(mission);
        mission.setHumanRewards(-75, 0, 50);
        return mission;
    }

    private void addSpawnTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createEmptyTrigger();
        // The two kinds allowed for player 0 are exactly the two kinds it is given in createLevel.
        trigger.addAction(new ActionAllowedUnits(new UnitKind[]{UnitKind.MARINE, UnitKind.TANK}, 0));
        trigger.addAction(new DialogSceneAction(mission.textIdName, mission.textIdIntro));
        trigger.addAction(new CameraPan(532, 533));
        trigger.addAction(new CameraPan(382, 580));
        trigger.addAction(new ObjectiveAction(0));
        // Starts Obj at 0, the value that both the objective trigger and the fail trigger test
        // for.
        trigger.addAction(new SetVarAction("Obj", 0));
    }

    private void addObjectiveTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        trigger.addCondition(new ScriptedCondition());
        // Because the actions below set Obj to 1, this guard no longer holds once the trigger's
        // actions have run.
        trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Obj", 0));
        trigger.addAction(new ShowToastAction(466));
        trigger.addAction(new DialogSceneAction(382, 579));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 0));
        trigger.addAction(new ObjectiveAction(1));
        trigger.addAction(new SetVarAction("Obj", 1));
    }

    private void addWaitTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Obj", 1));
        // Uses the same counter check as addFailTrigger; only the Obj value decides whether true
        // (Obj is 1) or false (Obj is 0) follows.
        trigger.addCondition(new CounterCheck(1));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 1));
        trigger.addAction(new BoolAction(true));
    }

    private void addHideTrigger(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        // Has no Obj guard, so it does not depend on how far the objective has progressed.
        trigger.addCondition(new CounterCheck(0));
        trigger.addAction(new BoolAction(false));
    }

    private void addFailTrigger(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Obj", 0));
        trigger.addCondition(new CounterCheck(1));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 1));
        trigger.addAction(new BoolAction(false));
    }
    private void addTimerTrigger(Mission mission) {
        // Passes false, unlike the three other player triggers here; its dialog reuses the 532,
        // 533 pair from the start trigger's first camera pan.
        Trigger trigger = mission.getMissionState().createPlayerTrigger(false);
        trigger.addCondition(new DelayTimer(2));
        trigger.addAction(new DialogSceneAction(532, 533));
    }

    private static HexPosition tileAt(int row, int col) {
        return HexPosition.of(row, col);
    }

}
