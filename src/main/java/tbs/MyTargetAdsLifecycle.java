package tbs;

import app.config.GameConfig;

import calnenix.AdManager;

/** The activity's part for myTarget's ads, whose ad unit depends on the placement. */
public class MyTargetAdsLifecycle extends AdsLifecycle {

    private AdManager.AdPlacement placement;

    public MyTargetAdsLifecycle(GameActivity activity, GameConfig config) {
        super(activity, config, AdManager.AdNetwork.MyTarget);
    }

    /** Sets up the ad unit of the placement that loads and shows next. */
    public void setupAdUnit(AdManager.AdPlacement placement) {
        this.placement = placement;
        setupNetwork();
    }

    public AdManager.AdPlacement getPlacement() {
        return placement;
    }
}
