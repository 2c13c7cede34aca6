/*
 * Maps a step within a range onto an eased step using one of the preset curves. Each preset pairs
 * a direction (0 in, 1 out, 2 in-out) with a curve number, which applyCurve evaluates on t in
 * 0..1. ease clamps its input, applies the direction to t and rounds the result back into the
 * range.
 */
package app.timeline;

public class Easing {

    public static final Easing LINEAR = new Easing(0,0);

    public static final Easing IN_QUADRATIC = new Easing(0,1);
    public static final Easing OUT_QUADRATIC = new Easing(1,1);
    public static final Easing IN_OUT_QUADRATIC = new Easing(2,1);

    public static final Easing IN_QUARTIC = new Easing(0,4);
    public static final Easing OUT_QUARTIC = new Easing(1,4);
    public static final Easing IN_OUT_QUARTIC = new Easing(2,4);

    public static final Easing IN_QUINTIC = new Easing(0,5);
    public static final Easing OUT_QUINTIC = new Easing(1,5);
    public static final Easing IN_OUT_QUINTIC = new Easing(2,5);

    public static final Easing IN_ELASTIC = new Easing(0,6);
    public static final Easing OUT_ELASTIC = new Easing(1,6);
    public static final Easing IN_OUT_ELASTIC = new Easing(2,6);

    private final int easeType;
    private final int power;
    private final float strength;

    private Easing(int easeType, int easePower) {
        this(easeType, easePower, 1);
    }

    private Easing(int easeType, int easePower, double easeStrength) {
        this.easeType = easeType;
        this.power = easePower;
        this.strength = (float) easeStrength;
    }

    /**
     * Curve 1 is t², 4 is t⁵, and 5 is t³+t²−t, which dips below zero (−0.125 at t=0.5). Curve 6
     * multiplies a polynomial by −sin(3.5πt), giving an oscillating curve. Each of these gives 0
     * at 0 and 1 at 1. Unknown numbers, including 0 for LINEAR, return t.
     */
    protected double applyCurve(double t) {
        switch (power) {
            case 1:
                return t*t;
            case 2:
                return t * t * t;
            case 3:
            {
                t *= t;
                return t * t;
            }
            case 4:
            {
                double tt = t * t;
                return tt * tt * t;
            }
            case 5:
            {
                double tt = t * t;
                return tt * t + tt - t;
            }
            case 6:
            {
                double tt = t * t;
                double curve = tt * (tt * t * 2.0 + tt - 4.0 * t + 2.0);
                float wave = (float) -Math.sin(t * 3.5 * Math.PI);
                return curve * wave;
            }
        }
        return t;
    }

    public int ease(int value, int range) {
        if (value <= 0 || range <= 0) {
            return 0;
        }
        if (value >= range) {
            return range;
        }
        double easedT;
        double t = ((double) value) / ((double) range);
        switch (easeType) {
            case 0:
                easedT = applyCurve(t);
                break;
            case 1:
                // Out mirrors the curve. With curve 1 and value 25 of 100, t=0.25 gives 1−0.75² =
                // 0.4375, rounded to 44.
                easedT = 1 - applyCurve(1 - t);
                break;
            case 2:
                // In-out runs the curve at double speed over each half, scaled by one half, so
                // both halves meet at 0.5.
                if (t < 0.5) {
                    easedT = applyCurve(t * 2) / 2;
                } else {
                    easedT = 1 - applyCurve(2 - t * 2) / 2;
                }
                break;
            default:
                easedT = t;
        }
        if (strength != 1) {
            easedT = (1 - strength) * t + strength * easedT;
        }
        return (int) Math.round(easedT * range);
    }
}
