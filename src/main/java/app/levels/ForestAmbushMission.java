/*
 * Builds the forest_ambush mission: three human marines on row 1 and four pinzers plus one
 * underling for the alien side. A trigger chain then opens and passes five objective slots in
 * turn. addInitialObjectives sets Obj, Capture1, Capture2, Tank, Repair and MissionComplete to 0.
 * Each stage trigger tests one of these flags and then moves it forward, so it cannot pass its
 * objective twice. Tank carries the tank stages: 0 until the first tank is built, then 1, 2 on the
 * next check, and 3 after a tank is built at 2. The run ends through BoolAction when an alien-side
 * or human-side comparison falls below 1.
 */
package app.levels;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import game.rule.ActionAllowedUnits;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.CaptureAction;
import game.rule.ClearAction;
import game.rule.Comparison;
import game.rule.CounterCheck;
import game.rule.CountCompare;
import game.rule.CreditCondition;
import game.rule.DelayTimer;
import game.rule.DialogSceneAction;
import game.rule.CapturingBaseConstraint;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.Outcome;
import game.rule.ResetAction;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.UnitBuiltConstraint;
import game.rule.VariableCompare;
import game.rule.VariableConstraint;
import app.maps.Terrain;

public class ForestAmbushMission extends BaseLevel {

    /**
     * These index players for the rule conditions. createLevel writes players[0] and players[1]
     * directly, so changing these values would not move the starting units.
     */
    int humanIndex = 0;
    int alienIndex = 1;
    
    /**
     * These are the objective slots 0 to 4 used by LevelResult and ObjectiveAction.
     * addTank2Trigger opens slot 3 with a literal, which equals fourthIndex.
     */
    int firstIndex = 0;
    int secondIndex = 1;
    int thirdIndex = 2;
    int fourthIndex = 3;
    int fifthIndex = 4;
    
    /**
     * The first three tiles hold the starting marines. repairTile and reserveTile are the two
     * capture targets. reserveTile's (6, 3) is also the tile that addTankUnitTrigger captures.
     */
    HexPosition tankTile = HexPosition.of(5, 1);
    HexPosition mineTile = HexPosition.of(3, 1);
    HexPosition sentryTile = HexPosition.of(7, 1);
    HexPosition repairTile = HexPosition.of(4, 3);
    HexPosition reserveTile = HexPosition.of(6, 3);
    
    @Override
    public Mission createLevel(int textOffset) {
        // Unlike the other missions, this uses the one-argument Mission constructor.
        Mission mission = new Mission(textOffset);
        mission.createState();
        mission.textIdCompletion = -1;
        mission.hasBriefing = true;
        mission.mapId = "maps/new/forest_ambush.map";
        mission.theme = Terrain.SPRING;
        
        mission.players[0].state = UnitRace.Sapiens;
        mission.players[0].createUnit(UnitType.fromKind(UnitKind.MARINE), sentryTile);
        // The marine on tankTile is the only one created with explicit values (12 and 3). The
        // other two use the type's defaults through createUnit.
        mission.players[0].createUnitWithValues(UnitType.fromKind(UnitKind.MARINE), tankTile, 12, (short) 3);
        mission.players[0].createUnit(UnitType.fromKind(UnitKind.MARINE), mineTile);
        
        mission.players[1].state = UnitRace.Khraleans;
        mission.players[1].createUnit(UnitType.fromKind(UnitKind.PINZER), tileAt(6, 11));
        mission.players[1].createUnit(UnitType.fromKind(UnitKind.PINZER), tileAt(4, 11));
        mission.players[1].createUnit(UnitType.fromKind(UnitKind.PINZER), tileAt(5, 9));
        mission.players[1].createUnit(UnitType.fromKind(UnitKind.PINZER), tileAt(5, 11));
        mission.players[1].createUnit(UnitType.fromKind(UnitKind.UNDERLING), tileAt(3, 11));
        
        // Player One Settings
        mission.setPlayerOneRewards(1, 1, 1);
        mission.setPlayerOneCosts(1, 2, 5);
        
        // setTextIds runs before addInitialObjectives, whose dialog reads state.textIdName and
        // state.textIdIntro at the moment that trigger is built.
        mission.setTextIds(mission.players[alienIndex].state.idOrTwo(), 
                1641, 1642);
        
        addInitialObjectives(mission);
        addObjCaptureTrigger(mission);
        addObjCapture2Trigger(mission);
        addTankTriggers(mission);
        addMarineTankTrigger(mission);
        addTank3Trigger(mission);
        addTankUnitTrigger(mission);
        addTank1Trigger(mission);
        addTank5Trigger(mission);
        addTank2Trigger(mission);
        addRepairTrigger(mission);
        addMissionCompleteTrigger(mission);
        addLessThanMarineTrigger(mission);
        addCaptureZeroTrigger(mission);
        setCameraView(mission);
        return mission;
    }
    
    private static HexPosition tileAt(int x, int y) {
        return HexPosition.of(x, y);
    }
    
    private void addInitialObjectives(Mission state) {
        // The empty trigger limits each side to one buildable kind: tanks for the human side and
        // pinzers for the alien side. It then plays the intro dialog and four camera pans, opens
        // firstIndex, and sets every flag to 0.
        Trigger eventTrigger = state.getMissionState().createEmptyTrigger();
        eventTrigger.addAction(new ActionAllowedUnits(new UnitKind[] { UnitKind.TANK }, humanIndex));
        eventTrigger.addAction(new ActionAllowedUnits(new UnitKind[] { UnitKind.PINZER }, alienIndex));
        eventTrigger.addAction(new DialogSceneAction(state.textIdName, state.textIdIntro));
        eventTrigger.addAction(new CameraPan(527, 528));
        eventTrigger.addAction(new CameraPan(1602, 436));
        eventTrigger.addAction(new CameraPan(1603, 1604));
        eventTrigger.addAction(new CameraPan(530, 531));
        eventTrigger.addAction(new CameraPan(getLocalizedString(1599), ""));
        eventTrigger.addAction(new ObjectiveAction(firstIndex));
        eventTrigger.addAction(new SetVarAction("Obj", 0));
        eventTrigger.addAction(new SetVarAction("Capture1", 0));
        eventTrigger.addAction(new SetVarAction("Capture2", 0));
        eventTrigger.addAction(new SetVarAction("Tank", 0));
        eventTrigger.addAction(new SetVarAction("Repair", 0));
        eventTrigger.addAction(new SetVarAction("MissionComplete", 0));
    }
    
    private void addObjCaptureTrigger(Mission state) {
        Trigger objTrigger = state.getMissionState().createTrigger();
        // A capture at either repairTile or reserveTile can pass firstIndex. Both capture triggers
        // require Obj to be 0 and set it to 1, so whichever capture fires first opens secondIndex
        // and blocks the other.
        objTrigger.addCondition(new CapturingBaseConstraint(repairTile));
        objTrigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Obj", 0));
        objTrigger.addAction(new ShowToastAction(getLocalizedString(527) + "\n" + getLocalizedString(466)));
        objTrigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, firstIndex));
        objTrigger.addAction(new ObjectiveAction(secondIndex));
        objTrigger.addAction(new SetVarAction("Obj", 1));
    }
    
    private void addObjCapture2Trigger(Mission state) {
        Trigger objTrigger = state.getMissionState().createTrigger();
        // This is the reserveTile twin of addObjCaptureTrigger. The shared Obj test keeps
        // firstIndex from passing a second time.
        objTrigger.addCondition(new CapturingBaseConstraint(reserveTile));
        objTrigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Obj", 0));
        objTrigger.addAction(new ShowToastAction(getLocalizedString(527) + "\n" + getLocalizedString(466)));
        objTrigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, firstIndex));
        objTrigger.addAction(new ObjectiveAction(secondIndex));
        objTrigger.addAction(new SetVarAction("Obj", 1));
    }
    
    private void addTankTriggers(Mission state) {
        // The first tank built while Tank is 0 clears, shows a toast, passes secondIndex and opens
        // thirdIndex. It then sets Tank to 1, which addTank1Trigger and addTank5Trigger wait for,
        // and sets Obj to 2.
        Trigger tankTrigger1 = state.getMissionState().createTrigger();
        tankTrigger1.addCondition(new VariableConstraint(Comparison.EQUALS, "Tank", 0));
        tankTrigger1.addCondition(new UnitBuiltConstraint(UnitType.fromKind(UnitKind.TANK)));
        tankTrigger1.addAction(new ClearAction());
        tankTrigger1.addAction(new ShowToastAction(getLocalizedString(466)
                + "\n" + getLocalizedString(1602)));
        tankTrigger1.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, secondIndex));
        tankTrigger1.addAction(new ObjectiveAction(thirdIndex));
        tankTrigger1.addAction(new SetVarAction("Tank", 1));
        tankTrigger1.addAction(new SetVarAction("Obj", 2));
    }

    private void addMarineTankTrigger(Mission state) {
        // A marine built while Tank is still 0 only runs ClearAction. Once the first tank moves
        // Tank to 1, this no longer matches.
        Trigger tankTrigger1 = state.getMissionState().createTrigger();
        tankTrigger1.addCondition(new VariableConstraint(Comparison.EQUALS, "Tank", 0));
        tankTrigger1.addCondition(new UnitBuiltConstraint(UnitType.fromKind(UnitKind.MARINE)));
        tankTrigger1.addAction(new ClearAction());
    }
    
    private void addTank3Trigger(Mission state) {
        // While Tank is 0, once DelayTimer(3) passes, this shows dialog 1602/436, the same ids as
        // the second intro camera pan.
        Trigger tankTrigger1 = state.getMissionState().createPlayerTrigger(false);
        tankTrigger1.addCondition(new VariableConstraint(Comparison.EQUALS, "Tank", 0));
        tankTrigger1.addCondition(new DelayTimer(3));
        tankTrigger1.addAction(new DialogSceneAction(1602, 436));
    }
    
    private void addTankUnitTrigger(Mission state) {
        // While Tank is 0 and CountCompare(EQUALS, 2, 0) holds, this captures (6, 3), the
        // reserveTile coordinates.
        Trigger tankTrigger1 = state.getMissionState().createPlayerTrigger(false);
        tankTrigger1.addCondition(new CountCompare(Comparison.EQUALS, 2, 0));
        tankTrigger1.addCondition(new VariableConstraint(Comparison.EQUALS, "Tank", 0));
        tankTrigger1.addAction(new CaptureAction(tileAt(6, 3)));
    }
    
    private void addTank5Trigger(Mission state) {
        Trigger tankTrigger1 = state.getMissionState().createPlayerTrigger(false);
        // This fires when the human side has credits of at least the tank's getCost(), Tank is 1
        // and DelayTimer(5) has passed. The dialog reuses the ids of the third intro pan.
        tankTrigger1.addCondition(new CreditCondition(Comparison.MORE_OR_EQUAL, UnitType.fromKind(UnitKind.TANK).getCost(), humanIndex));
        tankTrigger1.addCondition(new VariableConstraint(Comparison.EQUALS, "Tank", 1));
        tankTrigger1.addCondition(new DelayTimer(5));
        tankTrigger1.addAction(new DialogSceneAction(1603, 1604));
    }
    
    private void addTank1Trigger(Mission state) {
        // This is the only step that moves Tank from 1 to 2, and it has no other condition.
        // addTank2Trigger needs that value, so a second tank counts only after this has run.
        Trigger tankTrigger1 = state.getMissionState().createPlayerTrigger(false);
        tankTrigger1.addCondition(new VariableConstraint(Comparison.EQUALS, "Tank", 1));
        tankTrigger1.addAction(new SetVarAction("Tank", 2));
    }
    
    private void addTank2Trigger(Mission state) {
        // When a tank is built with Tank at 2, this passes thirdIndex, opens slot 3 and sets Obj
        // to 3. It also sets Tank to 3, a value that no tank trigger here tests for (they test 0,
        // 1 or 2).
        Trigger tankTrigger2 = state.getMissionState().createTrigger();
        tankTrigger2.addCondition(new VariableConstraint(Comparison.EQUALS, "Tank", 2));
        tankTrigger2.addCondition(new UnitBuiltConstraint(UnitType.fromKind(UnitKind.TANK)));
        tankTrigger2.addAction(new ShowToastAction(getLocalizedString(1603) 
                + "\n" + getLocalizedString(466)));
        tankTrigger2.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, thirdIndex));
        tankTrigger2.addAction(new ObjectiveAction(3));
        tankTrigger2.addAction(new SetVarAction("Obj", 3));
        tankTrigger2.addAction(new SetVarAction("Tank", 3));
    }
    
    private void addRepairTrigger(Mission state) {
        // The Repair flag goes from 0 to 1 so that fourthIndex is passed and fifthIndex opened
        // only once.
        Trigger repairTrigger = state.getMissionState().createTrigger();
        repairTrigger.addCondition(new ResetAction());
        repairTrigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Repair", 0));
        repairTrigger.addAction(new ShowToastAction(getLocalizedString(530) + "\n" + getLocalizedString(466)));
        repairTrigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, fourthIndex));
        repairTrigger.addAction(new ObjectiveAction(fifthIndex));
        repairTrigger.addAction(new SetVarAction("Repair", 1));
    }
    
    private void addMissionCompleteTrigger(Mission state) {
        Trigger missionTrigger1 = state.getMissionState().createTrigger();
        // This is a createTrigger with only a toast and MissionComplete set to 1. Ending the run
        // is left to addLessThanMarineTrigger, which tests the same alien-side comparison.
        missionTrigger1.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, alienIndex));
        missionTrigger1.addAction(new ShowToastAction(getLocalizedString(1599) + "\n" + getLocalizedString(466)));
        missionTrigger1.addAction(new SetVarAction("MissionComplete", 1));
    }

    private void addLessThanMarineTrigger(Mission state) {
        // On the same alien-side comparison, this passes fifthIndex and runs BoolAction(true).
        Trigger marineTrigger = state.getMissionState().createPlayerTrigger(true);
        marineTrigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, alienIndex));
        marineTrigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, fifthIndex));
        marineTrigger.addAction(new BoolAction(true));
    }
    
    private void addCaptureZeroTrigger(Mission state) {
        // The human-side end needs both the comparison below 1 and CounterCheck for humanIndex
        // before BoolAction(false) runs.
        Trigger captureTrigger = state.getMissionState().createPlayerTrigger(true);
        captureTrigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, humanIndex));
        captureTrigger.addCondition(new CounterCheck(humanIndex));
        captureTrigger.addAction(new BoolAction(false));
    }
    
}
