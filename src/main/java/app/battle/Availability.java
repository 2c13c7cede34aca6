package app.battle;

/**
 * Whether a reward can be claimed.
 */
public enum Availability {
    NOT_AVAILABLE, AVAILABLE, CLAIMED, EXPIRED
}
