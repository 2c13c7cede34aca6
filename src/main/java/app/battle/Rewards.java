package app.battle;

/**
 * Coins that rewarded videos pay.
 */
public class Rewards {

    /** Coins that one rewarded video pays. */
    public static int adCoins = 5;
    /** Coins of the win bonus before a multiplier. */
    public static int winBonusCoins = 5;

    public static int getAdCoins() {
        return adCoins;
    }

    /** The win bonus times the multiplier, rounded. */
    public static int getWinBonusCoins(float multiplier) {
        return Math.round(winBonusCoins * multiplier);
    }
}
