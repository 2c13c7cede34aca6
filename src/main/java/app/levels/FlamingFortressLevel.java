/*
 * Builds a three-player mission on the flaming_fortress map: a Khraleans player against two
 * Sapiens sides at enemyIndex and neutralIndex. createLevel sets text ids, map and theme, places
 * each side's ids positions and units, and assigns tag lists. It then derives rewards and costs
 * from list sizes and registers the triggers. The victory and warning triggers test both
 * opponents. Each DelayTimer toast built from string 1213 shows a number that adds with its delay
 * to 20, and at delay 20 the intro trigger passes the level.
 */
package app.levels;

import static app.battle.UnitType.typeOf;

import java.util.ArrayList;
import java.util.Arrays;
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
import game.rule.DelayTimer;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.Outcome;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.VariableCompare;

public class FlamingFortressLevel extends BaseLevel {

	/**
	 * Player slots used by the triggers; neutralIndex is 2, so players must hold at least three
	 * entries.
	 */
	int playerIndex = 0;
	int enemyIndex = 1;
	int neutralIndex = 2;
	int resultIndex = 0;

	/**
	 * A player trigger with four conditions, two naming enemyIndex and two naming neutralIndex,
	 * that records resultIndex as PASSED and then adds BoolAction(true).
	 */
	private void addVictoryCheck(Mission mission) {
		Trigger victoryCheck = mission.getMissionState().createPlayerTrigger(true);

		// if there are no enemy units left the player wins
		victoryCheck.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, enemyIndex));
		victoryCheck.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, neutralIndex));
		victoryCheck.addCondition(new CounterCheck(enemyIndex));
		victoryCheck.addCondition(new CounterCheck(neutralIndex));
		victoryCheck.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, resultIndex));
		victoryCheck.addAction(new BoolAction(true));
	}

	/**
	 * Fires on DelayTimer(20) alone, with no unit condition, and still records resultIndex as
	 * PASSED with BoolAction(true); it shows the same 1599 and 466 text as the warning trigger.
	 */
	private void addIntroMessage(Mission mission) {
		Trigger toast = mission.getMissionState().createTrigger();
		toast.addCondition(new DelayTimer(20));
		toast.addAction(new ShowToastAction(getLocalizedString(1599) + "\n" + getLocalizedString(466)));
		toast.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, resultIndex));
		toast.addAction(new BoolAction(true));
	}

	/**
	 * Uses the same four conditions and the same closing actions as addVictoryCheck, but is
	 * created with createTrigger() instead of createPlayerTrigger(true).
	 */
	private void addWarningMessage(Mission mission) {
		Trigger warning = mission.getMissionState().createTrigger();
		warning.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, enemyIndex));
		warning.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, neutralIndex));
		warning.addCondition(new CounterCheck(enemyIndex));
		warning.addCondition(new CounterCheck(neutralIndex));
		// The text matches the intro trigger's, so both trigger paths show the same message.
		warning.addAction(new ShowToastAction(getLocalizedString(1599) + "\n" + getLocalizedString(466)));
		warning.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, resultIndex));
		warning.addAction(new BoolAction(true));
	}

	private static HexPosition position(int x, int y) {
		return HexPosition.of(x, y);
	}

	/**
	 * Uses CountCompare(LESS_THAN, 1, playerIndex) where the victory trigger uses CounterCheck,
	 * paired with the same VariableCompare form; it closes with BoolAction(false) and records no
	 * result.
	 */
	private void addDefeatCheck(Mission mission) {
		Trigger defeatCheck = mission.getMissionState().createPlayerTrigger(true);

		defeatCheck.addCondition(new CountCompare(Comparison.LESS_THAN, 1, playerIndex));
		defeatCheck.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, playerIndex));
		defeatCheck.addAction(new BoolAction(false));
	}

	/**
	 * The three bonus triggers share one pattern: string 1213 with '#' replaced by 20 minus the
	 * delay, here 20 - 10 = 10.
	 */
	private void addTimeBonus10(Mission mission) {
		Trigger bonus10 = mission.getMissionState().createTrigger();
		bonus10.addCondition(new DelayTimer(10));
		bonus10.addAction(new ShowToastAction(getLocalizedString(1213).replace("#", "10")));
	}

	/**
	 * Delay 15 shows 5 (20 - 15).
	 */
	private void addTimeBonus5(Mission mission) {
		Trigger bonus5 = mission.getMissionState().createTrigger();
		bonus5.addCondition(new DelayTimer(15));
		bonus5.addAction(new ShowToastAction(getLocalizedString(1213).replace("#", "5")));
	}

	/**
	 * Delay 5 shows 15 (20 - 5). Each of the three helpers is named after the number it shows, not
	 * after its delay.
	 */
	private void addTimeBonus15(Mission mission) {
		Trigger bonus15 = mission.getMissionState().createTrigger();
		bonus15.addCondition(new DelayTimer(5));
		bonus15.addAction(new ShowToastAction(getLocalizedString(1213).replace("#", "15")));
	}

	/**
	 * Adds no units. The empty trigger plays the intro dialog, pans with CameraPan(567, 568) and
	 * shows string 1213 with '20'. That 20 leads the shown values 20, 15, 10, 5, and the intro
	 * trigger acts at DelayTimer(20).
	 */
	private void addStartingUnits(Mission mission) {
		Trigger scene = mission.getMissionState().createEmptyTrigger();
		scene.addAction(new DialogSceneAction(mission.textIdName, mission.textIdIntro));

		scene.addAction(new CameraPan(567, 568));
		scene.addAction(new ShowToastAction(getLocalizedString(1213).replace("#", "20")));
	}

	@Override
	public Mission createLevel(int level_index) {

		Mission mission = new Mission(level_index, 3,playerIndex, true);

		// add localized string ids:
		mission.textIdName = 1635;
		mission.textIdIntro = 1636;

		mission.createState();

		mission.textIdCompletion = -1;
		mission.hasBriefing = true;

		mission.mapId = "maps/new/flaming_fortress.map";
		mission.theme = Terrain.VOLCANO;

		mission.players[playerIndex].state = UnitRace.Khraleans;
		// The player's tag list is UnitType.playable itself, assigned by reference rather than
		// copied.
		mission.players[playerIndex].tags = UnitType.playable;
		mission.players[playerIndex].ids.add(position(6, 3));
		mission.players[playerIndex].ids.add(position(3, 5));
		mission.players[playerIndex].ids.add(position(9, 5));

		mission.players[playerIndex].createUnit(typeOf(UnitKind.INFECTOR), position(4, 4));
		mission.players[playerIndex].createUnit(typeOf(UnitKind.INFECTOR), position(9, 4));
		mission.players[playerIndex].createUnit(typeOf(UnitKind.PINZER), position(6, 1));

		mission.players[playerIndex].createUnit(typeOf(UnitKind.INFECTED_MARINE), position(5, 2));
		mission.players[playerIndex].createUnit(typeOf(UnitKind.INFECTED_MARINE), position(8, 2));

		mission.players[playerIndex].createUnit(typeOf(UnitKind.INFECTED_MARINE), position(3, 7));
		mission.players[playerIndex].createUnit(typeOf(UnitKind.INFECTED_MARINE), position(4, 7));
		mission.players[playerIndex].createUnit(typeOf(UnitKind.INFECTED_MARINE), position(8, 7));
		mission.players[playerIndex].createUnit(typeOf(UnitKind.INFECTED_MARINE), position(9, 7));

		mission.players[playerIndex].createUnit(typeOf(UnitKind.BORFLY), position(4, 6));
		mission.players[playerIndex].createUnit(typeOf(UnitKind.BORFLY), position(9, 6));


		// Both opponents are Sapiens; the neutralIndex side owns only FUZE units and gets its own
		// reward and cost calls.
		mission.players[neutralIndex].state = UnitRace.Sapiens;
		mission.players[enemyIndex].state = UnitRace.Sapiens;

		mission.players[enemyIndex].ids.add(position(5, 11));
		mission.players[enemyIndex].ids.add(position(7, 11));
		mission.players[neutralIndex].ids.add(position(4, 12));
		mission.players[neutralIndex].ids.add(position(9, 12));
		mission.players[enemyIndex].ids.add(position(5, 13));
		mission.players[enemyIndex].ids.add(position(7, 13));

		mission.players[enemyIndex].createUnit(typeOf(UnitKind.MARINE), position(6, 8));
		mission.players[enemyIndex].createUnit(typeOf(UnitKind.MARINE), position(7, 8));

		mission.players[neutralIndex].createUnit(typeOf(UnitKind.FUZE), position(3, 11));
		mission.players[neutralIndex].createUnit(typeOf(UnitKind.FUZE), position(9, 11));

		mission.players[enemyIndex].createUnit(typeOf(UnitKind.BOPPER), position(5, 15));
		mission.players[enemyIndex].createUnit(typeOf(UnitKind.BOPPER), position(7, 15));

		mission.players[enemyIndex].createUnit(typeOf(UnitKind.TANK), position(3, 13));
		mission.players[enemyIndex].createUnit(typeOf(UnitKind.TANK), position(9, 13));
		mission.players[enemyIndex].createUnit(typeOf(UnitKind.TANK), position(6, 15));

		mission.players[enemyIndex].createUnit(typeOf(UnitKind.MARAUDER), position(6, 14));
		mission.players[enemyIndex].createUnit(typeOf(UnitKind.MARAUDER), position(7, 14));

		mission.players[neutralIndex].createUnit(typeOf(UnitKind.FUZE), position(5, 10));
		mission.players[neutralIndex].createUnit(typeOf(UnitKind.FUZE), position(8, 10));
		mission.players[neutralIndex].createUnit(typeOf(UnitKind.FUZE), position(6, 10));
		mission.players[neutralIndex].createUnit(typeOf(UnitKind.FUZE), position(7, 10));

		mission.players[enemyIndex].createUnit(typeOf(UnitKind.MARAUDER), position(5, 14));
		mission.players[enemyIndex].createUnit(typeOf(UnitKind.MARAUDER), position(8, 14));

		mission.players[enemyIndex].createUnit(typeOf(UnitKind.HELICOPTER), position(4, 14));
		mission.players[enemyIndex].createUnit(typeOf(UnitKind.HELICOPTER), position(9, 14));

		// Copied into a new ArrayList, so the enemy's list is a separate object from UnitType.all;
		// the tags must be assigned before the reward calls below read their size.
		final List<UnitKind> all = new ArrayList<>(UnitType.all);

		mission.players[enemyIndex].tags = all;
		// A single-entry list, so the neutral rewards below are 1, 1, 1.
		mission.players[neutralIndex].tags = new ArrayList<>(Arrays.asList(UnitKind.FUZE));

		mission.setRewardsFor(enemyIndex, mission.players[enemyIndex].tags.size(), mission.players[enemyIndex].tags.size(), mission.players[enemyIndex].tags.size());
		mission.setRewardsFor(neutralIndex, mission.players[neutralIndex].tags.size(), mission.players[neutralIndex].tags.size(), mission.players[neutralIndex].tags.size());

		// The createUnit calls above give the enemy 13 units (2 MARINE, 2 BOPPER, 3 TANK, 4
		// MARAUDER, 2 HELICOPTER) and the neutral side 6 FUZE. If each call adds one unit, costs
		// are 3, 7, 13 for the enemy, 2, 4, 6 for the neutral side and 11, 11, 11 for the player.
		// Removing units shifts these and can drive the offset figures negative.
		mission.setCostsFor(enemyIndex, mission.players[enemyIndex].units.size() - 10, mission.players[enemyIndex].units.size() - 6, mission.players[enemyIndex].units.size());
		mission.setCostsFor(neutralIndex, mission.players[neutralIndex].units.size() - 4, mission.players[neutralIndex].units.size() - 2, mission.players[neutralIndex].units.size());
		mission.setCostsFor(playerIndex, mission.players[playerIndex].units.size(), mission.players[playerIndex].units.size(), mission.players[playerIndex].units.size());

		// The helpers are called in this order, so their triggers are created on the mission state
		// in this order.
		addStartingUnits(mission);

		addWarningMessage(mission);

		addIntroMessage(mission);

		addVictoryCheck(mission);

		addTimeBonus15(mission);
		addTimeBonus10(mission);
		addTimeBonus5(mission);

		addDefeatCheck(mission);

		mission.setTextIds(mission.players[enemyIndex].state.idOrTwo(), mission.textIdName, mission.textIdIntro);

		setCameraView(mission);

		// Every human reward in this level is zero.
		mission.setHumanRewards(0, 0, 0);

		return mission;
	}
}
