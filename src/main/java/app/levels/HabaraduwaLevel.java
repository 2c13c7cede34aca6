/*
 * createLevel builds a four-side mission from the side-index fields: four marines for the player
 * side, nine underlings for the enemy side, only a race for the ally side, and three destroyers
 * for the reinforcement side. After the units are placed, each unit-holding side gets three cost
 * values equal to its unit count. Four triggers are then attached: an empty one with the opening
 * dialog, camera pan and "Obj" variable, and three conditional ones that compare a side against 1
 * to report the objective, a win or a loss. The side fields and objectiveIndex are shared by
 * createLevel and every rule helper.
 */
package app.levels;

import java.util.ArrayList;
import java.util.Arrays;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.maps.Terrain;

import game.rule.Trigger;

public class HabaraduwaLevel extends BaseLevel{
	
	/**
	 * Instance fields initialize in textual order, so the derived sides read playerSide after it
	 * is set: 0 gives enemy 1, ally 2 and reinforcement 3. Changing playerSide shifts all of them
	 * together.
	 */
	int playerSide = 0;
	int enemySide = playerSide +1;
	int allySide = playerSide+2;
	int reinforcementSide = playerSide+3;
	/**
	 * Both addBriefingRules and addPassRules report this index through LevelResult.
	 */
	int objectiveIndex = 0;
	
	
	/**
	 * Uses the same enemy-side comparison as addPassRules, but is made with createTrigger instead
	 * of createPlayerTrigger(true). It shows strings 1599 and 466 and reports the objective
	 * passed, with no BoolAction.
	 */
	private void addBriefingRules( Mission mission ) {
	    Trigger trigger = mission.getMissionState().createTrigger();
	    trigger.addCondition( new game.rule.VariableCompare( game.rule.Comparison.LESS_THAN , null, 1, enemySide) );
	    trigger.addAction( new game.rule.ShowToastAction( getLocalizedString( 1599 ) + "\n"  +  getLocalizedString( 466 ) ) );
	    trigger.addAction( new game.rule.LevelResult( game.rule.Outcome.ObjectiveState.PASSED , objectiveIndex ) );
	    
	 }
	

	/**
	 * Repeats the briefing condition and LevelResult, then adds BoolAction(true).
	 */
	private void addPassRules( Mission mission ) {
	    Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
	    trigger.addCondition( new game.rule.VariableCompare( game.rule.Comparison.LESS_THAN , null, 1, enemySide) );
	    trigger.addAction( new game.rule.LevelResult( game.rule.Outcome.ObjectiveState.PASSED , objectiveIndex ) );
	    trigger.addAction( new game.rule.BoolAction( true ) );
	    
	 }
	

	private static final HexPosition tileAt(int row, int col) {
	    return HexPosition.of(row, col);
	  }
	
	  /**
	   * Mirrors addPassRules, but compares playerSide against 1 and ends with BoolAction(false).
	   */
	  private void addDefeatRules( Mission mission ) {
		    Trigger trigger = mission.getMissionState().createPlayerTrigger(true);
		    trigger.addCondition( new game.rule.VariableCompare( game.rule.Comparison.LESS_THAN , null, 1, playerSide ) );
		    trigger.addAction( new game.rule.BoolAction( false ) );
		  }
	  
	  private void addObjectiveRules(Mission mission ) {
		  Trigger trigger = mission.getMissionState().createEmptyTrigger();
		  
		  // Dialog 1620/1619 is the same pair that createLevel later passes to setTextIds.
		  trigger.addAction( new game.rule.DialogSceneAction( 1620,1619 ) );
		  // This camera pan takes the localized text 1599, also used in the briefing toast, and an
		  // empty second string.
		  trigger.addAction( new game.rule.CameraPan( getLocalizedString(1599),"" ) );
		  trigger.addAction( new game.rule.LinkScenarioAction( 0 ) );
		  trigger.addAction( new game.rule.SetVarAction( "Obj", 0 ) );
		  
	  }

	  @Override
	  public Mission createLevel(int index) {
	    // Sides 0 to 3 are all indexed in mission.players below, and playerSide is passed in as
	    // well.
	    var mission = new Mission(index , 4, playerSide, true);
	    mission.createState();    
	    mission.textIdCompletion = -1;
	    mission.hasBriefing = true;
	    mission.mapId = "maps/new/battle_of_habaraduwa.map";
	    mission.theme = Terrain.OASIS;
	 
	    
	    //Player
	    mission.players[playerSide].state = UnitRace.Sapiens;
	    mission.players[playerSide].tags = UnitType.BASE_TAGS;
	    mission.players[playerSide].createUnit( UnitType.of( UnitType.UnitKind.MARINE ), tileAt(0,3));
	    // Two of the four marines get explicit values of 12 and 3, and the other two go through
	    // createUnit.
	    mission.players[playerSide].createUnitWithValues( UnitType.of( UnitType.UnitKind.MARINE ), tileAt(2,3), 12,(short) 3 );
	    mission.players[playerSide].createUnitWithValues( UnitType.of( UnitType.UnitKind.MARINE ), tileAt(3,3), 12,(short) 3 );
	    mission.players[playerSide].createUnit( UnitType.of( UnitType.UnitKind.MARINE ), tileAt(5,3));
	    
	    //Enemy
	    mission.players[enemySide].state = UnitRace.Khraleans;
	    // All nine underlings get the same values, 10 and 1, and sit in columns 8 to 10.
	    mission.players[enemySide].createUnitWithValues( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(1,8),10, (short) 1 );
	    mission.players[enemySide].createUnitWithValues( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(3,8),10, (short) 1 );
	    mission.players[enemySide].createUnitWithValues( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(5,8),10, (short) 1 );
	    mission.players[enemySide].createUnitWithValues( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(1,9),10, (short) 1 );
	    mission.players[enemySide].createUnitWithValues( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(2,9),10, (short) 1 );
	    mission.players[enemySide].createUnitWithValues( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(3,9),10, (short) 1 );
	    mission.players[enemySide].createUnitWithValues( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(4,9),10, (short) 1 );
	    mission.players[enemySide].createUnitWithValues( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(2,10),10, (short) 1 );
	    mission.players[enemySide].createUnitWithValues( UnitType.of( UnitType.UnitKind.UNDERLING ), tileAt(4,10),10, (short) 1 );
	    
	    // The ally side is given only a race: no units, tags or costs.
	    mission.players[allySide].state = UnitRace.Khraleans;
	    
	    //Reinforcements
	    mission.players[reinforcementSide].state = UnitRace.Sapiens;

	    mission.players[reinforcementSide].createUnitWithValues( UnitType.of( UnitType.UnitKind.DESTROYER ), tileAt( 1, 2 ), 12, (short) 3 );
	    mission.players[reinforcementSide].createUnitWithValues( UnitType.of( UnitType.UnitKind.DESTROYER ), tileAt( 3, 2 ), 12, (short) 3 );
	    mission.players[reinforcementSide].createUnitWithValues( UnitType.of( UnitType.UnitKind.DESTROYER ), tileAt( 5, 2 ), 12, (short) 3 );
	    
	    
	    // Wraps the array in a new ArrayList, so the enemy tags are a mutable list holding the
	    // single kind PINZER.
	    ArrayList<UnitType.UnitKind> okTypeList = new ArrayList<>( Arrays.asList( new UnitType.UnitKind[] {
	    		UnitType.UnitKind.PINZER
	    		  	    		    		
	    }) ); 	    
	    mission.players[enemySide].tags = okTypeList;
	    
	    // The costs come from units.size(), so these calls must follow unit creation. The enemy
	    // gets 9, 9, 9, the player 4, 4, 4 and the reinforcements 3, 3, 3.
	    mission.setCostsFor( enemySide, mission.players[enemySide].units.size(), mission.players[enemySide].units.size(), mission.players[enemySide].units.size() );	    
   	 	mission.setCostsFor( playerSide,mission.players[playerSide].units.size(), mission.players[playerSide].units.size(), mission.players[playerSide].units.size() );	    
   	 	mission.setCostsFor( reinforcementSide,mission.players[reinforcementSide].units.size(), mission.players[reinforcementSide].units.size(), mission.players[reinforcementSide].units.size() );	    

	    

	    // The empty objective trigger is created first, then the briefing, pass and defeat
	    // triggers.
	    addObjectiveRules( mission );
	    addBriefingRules( mission );
	    addPassRules( mission );
	    addDefeatRules( mission );
	    mission.setTextIds( mission.players[enemySide].state.idOrTwo(), 1620, 1619 );
	    setCameraView(mission);
	    
	    return mission;
	  }

}
