/*
 * Builds a two-player mission on the desolate map, with four Sapiens marines and a marauder facing
 * one Khraleans underling, and registers the triggers that script its objectives. The setup
 * trigger plays the opening dialogs and camera pans, opens objective 0 and sets the mission
 * variable "obj" to 0. The marine-step trigger moves "obj" to 1 once its TwoMovesConstraint holds.
 * Three player triggers then read a counter, and the two gated on counter value 1 choose their
 * outcome by whether "obj" is still 0 or has reached 1.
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
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.Outcome.ObjectiveState;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.TwoMovesConstraint;
import game.rule.VariableConstraint;

public class DesolateLevel2 extends BaseLevel {
  private static HexPosition makePos(int i, int j) {
    return HexPosition.of(i, j);
  }

  @Override
  public Mission createLevel(int level) {
    final Mission levelState = new Mission(level);
    levelState.createState();
    levelState.mapId = "maps/levels/desolate.level";
    levelState.theme = Terrain.OASIS;
    levelState.textIdCompletion = -1;

    levelState.players[0].state = UnitRace.Sapiens;
    levelState.players[0].tags = UnitType.DEFAULT_TAGS;
    levelState.players[0].ids.add(makePos(2, 3));
    levelState.players[0].createUnit(UnitType.typeOf(UnitKind.MARINE), makePos(2, 5));
    levelState.players[0].createUnit(UnitType.typeOf(UnitKind.MARINE), makePos(3, 4));
    levelState.players[0].createUnit(UnitType.typeOf(UnitKind.MARINE), makePos(3, 3));
    levelState.players[0].createUnit(UnitType.typeOf(UnitKind.MARINE), makePos(4, 2));
    levelState.players[0].createUnit(UnitType.typeOf(UnitKind.MARAUDER), makePos(4, 4));

    levelState.players[1].state = UnitRace.Khraleans;
    final ArrayList<UnitKind> enemyTags = new ArrayList<>();
    enemyTags.add(UnitKind.UNDERLING);
    enemyTags.add(UnitKind.PINZER);
    enemyTags.add(UnitKind.SWARMER);
    levelState.players[1].tags = enemyTags;
    levelState.players[1].ids.add(makePos(8, 12));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.UNDERLING), makePos(8, 6));

    levelState.setPlayerOneRewards(2, 2, 3);
    levelState.setPlayerOneCosts(1, 1, 1);
    // The text ids 474 and 473 are the same pair that the opening DialogSceneAction in
    // addSetupObjectives shows.
    levelState.setTextIds(levelState.players[1].state.idOrTwo(), 474, 473);

    // Each helper registers one trigger on the mission state. Only addSetupObjectives sets "obj"
    // to 0, the value that addFirstCheck compares against.
    addSetupObjectives(levelState);
    addMarineStep(levelState);
    addStartCheck(levelState);
    addFirstCheck(levelState);
    addSecondCheck(levelState);

    setCameraView(levelState);
    levelState.setHumanRewards(-50, 0, 0);
    return levelState;
  }

  void addSetupObjectives(Mission levelState) {
    // Unlike every other trigger here, it is made with createEmptyTrigger and given no conditions.
    // Its actions set the allowed unit kinds, play two dialogs and two pans, and start objective
    // 0.
    Trigger tempTrigger = levelState.getMissionState().createEmptyTrigger();
    tempTrigger.addAction(new DialogSceneAction(474, 473));
    tempTrigger.addAction(new ActionAllowedUnits(new UnitKind[] {UnitKind.ENGINEER, UnitKind.MARINE,UnitKind.MARAUDER, UnitKind.TANK}, 0));
    tempTrigger.addAction(new DialogSceneAction(557, 558));
    tempTrigger.addAction(new CameraPan(557, 558));
    tempTrigger.addAction(new CameraPan(382, 578));
    tempTrigger.addAction(new ObjectiveAction(0));
    tempTrigger.addAction(new game.rule.SetVarAction("obj", 0));
  }

  void addMarineStep(Mission levelState){
    final Trigger trigger = levelState.getMissionState().createTrigger();
    // Records result 0 and opens objective 1. Setting "obj" to 1 is what moves the counter-1
    // outcome from addFirstCheck to addSecondCheck. The dialog pair 382/578 repeats the setup's
    // second camera pan.
    trigger.addCondition(new TwoMovesConstraint());
    trigger.addAction(new ShowToastAction(466));
    trigger.addAction(new LevelResult(ObjectiveState.PASSED, 0));
    trigger.addAction(new DialogSceneAction(382, 578));
    trigger.addAction(new ObjectiveAction(1));
    trigger.addAction(new game.rule.SetVarAction("obj", 1));
  }
    void addStartCheck(Mission levelState) {
    // Its only condition is CounterCheck(0), so it sets the false flag without reading "obj".
    final Trigger trigger = levelState.getMissionState().createPlayerTrigger(true);
    trigger.addCondition(new CounterCheck(0));
    trigger.addAction(new BoolAction(false));

    }
    void addFirstCheck(Mission levelState){
      final Trigger trigger = levelState.getMissionState().createPlayerTrigger(true);
      trigger.addCondition(new CounterCheck(1));
      // Matches only while "obj" is still 0, that is before the marine-step trigger's actions have
      // run. It records result 1 together with the false flag.
      trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "obj",0));
      trigger.addAction(new LevelResult(ObjectiveState.PASSED, 1));
      trigger.addAction(new BoolAction(false));
    }
  void addSecondCheck(Mission levelState){
    final Trigger trigger = levelState.getMissionState().createPlayerTrigger(true);
    trigger.addCondition(new CounterCheck(1));

    // Identical to addFirstCheck except that it needs "obj" equal to 1 and sets the flag to true.
    // For any single value of "obj", at most one of the two conditions holds.
    trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "obj",1));
    trigger.addAction(new LevelResult(ObjectiveState.PASSED, 1));
     trigger.addAction(new BoolAction(true));
  }
}
