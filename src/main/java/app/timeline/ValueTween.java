/*
 * Interpolates a double between from and to as its track position moves, and keeps the result for
 * getValue. onWrap swaps the two ends so the next pass runs the other way.
 */
package app.timeline;

public class ValueTween extends Track implements Animatable {

    private double from;
    private double to;
    private double value;

    public ValueTween(double from, double to, int length) {
        this(from, to, length, null, 0);
    }

    public ValueTween(double from, double to, int length, Easing easing) {
        this(from, to, length, easing, 0);
    }

    public ValueTween(double from, double to, int length, Easing easing, int start) {
        super(length, easing, start);
        this.from = from;
        this.to = to;
    }

    @Override
    public float getValue() {
        return (float) this.value;
    }

    @Override
    protected void onWrap() {
        double temp = from;
        from = to;
        to = temp;
    }

    @Override
    protected void onPosition(int position) {
        // A zero-length tween jumps: negative positions give from, all others give to. Otherwise
        // the value is linear in position, e.g. 0 to 10 over 200 at position 50 gives 2.5.
        if (getLength() == 0) {
            if (position < 0) {
                this.value = from;
            } else {
                this.value = to;
            }
        } else {
            this.value = from + (to - from) * position / getLength();
        }
    }

    protected int scale(int valueAtOne, int numerator, int denominator) {
        return (valueAtOne * numerator) / denominator;
    }

    public final double getFrom() {
        return from;
    }

    public double getTo () {
        return to;
    }

    public final void setValue(double value) {
        this.value = value;
    }
}
