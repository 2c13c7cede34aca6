/*
 * Builds a two-player mission on the boot_camp map, with four human marines on row 3 and twelve
 * alien underlings. Player costs are derived from those unit counts, and triggers coordinate
 * through named variables. An empty trigger sets Obj, Vet, message and Vet2 to 0. The veteran
 * triggers then set Vet and Vet2 to 1, and the end triggers read Vet2 to decide which of two
 * alien-side outcomes applies. createLevel must create the units before calling setCostsFor,
 * because the costs are read from the unit lists.
 */
package app.levels;

import java.util.ArrayList;
import java.util.Arrays;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import game.rule.LinkScenarioAction;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.Comparison;
import game.rule.VeteranUnitsConstraint;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.ObjectiveComplete;
import game.rule.Outcome;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.VariableCompare;
import game.rule.VariableConstraint;
import app.maps.Terrain;

public class BootCampMission extends BaseLevel {

    /**
     * These index state.players and are passed to the side-specific conditions, so createLevel
     * relies on players 0 and 1 both existing.
     */
    int humanIndex = 0;
    int alienIndex = 1;
    
    /**
     * These are the objective slots given to LevelResult. Both veteran triggers mark
     * objectiveIndex; passedIndex is marked by the end trigger that fires while Vet2 is still 0.
     */
    int objectiveIndex = 0;
    int passedIndex = 1;
    
    @Override
    public Mission createLevel(int textOffset) {
        // createState runs before the players are configured and before any trigger is added, and
        // both of those read state.players or getMissionState().
        Mission state = new Mission(textOffset, 2, humanIndex, true);
        state.createState();
        state.textIdCompletion = -1;
        state.hasBriefing = true;
        state.mapId = "maps/new/boot_camp.map";
        state.theme = Terrain.SPRING;

        //Player 1
        state.players[humanIndex].state = UnitRace.Sapiens;
        state.players[humanIndex].tags = UnitType.defaultTags;
        state.players[humanIndex].createUnit(UnitType.fromKind(UnitKind.MARINE), tileAt(2, 3));
        state.players[humanIndex].createUnit(UnitType.fromKind(UnitKind.MARINE), tileAt(3, 3));
        state.players[humanIndex].createUnit(UnitType.fromKind(UnitKind.MARINE), tileAt(4, 3));
        state.players[humanIndex].createUnit(UnitType.fromKind(UnitKind.MARINE), tileAt(5, 3));

        //Player 2
        state.players[alienIndex].state = UnitRace.Khraleans;
        // Every underling gets a number and a short 1. The number is 5 for the two row-6 units, 3
        // for the six at rows 8 and 12, and 2 for the four at rows 11 and 13.
        state.players[alienIndex].createUnitWithValues(UnitType.fromKind(UnitKind.UNDERLING), tileAt(3, 6), 5, (short)1);
        state.players[alienIndex].createUnitWithValues(UnitType.fromKind(UnitKind.UNDERLING), tileAt(5, 6), 5, (short)1);
        state.players[alienIndex].createUnitWithValues(UnitType.fromKind(UnitKind.UNDERLING), tileAt(0, 8), 3, (short)1);
        state.players[alienIndex].createUnitWithValues(UnitType.fromKind(UnitKind.UNDERLING), tileAt(8, 8), 3, (short)1);
        
        state.players[alienIndex].createUnitWithValues(UnitType.fromKind(UnitKind.UNDERLING), tileAt(2, 13), 2, (short)1);
        state.players[alienIndex].createUnitWithValues(UnitType.fromKind(UnitKind.UNDERLING), tileAt(5, 13), 2, (short)1);
        state.players[alienIndex].createUnitWithValues(UnitType.fromKind(UnitKind.UNDERLING), tileAt(1, 11), 2, (short)1);
        state.players[alienIndex].createUnitWithValues(UnitType.fromKind(UnitKind.UNDERLING), tileAt(6, 11), 2, (short)1);
        
        state.players[alienIndex].createUnitWithValues(UnitType.fromKind(UnitKind.UNDERLING), tileAt(3, 8), 3, (short)1);
        state.players[alienIndex].createUnitWithValues(UnitType.fromKind(UnitKind.UNDERLING), tileAt(5, 8), 3, (short)1);
        state.players[alienIndex].createUnitWithValues(UnitType.fromKind(UnitKind.UNDERLING), tileAt(3, 12), 3, (short)1);
        state.players[alienIndex].createUnitWithValues(UnitType.fromKind(UnitKind.UNDERLING), tileAt(5, 12), 3, (short)1);

        // Alien Settings
        state.players[alienIndex].tags = new ArrayList<UnitKind>(Arrays.asList(UnitKind.PINZER));
        state.setRewards(alienIndex, 1, 1, 1);
        // The costs are read from the unit lists after all the units exist. The twelve alien
        // underlings give 12-4, 12-2 and 12, so 8, 10 and 12; the four human marines below give 4,
        // 4 and 4. Adding or removing a unit shifts every value for that side.
        state.setCostsFor(alienIndex, 
                state.players[alienIndex].units.size() - 4,
                state.players[alienIndex].units.size() - 2,
                state.players[alienIndex].units.size());
        
        // Human Settings
        state.setCostsFor(humanIndex, 
                state.players[humanIndex].units.size(),
                state.players[humanIndex].units.size(),
                state.players[humanIndex].units.size());
        
        // No add* method keeps the trigger it creates; each trigger takes effect only through the
        // mission state that created it.
        addStringTriggers(state);
        addVetTrigger(state);
        addVet2Trigger(state);
        addVetMessageTriggers(state);
        addVet2PassTriggers(state);
        addVet2Triggers(state);
        addLessThanTrigger(state);
        
        // The two text ids here are the same 1614 and 1613 pair that the opening dialog in
        // addStringTriggers shows.
        state.setTextIds(state.players[alienIndex].state.idOrTwo(), 
                1614, 1613);
        setCameraView(state);
        return state;
    }
    
    /**
     * Wraps HexPosition.of(x, y) so the placement calls stay short.
     */
    private static HexPosition tileAt(int x, int y) {
        return HexPosition.of(x, y);
    }
    
    private void addStringTriggers(Mission state) {
        // The empty trigger gets no conditions. It plays the opening dialog and camera pans and
        // sets the four flags to 0. Every later condition in this class compares against those
        // flags, so they must start here.
        Trigger stateTrigger = state.getMissionState().createEmptyTrigger();
        stateTrigger.addAction(new DialogSceneAction(1614, 1613));
        stateTrigger.addAction(new CameraPan(1615, 1616));
        stateTrigger.addAction(new CameraPan(getLocalizedString(1599), ""));
        stateTrigger.addAction(new SetVarAction("Obj", 0));
        stateTrigger.addAction(new SetVarAction("Vet", 0));
        stateTrigger.addAction(new SetVarAction("message", 0));
        stateTrigger.addAction(new SetVarAction("Vet2", 0));
    }

    private void addVetTrigger(Mission state) {

        Trigger vetTrigger = state.getMissionState().createTrigger();
        // This needs more than one veteran unit and Vet still at 0. The action that sets Vet to 1
        // stops this trigger from matching again. It also satisfies the Vet > 0 check in
        // addVetMessageTriggers, so that dialog can only follow this trigger.
        vetTrigger.addCondition(new VeteranUnitsConstraint(Comparison.MORE_THAN, 1));
        vetTrigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Vet", 0));
        vetTrigger.addAction(new ShowToastAction(getLocalizedString(1615) + "\n" + getLocalizedString(466)));
        vetTrigger.addAction(new SetVarAction("Vet", 1));
        vetTrigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, objectiveIndex));
        
    }
    
    private void addVet2Trigger(Mission state) {
        Trigger vetTrigger = state.getMissionState().createTrigger();
        // Setting Vet2 to 1 blocks a repeat and also decides the ending. addVet2PassTriggers
        // requires Vet2 > 0 and addVet2Triggers requires Vet2 < 1, so this trigger firing moves
        // the outcome from the first to the second.
        vetTrigger.addCondition(new VeteranUnitsConstraint(Comparison.MORE_THAN, 0, null, HexPosition.NONE, -1, 3));
        vetTrigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Vet2", 0));
        vetTrigger.addAction(new SetVarAction("Vet2", 1));
        vetTrigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, objectiveIndex));
    }

    private void addVetMessageTriggers(Mission state) {
        // This is built with createPlayerTrigger(false), unlike the end triggers. It needs Vet > 0
        // and message < 1, and setting message to 1 stops the dialog 1620/1618 from showing twice.
        Trigger vet2Trigger = state.getMissionState().createPlayerTrigger(false);
        vet2Trigger.addCondition(new VariableConstraint(Comparison.MORE_THAN, "Vet", 0));
        vet2Trigger.addCondition(new VariableConstraint(Comparison.LESS_THAN, "message", 1));
        vet2Trigger.addCondition(new VariableCompare(Comparison.MORE_OR_EQUAL, null, 1, alienIndex));
        vet2Trigger.addAction(new DialogSceneAction(1620, 1618));
        vet2Trigger.addAction(new SetVarAction("message", 1));
    }
    
    private void addVet2PassTriggers(Mission state) {
        Trigger vetTrigger = state.getMissionState().createPlayerTrigger(true);
        vetTrigger.addCondition(new VariableConstraint(Comparison.MORE_THAN, "Vet2", 0));
        vetTrigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, alienIndex));
        // The scenario link receives the negated CampaignManager.missionIndex; for example, a
        // missionIndex of 3 passes -3. The objective is then marked complete and BoolAction(true)
        // runs.
        vetTrigger.addAction(new LinkScenarioAction(-CampaignManager.missionIndex));
        vetTrigger.addAction(new ObjectiveComplete(Outcome.ObjectiveState.PASSED));
        vetTrigger.addAction(new BoolAction(true));
    }
    
    private void addVet2Triggers(Mission state) {
        Trigger vet2Trigger = state.getMissionState().createPlayerTrigger(true);
        // The alien-side condition matches addVet2PassTriggers, but this trigger needs Vet2 < 1.
        // With Vet2 at 0 only this trigger's flag test holds, and at 1 only the other's does. It
        // marks passedIndex instead of linking a scenario.
        vet2Trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, alienIndex));
        vet2Trigger.addCondition(new VariableConstraint(Comparison.LESS_THAN, "Vet2", 1));
        vet2Trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, passedIndex));
        vet2Trigger.addAction(new BoolAction(true));
    }
    
    private void addLessThanTrigger(Mission state) {
        Trigger vet2Trigger = state.getMissionState().createPlayerTrigger(true);
        // This is the same kind of comparison on the human side. Its only action is
        // BoolAction(false), where the two alien-side end triggers use BoolAction(true).
        vet2Trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, humanIndex));
        vet2Trigger.addAction(new BoolAction(false));
    }
    
}
