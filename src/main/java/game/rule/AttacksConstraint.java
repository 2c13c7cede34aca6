/*
 * Rule condition that holds when the checked action is an attack and the attacking unit, found at
 * the action's source hex, has the stored unit type id, with 0 standing for any type. The id is
 * saved and loaded as a short after the base fields, and copies keep the raw id.
 */
package game.rule;

import app.battle.Game;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import action.Action;

public class AttacksConstraint extends Condition {
	
	/**
	 * Unit type id to match, or 0 as the wildcard.
	 */
	private short targetId;
	
	public AttacksConstraint(UnitType unitType) {
		setTarget(unitType);
		init();
	}
	
	@Override
	ConditionKind getKind() {
		return ConditionKind.ATTACKS;
	}

	public UnitType getTarget() {
		return UnitType.byId(targetId);
	}
	
	public void setTarget(UnitType unitType) {
		// A null type is stored as 0, the wildcard that check() treats as any type.
		targetId = unitType == null ? 0 : unitType.id;
	}

	@Override
	public void readFields(ByteArrayReader byteArrayReader) {
		super.readFields(byteArrayReader);
		targetId = byteArrayReader.readShort();
	}
	
	@Override
	public String toString() {
		return "ConstraintAttacks";
	}

	@Override
	public void writeFields(ByteArrayWriter byteArrayWriter) {
		super.writeFields(byteArrayWriter);
		byteArrayWriter.writeShort(targetId);
	}
	
	/**
	 * Uses the private id constructor, so a 0 wildcard survives copying without a UnitType lookup.
	 */
	@Override
	Condition copy() {
		return new AttacksConstraint(targetId);
	}
	
	@Override
	public boolean check(Game game, Action action) {
		boolean z = false;
		if (action != null && action.type == Action.ActionType.ATTACK) {
			WarUnit unit = game.getUnitAt(action.from);
			// a target id of 0 matches any attacking unit type
			if (unit != null && (unit.type.id == targetId || targetId == 0)) {
				z = true;
			}
		}
		return z;
	}
	
	private AttacksConstraint(short s) {
		targetId = s;
		init();
	}

}
