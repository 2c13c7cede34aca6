package app.battle;

/**
 * When a finished game earns its players a reward.
 */
public class RewardCalculator {

    /** Rounds that a game must reach before it earns a reward. */
    public static int rewardRounds = 10;

    /** The number of rounds the game must reach to earn a reward. */
    public static int countRewards(Game game) {
        return rewardRounds;
    }
}
