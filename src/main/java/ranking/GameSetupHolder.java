package ranking;

/**
 * A scene whose leaderboard is chosen in a SelectLeaderboardMenuDialogScene.
 */
public interface GameSetupHolder {
    GameSetup getSetup();

    void setSetup(GameSetup setup);
}
