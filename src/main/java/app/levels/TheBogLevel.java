/*
 * Builds the bog mission with both players as Khraleans on a volcano-themed map: player 0 gets the
 * default kinds, two underlings and a swarmer, and player 1 gets three underlings and a pinzer.
 * createLevel registers a trigger with no condition, then three staged triggers that each pass one
 * objective, hand out the next and change the allowed units or the tutorial restriction. Three
 * player triggers follow. The intro and pinzer stages each assimilate a unit created in
 * createLevel, passed in as WarUnit arguments. The player triggers use CounterCheck 1 and 0 to set
 * BoolAction true or false, and one CounterCheck 1 trigger also marks the objective complete as
 * passed.
 */
package app.levels;

import java.util.ArrayList;

import app.ai.Mission;
import app.ai.Mission.Objective;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.maps.Terrain;
import game.rule.ActionAllowedUnits;
import game.rule.RandomCondition;
import game.rule.AssimilateAction;
import game.rule.AttacksConstraint;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.CaptureAction;
import game.rule.ClearAction;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.ObjectiveComplete;
import game.rule.Outcome;
import game.rule.SetTutorialRestrictionAction;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.UnitBuiltConstraint;

/**
 * Four stages set "obj" from 0 to 3: setup, the RandomCondition event, a PINZER built, then a
 * SWARMER attack. LevelResult passes objectives 0, 1 and 2 in step with them.
 */
public class TheBogLevel extends BaseLevel {
    private static HexPosition createPosition(int row, int col) {
        return HexPosition.of(row, col);
    }

    @Override
    public Mission createLevel(int i) {
        Mission mission = new Mission(i);
        mission.createState();
        mission.mapId = "maps/levels/thebog.level";
        mission.theme = Terrain.VOLCANO;
        mission.textIdCompletion = -1;
        mission.players[0].state = UnitRace.Khraleans;
        // Player 0 is assigned the DEFAULT_KINDS list as is, while player 1 gets a list built
        // here.
        mission.players[0].tags = UnitType.DEFAULT_KINDS;
        // Added straight to ids rather than through addId; the event stage later captures this hex
        // (1,0).
        mission.players[0].ids.add(createPosition(1, 0));
        // The first underling goes to addBuriedRules for assimilation; the one at (5,0) is not
        // referenced again.
        WarUnit underling = mission.players[0].createUnit(UnitType.ofKind(UnitKind.UNDERLING), createPosition(3, 0));
        mission.players[0].createUnit(UnitType.ofKind(UnitKind.UNDERLING), createPosition(5, 0));
        // The swarmer goes to addPinzerRules for assimilation, and an attack by a swarmer fires
        // addAmbushRules.
        WarUnit swarmer = mission.players[0].createUnit(UnitType.ofKind(UnitKind.SWARMER), createPosition(2, 0));
        mission.players[1].state = UnitRace.Khraleans;
        ArrayList<UnitKind> kinds = new ArrayList<>();
        kinds.add(UnitKind.UNDERLING);
        kinds.add(UnitKind.PINZER);
        kinds.add(UnitKind.WYRM);
        mission.players[1].tags = kinds;
        mission.players[1].ids.add(createPosition(8, 7));
        mission.players[1].createUnit(UnitType.ofKind(UnitKind.UNDERLING), createPosition(2, 5));
        mission.players[1].createUnit(UnitType.ofKind(UnitKind.UNDERLING), createPosition(4, 7));
        mission.players[1].createUnit(UnitType.ofKind(UnitKind.UNDERLING), createPosition(6, 7));
        mission.players[1].createUnit(UnitType.ofKind(UnitKind.PINZER), createPosition(7, 7));
        mission.setPlayerOneRewards(1, 2, 3);
        mission.setPlayerOneCosts(4, 4, 4);
        // Called before any rule is added here. Its pair 483, 482 is the intro's first dialog.
        mission.setTextIds(mission.players[1].state.idOrTwo(), 483, 482);
        addBuriedRules(mission, underling);
        addEventRules(mission);
        addPinzerRules(mission, swarmer);
        addAmbushRules(mission);
        // CounterCheck 0 sets false. Both addInfoTriggers and addEndRules check CounterCheck 1 and
        // set true; only addEndRules also marks the objective complete.
        addDefeatTriggers(mission);
        addInfoTriggers(mission);
        addEndRules(mission);
        setCameraView(mission);
        // setCameraView first passes -25, 0, 50 to setHumanRewards; this level then passes -75,
        // -25, 25.
        mission.setHumanRewards(-75, -25, 25);
        return mission;
    }

    /**
     * Last stage, fired by a swarmer attack. It passes objective 2, lifts the ATTACK restriction
     * and shows no further objective.
     */
    void addAmbushRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        trigger.addCondition(new AttacksConstraint(UnitType.ofKind(UnitKind.SWARMER)));
        trigger.addAction(new ShowToastAction(466));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 2));
        trigger.addAction(new DialogSceneAction(382, 582));
        trigger.addAction(new ClearAction());
        trigger.addAction(new SetTutorialRestrictionAction(Objective.NONE));
        trigger.addAction(new SetVarAction("obj", 3));
    }

    /**
     * Third stage, fired by a pinzer build. It assimilates the swarmer, shows objective 2, allows
     * underlings, pinzers and swarmers, and sets the ATTACK restriction that the ambush stage
     * lifts.
     */
    void addPinzerRules(Mission mission, WarUnit warUnit) {
        Trigger trigger = mission.getMissionState().createTrigger();
        UnitKind unitKind = UnitKind.PINZER;
        trigger.addCondition(new UnitBuiltConstraint(UnitType.ofKind(unitKind)));
        trigger.addAction(new ShowToastAction(466));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 1));
        trigger.addAction(new DialogSceneAction(535, 534));
        trigger.addAction(new ClearAction());
        trigger.addAction(new AssimilateAction(warUnit));
        trigger.addAction(new ObjectiveAction(2));
        trigger.addAction(new ActionAllowedUnits(new UnitType.UnitKind[]{UnitKind.UNDERLING, unitKind, UnitKind.SWARMER}, 0));
        trigger.addAction(new SetTutorialRestrictionAction(Objective.ATTACK));
        trigger.addAction(new SetVarAction("obj", 2));
    }

    /**
     * Second stage, gated by a RandomCondition with no arguments. It passes objective 0, lifts the
     * BURY restriction, captures player 0's hex (1,0) and shows objective 1.
     */
    void addEventRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        trigger.addCondition(new RandomCondition());
        trigger.addAction(new ShowToastAction(466));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 0));
        trigger.addAction(new DialogSceneAction(542, 543));
        trigger.addAction(new SetTutorialRestrictionAction(Objective.NONE));
        trigger.addAction(new ClearAction());
        trigger.addAction(new CaptureAction(createPosition(1, 0)));
        trigger.addAction(new ObjectiveAction(1));
        trigger.addAction(new SetVarAction("obj", 1));
    }

    void addInfoTriggers(Mission mission) {
        // Same condition and first action as addEndRules, but without ObjectiveComplete.
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        trigger.addCondition(new CounterCheck(1));
        trigger.addAction(new BoolAction(true));
    }

    void addDefeatTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        trigger.addCondition(new CounterCheck(0));
        trigger.addAction(new BoolAction(false));
    }

    void addEndRules(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        trigger.addCondition(new CounterCheck(1));
        trigger.addAction(new BoolAction(true));
        trigger.addAction(new ObjectiveComplete(Outcome.ObjectiveState.PASSED));
    }

    /**
     * Opening trigger with no condition. It shows two dialogs, sets the BURY restriction and
     * assimilates the first underling. It then pans through the dialog pairs of every later stage,
     * shows objective 0 and makes the pinzer the only allowed kind.
     */
    void addBuriedRules(Mission mission, WarUnit warUnit) {
        Trigger trigger = mission.getMissionState().createEmptyTrigger();
        trigger.addAction(new DialogSceneAction(483, 482));
        trigger.addAction(new DialogSceneAction(550, 551));
        trigger.addAction(new SetTutorialRestrictionAction(Objective.BURY));
        trigger.addAction(new AssimilateAction(warUnit));
        trigger.addAction(new CameraPan(550, 551));
        trigger.addAction(new CameraPan(542, 543));
        trigger.addAction(new CameraPan(535, 534));
        trigger.addAction(new CameraPan(382, 582));
        trigger.addAction(new ObjectiveAction(0));
        trigger.addAction(new SetVarAction("obj", 0));
        trigger.addAction(new ActionAllowedUnits(new UnitType.UnitKind[]{UnitKind.PINZER}, 0));
    }
}
