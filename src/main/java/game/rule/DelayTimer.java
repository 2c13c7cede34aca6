/*
 * Compares game.round with limit, using the comparison held in round, which the constructor always
 * sets to MORE_OR_EQUAL. The limit is the awaited count, so grow pushes it on by the interval and
 * a recurring trigger waits for later rounds. copy, readFields and writeFields handle the
 * comparison and limit after the shared Constraint state.
 */
package game.rule;

import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Compares the game's round with a limit; by default it holds once the limit is reached.
 */
public class DelayTimer extends Constraint {

    /**
     * Holds the comparison applied to the game's round, not a round number.
     */
    private Comparison round;
    private int limit;

    public DelayTimer(int limit) {
        this.round = Comparison.MORE_OR_EQUAL;
        this.limit = limit;
    }

    public Comparison getRound() {
        return round;
    }

    public void setRound(Comparison round) {
        this.round = round;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public int getValue() {
        return limit;
    }

    @Override
    public void grow() {
        // With limit 5 and interval 3, the next check waits for round 8 under the default
        // comparison.
        limit += getStep();
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.ROUNDS_ELAPSED;
    }

    @Override
    public int getId() {
        return 1814;
    }

    @Override
    Condition copy() {
        DelayTimer copy = new DelayTimer(limit);
        // The constructor resets the comparison, so the copy must set it afterwards or it would
        // lose a non-default one.
        copy.round = round;
        return copyState(copy);
    }

    @Override
    boolean check(Game game, action.Action action) {
        // With limit 4 under MORE_OR_EQUAL, round 3 gives false, and round 4 and every later round
        // give true.
        return round.test(game.round, limit);
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        round = Comparison.values()[reader.readByte()];
        limit = reader.readInt();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeByte((byte) round.ordinal());
        writer.writeInt(limit);
    }

    @Override
    public String toString() {
        return "Round " + round + " " + limit;
    }
}
