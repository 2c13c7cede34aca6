/*
 * Builds a four-slot spring mission with three parts: two tanks and a marine in slot 0; a named
 * Sapiens engineer held by slot 3; and pinzers and underlings in slot 1. The start trigger sets
 * six variables to 0. Several triggers compare one of these variables to 0, act, and then set it
 * to 1, so their guard no longer holds. The meet trigger sets Meet and moves the engineer from
 * slot 3 to slot 0, and this changes which slot the engineer-count checks read. LevelResult
 * reports values 0 to 4 through the value fields.
 */
package app.levels;

import java.util.ArrayList;
import java.util.Arrays;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.maps.Terrain;

import game.rule.ActionChangeOwner;
import game.rule.AttacksConstraint;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.Comparison;
import game.rule.DialogSceneAction;
import game.rule.HasUnitNearbyConstraint;
import game.rule.LevelResult;
import game.rule.Message;
import game.rule.Outcome;
import game.rule.ResetAction;
import game.rule.SelectHexAction;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.UnitMovedCondition;
import game.rule.VariableCompare;
import game.rule.VariableConstraint;

public class TanksInDefenseLevel extends BaseLevel {

    /**
     * Indexes into mission.players; createLevel gives slot 2 only a race, with no units, tags or
     * costs.
     */
    int firstFaction = 0;
    int secondFaction = 1;
    int thirdFaction = 2;
    int fourthFaction = 3;
    /**
     * The literals 0 to 4 passed as the second argument to LevelResult; the two repair triggers
     * both pass noneValue.
     */
    int noneValue = 0;
    int oneValue = 1;
    int twoValue = 2;
    int threeValue = 3;
    int fourValue = 4;

    HexPosition dropTile = HexPosition.of(6, 6);
    HexPosition spawnTile = HexPosition.of(5, 6);

    @Override
    public Mission createLevel(int h) {
        // Four slots, matching the four faction fields.
        Mission mission = new Mission(h, 4, firstFaction, true);
        mission.createState();
        // The same 1606 and 1607 also appear as literals in addObjectiveMarkers and
        // addMeetTriggers, so changing these fields leaves those actions on the old ids.
        mission.textIdName = 1606;
        mission.textIdIntro = 1607;
        mission.textIdCompletion = -1;
        mission.hasBriefing = true;
        mission.mapId = "maps/new/tanks_in_defense.map";
        mission.theme = Terrain.SPRING;
        mission.players[firstFaction].state = UnitRace.Sapiens;
        mission.players[firstFaction].tags = UnitType.DEFAULT_TAGS;
        mission.players[firstFaction].createUnit(UnitType.typeOf(UnitKind.TANK), tileAt(4, 0));
        mission.players[firstFaction].createUnit(UnitType.typeOf(UnitKind.TANK), tileAt(6, 0));
        mission.players[firstFaction].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(5, 0));
        mission.players[thirdFaction].state = UnitRace.Khraleans;
        mission.players[fourthFaction].state = UnitRace.Sapiens;
        // The name is set on the unit that createUnitWithValues returns; this is the engineer that
        // ActionChangeOwner later moves to slot 0.
        mission.players[fourthFaction].createUnitWithValues(UnitType.typeOf(UnitKind.ENGINEER), dropTile, 12, (short) 3).name = "Prof.Xavi";
        mission.players[secondFaction].state = UnitRace.Khraleans;
        mission.players[secondFaction].createUnit(UnitType.typeOf(UnitKind.PINZER), tileAt(5, 2));
        mission.players[secondFaction].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(2, 3));
        mission.players[secondFaction].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(7, 3));
        mission.players[secondFaction].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(3, 8));
        mission.players[secondFaction].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(7, 9));
        mission.players[secondFaction].createUnit(UnitType.typeOf(UnitKind.PINZER), tileAt(6, 11));
        mission.players[secondFaction].createUnit(UnitType.typeOf(UnitKind.PINZER), tileAt(3, 11));
        mission.players[secondFaction].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(6, 3));
        mission.players[secondFaction].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(3, 3));
        // Arrays.asList wraps a one-element array, and copying it into an ArrayList makes the tag
        // list resizable.
        ArrayList<UnitType.UnitKind> tags = new ArrayList<>(Arrays.asList(new UnitKind[]{UnitKind.PINZER}));
        mission.players[secondFaction].tags = tags;
        mission.setRewardsFor(secondFaction, 1, 1, 1);
        // Literal figures for slot 1, whose nine units are three pinzers and six underlings.
        mission.setCostsFor(secondFaction, 5, 6, 9);
        // If each create call adds one entry to units, slot 3 gets 1, 1, 1 and slot 0 gets 3, 3,
        // 3.
        mission.setCostsFor(fourthFaction, mission.players[fourthFaction].units.size(), mission.players[fourthFaction].units.size(), mission.players[fourthFaction].units.size());
        mission.setCostsFor(firstFaction, mission.players[firstFaction].units.size(), mission.players[firstFaction].units.size(), mission.players[firstFaction].units.size());
        // Builds the conditionless start trigger that sets the variables later guards compare.
        addObjectiveMarkers(mission);
        addUndoButtonTriggers(mission);
        addUndoTriggers(mission);
        addEngSelectedTriggers(mission);
        addSuperRepairTriggers(mission);
        addRepairTriggers(mission);
        addMeetTriggers(mission);
        addEngineerLossTriggers(mission);
        addTimerTriggers(mission);
        addMeetSecondTriggers(mission);
        addEngineerSelectTriggers(mission);
        addIdleTriggers(mission);
        mission.setTextIds(mission.players[secondFaction].state.idOrTwo(), mission.textIdName, mission.textIdIntro);
        setCameraView(mission);
        // Unlike the other two levels, this one makes no setHumanRewards call.
        return mission;
    }

    private static HexPosition tileAt(int row, int col) {
        return HexPosition.of(row, col);
    }

    private void addObjectiveMarkers(Mission mission) {
        Trigger trigger = mission.getMissionState().createEmptyTrigger();
        // Uses literal ids instead of mission.textIdName and textIdIntro.
        trigger.addAction(new DialogSceneAction(1606, 1607));
        trigger.addAction(new CameraPan(530, 531));
        trigger.addAction(new CameraPan(1606, 1607));
        trigger.addAction(new CameraPan(1608, 1609));
        trigger.addAction(new CameraPan(getLocalizedString(1599), ""));
        trigger.addAction(new CameraPan(1610, 1610));
        // Obj, Undo, Meet, SuperRepair, Repair and EngSelected all start at 0; the guards below
        // compare them with EQUALS.
        trigger.addAction(new SetVarAction("Obj", 0));
        trigger.addAction(new SetVarAction("Undo", 0));
        trigger.addAction(new SetVarAction("Meet", 0));
        trigger.addAction(new SetVarAction("SuperRepair", 0));
        trigger.addAction(new SetVarAction("Repair", 0));
        trigger.addAction(new SetVarAction("EngSelected", 0));
    }

    private void addMeetTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        // Passes null as the second unit type, where addSuperRepairTriggers passes the tank type.
        trigger.addCondition(new HasUnitNearbyConstraint(UnitType.typeOf(UnitKind.ENGINEER), null, firstFaction));
        trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Meet", 0));
        trigger.addAction(new DialogSceneAction(1606, 1611));
        trigger.addAction(new DialogSceneAction("Xavi:", getLocalizedString(1612)));
        trigger.addAction(new ShowToastAction(getLocalizedString(1606) + "\n" + getLocalizedString(466)));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, oneValue));
        trigger.addAction(new SetVarAction("Meet", 1));
        trigger.addAction(new ShowToastAction(getLocalizedString(1610)));
        // Moves units from slot 3 to slot 0; from then on addMeetSecondTriggers counts engineers
        // in slot 0, while addEngineerSelectTriggers' Meet == 0 guard no longer holds.
        trigger.addAction(new ActionChangeOwner((short) fourthFaction, (short) firstFaction));
    }

    private void addSuperRepairTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        trigger.addCondition(new ResetAction());
        trigger.addCondition(new HasUnitNearbyConstraint(UnitType.typeOf(UnitKind.ENGINEER), UnitType.typeOf(UnitKind.TANK), firstFaction));
        trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "SuperRepair", 0));
        trigger.addAction(new ShowToastAction(getLocalizedString(1608) + "\n" + getLocalizedString(466)));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, noneValue));
        // Reports both 0 and 2; setting Repair to 1 also closes the Repair == 0 guard in
        // addRepairTriggers.
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, twoValue));
        trigger.addAction(new SetVarAction("Repair", 1));
        trigger.addAction(new SetVarAction("SuperRepair", 1));
    }

    private void addRepairTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        trigger.addCondition(new ResetAction());
        // Shares the ResetAction condition with the super repair trigger but has no engineer
        // check, and closes only its own guard.
        trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Repair", 0));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, noneValue));
        trigger.addAction(new SetVarAction("Repair", 1));
    }

    private void addEngineerLossTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        // Same condition as addTimerTriggers; this plain trigger adds a toast, while the player
        // trigger adds BoolAction(true).
        trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, secondFaction));
        trigger.addAction(new ShowToastAction(getLocalizedString(1599) + "\n" + getLocalizedString(466)));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, threeValue));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, fourValue));
    }

    private void addTimerTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, secondFaction));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, threeValue));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, fourValue));
        trigger.addAction(new BoolAction(true));
    }

    private void addMeetSecondTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Meet", 1));
        // Counts engineers in slot 0, where the engineer sits after ActionChangeOwner, and only
        // once Meet is 1.
        trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, UnitType.typeOf(UnitKind.ENGINEER), 1, firstFaction));
        trigger.addAction(new BoolAction(false));
    }

    private void addEngineerSelectTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Meet", 0));
        // Before the meet the engineer belongs to slot 3, so this check reads that slot.
        trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, UnitType.typeOf(UnitKind.ENGINEER), 1, fourthFaction));
        trigger.addAction(new BoolAction(false));
    }

    private void addIdleTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        // Has no Meet guard, unlike the two engineer checks above.
        trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, firstFaction));
        trigger.addAction(new BoolAction(false));
    }

    private void addUndoButtonTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        // Passes null to AttacksConstraint; together with the Undo guard and flag, this dialog and
        // the UNDO_BUTTON message come only once.
        trigger.addCondition(new AttacksConstraint(null));
        trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Undo", 0));
        trigger.addAction(new DialogSceneAction(1123, 1631));
        trigger.addAction(new Message(Message.Style.UNDO_BUTTON));
        trigger.addAction(new SetVarAction("Undo", 1));
    }

    private void addUndoTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(false);
        // Nothing in this class sets Undo back to 0, so once it is 1 this guard keeps holding.
        trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Undo", 1));
        trigger.addAction(new SelectHexAction(HexPosition.NONE));
    }

    private void addEngSelectedTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createTrigger();
        trigger.addCondition(new UnitMovedCondition(UnitType.typeOf(UnitKind.ENGINEER)));
        // Requires Meet to be 1, so this engineer check applies only after the owner change.
        trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Meet", 1));
        trigger.addCondition(new VariableConstraint(Comparison.EQUALS, "EngSelected", 0));
        trigger.addAction(new DialogSceneAction(357, 1649));
        trigger.addAction(new Message(Message.Style.INFO_BUTTON));
        trigger.addAction(new SetVarAction("EngSelected", 1));
    }
}
