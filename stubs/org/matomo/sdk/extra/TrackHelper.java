package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;

/**
 * Stand-in for Matomo's track helper: builds one hit from custom
 * dimensions, an event or a screen view, a name and a value.
 */
public class TrackHelper {
    private final TrackMe trackMe = new TrackMe();

    public static TrackHelper track() {
        return new TrackHelper();
    }

    /** Sets a custom dimension. */
    public TrackHelper dimension(int dimension, String value) {
        trackMe.set("dimension" + dimension, value);
        return this;
    }

    /** Makes the hit an event of a category and an action. */
    public TrackHelper event(String category, String action) {
        trackMe.set("e_c", category).set("e_a", action);
        return this;
    }

    /** Names the event, or titles the screen. */
    public TrackHelper name(String name) {
        trackMe.set(trackMe.get("url") != null ? "action_name" : "e_n", name);
        return this;
    }

    /** Titles the screen, as name does. */
    public TrackHelper title(String title) {
        return name(title);
    }

    /** Makes the hit an order (a goal with a revenue). */
    public TrackHelper order(String goal, int revenue) {
        trackMe.set("idgoal", goal).set("revenue", String.valueOf(revenue));
        return this;
    }

    /** Sets the event's value. */
    public TrackHelper value(float value) {
        trackMe.set("e_v", String.valueOf(value));
        return this;
    }

    /** Makes the hit a screen view of a path. */
    public TrackHelper screen(String path) {
        trackMe.set("url", path);
        return this;
    }

    public TrackMe build() {
        return trackMe;
    }
}
