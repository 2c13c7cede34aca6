/*
 * Builds a three-player mission on the invading_sapiens map. A Khraleans player faces a Sapiens
 * enemy with two MARINE and fourteen MECHA_II units, plus a Titans side at neutralIndex with three
 * WALKER units. createLevel sets up each side and gives both opponents one shared copy of
 * UnitType.all as tags. It derives rewards and costs from list sizes, then registers an intro
 * scene, a victory trigger that records two objectives, and a defeat check.
 */
package app.levels;

import static app.battle.UnitType.typeOf;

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
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.VariableCompare;

public class InvadingSapiensLevel extends BaseLevel {
    /**
     * resultIndex and bonusIndex are two objective slots, both marked PASSED by the victory
     * trigger.
     */
    int playerIndex = 0;
    int enemyIndex = 1;
    int neutralIndex = 2;
    int resultIndex = 0;
    int bonusIndex = 1;

    /**
     * Two VariableCompare conditions cover enemyIndex and neutralIndex, but only enemyIndex gets a
     * CounterCheck. When the trigger fires it records resultIndex and then bonusIndex as PASSED
     * before BoolAction(true).
     */
    private void addVictoryMessage(Mission mission) {
        Trigger toast = mission.getMissionState().createPlayerTrigger(true);
        toast.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, enemyIndex));
        toast.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, neutralIndex));

        toast.addCondition(new CounterCheck(enemyIndex));
        toast.addAction(new ShowToastAction(getLocalizedString(1599) + "\n" + getLocalizedString(466)));
        toast.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, resultIndex));
        toast.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, bonusIndex));
        toast.addAction(new BoolAction(true));
    }

    private static HexPosition position(int x, int y) {
        return HexPosition.of(x, y);
    }

    /**
     * Same form as FlamingFortressLevel's defeat check: CountCompare and VariableCompare on
     * playerIndex, then BoolAction(false).
     */
    private void addDefeatCheck(Mission mission) {
        final Trigger defeatCheck = mission.getMissionState().createPlayerTrigger(true);
        defeatCheck.addCondition(new CountCompare(Comparison.LESS_THAN, 1, playerIndex));
        defeatCheck.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, playerIndex));
        defeatCheck.addAction(new BoolAction(false));
    }

    /**
     * Adds no units: it plays the intro dialog, pans with CameraPan(527, 527), then adds a second
     * CameraPan built from localized string 1599.
     */
    private void addStartingUnits(Mission mission) {
        Trigger scene = mission.getMissionState().createEmptyTrigger();
        scene.addAction(new DialogSceneAction(mission.textIdName, mission.textIdIntro));
        scene.addAction(new CameraPan(527, 527));
        scene.addAction(new CameraPan(getLocalizedString(1599), ""));
    }

    @Override
    public Mission createLevel(int level_index) {

        Mission mission = new Mission(level_index, 3, playerIndex,true);

        // add localized string ids
        mission.textIdName = 1629;
        mission.textIdIntro = 1630;

        mission.createState();

        mission.textIdCompletion = -1;
        mission.hasBriefing = true;

        mission.mapId = "maps/new/invading_sapiens.map";
        mission.theme = Terrain.SPRING;

        mission.players[playerIndex].state = UnitRace.Khraleans;
        mission.players[playerIndex].tags = UnitType.playable;
        mission.players[playerIndex].ids.add(position(3, 2));
        mission.players[playerIndex].ids.add(position(1, 3));
        mission.players[playerIndex].createUnit(typeOf(UnitKind.INFECTOR), position(2, 2));
        mission.players[playerIndex].createUnit(typeOf(UnitKind.INFECTED_MARINE), position(1, 1));
        mission.players[playerIndex].createUnit(typeOf(UnitKind.INFECTED_MARINE), position(2, 1));
        mission.players[playerIndex].createUnit(typeOf(UnitKind.INFECTED_MARINE), position(1, 2));

        UnitRace sapiens = UnitRace.Sapiens;
        mission.players[enemyIndex].state = sapiens;
        mission.players[enemyIndex].ids.add(position(3, 9));
        mission.players[enemyIndex].ids.add(position(6, 7));

        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MARINE), position(4, 9));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MARINE), position(6, 8));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(1, 9));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(8, 9));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(8, 7));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(9, 8));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(7, 5));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(8, 6));

        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(2, 11));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(7, 11));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(1, 10));

        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(3, 12));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(4, 12));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(5, 12));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(6, 12));
        mission.players[enemyIndex].createUnit(typeOf(UnitKind.MECHA_II), position(7, 12));

        // The neutral ids positions (4, 9) and (6, 8) are the same squares as the two enemy MARINE
        // units created above.
        mission.players[neutralIndex].state = UnitRace.Titans;
        mission.players[neutralIndex].createUnit(typeOf(UnitKind.WALKER), position(1, 0));
        mission.players[neutralIndex].createUnit(typeOf(UnitKind.WALKER), position(2, 0));
        mission.players[neutralIndex].createUnit(typeOf(UnitKind.WALKER), position(0, 1));
        mission.players[neutralIndex].ids.add(position(4, 9));
        mission.players[neutralIndex].ids.add(position(6, 8));

        // One copy is shared: the enemy and neutral tags refer to the same list object, so a
        // change made through either side is seen by the other.
        final List<UnitKind> all = new ArrayList<>(UnitType.all);

        mission.players[enemyIndex].tags = all;
        mission.players[neutralIndex].tags = all;

        // The first reward figure is fixed at 2. The neutral call reads the enemy's tags, which is
        // the same list, so both sides get identical figures.
        mission.setRewardsFor(enemyIndex, 2, mission.players[enemyIndex].tags.size(), mission.players[enemyIndex].tags.size());
        mission.setRewardsFor(neutralIndex, 2, mission.players[enemyIndex].tags.size(), mission.players[enemyIndex].tags.size());

        // Costs equal the unit counts. From the createUnit calls that is 16 for the enemy, 3 for
        // the neutral side and 4 for the player, assuming each call adds one unit.
        mission.setCostsFor(enemyIndex, mission.players[enemyIndex].units.size(), mission.players[enemyIndex].units.size(), mission.players[enemyIndex].units.size());
        mission.setCostsFor(neutralIndex, mission.players[neutralIndex].units.size(), mission.players[neutralIndex].units.size(), mission.players[neutralIndex].units.size());
        mission.setCostsFor(playerIndex, mission.players[playerIndex].units.size(), mission.players[playerIndex].units.size(), mission.players[playerIndex].units.size());

        addStartingUnits(mission);
        addVictoryMessage(mission);

        addDefeatCheck(mission);

        mission.setTextIds(mission.players[enemyIndex].state.idOrTwo(), mission.textIdName, mission.textIdIntro);
        setCameraView(mission);

        // Rewards -50, 0, 0 are set for each opponent with setRewards, after the camera view, in
        // place of a setHumanRewards call.
        mission.setRewards(enemyIndex, -50, 0, 0);
        mission.setRewards(neutralIndex, -50, 0, 0);

        return mission;
    }
}
