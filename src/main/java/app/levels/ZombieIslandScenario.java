/*
 * Builds the zombie island mission. createLevel fills a Mission with map, theme and text ids,
 * places an engineer and eighteen marines for the player at sapiensIndex and nine infectors for
 * the player at khraleansIndex, then sets rewards and costs from those rosters. It then registers
 * four triggers through the add helpers, each of which reaches the mission through
 * getMissionState, and sets text ids and the camera. The three int fields are state shared across
 * all of this: the two indexes pick entries of mission.players and the players that trigger
 * conditions test, and threshold goes to every objective and result action.
 */
package app.levels;

import app.ai.Mission;
import app.ai.PlayerState;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.maps.Terrain;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.Comparison;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.ObjectiveAction;
import game.rule.Outcome;
import game.rule.SetVarAction;
import game.rule.ShowToastAction;
import game.rule.Trigger;
import game.rule.VariableCompare;

import java.util.ArrayList;
import java.util.Arrays;

import static app.battle.UnitType.UnitKind.INFECTOR;
import static app.battle.UnitType.UnitKind.MARINE;
import static app.battle.UnitType.UnitKind.PINZER;

public class ZombieIslandScenario extends BaseLevel {

  /**
   * Roster slot of the human side; also the index given to the Mission constructor and to both
   * turn-limit conditions.
   */
  int sapiensIndex = 1;
  int khraleansIndex = 0;
  /**
   * Passed unchanged to ObjectiveAction in the briefing and to both LevelResult actions, so the
   * objective and the results share one value.
   */
  int threshold = 0; 

  private void addObjectives(Mission mission) {
    // Plain trigger: once the less-than comparison on the khraleans index holds, it shows a toast
    // of two localized strings joined by a line break and reports the level as passed.
    Trigger trigger = mission.getMissionState().createTrigger();
    
    // condition
    trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, khraleansIndex));
  
    // actions
    trigger.addAction(new ShowToastAction(getLocalizedString(1599) + "\n" + getLocalizedString(466)));
    trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, threshold));
  }
  
  private void addEndConditions(Mission mission) {
    // Event trigger with the same comparison as the objective trigger; after reporting the pass it
    // fires BoolAction(true), where the turn limit fires BoolAction(false).
    Trigger trigger = mission.getMissionState().createEventTrigger(true);
    
    // condition
    trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, khraleansIndex));
  
    // actions
    trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, threshold));
    trigger.addAction(new BoolAction(true));
  }

  private static HexPosition tileAt(int x, int y) {
    return HexPosition.of(x, y);
  }

  private void addTurnLimit(Mission mission) {
    // Both conditions test the sapiens index; when the comparison and the CounterCheck both hold,
    // the trigger fires BoolAction(false) and reports no LevelResult.
    Trigger trigger = mission.getMissionState().createEventTrigger(true);
    
    // condition
    trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, sapiensIndex));
    trigger.addCondition(new CounterCheck(sapiensIndex));
  
    // actions
    trigger.addAction(new BoolAction(false));
  }
  
  
  private void addBriefing(Mission mission) {
    // The game may be null here, so replay info is switched off only when a state exists.
    if(mission.game != null) {
      mission.game.buildReplayInfo = false;
    }
    // Trigger with no conditions; its dialog action reads textIdName and textIdIntro, so
    // createLevel must set those before it calls addBriefing.
    Trigger trigger = mission.getMissionState().createEmptyTrigger();
    trigger.addAction(new DialogSceneAction(mission.textIdName, mission.textIdIntro));
    trigger.addAction(new CameraPan(getLocalizedString(1599), ""));
    trigger.addAction(new ObjectiveAction(threshold));
    // Seeds the script variables Obj, Tank and Repair with 0 as part of the briefing trigger.
    trigger.addAction(new SetVarAction("Obj", 0));

    trigger.addAction(new SetVarAction("Tank", 0));
    trigger.addAction(new SetVarAction("Repair", 0));
  }
  
  @Override
  public Mission createLevel(int missionId) {
    final Mission mission = new Mission(missionId, sapiensIndex);
    // Must run before the add helpers, since each of them calls getMissionState.
    mission.createState();
    mission.textIdCompletion = -1;
    mission.hasBriefing = true;
    mission.mapId = "maps/new/zombie_island.map";
    mission.theme = Terrain.SPRING;
    mission.textIdName = 1640;
    mission.textIdIntro = 1639;
    

    {
      // p and mission.players[sapiensIndex] are the same object; the tag list holds only MARINE,
      // so its size is 1 when rewards are set below.
      PlayerState p = mission.players[sapiensIndex];
      p.state = UnitRace.Sapiens;
      p.tags = new ArrayList<>(Arrays.asList(MARINE));
      // Create units
      {
        // The only unit placed with createUnitWithValues and given a name; its tile (7, 8) is also
        // recorded in ids.
        mission.players[sapiensIndex].createUnitWithValues(UnitType.of(UnitKind.ENGINEER), tileAt(7, 8), 12, (short) 4).name = "Prof.Xavi";
        mission.players[sapiensIndex].ids.add(tileAt(7, 8));
      }

      {
        // Eighteen marines in pairs mirrored about row 8: three outer rings of four and a centre
        // group of six around the engineer.
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(5, 3));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(8, 3));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(5, 13));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(8, 13));

        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(4, 4));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(10, 4));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(4, 12));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(10, 12));

        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(2, 7));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(11, 7));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(2, 9));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(11, 9));

        // center
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(8, 6));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(8, 10));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(6, 6));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(6, 10));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(5, 8));
        mission.players[sapiensIndex].createUnit(UnitType.of(MARINE), tileAt(9, 8));
      }
    }

    {
      PlayerState p = mission.players[khraleansIndex];
      p.state = UnitRace.Khraleans;
      
      // edges
      p.createUnit(UnitType.of(INFECTOR), tileAt(4, 2));
      mission.players[khraleansIndex].createUnit(UnitType.of(INFECTOR), tileAt(4, 14));      
      mission.players[khraleansIndex].createUnit(UnitType.of(INFECTOR), tileAt(13, 8));

      mission.players[khraleansIndex].createUnit(UnitType.of(INFECTOR), tileAt(10, 2));
      mission.players[khraleansIndex].createUnit(UnitType.of(INFECTOR), tileAt(10, 14));      
      mission.players[khraleansIndex].createUnit(UnitType.of(INFECTOR), tileAt(1, 8));

      mission.players[khraleansIndex].createUnit(UnitType.of(INFECTOR), tileAt(7, 14));
      mission.players[khraleansIndex].createUnit(UnitType.of(INFECTOR), tileAt(7, 2));
      mission.players[khraleansIndex].createUnit(UnitType.of(INFECTOR), tileAt(11, 5));

      p.tags = new ArrayList<>(Arrays.asList(PINZER));
    }
    // Rewards use the sapiens tag count, 1 here, for all three arguments. Costs count whatever
    // units holds; if each create call above adds one entry, that is 19 units, giving 19, 19 and
    // 17.
    mission.setRewards(sapiensIndex, mission.players[sapiensIndex].tags.size(), mission.players[sapiensIndex].tags.size(), mission.players[sapiensIndex].tags.size());
    mission.setCostsFor(sapiensIndex, mission.players[sapiensIndex].units.size() , mission.players[sapiensIndex].units.size() , mission.players[sapiensIndex].units.size() - 2);

    // The khraleans rewards also read the sapiens tag list, so they come to 1, 1, 1; with nine
    // infectors in units the costs are 3, 6 and 8.
    mission.setRewards(khraleansIndex, mission.players[sapiensIndex].tags.size(), mission.players[sapiensIndex].tags.size(), mission.players[sapiensIndex].tags.size());
    mission.setCostsFor(khraleansIndex, mission.players[khraleansIndex].units.size() - 6, mission.players[khraleansIndex].units.size() - 3, mission.players[khraleansIndex].units.size() - 1);

    addBriefing(mission);
    addObjectives(mission);
    addEndConditions(mission);
    addTurnLimit(mission);

    // Reads the state set on the khraleans player above, so this call must follow the roster
    // setup.
    mission.setTextIds(mission.players[khraleansIndex].state.idOrTwo(), mission.textIdName, mission.textIdIntro);

    setCameraView(mission);
    return mission;
  }
}
