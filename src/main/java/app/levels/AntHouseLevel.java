/*
 * Builds a two-player mission on a volcano map: a Sapiens battery and eleven marines placed in
 * rows 1, 2 and 6 to 8, around a Khraleans wyrm, infector and eighteen underlings placed in rows 3
 * to 6. createLevel places the units and derives the Khraleans reward and cost figures from that
 * side's tag list and unit list. It then hands the Mission to three helpers, each of which builds
 * one trigger from the mission state: a start trigger without conditions, one that ends in
 * BoolAction(true) and one that ends in BoolAction(false).
 */
package app.levels;

import java.util.ArrayList;
import java.util.List;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.maps.Terrain;

import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.Comparison;
import game.rule.CountCompare;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.Outcome;
import game.rule.ObjectiveAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.VariableCompare;

public class AntHouseLevel extends BaseLevel {

    /**
     * Player slots used as indexes into mission.players; sapiensIndex is also the third argument
     * to the Mission constructor.
     */
    int sapiensIndex = 0;
    int khraleansIndex = 1;
    /**
     * The 0 given to LevelResult in addDialogTriggers, which is the same number the start trigger
     * passes to ObjectiveAction.
     */
    int passedValue = 0;

    @Override
    public Mission createLevel(int h) {
        // Only indexes 0 and 1 of players are used below, which matches the 2 passed here.
        Mission mission = new Mission(h, 2, sapiensIndex, false);
        mission.textIdName = 1626;
        mission.textIdIntro = 1628;
        // Must run before the add*Triggers helpers, because each of them starts from
        // getMissionState().
        mission.createState();
        mission.textIdCompletion = -1;
        mission.hasBriefing = true;
        mission.mapId = "maps/new/ant_house.map";
        mission.theme = Terrain.VOLCANO;
        mission.players[sapiensIndex].state = UnitRace.Sapiens;
        mission.players[sapiensIndex].tags = UnitType.DEFAULT_TAGS;
        // Tile (1, 9) also gets a marine below, while tile (7, 1) gets no unit.
        mission.players[sapiensIndex].ids.add(tileAt(7, 1));
        mission.players[sapiensIndex].ids.add(tileAt(1, 9));
        // The only unit placed with extra values; 12 and 3 are passed through unchanged, the same
        // pair the engineer gets in TanksInDefenseLevel.
        mission.players[sapiensIndex].createUnitWithValues(UnitType.typeOf(UnitKind.BATTERY), tileAt(8, 0), 12, (short) 3);
        mission.players[sapiensIndex].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(6, 1));
        mission.players[sapiensIndex].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(7, 2));
        mission.players[sapiensIndex].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(8, 2));
        mission.players[sapiensIndex].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(2, 2));
        mission.players[sapiensIndex].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(1, 4));
        mission.players[sapiensIndex].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(1, 6));
        mission.players[sapiensIndex].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(8, 6));
        mission.players[sapiensIndex].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(2, 8));
        mission.players[sapiensIndex].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(1, 9));
        mission.players[sapiensIndex].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(8, 8));
        mission.players[sapiensIndex].createUnit(UnitType.typeOf(UnitKind.MARINE), tileAt(8, 9));
        // Of these three ids, only (4, 5) and (4, 7) get a unit, the infector and the wyrm; (4, 3)
        // stays empty.
        mission.players[khraleansIndex].state = UnitRace.Khraleans;
        mission.players[khraleansIndex].ids.add(tileAt(4, 3));
        mission.players[khraleansIndex].ids.add(tileAt(4, 5));
        mission.players[khraleansIndex].ids.add(tileAt(4, 7));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.WYRM), tileAt(4, 7));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.INFECTOR), tileAt(4, 5));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(4, 2));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(5, 2));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(3, 4));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(6, 4));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(3, 6));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(6, 6));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(4, 8));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(5, 8));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(4, 4));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(5, 4));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(4, 6));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(5, 6));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(3, 3));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(5, 3));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(3, 5));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(5, 5));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(3, 7));
        mission.players[khraleansIndex].createUnit(UnitType.typeOf(UnitKind.UNDERLING), tileAt(5, 7));
        // The ArrayList copy constructor gives this side its own list, so later changes to its
        // tags leave UnitType.ALL_KINDS untouched.
        List<UnitType.UnitKind> copy = new ArrayList<>(UnitType.ALL_KINDS);
        mission.players[khraleansIndex].tags = copy;
        // tags is the same list as copy, so all three figures equal ALL_KINDS.size().
        mission.setRewardsFor(khraleansIndex, copy.size(), mission.players[khraleansIndex].tags.size(), mission.players[khraleansIndex].tags.size());
        // If each createUnit call adds one entry to units, the twenty Khraleans units above give
        // 10, 14 and 20; with fewer than ten units the first figure would be negative.
        mission.setCostsFor(khraleansIndex, mission.players[khraleansIndex].units.size() - 10, mission.players[khraleansIndex].units.size() - 6, mission.players[khraleansIndex].units.size());
        // Counted the same way, the battery plus eleven marines make all three Sapiens figures 12.
        mission.setCostsFor(sapiensIndex, mission.players[sapiensIndex].units.size(), mission.players[sapiensIndex].units.size(), mission.players[sapiensIndex].units.size());
        addUnitDropTriggers(mission);
        addDialogTriggers(mission);
        addLoseTriggers(mission);
        // Runs after the triggers are built, and takes its first id from the Khraleans race, not
        // the Sapiens one.
        mission.setTextIds(mission.players[khraleansIndex].state.idOrTwo(), mission.textIdName, mission.textIdIntro);
        setCameraView(mission);
        // Of the three reward figures set here, only the first is non-zero, at -50.
        mission.setHumanRewards(-50, 0, 0);
        return mission;
    }

    /**
     * Start trigger with no conditions. It plays the intro, adds an objective and makes objective 0
     * current.
     */
    private void addUnitDropTriggers(Mission mission) {
        // The trigger is neither stored nor returned here; the actions are attached directly to
        // the object the mission state hands back.
        Trigger trigger = mission.getMissionState().createEmptyTrigger();
        trigger.addAction(new DialogSceneAction(mission.textIdName, mission.textIdIntro));
        // Placed between the intro dialog and the objective action in the action list.
        trigger.addAction(new CameraPan(527, 527));
        trigger.addAction(new ObjectiveAction(0));
    }

    private void addDialogTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        // Passes null where TanksInDefenseLevel passes a unit type, and asks for a value below 1
        // for the Khraleans index; the counter check uses the same index.
        trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, khraleansIndex));
        trigger.addCondition(new CounterCheck(khraleansIndex));
        // Uses the same two localized strings, joined by a newline, as the toast in
        // TanksInDefenseLevel's addEngineerLossTriggers.
        trigger.addAction(new ShowToastAction(getLocalizedString(1599) + "\n" + getLocalizedString(466)));
        trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, passedValue));
        trigger.addAction(new BoolAction(true));
    }

    private void addLoseTriggers(Mission mission) {
        Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
        // Pairs a CountCompare with the VariableCompare, both asking for a value below 1 for the
        // Sapiens index; unlike the Khraleans trigger, it has no counter check.
        trigger.addCondition(new CountCompare(Comparison.LESS_THAN, 1, sapiensIndex));
        trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, sapiensIndex));
        trigger.addAction(new BoolAction(false));
    }

    /**
     * Forwards row and then column to HexPosition.of with no range check.
     */
    private static HexPosition tileAt(int row, int col) {
        return HexPosition.of(row, col);
    }

}
