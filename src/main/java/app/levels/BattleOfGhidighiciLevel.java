/*
 * Builds a two-sided winter mission. createLevel configures the Mission and gives each side a
 * race, a list of allowed unit kinds, tile ids and starting units. It derives reward and cost
 * values from those lists and then registers three triggers through the private helpers. The
 * helpers read the side indices held in fields, and the intro helper also reads mission.textIdName
 * and mission.textIdIntro, so they run only after those are set. One trigger is created empty and
 * holds the intro dialog and a camera pan, one tests secondSide and ends in BoolAction(true), and
 * one tests firstSide and ends in BoolAction(false).
 */
package app.levels;

import java.util.Arrays;

import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.ai.Mission;
import app.ai.PlayerState;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.Comparison;
import game.rule.CountCompare;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.Outcome.ObjectiveState;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.VariableCompare;
import app.maps.Terrain;

public class BattleOfGhidighiciLevel extends BaseLevel {

	/**
	 * Side indices that index mission.players and serve as the side argument of trigger conditions
	 * and of the reward and cost setters; firstSide is also passed to the Mission constructor.
	 */
	int firstSide = 0;
	int secondSide = 1;
	
	/**
	 * Passed as the second LevelResult argument when the secondSide trigger fires.
	 */
	int passState = 0;
	
	
	/**
	 * Registers the trigger that ends in BoolAction(true): both conditions test secondSide, and
	 * the actions show a toast made of localized strings 527 and 466 joined by a newline, record a
	 * PASSED LevelResult, then apply the boolean action.
	 */
	private void addMessageTriggers(Mission mission) {
		Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, secondSide));
		trigger.addCondition(new CounterCheck(secondSide));
		trigger.addAction(new ShowToastAction(getLocalizedString(527) + "\n" + getLocalizedString(466)));
		trigger.addAction(new LevelResult(ObjectiveState.PASSED, passState));
		trigger.addAction(new BoolAction(true));
	}

	private static HexPosition tile(int x, int y) {
		return HexPosition.of(x, y);
	}
	
	
	/** Loss triggers checking the first side. */
	private void addCounterTriggers(Mission game) {
		// Both conditions test firstSide with LESS_THAN 1, and VariableCompare's name argument is
		// null, as in the secondSide trigger.
		Trigger trigger = game.getMissionState().createPlayerTrigger(true);
		trigger.addCondition(new CountCompare(Comparison.LESS_THAN, 1, firstSide));
		trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, firstSide));
		trigger.addAction(new BoolAction(false));
	}

	
	/** Opening event triggers. */
	private void addRegionTriggers(Mission mission) {
		Trigger trigger = mission.getMissionState().createEmptyTrigger();
		// Reads the text ids from the mission, so this helper must run after createLevel assigns
		// textIdName and textIdIntro.
		trigger.addAction(new DialogSceneAction(mission.textIdName, mission.textIdIntro));
		trigger.addAction(new CameraPan(527, 527)); 
	}

	@Override
	public Mission createLevel(int index) {
		// createState runs after the name and intro ids are set and before any helper calls
		// getMissionState.
		Mission mission = new Mission(index, 2, firstSide, false);
		mission.textIdName = 1637;
		mission.textIdIntro = 1638;
		mission.createState();
		mission.textIdCompletion = -1;
		mission.hasBriefing = true;
		mission.mapId = "maps/new/battle_of_ghidighici_2.map";
		mission.theme = Terrain.WINTER;

		PlayerState player = mission.players[secondSide]; 
		player.state = UnitRace.Khraleans;
		player.tags = Arrays.asList(UnitKind.LEVIATHAN, UnitKind.KRAKEN, 
				UnitKind.SALAMANDER,
				UnitKind.SWARMER, 
				UnitKind.BORFLY, UnitKind.GARUDA);

		// secondSide gets three tile ids here; firstSide gets two further down.
		mission.players[secondSide].ids.add(tile(0, 8));
		mission.players[secondSide].ids.add(tile(1, 10));
		mission.players[secondSide].ids.add(tile(0, 6));
		// 4 salamanders
		mission.players[secondSide].createUnit(UnitType.of(UnitKind.SALAMANDER), tile(2, 6));
		mission.players[secondSide].createUnit(UnitType.of(UnitKind.SALAMANDER), tile(2, 8));
		mission.players[secondSide].createUnit(UnitType.of(UnitKind.SALAMANDER), tile(2, 10));
		mission.players[secondSide].createUnit(UnitType.of(UnitKind.SALAMANDER), tile(1, 4));
		// 2 krakens
		mission.players[secondSide].createUnit(UnitType.of(UnitKind.KRAKEN), tile(2, 7));
		mission.players[secondSide].createUnit(UnitType.of(UnitKind.KRAKEN), tile(2, 4));
		// ----
		player = mission.players[firstSide];
		player.state = UnitRace.Titans;
		player.tags = Arrays.asList(UnitKind.MECHA, 
				UnitKind.SPEEDER, UnitKind.PLASMA_TANK,
				UnitKind.MANTISSE, UnitKind.GUARDIAN, UnitKind.ECLIPSE,
				UnitKind.WALKER, UnitKind.ASSIMILATOR, UnitKind.HYDRONAUT, UnitKind.SKIMMER);

		mission.players[firstSide].ids.add(tile(8, 5));
		mission.players[firstSide].ids.add(tile(6, 3));
		// 3 mantisse
		mission.players[firstSide].createUnit(UnitType.of(UnitKind.MANTISSE), tile(8, 4));
		mission.players[firstSide].createUnit(UnitType.of(UnitKind.MANTISSE), tile(9, 6));
		mission.players[firstSide].createUnit(UnitType.of(UnitKind.MANTISSE), tile(8, 8));
		// 2 skimmers
		mission.players[firstSide].createUnit(UnitType.of(UnitKind.SKIMMER), tile(7, 6));
		mission.players[firstSide].createUnit(UnitType.of(UnitKind.SKIMMER), tile(7, 7));
		// 1 walker
		mission.players[firstSide].createUnit(UnitType.of(UnitKind.WALKER), tile(10, 7));

		// These values come from list sizes, so these lines must stay after the tags and
		// createUnit calls. secondSide has six tags, giving rewards 6, 6, 6. Its costs are
		// units.size() minus 2, minus 1 and unchanged, which gives 4, 5, 6 if each of its six
		// createUnit calls adds one unit; firstSide, with six units, would then get 6, 6, 6.
		mission.setRewardsFor(secondSide, mission.players[secondSide].tags.size(), mission.players[secondSide].tags.size(), mission.players[secondSide].tags.size());
		mission.setCostsFor(secondSide, mission.players[secondSide].units.size() - 2, mission.players[secondSide].units.size() - 1, mission.players[secondSide].units.size());
		mission.setCostsFor(firstSide, mission.players[firstSide].units.size(), mission.players[firstSide].units.size(), mission.players[firstSide].units.size());
		
		
		// The helpers register the intro trigger first, then the secondSide trigger, then the
		// firstSide trigger.
		addRegionTriggers(mission);

		addMessageTriggers(mission);
	
		addCounterTriggers(mission);
		
		// Passes the secondSide race's idOrTwo() value with the same name and intro ids that the
		// opening dialog uses.
		mission.setTextIds(mission.players[secondSide].state.idOrTwo(), mission.textIdName, mission.textIdIntro);

		setCameraView(mission);
		mission.setHumanRewards(-25, 0, 25);
		
		return mission;
	}
	

}
