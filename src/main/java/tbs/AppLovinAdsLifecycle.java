package tbs;

import app.config.GameConfig;

import calnenix.AdManager;

/** The activity's part for AppLovin's ads. */
public class AppLovinAdsLifecycle extends AdsLifecycle {

    public AppLovinAdsLifecycle(GameActivity activity, GameConfig config, AdManager.AdNetwork network) {
        super(activity, config, network);
    }
}
