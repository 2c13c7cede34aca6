/*
 * Builds the tutorial mission: a Sapiens tank and marines, some with preset values, face Khraleans
 * pinzers and underlings, and a set of triggers reacts to selections, moves and attacks. Progress
 * lives in mission variables. "Obj" tracks the current objective: 0 after setup, 1 after the tank
 * moves and 2 after it attacks. Per-step flags such as "TankSelectedStep" start at 0 in the setup
 * trigger and are set to 1 by the trigger they gate, which closes that trigger's own condition.
 * The fixed HexPosition fields tie where createLevel places units to the hexes that the select,
 * move, capture and on-hex triggers watch.
 */
package app.levels;

import action.Action;
import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.maps.Terrain;
import game.rule.AssimilateAction;
import game.rule.AttacksConstraint;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.CaptureAction;
import game.rule.ClearAction;
import game.rule.Comparison;
import game.rule.DialogSceneAction;
import game.rule.Message;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.Outcome.ObjectiveState;
import game.rule.SelectCondition;
import game.rule.ShowToastForTimeAction;
import game.rule.Trigger;
import game.rule.UnitMovedCondition;
import game.rule.UnitOnHexConstraint;
import game.rule.UnitPerformedActionConstraint;
import game.rule.UnitsWithMovesConstraint;
import game.rule.VariableCompare;

public class TutorialLevel extends BaseLevel {
  /**
   * These are passed as the last argument of VariableCompare and UnitOnHexConstraint. oneValue
   * goes with the pinzer hex check and the intro and second steps. zeroValue goes with the marine
   * hex checks and the blocked step.
   */
  int zeroValue = 0;
  int oneValue = 1;

  /**
   * tankPos, marine1Pos, marine2Pos and pinzerPos are both where createLevel places those units
   * and the hexes the triggers select, capture or check. tankTargetPos is the same hex (5,4) that
   * addPinzerSteps builds inline with makePos(5, 4), so changing one without the other separates
   * the two steps.
   */
  HexPosition tankPos = HexPosition.of(4, 3);
  HexPosition tankTargetPos = HexPosition.of(5, 4);
  HexPosition marine2Pos = HexPosition.of(4, 5);
  HexPosition marine1Pos = HexPosition.of(7, 5);
  HexPosition pinzerPos = HexPosition.of(6, 4);

  /**
   * Unlike addSecondSteps, this is created with createTrigger() rather than createPlayerTrigger(true) and
   * shows a toast before recording the result.
   */
  private void addIntroSteps(Mission levelState) {
    Trigger trigger = levelState.getMissionState().createTrigger();
    trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, oneValue));
    trigger.addAction(
        new ShowToastForTimeAction(
            getLocalizedString(466)
                + "\n"
                + getLocalizedString(1648),
            3000));
    // The condition, result index 2 and true flag are shared with addSecondSteps.
    trigger.addAction(new LevelResult(ObjectiveState.PASSED, 2));
    trigger.addAction(new BoolAction(true));
  }

  private void addSecondSteps(Mission levelState) {
    Trigger trigger = levelState.getMissionState().createPlayerTrigger(true);
    trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, oneValue));
    trigger.addAction(new LevelResult(ObjectiveState.PASSED, 2));
    trigger.addAction(new BoolAction(true));
  }

  private void addAttackSteps(Mission levelState) {
    Trigger trigger = levelState.getMissionState().createTrigger();
    // Shows hint 1647 whenever UnitsWithMovesConstraint with EQUALS 0 holds. No variable gates
    // this trigger and it sets none.
    trigger.addCondition(new UnitsWithMovesConstraint(Comparison.EQUALS, 0));
    trigger.addAction(new ShowToastForTimeAction(1647, 3000));
  }

  private static HexPosition makePos(int i, int j) {
    return HexPosition.of(i, j);
  }

  private void addBlockedSteps(Mission levelState) {
    Trigger trigger = levelState.getMissionState().createPlayerTrigger(true);
    // Mirrors addSecondSteps with zeroValue in place of oneValue, but records no result and sets
    // only the false flag.
    trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, zeroValue));
    trigger.addAction(new BoolAction(false));
  }

  private void addMarine1AttackSteps(Mission levelState) {
    Trigger trigger = levelState.getMissionState().createTrigger();
    trigger.addCondition(new AttacksConstraint(UnitType.typeOf(UnitKind.MARINE)));
    // Gated on "Marine1Attacked" being 0 and then sets it to 1, so once its actions run its own
    // gate no longer holds. It also needs a unit check on marine2Pos, the hex it then captures.
    trigger.addCondition(
        new game.rule.VariableConstraint(Comparison.EQUALS, "Marine1Attacked", 0));
    trigger.addCondition(new UnitOnHexConstraint(marine2Pos, zeroValue));
    trigger.addAction(new ClearAction());
    trigger.addAction(new CaptureAction(marine2Pos));
    trigger.addAction(new game.rule.SetVarAction("Marine1Attacked", 1));
  }

  private void addSelectionSteps(Mission levelState, WarUnit tank) {
    // This setup trigger has no conditions. After the intro dialog and pans, it runs
    // AssimilateAction on the tank passed in from createLevel and captures tankPos. It then zeroes
    // "Obj" and every step flag that later triggers compare against.
    Trigger trigger = levelState.getMissionState().createEmptyTrigger();

    trigger.addAction(new DialogSceneAction(468, 467));
    trigger.addAction(new CameraPan(520, 521));
    trigger.addAction(new CameraPan(524, 523));
    trigger.addAction(new CameraPan(getLocalizedString(1599), ""));

    trigger.addAction(new AssimilateAction(tank));
    trigger.addAction(new CaptureAction(tankPos));

    trigger.addAction(new ObjectiveAction(0));
    trigger.addAction(new game.rule.SetVarAction("Obj", 0));
    trigger.addAction(new game.rule.SetVarAction("TankSelectedStep", 0));
    trigger.addAction(new game.rule.SetVarAction("TankMovedStep", 0));
    trigger.addAction(new game.rule.SetVarAction("TankAttackedStep", 0));

    trigger.addAction(new game.rule.SetVarAction("Marine1Selected", 0));
    trigger.addAction(new game.rule.SetVarAction("Marine1Attacked", 0));
    trigger.addAction(new game.rule.SetVarAction("Marine2Selected", 0));
    trigger.addAction(new game.rule.SetVarAction("Marine2Attacked", 0));
    trigger.addAction(
        new game.rule.ShowToastForTimeAction(getLocalizedString(1643), 3000));
  }

  private void addTankAttackSteps(Mission levelState) {
    Trigger trigger = levelState.getMissionState().createTrigger();
    // Needs "Obj" at 1, so it can match only after addTankMovedSteps has run. A tank attack before
    // any tank move therefore does not count here. It then records result 1, opens objective 2,
    // sets "Obj" to 2 and raises its own flag. The dialog title and body both begin with string
    // 519.
    trigger.addCondition(new AttacksConstraint(UnitType.typeOf(UnitKind.TANK)));
    trigger.addCondition(
        new game.rule.VariableConstraint(Comparison.EQUALS, "Obj", 1)); // = 1, not 2
    trigger.addCondition(
        new game.rule.VariableConstraint(Comparison.EQUALS, "TankAttackedStep", 0));
    trigger.addAction(new ClearAction());
    trigger.addAction(
        new DialogSceneAction(
            getLocalizedString(519), getLocalizedString(519) + ":\n\n" + getLocalizedString(1599)));
    trigger.addAction(new Message(Message.Style.INFO_BUTTON));
    trigger.addAction(new game.rule.ShowToastForTimeAction(getLocalizedString(1646), 3000));

    trigger.addAction(new LevelResult(ObjectiveState.PASSED, 1));
    trigger.addAction(new ObjectiveAction(2));
    trigger.addAction(new game.rule.SetVarAction("Obj", 2));
    trigger.addAction(new game.rule.SetVarAction("TankAttackedStep", 1));
  }

  private void addTankNearMarineSteps(Mission levelState) {
    Trigger trigger = levelState.getMissionState().createTrigger();
    // Shares the "Obj" equals 1 gate with addTankAttackSteps, which sets "Obj" to 2. Once that
    // trigger's actions have run, this gate no longer holds. This trigger has no flag of its own
    // and captures marine1Pos.
    trigger.addCondition(new AttacksConstraint(UnitType.typeOf(UnitKind.TANK)));
    trigger.addCondition(
        new UnitOnHexConstraint(UnitType.typeOf(UnitKind.MARINE), marine1Pos, zeroValue));
    trigger.addCondition(
        new game.rule.VariableConstraint(Comparison.EQUALS, "Obj", 1)); // = 1, not 2
    trigger.addAction(new ClearAction());
    trigger.addAction(new CaptureAction(marine1Pos));
  }

  private void addTankMovedSteps(Mission levelState, WarUnit tank) {
    Trigger trigger = levelState.getMissionState().createTrigger();
    // Records result 0, opens objective 1 and sets "Obj" to 1, which is the value both tank-attack
    // triggers require. TankMovedStep closes this trigger's gate afterwards.
    trigger.addCondition(new UnitMovedCondition(UnitType.typeOf(UnitKind.TANK)));
    trigger.addCondition(new game.rule.VariableConstraint(Comparison.EQUALS, "TankMovedStep", 0));
    trigger.addAction(new LevelResult(ObjectiveState.PASSED, 0));
    trigger.addAction(new ObjectiveAction(1));
    trigger.addAction(new game.rule.SetVarAction("Obj", 1));
    trigger.addAction(new game.rule.SetVarAction("TankMovedStep", 1));
  }

  private void addMarine1MovedSteps(Mission levelState) {
    Trigger trigger = levelState.getMissionState().createTrigger();
    // The first position is fixed to marine1Pos and the second is HexPosition.NONE. addPinzerSteps
    // uses the reverse, passing NONE first and a fixed hex second.
    trigger.addCondition(
        new UnitPerformedActionConstraint(
            UnitType.typeOf(UnitKind.MARINE), Action.ActionType.MOVE.ordinal(), marine1Pos, HexPosition.NONE));
    trigger.addAction(new ClearAction());
    trigger.addAction(new game.rule.SetVarAction("Marine1Moved", 1));
  }

  private void addMarine2MovedSteps(Mission levelState) {
    Trigger trigger = levelState.getMissionState().createTrigger();
    trigger.addCondition(
        new UnitPerformedActionConstraint(
            UnitType.typeOf(UnitKind.MARINE), Action.ActionType.MOVE.ordinal(), marine2Pos, HexPosition.NONE));
    trigger.addAction(new ClearAction());
    trigger.addAction(new game.rule.SetVarAction("Marine2Moved", 1));
  }

  private void addPinzerSteps(Mission levelState) {
    Trigger trigger = levelState.getMissionState().createTrigger();
    // Combines a tank MOVE constraint whose second position is (5,4), the tankTargetPos hex, with
    // a pinzer check on pinzerPos using oneValue. It then shows hint 1645 and captures the
    // pinzer's hex.
    trigger.addCondition(
        new UnitPerformedActionConstraint(
            UnitType.typeOf(UnitKind.TANK), Action.ActionType.MOVE.ordinal(), HexPosition.NONE, makePos(5, 4)));
    trigger.addCondition(new UnitOnHexConstraint(UnitType.typeOf(UnitKind.PINZER), pinzerPos, oneValue));

    trigger.addAction(new ShowToastForTimeAction(1645, 3000));
    trigger.addAction(new ClearAction());
    trigger.addAction(new CaptureAction(pinzerPos));
  }

  private void addPlaceholderStep(Mission levelState) {}

  private void addTankSelectedStep(Mission mission) {
    Trigger trigger = mission.getMissionState().createTrigger();
    // Reacts to selection at tankPos while "TankSelectedStep" is 0. It captures tankTargetPos, the
    // hex that the pinzer step's tank-move constraint names, then sets the flag so this gate no
    // longer holds.
    trigger.addCondition(new SelectCondition(tankPos));
    trigger.addCondition(
        new game.rule.VariableConstraint(Comparison.EQUALS, "TankSelectedStep", 0));
    trigger.addAction(new ShowToastForTimeAction(1644, 3000));
    trigger.addAction(new ClearAction());
    trigger.addAction(new CaptureAction(tankTargetPos));
    trigger.addAction(new game.rule.SetVarAction("TankSelectedStep", 1));
  }

  private void addMarine1SelectedStep(Mission mission) {
    Trigger trigger = mission.getMissionState().createTrigger();
    // Unlike addTankSelectedStep, neither marine selection trigger has a variable in its
    // conditions.
    trigger.addCondition(new SelectCondition(marine1Pos));
    trigger.addAction(new ClearAction());
    trigger.addAction(new game.rule.SetVarAction("Marine1Selected", 1));
  }

  private void addMarine2SelectedStep(Mission mission) {
    Trigger trigger = mission.getMissionState().createTrigger();
    trigger.addCondition(new SelectCondition(marine2Pos));
    trigger.addAction(new ClearAction());
    trigger.addAction(new game.rule.SetVarAction("Marine2Selected", 1));
  }

  @Override
  public Mission createLevel(int level) {
    final Mission levelState = new Mission(level);

    levelState.createState();
    levelState.textIdCompletion = -1;
    levelState.hasBriefing = true;

    levelState.mapId = "maps/new/tutorial_v2.map";
    levelState.theme = Terrain.SPRING;

    levelState.players[0].state = UnitRace.Sapiens;
    levelState.players[0].addTags(new UnitKind[] {UnitKind.MARINE, UnitKind.TANK});
    // The tank is kept so it can be passed to the setup trigger's AssimilateAction and to
    // addTankMovedSteps.
    final WarUnit tank =
        levelState.players[0].createUnitWithValues(
            UnitType.typeOf(UnitKind.TANK), tankPos, 12, (short) 3);
    levelState.players[0].createUnitWithValues(
        UnitType.typeOf(UnitKind.MARINE), marine1Pos, 11, (short) 2);
    levelState.players[0].createUnitWithValues(
        UnitType.typeOf(UnitKind.MARINE), marine2Pos, 11, (short) 2);
    levelState.players[0].createUnit(UnitType.typeOf(UnitKind.MARINE), makePos(5, 2));
    levelState.players[0].createUnit(UnitType.typeOf(UnitKind.MARINE), makePos(7, 2));
    levelState.setCostsFor(0, 3, 3, 5);

    levelState.players[1].state = UnitRace.Khraleans;
    levelState.players[1].addTags(new UnitKind[] {UnitKind.UNDERLING});
    // This pinzer is placed on pinzerPos, the hex that addPinzerSteps checks with
    // UnitOnHexConstraint. The other enemy units use createUnit defaults.
    levelState.players[1].createUnitWithValues(
        UnitType.typeOf(UnitKind.PINZER), pinzerPos, 3, (short) 1);
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.UNDERLING), makePos(6, 6));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.UNDERLING), makePos(8, 8));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.UNDERLING), makePos(4, 8));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.PINZER), makePos(6, 8));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.UNDERLING), makePos(5, 10));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.UNDERLING), makePos(7, 10));
    levelState.players[1].createUnit(UnitType.typeOf(UnitKind.PINZER), makePos(7, 9));
    levelState.setPlayerOneRewards(1, 1, 1);
    levelState.setPlayerOneCosts(4, 5, 8);

    // Registration order here is not play order. The move-then-attack sequence comes from the
    // "Obj" conditions: addTankAttackSteps is listed right after the move step, but it cannot
    // match until "Obj" is 1.
    addSelectionSteps(levelState, tank);
    addPlaceholderStep(levelState);
    addTankMovedSteps(levelState, tank);
    addTankAttackSteps(levelState);
    addTankNearMarineSteps(levelState);
    addTankSelectedStep(levelState);
    addMarine1SelectedStep(levelState);
    addMarine2SelectedStep(levelState);
    addPinzerSteps(levelState);
    addMarine1AttackSteps(levelState);
    addMarine1MovedSteps(levelState);
    addMarine2MovedSteps(levelState);
    addAttackSteps(levelState);
    addSecondSteps(levelState);
    addIntroSteps(levelState);
    addBlockedSteps(levelState);

    // The text ids reuse the 468/467 pair of the opening dialog in addSelectionSteps.
    levelState.setTextIds(levelState.players[1].state.idOrTwo(), 468, 467);
    setCameraView(levelState);
    levelState.setHumanRewards(-75, 0, 50);

    return levelState;
  }
}
