package tbs;

import app.config.GameConfig;

import calnenix.AdManager;

/** The activity's part for Facebook's audience network. */
public class FacebookAdsLifecycle extends AdsLifecycle {

    public FacebookAdsLifecycle(GameActivity activity, GameConfig config, AdManager.AdNetwork network) {
        super(activity, config, network);
    }
}
