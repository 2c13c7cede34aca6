package app.battle;

import app.config.GameConfig;
import app.ui3.UiFactory;

import java.util.concurrent.TimeUnit;

/**
 * Whether the logged-in player may watch another rewarded video now.
 */
public class RewardedAds {

    /** One while the cooldown since the last rewarded video has passed, else 0. */
    public static int getRemainingCount() {
        long cooldown = TimeUnit.SECONDS.toMillis(GameConfig.REWARDED_AD_COOLDOWN_SECONDS);
        return UiFactory.getCanvas().loggedPlayer.getMillisSinceRewardedAd() >= cooldown ? 1 : 0;
    }
}
