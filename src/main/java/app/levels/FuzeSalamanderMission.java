/*
 * Builds the fuzes_vs_salamanders mission: four human marines, three alien salamanders, costs
 * derived from those counts, and triggers centred on hex (7, 11). A human unit on that hex with
 * Signal at 0 passes zeroIndex and sets Signal to 1. A human unit there with Signal at 1 and Fuze
 * at 0 plays a dialog, spawns four FUZE units for the human side on row 13, and sets Fuze to 1.
 * Two triggers with the same alien-side conditions pass passedIndex, and one of them also runs
 * BoolAction(true). A human-side check ends the run with BoolAction(false).
 */
package app.levels;

import java.util.ArrayList;
import java.util.Arrays;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.chat2.ChatText;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.Comparison;
import game.rule.CounterCheck;
import game.rule.CountCompare;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.Outcome;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.SpawnUnitConstraint;
import game.rule.Trigger;
import game.rule.UnitOnHexConstraint;
import game.rule.VariableCompare;
import game.rule.VariableConstraint;
import app.maps.Terrain;

public class FuzeSalamanderMission extends BaseLevel {

    int humanIndex = 0;
    int alienIndex = 1;
    
    int zeroIndex = 0;
    int passedIndex = 1;
    
    @Override
    public Mission createLevel(int textOffset) {
        // The name and intro ids are set before createState and read back later. setTextIds
        // receives these fields, and addSetupObjectives shows the same 1623/1622 pair as literals.
        Mission state = new Mission(textOffset, 2, humanIndex, false);
        state.textIdName = 1623;
        state.textIdIntro = 1622;
        state.createState();
        state.textIdCompletion = -1;
        state.hasBriefing = true;
        state.mapId = "maps/new/fuzes_vs_salamanders.map";
        state.theme = Terrain.SPRING;

        //Player 1
        state.players[humanIndex].state = UnitRace.Sapiens;
        // The human side's tags hold only MARINE, and the alien side's below hold only SALAMANDER.
        state.players[humanIndex].tags = new ArrayList<UnitKind>(Arrays.asList(UnitKind.MARINE));
        state.players[humanIndex].createUnit(UnitType.fromKind(UnitKind.MARINE), tileAt(2, 3));
        state.players[humanIndex].createUnit(UnitType.fromKind(UnitKind.MARINE), tileAt(3, 3));
        state.players[humanIndex].createUnit(UnitType.fromKind(UnitKind.MARINE), tileAt(2, 5));
        state.players[humanIndex].createUnit(UnitType.fromKind(UnitKind.MARINE), tileAt(3, 5));

        //Player 2
        state.players[alienIndex].state = UnitRace.Khraleans;
        state.players[alienIndex].createUnit(UnitType.fromKind(UnitKind.SALAMANDER), tileAt(7, 3));
        state.players[alienIndex].createUnit(UnitType.fromKind(UnitKind.SALAMANDER), tileAt(10, 5));
        state.players[alienIndex].createUnit(UnitType.fromKind(UnitKind.SALAMANDER), tileAt(11, 7));
        
        // Alien Settings
        state.players[alienIndex].tags = new ArrayList<UnitKind>(Arrays.asList(UnitKind.SALAMANDER));
        state.setRewards(alienIndex, 1, 1, 1);
        state.setRewards(humanIndex, 1, 1, 1);
        // With three salamanders the alien costs are 3-1, 3-1 and 3, so 2, 2 and 3. The four
        // marines give 4, 4 and 4. Both are read after the units are created.
        state.setCostsFor(alienIndex, 
                state.players[alienIndex].units.size() - 1,
                state.players[alienIndex].units.size() - 1,
                state.players[alienIndex].units.size());
        
        // Human Settings
        state.setCostsFor(humanIndex, 
                state.players[humanIndex].units.size(),
                state.players[humanIndex].units.size(),
                state.players[humanIndex].units.size());
        
        addSetupObjectives(state);
        addSignalTrigger(state);
        addFuzeTriggers(state);
        addLessThanPassTrigger(state);
        addLessThanEndTrigger(state);
        addLessThanFailTrigger(state);
        
        state.setTextIds(state.players[alienIndex].state.idOrTwo(), 
                state.textIdName, state.textIdIntro);
        setCameraView(state);
        state.setHumanRewards(-75, 0, 50);
        return state;
    }
    
    private static HexPosition tileAt(int x, int y) {
        return HexPosition.of(x, y);
    }
    
    private void addSetupObjectives(Mission state) {
        // The opening trigger has no conditions. It shows the intro dialog and two camera pans,
        // each pan using the same id for both arguments, and sets Obj, Signal, Fuze and Sal to 0.
        Trigger trigger = state.getMissionState().createEmptyTrigger();
        trigger.addAction(new DialogSceneAction(1623, 1622));
        trigger.addAction(new CameraPan(1625, 1625));
        trigger.addAction(new CameraPan(578, 578));
        trigger.addAction(new SetVarAction("Obj", 0));
        trigger.addAction(new SetVarAction("Signal", 0));
        trigger.addAction(new SetVarAction("Fuze", 0));
        trigger.addAction(new SetVarAction("Sal", 0));
    }
    
    private void addSignalTrigger(Mission state) {
        Trigger signalTrigger = state.getMissionState().createPlayerTrigger(true);
        // A human unit on (7, 11) with Signal at 0 passes zeroIndex. Setting Signal to 1 stops
        // this trigger from matching again and satisfies the first condition of addFuzeTriggers.
        signalTrigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Signal", 0));
        signalTrigger.addCondition(new UnitOnHexConstraint(tileAt(7, 11), humanIndex));
        signalTrigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, zeroIndex));
        signalTrigger.addAction(new ShowToastAction(". . . - - - . . ."));
        signalTrigger.addAction(new SetVarAction("Signal", 1));
    }
    
    private void addFuzeTriggers(Mission state) {
        // Signal only becomes 1 through addSignalTrigger, so the spawn cannot come before the
        // signal. The dialog body joins the glyph for 314 to localized text 1624. The FUZE at (6,
        // 13) spawns with 0, 12 and 3, and the ones at (5, 13), (4, 13) and (3, 13) with 0, 10 and
        // 1.
        Trigger fuzeTrigger = state.getMissionState().createPlayerTrigger(true);
        fuzeTrigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Signal", 1));
        fuzeTrigger.addCondition(new VariableConstraint(Comparison.EQUALS, "Fuze", 0));
        fuzeTrigger.addCondition(new UnitOnHexConstraint(tileAt(7, 11), humanIndex));
        fuzeTrigger.addAction(new DialogSceneAction(getLocalizedString(1623), 
                ChatText.codeToGlyph(314) + "\n\n" + getLocalizedString(1624)));
        fuzeTrigger.addAction(new SetVarAction("Fuze", 1));
        fuzeTrigger.addAction(new SpawnUnitConstraint(humanIndex, UnitType.fromKind(UnitKind.FUZE), 0, 12, 3, tileAt(6, 13)));
        fuzeTrigger.addAction(new SpawnUnitConstraint(humanIndex, UnitType.fromKind(UnitKind.FUZE), 0, 10, 1, tileAt(5, 13)));
        fuzeTrigger.addAction(new SpawnUnitConstraint(humanIndex, UnitType.fromKind(UnitKind.FUZE), 0, 10, 1, tileAt(4, 13)));
        fuzeTrigger.addAction(new SpawnUnitConstraint(humanIndex, UnitType.fromKind(UnitKind.FUZE), 0, 10, 1, tileAt(3, 13)));
    }
    
    private void addLessThanPassTrigger(Mission state) {
        // This createTrigger and the player trigger below test the same two alien-side conditions.
        // Only this one shows the toast, and only the other runs BoolAction(true); both pass
        // passedIndex.
        Trigger captureTrigger = state.getMissionState().createTrigger();
        captureTrigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, alienIndex));
        captureTrigger.addCondition(new CounterCheck(alienIndex));
        captureTrigger.addAction(new ShowToastAction(getLocalizedString(1599) + "\n" + getLocalizedString(466)));
        captureTrigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, passedIndex));
    }
    
    private void addLessThanEndTrigger(Mission state) {
        Trigger captureTrigger = state.getMissionState().createPlayerTrigger(true);
        captureTrigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, alienIndex));
        captureTrigger.addCondition(new CounterCheck(alienIndex));
        captureTrigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, passedIndex));
        captureTrigger.addAction(new BoolAction(true));
    }
    
    private void addLessThanFailTrigger(Mission state) {
        Trigger vet2Trigger = state.getMissionState().createPlayerTrigger(true);
        // Both human-side comparisons must fall below 1 before BoolAction(false) runs.
        vet2Trigger.addCondition(new CountCompare(Comparison.LESS_THAN, 1, humanIndex));
        vet2Trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, humanIndex));
        vet2Trigger.addAction(new BoolAction(false));
    }
    
}
