/*
 * Defines an action that stores a fixed integer under a named mission variable when applied. The
 * name is written as a string and the value as an int, in that order, and readFields reads them
 * back in the same order.
 */
package game.rule;

import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class SetVarAction extends Action {

    private String variableName;
    private int variableValue;

    public SetVarAction(String variableName, int variableValue) {
        this.variableName = variableName;
        this.variableValue = variableValue;
    }

    public String getVariableName() {
        return variableName;
    }

    public int getVariableValue() {
        return variableValue;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public void setVariableValue(int variableValue) {
        this.variableValue = variableValue;
    }

    @Override
    public int getCode() {
        // A fixed numeric code returned for this action type.
        return 1826;
    }

    @Override
    Type getType() {
        return Type.SET_VAR;
    }

    @Override
    Action copy() {
        return new SetVarAction(variableName, variableValue);
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        variableName = reader.readString();
        variableValue = reader.readInt();
    }

    @Override
    public String toString() {
        return "Set var: " + variableName + " := " + variableValue;
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeUTF(variableName);
        writer.writeInt(variableValue);
    }

    @Override
    public void apply(Game game) {
        // Uses the name and value held at apply time, so setters called earlier take effect here.
        game.mission.putVariable(variableName, variableValue);
    }
}
