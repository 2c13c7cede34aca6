/*
 * Builds one mission: a Khraleans player against a Titans opponent on the battle_of_ghidighici
 * map. createLevel sets the text ids, map and theme. It then sets each side's tag list, ids
 * positions and starting units, and derives rewards and costs from the sizes of those lists. Last
 * it registers three triggers through the helper methods. The helpers read the index fields, so
 * playerIndex and enemyIndex decide which players the triggers check.
 */
package app.levels;

import static app.battle.UnitType.typeOf;

import java.util.Arrays;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType.UnitKind;
import app.maps.Terrain;

import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.Comparison;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.Outcome;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.VariableCompare;

public class BattleOfGhidighiciLevel2 extends BaseLevel {
    /**
     * Indices into mission.players, also passed as the player argument of the rule conditions;
     * resultIndex is the objective slot given to LevelResult.
     */
    int playerIndex = 0;
    int enemyIndex = 1;
    int resultIndex = 0;

    /**
     * A player trigger whose two conditions both name enemyIndex. When it fires it shows strings
     * 527 and 466 joined by a newline, records objective resultIndex as PASSED and adds
     * BoolAction(true), the same closing pair the victory triggers in the other levels use.
     */
    private void addIntroMessage(Mission mission) {
        Trigger toast = mission.getMissionState().createPlayerTrigger(true);
        toast.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, enemyIndex));
        toast.addCondition(new CounterCheck(enemyIndex));
        toast.addAction(new ShowToastAction(getLocalizedString(527) + "\n" + getLocalizedString(466)));
        toast.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, resultIndex));
        toast.addAction(new BoolAction(true));
    }

    private static HexPosition position(int x, int y) {
        return HexPosition.of(x, y);
    }

    /**
     * Checks playerIndex with the same two condition types as the intro trigger, in the opposite
     * order, and closes with BoolAction(false) and no LevelResult.
     */
    private void addDefeatCheck(Mission mission) {
        final Trigger defeatCheck = mission.getMissionState().createPlayerTrigger(true);
        defeatCheck.addCondition(new CounterCheck(playerIndex));
        defeatCheck.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, playerIndex));
        defeatCheck.addAction(new BoolAction(false));
    }

    /**
     * Adds no units: it builds an empty trigger that plays the dialog scene for the mission's name
     * and intro text ids and then pans with CameraPan(527, 527), so textIdName and textIdIntro
     * must already be set when it runs.
     */
    private void addStartingUnits(Mission mission) {
        Trigger scene = mission.getMissionState().createEmptyTrigger();
        scene.addAction(new DialogSceneAction(mission.textIdName, mission.textIdIntro));
        scene.addAction(new CameraPan(527, 527));
    }

    @Override
    public Mission createLevel(int level_index) {

        Mission mission = new Mission(level_index,3, playerIndex,false);

        // add localized string ids:
        mission.textIdName = 1633;
        mission.textIdIntro = 1634;

        // createState runs after the text ids are assigned and before any trigger helper calls
        // getMissionState().
        mission.createState();

        mission.textIdCompletion = -1;
        mission.hasBriefing = true;

        mission.mapId = "maps/new/battle_of_ghidighici.map";
        mission.theme = Terrain.SPRING;
        mission.players[playerIndex].state = UnitRace.Khraleans;
        mission.players[playerIndex].tags = Arrays.asList(UnitKind.LEVIATHAN, UnitKind.UNDERLING, UnitKind.PINZER);
        mission.players[playerIndex].ids.add(position(0, 8));
        mission.players[playerIndex].createUnit(typeOf(UnitKind.SALAMANDER), position(0, 6));
        mission.players[playerIndex].createUnit(typeOf(UnitKind.SALAMANDER), position(1, 8));
        mission.players[playerIndex].createUnit(typeOf(UnitKind.SALAMANDER), position(1, 6));
        mission.players[playerIndex].createUnit(typeOf(UnitKind.SALAMANDER), position(2, 8));

        UnitRace titans = UnitRace.Titans;
        mission.players[enemyIndex].state = titans;
        mission.players[enemyIndex].tags = Arrays.asList(UnitKind.MANTISSE, UnitKind.GUARDIAN, UnitKind.ECLIPSE, UnitKind.WALKER, UnitKind.ASSIMILATOR, UnitKind.HYDRONAUT, UnitKind.SKIMMER);
        mission.players[enemyIndex].ids.add(position(9, 3));
        mission.players[enemyIndex].ids.add(position(9, 7));

        mission.players[enemyIndex].createUnit(typeOf(UnitKind.WALKER), position(9, 5));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MANTISSE), position(8, 5));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MANTISSE), position(9, 6));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.WALKER), position(7, 3));

        // Reward figures come from the enemy tag list, so the seven kinds listed above give 7, 7,
        // 7; this call must come after the tags assignment.
        mission.setRewardsFor(enemyIndex, mission.players[enemyIndex].tags.size(), mission.players[enemyIndex].tags.size(), mission.players[enemyIndex].tags.size());

        // Costs read units.size() after the createUnit calls. If each call adds one unit, the
        // enemy gets 3, 4, 4 (one less in the first slot) and the player gets 4, 4, 4.
        mission.setCostsFor(enemyIndex, mission.players[enemyIndex].units.size()-1
                , mission.players[enemyIndex].units.size(), mission.players[enemyIndex].units.size());
        mission.setCostsFor(playerIndex, mission.players[playerIndex].units.size(), mission.players[playerIndex].units.size(), mission.players[playerIndex].units.size());

        // addStartingUnits reads textIdName and textIdIntro, so it has to run after they are set.
        addStartingUnits(mission);

        addIntroMessage(mission);

        addDefeatCheck(mission);

        // Text ids are passed again here, keyed by the enemy race's idOrTwo().
        mission.setTextIds(mission.players[enemyIndex].state.idOrTwo(), mission.textIdName, mission.textIdIntro);
        setCameraView(mission);
        mission.setHumanRewards(-50, 0, 25);

        return mission;
    }
}
