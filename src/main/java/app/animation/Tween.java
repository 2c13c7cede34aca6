package app.animation;

import app.timeline.ValueTween;

/**
 * A named value that the board renderer animates on its own clock: start sets a run from one value
 * to another, and update advances it by the elapsed milliseconds.
 */
public class Tween {

    public final String name;
    private float value;
    private ValueTween track;

    public Tween(String name) {
        this(name, 0);
    }

    public Tween(String name, float value) {
        this.name = name;
        this.value = value;
    }

    public void start(double from, double to, int millis) {
        track = new ValueTween(from, to, millis);
        value = (float) from;
    }

    public void update(int millis) {
        if (track != null) {
            track.advance(millis);
            value = track.getValue();
            if (track.isComplete()) {
                value = (float) track.getTo();
                track = null;
            }
        }
    }

    public boolean isRunning() {
        return track != null;
    }

    /** The value the current run ends at, or the value itself when none runs. */
    public float getEndValue() {
        return track != null ? (float) track.getTo() : value;
    }

    /** Sets the value and ends any run. */
    public void setValue(float value) {
        this.value = value;
        track = null;
    }

    public float getValue() {
        return value;
    }

    public int getIntValue() {
        return (int) value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
