package app.battle;

/**
 * Flags that the game screen's parts share: whether the buttons were updated this frame.
 */
public class BattleState {
    public static boolean buttonsUpdated;
}
