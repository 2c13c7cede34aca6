/*
 * createLevel builds the mission in a fixed order: map and theme, four starting units for player 0
 * and one for player 1, reward and cost values, and then a set of triggers on the mission state.
 * The triggers pass state to each other through the mission variables "Vet", "message" and "Vet2".
 * The start trigger sets all three to 0. The battery-veteran triggers raise "Vet" and "Vet2" to 1,
 * and the message, gate and pass triggers read them. Every helper reaches the rules through
 * getMissionState, which is called only after createState at the top of createLevel.
 */
package app.levels;

import java.util.ArrayList;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.maps.Terrain;

import game.rule.Trigger;

public class CrossroadsLevel extends BaseLevel {

  /**
   * Takes the row first and the column second, so tileAt(9, 0) is row 9, column 0.
   */
  private static final HexPosition tileAt(int row, int col) {
    return HexPosition.of(row, col);
  }

  @Override
  public Mission createLevel(int index) {
    var mission = new Mission(index);
    mission.createState();
    mission.mapId = "maps/levels/crossroads.level";
    mission.theme = Terrain.OASIS;
    mission.textIdCompletion = -1;

    // player units
    mission.players[0].state = UnitRace.Sapiens;
    mission.players[0].tags = UnitType.BASE_TAGS;
    // Player 0 gets one entry in ids, at row 9, column 0, and player 1 gets two entries further
    // down.
    mission.players[0].ids.add( tileAt( 9, 0) );
    
    // predefined units
    mission.players[0].createUnit( UnitType.of( UnitType.UnitKind.MARINE ), tileAt( 8, 2 ) );
    mission.players[0].createUnit( UnitType.of( UnitType.UnitKind.MARINE ), tileAt( 8, 0) );
    mission.players[0].createUnit( UnitType.of( UnitType.UnitKind.MARINE ), tileAt( 9, 1 ) );
    mission.players[0].createUnit( UnitType.of( UnitType.UnitKind.BATTERY ), tileAt( 8, 1 ) );
    

    // enemy units
    mission.players[1].state = UnitRace.Titans;
    // Player 1 gets its own list of four unit kinds as tags, instead of the BASE_TAGS given to
    // player 0.
    var titans = new ArrayList< UnitType.UnitKind >();
    titans.add( UnitType.UnitKind.MECHA );
    titans.add( UnitType.UnitKind.SPEEDER );
    titans.add( UnitType.UnitKind.ECLIPSE );
    titans.add( UnitType.UnitKind.PLASMA_TANK );
    mission.players[1].tags = titans;    
    mission.players[1].ids.add( tileAt( 0, 6) );
    mission.players[1].ids.add( tileAt( 9, 12) );
    
    mission.players[1].createUnit( UnitType.of( UnitType.UnitKind.MECHA ), tileAt( 8, 10 ) );

    mission.setPlayerOneRewards( 2, 3, 4);
    mission.setPlayerOneCosts( 1, 1, 1);

    // Cut scenes
    mission.setTextIds( mission.players[1].state.idOrTwo(), 476, 475);
    addStartRules( mission );

    // Triggers are created in this order. addVet2Gate and addVet2PassRules both test
    // CounterCheck(1), but one needs "Vet2" equal to 0 and the other needs it above 0, so for any
    // value of "Vet2" at most one of them matches.
    addBatteryGate( mission );
    addDefeatGate( mission );

    addVet2Gate(mission);

    addBatteryVetRules( mission );
    addVetMessageRules( mission );
    addBatteryVet2Rules( mission );
    addVet2PassRules( mission );
    
    // camera scroll
    setCameraView( mission );
    mission.setHumanRewards( -50, 0, 50);

    return mission;
  }

  /**
   * Matches once "Vet" is above 0 and "message" is below 1. After showing dialog 1626/1627 it sets
   * "message" to 1, so its own message < 1 test fails from then on and the dialog is not queued
   * again by this trigger.
   */
  private void addVetMessageRules( Mission mission ) {
	 Trigger trigger = mission.getMissionState().createPlayerTrigger(false);
	 trigger.addCondition( new game.rule.VariableConstraint( game.rule.Comparison.MORE_THAN, "Vet", 0 ) );
	 trigger.addCondition( new game.rule.VariableConstraint( game.rule.Comparison.LESS_THAN, "message", 1 ) );
	 trigger.addAction( new game.rule.DialogSceneAction( 1626, 1627 ) );
	 trigger.addAction( new game.rule.SetVarAction( "message", 1 ) );
	 
  }
  
  
  private void addVet2PassRules( Mission mission ) {
	  Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
	  trigger.addCondition( new game.rule.VariableConstraint( game.rule.Comparison.MORE_THAN, "Vet2", 0 ) );
	  trigger.addCondition( new game.rule.CounterCheck(1));
	  // Negates the campaign mission index, so a missionIndex of 5 links scenario -5.
	  trigger.addAction( new game.rule.LinkScenarioAction(-CampaignManager.missionIndex) );
	  trigger.addAction( new game.rule.BoolAction(true) );
	  trigger.addAction( new game.rule.ObjectiveComplete( game.rule.Outcome.ObjectiveState.PASSED ) );
  }
 
/**
 * Matches when more than 0 veteran BATTERY units exist and "Vet" is still 0. It shows strings 1615
 * and 466 joined by a newline, then sets "Vet" to 1. That both stops this trigger's EQUALS 0 test
 * from passing again and opens the Vet > 0 test in addVetMessageRules.
 */
private void addBatteryVetRules(Mission mission ) {
	  Trigger trigger = mission.getMissionState().createTrigger();
	  trigger.addCondition( new game.rule.VeteranUnitsConstraint( game.rule.Comparison.MORE_THAN, 0, UnitType.of( UnitType.UnitKind.BATTERY ) ) );
	  trigger.addCondition( new game.rule.VariableConstraint( game.rule.Comparison.EQUALS, "Vet", 0 ) );
	  trigger.addAction( new game.rule.ShowToastAction( getLocalizedString( 1615 )+ "\n"+ getLocalizedString(466)) );
	  trigger.addAction( new game.rule.SetVarAction( "Vet", 1 ) );	  
  }

/**
 * Same shape as addBatteryVetRules, but with the extra arguments HexPosition.NONE, -1 and 3.
 * Setting "Vet2" to 1 moves a CounterCheck(1) match from addVet2Gate, which needs 0, to
 * addVet2PassRules, which needs more than 0.
 */
private void addBatteryVet2Rules( Mission mission ) {
	  Trigger trigger = mission.getMissionState().createTrigger();
	  trigger.addCondition( new game.rule.VeteranUnitsConstraint( game.rule.Comparison.MORE_THAN, 0, UnitType.of( UnitType.UnitKind.BATTERY ), HexPosition.NONE, -1, 3 ) );
	  trigger.addCondition( new game.rule.VariableConstraint( game.rule.Comparison.EQUALS, "Vet2", 0 ) );	  
	  trigger.addAction( new game.rule.SetVarAction( "Vet2", 1 ) );	  	  
}
  
  
  
  /**
   * The actions run in the listed order: opening dialog, the allowed-units list of four kinds with
   * 0, a second dialog, two camera pans, objective 0, and then the zeroing of "Vet", "message" and
   * "Vet2". The EQUALS 0 tests in the battery and gate triggers compare against these values.
   */
  void addStartRules( Mission mission ) {
    Trigger trigger = mission.getMissionState().createEmptyTrigger();
    trigger.addAction( new game.rule.DialogSceneAction( 476, 475 ) );
   
    
    trigger.addAction( new game.rule.ActionAllowedUnits( new UnitType.UnitKind[] { 
    		UnitType.UnitKind.ENGINEER, UnitType.UnitKind.MARINE, UnitType.UnitKind.MARAUDER, UnitType.UnitKind.TANK }, 0) );

    trigger.addAction( new game.rule.DialogSceneAction( 559, 560 ) );
    trigger.addAction( new game.rule.CameraPan( 559, 560));
    trigger.addAction( new game.rule.CameraPan( 382, 578)); 
    trigger.addAction( new game.rule.ObjectiveAction( 0 ) );
    trigger.addAction( new game.rule.SetVarAction( "Vet", 0 ) );
    trigger.addAction( new game.rule.SetVarAction( "message", 0 ) );
    trigger.addAction( new game.rule.SetVarAction( "Vet2", 0 ) );
    
    
    
  }

  void addBatteryGate( Mission mission ) {
    Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
    // Compares BATTERY units against 1 with LESS_THAN and final argument 0, and pairs this with
    // BoolAction(false), the same action the defeat gate uses.
    trigger.addCondition( new game.rule.VariableCompare( game.rule.Comparison.LESS_THAN, UnitType.of( UnitType.UnitKind.BATTERY ), 1, 0 ) );
    trigger.addAction( new game.rule.BoolAction( false ) );
  }

  // level Fail Rules
  void addDefeatGate( Mission mission ) {
    Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
    // CounterCheck(0) here leads to BoolAction(false), while CounterCheck(1) in the two Vet2
    // triggers leads to BoolAction(true).
    trigger.addCondition( new game.rule.CounterCheck(0));
    trigger.addAction( new game.rule.BoolAction( false ) );
  }
  
  
  
  /**
   * Handles CounterCheck(1) while "Vet2" is still 0. It ends with true and a passed objective but,
   * unlike addVet2PassRules, adds no LinkScenarioAction.
   */
  void addVet2Gate( Mission mission ) {
	    Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
	    trigger.addCondition( new game.rule.CounterCheck(1));
	    trigger.addCondition( new game.rule.VariableConstraint( game.rule.Comparison.EQUALS, "Vet2", 0 ) );
	    trigger.addAction( new game.rule.BoolAction( true ) );
	    trigger.addAction( new game.rule.ObjectiveComplete( game.rule.Outcome.ObjectiveState.PASSED ) );
	  }


}
