package tbs;

import app.config.GameConfig;

import calnenix.AdManager;

/** The activity's part for ironSource's ads. */
public class IronSourceLifecycle extends AdsLifecycle {

    public IronSourceLifecycle(GameActivity activity, GameConfig config, AdManager.AdNetwork network) {
        super(activity, config, network);
    }
}
