package app.battle;

/**
 * The player's time stats, in the order the server lists them (CommandType.statValues).
 */
public enum StatType {
    PLAY_TIME, TURN_TIME, ONLINE_TIME, IDLE_TIME
}
