/*
 * Spawn action that, when applied, creates a unit at a fixed hex, pays for it from a player's
 * handicap value and plays the build effect. Its six fields are set together through setAll,
 * written and read in one fixed order, and moved across the map by shift.
 */
package game.rule;

import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.sound.ProjectileEffect;

public class SpawnUnitConstraint extends Action {
	
	short unitId;
	
	short playerId;
	
	int cost;
	
	int buildTime;
	
	byte facing;
	
	HexPosition position;
	
	public SpawnUnitConstraint(int unitId, UnitType unitType, int cost, int buildTime, int facing, HexPosition position) {
		// This constructor stores the type's UnitType index in the playerId field, which
		// createUnit later passes to UnitType.forRace.
		setAll(unitId, UnitType.indexOf(unitType), cost, buildTime, facing, position);
	}
	
	/**
	 * Gets the unit type from UnitType.forRace, using the race of players[unitId] together with
	 * playerId; facing is passed to setVeterancy and buildTime to setHealth.
	 */
	private WarUnit createUnit(Game game) {
		WarUnit unit = new WarUnit(game, UnitType.forRace(game.players[unitId].race, playerId).id, unitId, position);
		unit.setVeterancy(facing);
		unit.setHealth(buildTime);
		return unit;
	}
	
	@Override
	public void shift(int dx, int dy) {
		position = position.offsetIfValid(dx, dy);
	}

	public HexPosition getPosition() {
		return position;
	}
	
	public int getCost() {
		return cost;
	}
	
	public short getPlayerId() {
		return playerId;
	}
	
	public int getBuildTime() {
		return buildTime;
	}
	
	public int getUnitId() {
		return unitId;
	}
	
	public int getFacing() {
		return facing;
	}
	
	/**
	 * Narrows both ids to short and facing to byte, so a facing of 300 is stored as 44.
	 */
	public void setAll(int unitId, int playerId, int cost, int buildTime, int facing, HexPosition position) {
		this.unitId = (short) unitId;
		this.playerId = (short) playerId;
		this.cost = cost;
		this.buildTime = buildTime;
		this.facing = (byte) facing;
		this.position = position;
	}

	@Override
	public void readFields(ByteArrayReader byteArrayReader) {
		// Reads in the same order that writeFields writes: unitId, cost, position, playerId,
		// buildTime, facing.
		super.readFields(byteArrayReader);
		unitId = byteArrayReader.readShort();
		cost = byteArrayReader.readInt();
		position = HexPosition.read(byteArrayReader);
		playerId = byteArrayReader.readShort();
		buildTime = byteArrayReader.readInt();
		facing = byteArrayReader.readByte();
	}
	
	@Override
	public String toString() {
		return "Spawn unit at: " + getPosition().toCode();
	}
	
	@Override
	public void writeFields(ByteArrayWriter byteArrayWriter) {
		super.writeFields(byteArrayWriter);
		byteArrayWriter.writeShort(unitId);
		byteArrayWriter.writeInt(cost);
		position.writeFields(byteArrayWriter);
		byteArrayWriter.writeShort(playerId);
		byteArrayWriter.writeInt(buildTime);
		byteArrayWriter.writeByte(facing);
	}

	@Override
	Action copy() {
		return new SpawnUnitConstraint(unitId, playerId, cost, buildTime, facing, position);
	}
	
	@Override
	public void apply(Game game) {
		// Does nothing if players[unitId] has less handicap than the cost or the hex is taken. For
		// example, a handicap of 100 and a cost of 30 leave 70 after spawning, while a cost of 120
		// spawns nothing.
		if (game.players[unitId].handicap < cost || game.hasUnitAt(position)) {
			return;
		}
		WarUnit unit = createUnit(game);
		unit.remainingActions = 0;
		game.addUnit(unit);
		ProjectileEffect.spawn(action.Action.ActionType.BUILD, game, unit);
		game.players[unitId].handicap -= cost;
	}

	@Override
	public int getCode() {
		return 1828;
	}

	@Override
	Type getType() {
		return Type.SPAWN_UNIT;
	}

	public SpawnUnitConstraint(int unitId, int playerId, int cost, int buildTime, int facing, HexPosition position) {
		setAll(unitId, playerId, cost, buildTime, facing, position);
	}

}
