package game.rule;

import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * A condition on a count that can recur: each time its sticky trigger fires, the count it waits
 * for grows by the interval (which may be negative), until it passes the stop value. An interval
 * of 0 means it does not recur, and a stop value of -1 means it never stops.
 */
public abstract class Constraint extends Condition {

    private int interval;
    private int stopInterval = -1;

    /**
     * The count the condition waits for.
     */
    public abstract int getValue();

    /**
     * Moves the awaited count on by one interval.
     */
    public abstract void grow();

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getStopInterval() {
        return stopInterval;
    }

    public void setStopInterval(int stopInterval) {
        this.stopInterval = stopInterval;
    }

    int getStep() {
        return interval;
    }

    public boolean isRecurring() {
        return interval != 0;
    }

    public boolean hasStopCondition() {
        return stopInterval != -1;
    }

    boolean isIncremental() {
        return isRecurring();
    }

    /**
     * True once the awaited count has reached the stop value in the direction it grows.
     */
    boolean isLimitReached() {
        if (!hasStopCondition()) {
            return false;
        }
        return interval > 0 ? getValue() >= stopInterval : getValue() <= stopInterval;
    }

    /**
     * Copies the recurrence into a copy of this constraint and returns the copy.
     */
    Condition copyState(Constraint copy) {
        copy.interval = this.interval;
        copy.stopInterval = this.stopInterval;
        return copy;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        interval = reader.readInt();
        stopInterval = reader.readInt();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeInt(interval);
        writer.writeInt(stopInterval);
    }
}
