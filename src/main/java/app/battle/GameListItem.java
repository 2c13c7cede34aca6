package app.battle;

/**
 * Paging of game lists.
 */
public class GameListItem {

    /** How many games one list request asks for. */
    public static final int DEFAULT_LIMIT = 50;
}
