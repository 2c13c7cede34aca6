/*
 * createLevel builds a spring mission with 1100 starting credits, four starting units per side,
 * and a chain of objective triggers that step the variable "obj". The start trigger sets "obj" to
 * 0 and shows objective 0. A helicopter attack sets 1, passes result 0 and shows objective 1. A
 * capture at row 0, column 7 sets 2, passes result 1 and shows objective 2. Building a destroyer
 * sets 3, passes result 2 and shows objective 3. The CounterCheck gates then end the level: the
 * victory gate passes result 3 with true, and the defeat gate ends with false.
 */
package app.levels;

import java.util.ArrayList;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.maps.Terrain;

import game.rule.Trigger;

public class PiriapolisLevel extends BaseLevel {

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
    mission.mapId = "maps/levels/piriapolis.level";
    mission.theme = Terrain.SPRING;
    mission.textIdCompletion = -1;
    mission.startingCredits = 1100;

    // player units
    mission.players[0].state = UnitRace.Sapiens;
    mission.players[0].tags = UnitType.BASE_TAGS;
    mission.players[0].ids.add( tileAt( 1, 3) );
    
    // predefined units
    mission.players[0].createUnit( UnitType.of( UnitType.UnitKind.MARINE ), tileAt( 1, 1 ) );
    mission.players[0].createUnit( UnitType.of( UnitType.UnitKind.MARINE ), tileAt( 2, 2) );
    // The marine and helicopter returned here are kept: heli is passed to addStartRules and marine
    // to addHelicopterRules.
    var marine = mission.players[0].createUnit( UnitType.of( UnitType.UnitKind.MARINE ), tileAt( 1, 6 ) );
    var heli = mission.players[0].createUnit( UnitType.of( UnitType.UnitKind.HELICOPTER ), tileAt(1, 2) );
    

    // enemy units
    mission.players[1].state = UnitRace.Titans;
    // Player 1's tag list holds five kinds, one of which (HYDRONAUT) also appears among its
    // starting units.
    var titans = new ArrayList< UnitType.UnitKind >();
    titans.add( UnitType.UnitKind.MECHA );
    titans.add( UnitType.UnitKind.SPEEDER );
    titans.add( UnitType.UnitKind.HYDRONAUT );
    titans.add( UnitType.UnitKind.PLASMA_TANK );
    titans.add( UnitType.UnitKind.ECLIPSE );
    mission.players[1].tags = titans;    
    mission.players[1].ids.add( tileAt( 9, 3) );
    mission.players[1].createUnit( UnitType.of( UnitType.UnitKind.MECHA ), tileAt( 4, 1 ) );    
    mission.players[1].createUnit( UnitType.of( UnitType.UnitKind.MECHA ), tileAt( 9, 2 ) );    
    mission.players[1].createUnit( UnitType.of( UnitType.UnitKind.MECHA ), tileAt( 10, 6 ) );    
    mission.players[1].createUnit( UnitType.of( UnitType.UnitKind.HYDRONAUT ), tileAt( 10, 8 ) );

    mission.setPlayerOneRewards( 3, 4, 5);
    mission.setPlayerOneCosts( 4, 4, 4);

    // Cut scenes
    mission.setTextIds( mission.players[1].state.idOrTwo(), 478, 477 );
    addStartRules( mission, heli );

    addHelicopterRules( mission, marine );    
    addDestroyerRules( mission );
    addDestroyerObjective( mission );
    addDefeatGate( mission );
    addVictoryGate( mission );
    

    // camera scroll
    setCameraView( mission );
    mission.setHumanRewards( -50, -25, 75);

    return mission;
  }
  
  /**
   * Actions run in order: dialog 478/477, an allowed-units list of seven kinds with 0, dialog
   * 526/525, and four camera pans. The first pan repeats 526/525. The other three use 561/562 and
   * 563/564, which the helicopter and capture triggers later open as dialogs, and 382/578, which
   * the destroyer trigger opens. Objective 0 and "obj" 0 come last.
   */
  void addStartRules( Mission mission, WarUnit unit ) {
	    Trigger trigger = mission.getMissionState().createEmptyTrigger();
	    trigger.addAction( new game.rule.DialogSceneAction( 478, 477 ) );
	   
	    
	    trigger.addAction( new game.rule.ActionAllowedUnits( new UnitType.UnitKind[] { 
	    		UnitType.UnitKind.ENGINEER, UnitType.UnitKind.MARINE, UnitType.UnitKind.MARAUDER, UnitType.UnitKind.TANK,
	    		UnitType.UnitKind.BATTERY, UnitType.UnitKind.HELICOPTER, UnitType.UnitKind.DESTROYER }, 0) );
	    

	    trigger.addAction( new game.rule.DialogSceneAction( 526, 525 ) );
	    trigger.addAction( new game.rule.CameraPan( 526, 525));
	    trigger.addAction( new game.rule.CameraPan( 561, 562));
	    trigger.addAction( new game.rule.CameraPan( 563, 564));
	    trigger.addAction( new game.rule.CameraPan( 382, 578)); 
	    trigger.addAction( new game.rule.ObjectiveAction( 0 ) );
	    trigger.addAction( new game.rule.SetVarAction( "obj", 0 ) );
	  }
  
  void addHelicopterRules( Mission mission, WarUnit unit ) {
	    Trigger trigger = mission.getMissionState().createTrigger();
	    // Matches on an attack involving the HELICOPTER unit type.
	    trigger.addCondition( new game.rule.AttacksConstraint( UnitType.of( UnitType.UnitKind.HELICOPTER ) ) );
	    
	    
	    trigger.addAction( new game.rule.ShowToastAction( 466 ) );
	    trigger.addAction( new game.rule.SetVarAction( "obj", 1 ) );
	    trigger.addAction( new game.rule.ClearAction() );
	    trigger.addAction( new game.rule.ObjectiveAction( 1 ) );
	    trigger.addAction( new game.rule.DialogSceneAction( 561, 562 ) );
	    
	    // Reports result 0 last, after objective 1 and its dialog have been queued.
	    trigger.addAction( new game.rule.LevelResult( game.rule.Outcome.ObjectiveState.PASSED, 0 ) );
	    
	  }
  
  void addDestroyerRules( Mission mission ) {
	    Trigger trigger = mission.getMissionState().createTrigger();
	    // Matches on capturing the base at row 0, column 7.
	    trigger.addCondition( new game.rule.CapturingBaseConstraint( tileAt( 0, 7) ) );
	    
	    
	   
	    trigger.addAction( new game.rule.ShowToastAction( 466 ) );
	    trigger.addAction( new game.rule.SetVarAction( "obj", 2 ) );
	    trigger.addAction( new game.rule.LevelResult( game.rule.Outcome.ObjectiveState.PASSED, 1 ) );
	    trigger.addAction( new game.rule.ObjectiveAction( 2 ) );
	    
	    trigger.addAction( new game.rule.DialogSceneAction( 563, 564 ) );
	    // After dialog 563/564, this trigger also sets the tutorial restriction to
	    // Mission.Objective.NONE before its ClearAction.
	    trigger.addAction( new game.rule.SetTutorialRestrictionAction(Mission.Objective.NONE));
	    trigger.addAction( new game.rule.ClearAction() );
	    
	  }
  
  
  
  void addDestroyerObjective( Mission mission ) {
	    Trigger trigger = mission.getMissionState().createTrigger();
	    // Matches once a DESTROYER unit is built.
	    trigger.addCondition( new game.rule.UnitBuiltConstraint( UnitType.of( UnitType.UnitKind.DESTROYER) ) );
	    
	   
	    trigger.addAction( new game.rule.ShowToastAction( 466 ) );
	    trigger.addAction( new game.rule.SetVarAction( "obj", 3 ) );
	    
	    
	    trigger.addAction( new game.rule.LevelResult( game.rule.Outcome.ObjectiveState.PASSED, 2 ) );
	    
	    // Opens 382/578, the pair the start trigger last pans the camera to.
	    trigger.addAction( new game.rule.DialogSceneAction( 382, 578) );
	    
	    trigger.addAction( new game.rule.ObjectiveAction( 3 ));
	    
	  }
  

  
  // level Fail Rules
  void addDefeatGate( Mission mission ) {
    Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
    // CounterCheck(0) leads to BoolAction(false), while addVictoryGate uses CounterCheck(1) with
    // true.
    trigger.addCondition( new game.rule.CounterCheck(0));
    trigger.addAction( new game.rule.BoolAction( false ) );
  }
  
  
  
  void addVictoryGate( Mission mission ) {
	    Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
	    trigger.addCondition( new game.rule.CounterCheck(1));
	    // Result index 3 follows ObjectiveAction(3) from the destroyer trigger.
	    trigger.addAction( new game.rule.LevelResult( game.rule.Outcome.ObjectiveState.PASSED, 3 ) );
	    trigger.addAction( new game.rule.BoolAction( true ) );
	    
	  }

}
