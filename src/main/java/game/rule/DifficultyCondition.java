/*
 * Condition that passes when the mission's current difficulty compares to a chosen difficulty in
 * the way its Comparison says. Both values are serialized as enum-ordinal bytes, difficulty first
 * and comparison second, and readFields reads them back in that order.
 */
package game.rule;

import app.ai.Mission;
import app.battle.Game;
import action.Action;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class DifficultyCondition
extends Condition {
    private Mission.Difficulty difficulty;
    private Comparison comparison;

    public DifficultyCondition(Mission.Difficulty difficulty, Comparison comparison) {
        this.difficulty = difficulty;
        this.comparison = comparison;
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.DIFFICULTY;
    }

    public Mission.Difficulty getDifficulty() {
        return this.difficulty;
    }

    public Comparison getComparison() {
        return this.comparison;
    }

    public void setDifficulty(Mission.Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public void setComparison(Comparison comparison) {
        this.comparison = comparison;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        this.difficulty = Mission.Difficulty.values()[reader.readByte()];
        this.comparison = Comparison.values()[reader.readByte()];
    }

    public String toString() {
        // Only the chosen difficulty is shown; the comparison is left out of the text.
        return "difficulty: " + this.getDifficulty().toString();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeByte((byte)this.difficulty.ordinal());
        writer.writeByte((byte)this.comparison.ordinal());
    }

    @Override
    Condition copy() {
        return new DifficultyCondition(this.difficulty, this.comparison);
    }

    @Override
    boolean check(Game game, Action event) {
        // Difficulties are compared by ordinal, so the result follows the declaration order of
        // Mission.Difficulty. The mission's current level is the first argument of test and the
        // configured difficulty the second; reordering that enum changes both this result and
        // stored data.
        return this.comparison.test(game.mission.difficultyLevel.ordinal(), this.difficulty.ordinal());
    }
}
