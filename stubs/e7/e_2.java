package e7;

import c7.h_2;

/**
 * Stand-in for Matomo's track helper (as the code names it): builds one hit from custom
 * dimensions, an event or a screen view, a name and a value.
 */
public class e_2 {
    private final h_2 trackMe = new h_2();

    public static e_2 e() {
        return new e_2();
    }

    /** Sets a custom dimension. */
    public e_2 a(int dimension, String value) {
        trackMe.set("dimension" + dimension, value);
        return this;
    }

    /** Makes the hit an event of a category and an action. */
    public e_2 b(String category, String action) {
        trackMe.set("e_c", category).set("e_a", action);
        return this;
    }

    /** Names the event, or titles the screen. */
    public e_2 c(String name) {
        trackMe.set(trackMe.get("url") != null ? "action_name" : "e_n", name);
        return this;
    }

    /** Makes the hit a goal with a revenue. */
    public e_2 c(String goal, int revenue) {
        trackMe.set("idgoal", goal).set("revenue", String.valueOf(revenue));
        return this;
    }

    /** Sets the event's value. */
    public e_2 d(float value) {
        trackMe.set("e_v", String.valueOf(value));
        return this;
    }

    /** Makes the hit a screen view of a path. */
    public e_2 d(String path) {
        trackMe.set("url", path);
        return this;
    }

    public h_2 b() {
        return trackMe;
    }
}
