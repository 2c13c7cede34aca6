/*
 * Condition that compares a named mission variable with a stored number using a Comparison, and
 * fails when the mission lacks the variable. It serializes the name, the comparison ordinal and
 * the value after the base fields, and grow raises the value by the base step.
 */
package game.rule;

import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import action.Action;

public class VariableConstraint extends Constraint {
	
	private String name;
	
	private int value;
	
	private Comparison type;

	public VariableConstraint(Comparison type, String name, int value) {
		this.name = name;
		// The constructor stores the absolute value, so -5 becomes 5; setValue does not do this.
		this.value = Math.abs(value);
		this.type = type;
	}
	
	@Override
	ConditionKind getKind() {
		return ConditionKind.VAR;
	}
	
	@Override
	public int getValue() {
		return value;
	}
	
	@Override
	public void grow() {
		value += getStep();
	}
	
	public Comparison getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public int getCount() {
		return value;
	}
	
	public void setType(Comparison type) {
		this.type = type;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setValue(int value) {
		this.value = value;
	}
	
	@Override
	public void readFields(ByteArrayReader byteArrayReader) {
		super.readFields(byteArrayReader);
		name = byteArrayReader.readString();
		// The byte is an index into Comparison.values(), matching the ordinal that writeFields
		// stores.
		type = Comparison.values()[byteArrayReader.readByte()];
		value = byteArrayReader.readInt();
	}

	@Override
	public String toString() {
		return "Var " + name + " " + type.toString() + " " + value;
	}

	@Override
	public void writeFields(ByteArrayWriter byteArrayWriter) {
		super.writeFields(byteArrayWriter);
		byteArrayWriter.writeUTF(name);
		byteArrayWriter.writeByte((byte) type.ordinal());
		byteArrayWriter.writeInt(value);
	}
	
	@Override
	Condition copy() {
		VariableConstraint copy = new VariableConstraint(type, name, value);
		// Restores the exact value, including a negative one set through setValue, which the
		// constructor would have made positive; copyState then carries over the base state.
		copy.setValue(value);
		return copyState(copy);
	}
	
	@Override
	public boolean check(Game game, Action action) {
		if (!game.mission.hasVariable(name)) {
			return false;
		}
		int current = game.mission.getVariable(name);
		return type.test(current, value);
	}

	@Override
	public int getId() {
		return 1816;
	}

}
