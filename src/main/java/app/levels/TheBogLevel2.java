/*
 * Builds a two-player mission on the bog map: one Sapiens marine and three engineers face seven
 * Titans mechas. It then registers the triggers that script the objectives. The setup trigger
 * plays the opening dialogs and camera pans and starts objective 0. Three step triggers,
 * conditioned on UnitBuiltConstraint and TransformsConstraint for engineers and then on
 * MechaCondition, each record the previous result index as passed and open the next objective.
 * Counter-gated player triggers compare MECHA_II against 5 to choose between a false flag and a
 * pass with a true flag. A further ungated trigger records result 3 when that comparison is
 * exactly equal.
 */
package app.levels;

import java.util.ArrayList;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.maps.Terrain;
import game.rule.ActionAllowedUnits;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.ClearAction;
import game.rule.Comparison;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.MechaCondition;
import game.rule.ObjectiveAction;
import game.rule.Outcome.ObjectiveState;
import game.rule.SetTutorialRestrictionAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.TransformsConstraint;
import game.rule.UnitBuiltConstraint;
import game.rule.VariableCompare;

public class TheBogLevel2 extends BaseLevel {

  private static HexPosition makePos(int i, int j) {
    return HexPosition.of(i, j);
  }
   private void addInitialObjectives(Mission levelState) {
    // No conditions are added to this trigger. Besides the dialogs and pans, it sets the allowed
    // unit kinds to engineer, marine and tank. Its last pan pair, 570/571, is the one
    // addMechaFinalStep later shows as a dialog.
    final Trigger trigger = levelState.getMissionState().createEmptyTrigger();

    trigger.addAction(new ActionAllowedUnits(new UnitKind[] {UnitKind.ENGINEER, UnitKind.MARINE, UnitKind.TANK}, 0));
    trigger.addAction(new DialogSceneAction(472, 471));
    trigger.addAction(new DialogSceneAction(540, 541));
    trigger.addAction(new CameraPan(540, 541));
    trigger.addAction(new CameraPan(552, 553));
    trigger.addAction(new CameraPan(98, 556));
    trigger.addAction(new CameraPan(554, 555));
    trigger.addAction(new CameraPan(570, 571));
    trigger.addAction(new  ObjectiveAction(0));
    trigger.addAction(new game.rule.SetVarAction("obj", 0));
  }
  private void addEngineerStepOne(Mission levelState, WarUnit whichEngineer) {
    // The three step triggers share one pattern: clear, record result n, open objective n+1, and
    // set "obj" to n+1. Result indices 0, 1 and 2 therefore line up with objectives 1, 2 and 3
    // being opened.
    Trigger trigger = levelState.getMissionState().createTrigger();
    trigger.addCondition(new UnitBuiltConstraint(UnitType.typeOf(UnitKind.ENGINEER)));
    trigger.addAction(new ShowToastAction(466));
    trigger.addAction(new ClearAction());
    trigger.addAction(new LevelResult(ObjectiveState.PASSED, 0));
    trigger.addAction(new  ObjectiveAction(1));
    trigger.addAction(new game.rule.SetVarAction("obj", 1));
  }
  private void addEngineerStepTwo(Mission levelState, WarUnit whichEngineer) {
    Trigger trigger = levelState.getMissionState().createTrigger();
    // Same shape as step one, but keyed on TransformsConstraint for engineers. It records result 1
    // and moves to objective 2.
    trigger.addCondition(new TransformsConstraint(UnitType.typeOf(UnitKind.ENGINEER)));
    trigger.addAction(new ShowToastAction(466));
    trigger.addAction(new ClearAction());
    trigger.addAction(new LevelResult(ObjectiveState.PASSED, 1));
    trigger.addAction(new  ObjectiveAction(2));
    trigger.addAction(new game.rule.SetVarAction("obj", 2));
  }
  private void addEngineerStepThree(Mission levelState) {
    Trigger trigger = levelState.getMissionState().createTrigger();
    trigger.addCondition(new MechaCondition());
    trigger.addAction(new ShowToastAction(466));
    trigger.addAction(new ClearAction());
    // Only this step changes the tutorial restriction. It does so in the same trigger, before
    // result 2 is recorded and objective 3 opens.
    trigger.addAction(new  SetTutorialRestrictionAction(Mission.Objective.NONE));
    trigger.addAction(new LevelResult(ObjectiveState.PASSED, 2));
    trigger.addAction(new  ObjectiveAction(3));
    trigger.addAction(new game.rule.SetVarAction("obj", 3));
  }
  private void addTimerZeroStep(Mission levelState) {
    // Its only condition is CounterCheck(0), so it sets the false flag without looking at
    // MECHA_II.
    final Trigger trigger = levelState.getMissionState().createPlayerTrigger(true);
    trigger.addCondition(new CounterCheck(0));
    trigger.addAction(new BoolAction(false));
  }
  private void addMechaCheckStep(Mission levelState) {
    Trigger trigger = levelState.getMissionState().createPlayerTrigger(true);
    trigger.addCondition(new CounterCheck(1));
    // This trigger uses LESS_THAN and addMechaPassStep uses MORE_OR_EQUAL, with the same
    // arguments. Whenever counter 1 matches, exactly one of the two conditions holds. For example,
    // a value of 4 gives the false flag here, while 5 or 6 records result 4 with the true flag.
    trigger.addCondition(new VariableCompare(Comparison.LESS_THAN,
        UnitType.typeOf(UnitKind.MECHA_II), 5, 0));
    trigger.addAction(new BoolAction(false));
  }
  private void addMechaPassStep(Mission levelState) {
    final Trigger trigger = levelState.getMissionState().createPlayerTrigger(true);
    trigger.addCondition(new CounterCheck(1));
    trigger.addCondition(new VariableCompare(Comparison.MORE_OR_EQUAL,
        UnitType.typeOf(UnitKind.MECHA_II), 5, 0));
    trigger.addAction(new LevelResult(ObjectiveState.PASSED, 4));
    trigger.addAction(new BoolAction(true));
  }
  private void addMechaFinalStep(Mission levelState) {
    // This trigger is made with createTrigger and has no counter gate. It records result 3 and
    // opens objective 4 when the comparison equals exactly 5, a boundary that also satisfies
    // addMechaPassStep.
    Trigger trigger = levelState.getMissionState().createTrigger();
    trigger.addCondition(new VariableCompare(Comparison.EQUALS,
        UnitType.typeOf(UnitKind.MECHA_II), 5, 0));
    trigger.addAction(new LevelResult(ObjectiveState.PASSED, 3));
    trigger.addAction(new DialogSceneAction(570, 571));
    trigger.addAction(new  ObjectiveAction(4));
  }
  @Override
  public Mission createLevel(int level) {
    final Mission levelState = new Mission(level);
    levelState.createState();
    levelState.mapId = "maps/levels/thebog.level";
    levelState.theme = Terrain.SPRING;
    levelState.textIdCompletion = -1;

    levelState.players[0].state = UnitRace.Sapiens;
    levelState.players[0].tags = UnitType.DEFAULT_TAGS;

    levelState.players[0].ids.add(makePos(1, 0));
    levelState.players[0].createUnit(UnitType.typeOf(UnitKind.MARINE), makePos(5, 0));
    // eng1 and eng2 are handed to the first two engineer steps. The third engineer at (6,1) is not
    // kept in a variable.
    final WarUnit eng1 = levelState.players[0].createUnit(UnitType.typeOf(UnitKind.ENGINEER), makePos(2, 0));
    final WarUnit eng2 = levelState.players[0].createUnit(UnitType.typeOf(UnitKind.ENGINEER), makePos(4, 1));
    levelState.players[0].createUnit(UnitType.typeOf(UnitKind.ENGINEER), makePos(6, 1));

    levelState.players[1].state = UnitRace.Titans;

    // The enemy tag list holds six kinds, while all seven starting enemy units are MECHA.
    final ArrayList<UnitKind> titanTags = new ArrayList<>();
    titanTags.add(UnitKind.MECHA);

    titanTags.add(UnitKind.ECLIPSE);
    titanTags.add(UnitKind.PLASMA_TANK);
    titanTags.add(UnitKind.SPEEDER);
    titanTags.add(UnitKind.ASSIMILATOR);
    titanTags.add(UnitKind.WALKER);
    levelState.players[1].tags = titanTags;
    levelState.players[1].ids.add(makePos(8, 7));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.MECHA), makePos(2, 3));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.MECHA), makePos(7, 3));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.MECHA), makePos(2, 5));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.MECHA), makePos(7, 5));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.MECHA), makePos(4, 7));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.MECHA), makePos(4, 3));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.MECHA), makePos(4, 5));

    levelState.setPlayerOneRewards(1, 2, 6);
    levelState.setPlayerOneCosts(5, 7, 7);

    // All units exist before the triggers are registered, so eng1 and eng2 already refer to placed
    // units.
    addInitialObjectives(levelState);
    addEngineerStepOne(levelState, eng1);
    addEngineerStepTwo(levelState, eng2);
    addEngineerStepThree(levelState);
    addTimerZeroStep(levelState);
    addMechaCheckStep(levelState);
    addMechaPassStep(levelState);
    addMechaFinalStep(levelState);

    // The text ids reuse the 472/471 pair of the opening dialog.
    levelState.setTextIds(levelState.players[1].state.idOrTwo(), 472, 471);
    setCameraView(levelState);
    levelState.setHumanRewards(-75, -25, 50);
    return levelState;
  }
}
