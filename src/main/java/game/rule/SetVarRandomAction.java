/*
 * Defines an action that asks the mission to fill a named variable with a random value bounded by
 * a stored minimum and maximum. The bounds are passed through unchanged, and how they are applied
 * depends on Mission.putRandomVariable. Serialization writes the name, then the minimum, then the
 * maximum.
 */
package game.rule;

import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class SetVarRandomAction extends Action {

    private String variableName;
    /**
     * The setters do not check that randomMin is at most randomMax, so the bounds reach the
     * mission as they were set.
     */
    private int randomMin;
    private int randomMax;

    public SetVarRandomAction(String variableName, int randomMin, int randomMax) {
        this.variableName = variableName;
        this.randomMin = randomMin;
        this.randomMax = randomMax;
    }

    public int getRandomMax() {
        return randomMax;
    }

    public int getRandomMin() {
        return randomMin;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setRandomMax(int randomMax) {
        this.randomMax = randomMax;
    }

    public void setRandomMin(int randomMin) {
        this.randomMin = randomMin;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    @Override
    Type getType() {
        return Type.SET_VAR_RANDOM;
    }

    @Override
    Action copy() {
        return new SetVarRandomAction(variableName, randomMin, randomMax);
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        // The read order must match writeFields: name, then min, then max.
        variableName = reader.readString();
        randomMin = reader.readInt();
        randomMax = reader.readInt();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeUTF(variableName);
        writer.writeInt(randomMin);
        writer.writeInt(randomMax);
    }

    @Override
    void apply(Game game) {
        game.mission.putRandomVariable(variableName, randomMin, randomMax);
    }
}
