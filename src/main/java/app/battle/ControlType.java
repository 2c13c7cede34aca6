package app.battle;

/**
 * The state of a player's answer to an offer made in the game (such as a draw): none, waiting for
 * the answer, or refused and not yet told.
 */
public enum ControlType {
    NONE, PENDING_ANSWER, ACCEPTED, REJECTED, REJECTED_PENDING_NOTIFICATION;

    public static ControlType fromCode(int code) {
        return code >= 0 && code < values().length ? values()[code] : NONE;
    }
}
