/*
 * createLevel builds a winter mission: player 0 gets one id tile and two marines, and player 1
 * gets one id tile, a tag list of seven kinds and five underlings added through spawnForPlayerOne.
 * After reward and cost values are set, one empty opening trigger and three gates are attached.
 * Each gate ends with a LevelResult for objective 0 and a BoolAction. DelayTimer(19) and
 * CounterCheck(1) report PASSED with true, and CounterCheck(0) reports FAILED with false.
 */
package app.levels;

import java.util.ArrayList;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.maps.Terrain;

import game.rule.Trigger;

public class LastStandLevel2 extends BaseLevel {

  /**
   * Takes the row first and the column second, matching HexPosition.of.
   */
  private static final HexPosition tileAt(int row, int col) {
    return HexPosition.of(row, col);
  }

  @Override
  public Mission createLevel(int index) {
    var mission = new Mission(index);
    mission.createState();

    mission.textIdCompletion = 481;

    mission.mapId = "maps/levels/laststand.level";
    mission.theme = Terrain.WINTER;

    // player units
    mission.players[0].state = UnitRace.Sapiens;
    mission.players[0].tags = UnitType.BASE_TAGS;
    mission.players[0].addId( tileAt( 3, 9) );
    mission.players[0].createUnit( UnitType.of( UnitType.UnitKind.MARINE ), tileAt( 4, 8 ) );
    mission.players[0].createUnit( UnitType.of( UnitType.UnitKind.MARINE ), tileAt( 5, 8 ) );

    // enemy units
    mission.players[1].state = UnitRace.Khraleans;
    mission.players[1].addId( tileAt( 1, 0) );
    var kulas = new ArrayList< UnitType.UnitKind >();
    kulas.add( UnitType.UnitKind.UNDERLING );
    kulas.add( UnitType.UnitKind.SWARMER );
    kulas.add( UnitType.UnitKind.GARUDA );
    kulas.add( UnitType.UnitKind.PINZER );
    kulas.add( UnitType.UnitKind.BORFLY );
    kulas.add( UnitType.UnitKind.SALAMANDER );
    kulas.add( UnitType.UnitKind.WYRM );
    mission.players[1].tags = kulas;
    // Enemy units here go through mission.spawnForPlayerOne, not players[1].createUnit. Three are
    // in column 0 at rows 2, 4 and 6, and two are in row 11 at columns 6 and 5.
    mission.spawnForPlayerOne( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(2, 0 ) );
    mission.spawnForPlayerOne( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(4, 0 ) );
    mission.spawnForPlayerOne( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(6, 0 ) );
    mission.spawnForPlayerOne( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(11, 6 ) );
    mission.spawnForPlayerOne( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(11, 5 ) );

    mission.setPlayerOneRewards( 4, 4, 7);
    mission.setPlayerOneCosts( 5, 5, 5);

    
    // The opening trigger is created before the three gates.
    addStartRules( mission );

    addPassGate( mission );
    addFailGate( mission );
    addRetryGate( mission );

    // Cut scenes
    mission.setTextIds( mission.players[1].state.idOrTwo(), 480, 479);
    
    // camera scroll
    setCameraView( mission );
    mission.setHumanRewards( -50, -25, 25);

    return mission;
  }

  /**
   * Opens dialog 480/479, the pair also given to setTextIds, and then dialog 567/568 with a camera
   * pan on that same pair, before showing objective 0.
   */
  private void addStartRules( Mission mission ) {
    Trigger trigger = mission.getMissionState().createEmptyTrigger();
    trigger.addAction( new game.rule.DialogSceneAction( 480, 479 ) );
   
    trigger.addAction( new game.rule.DialogSceneAction( 567, 568 ) );
    trigger.addAction( new game.rule.CameraPan( 567, 568 ) );
    trigger.addAction( new game.rule.ObjectiveAction( 0 ) );
  }

  /**
   * Made with createTrigger and conditioned only on DelayTimer(19). It gives the same PASSED
   * result and true action as addRetryGate.
   */
  private void addPassGate( Mission mission ) {
    Trigger trigger = mission.getMissionState().createTrigger();
    trigger.addCondition( new game.rule.DelayTimer( 19 ) );
    trigger.addAction( new game.rule.LevelResult( game.rule.Outcome.ObjectiveState.PASSED, 0 ) );
    trigger.addAction( new game.rule.BoolAction( true ) );
  }


  /**
   * Uses createTrigger, unlike the createPlayerTrigger(true) in addRetryGate, and pairs FAILED
   * with BoolAction(false).
   */
  private void addFailGate( Mission mission ) {
    Trigger trigger = mission.getMissionState().createTrigger();
    trigger.addCondition( new game.rule.CounterCheck( 0 ) );
    trigger.addAction( new game.rule.LevelResult( game.rule.Outcome.ObjectiveState.FAILED, 0 ) );
    trigger.addAction( new game.rule.BoolAction( false ) );
  }

  /**
   * Same actions as addPassGate, but triggered by CounterCheck(1) instead of the timer.
   */
  private void addRetryGate( Mission mission ) {
    Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
    
    trigger.addCondition( new game.rule.CounterCheck( 1 ) );
    trigger.addAction( new game.rule.LevelResult( game.rule.Outcome.ObjectiveState.PASSED, 0 ) );
    trigger.addAction( new game.rule.BoolAction( true ) );
  }

 
 
}
