package app.battle;

/**
 * Whether the end-turn dialog offers the puzzle hint: to everybody, and to a player who lost the
 * first game.
 */
public class HintSettings {
    public static boolean HINT_PUZZLE_ALL = false;
    public static boolean hintOverride = true;
}
