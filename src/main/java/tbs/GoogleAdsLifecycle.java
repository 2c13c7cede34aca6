package tbs;

import app.config.GameConfig;

import calnenix.AdManager;

/** The activity's part for Google's ads. */
public class GoogleAdsLifecycle extends AdsLifecycle {

    public GoogleAdsLifecycle(GameActivity activity, GameConfig config, AdManager.AdNetwork network) {
        super(activity, config, network);
    }
}
