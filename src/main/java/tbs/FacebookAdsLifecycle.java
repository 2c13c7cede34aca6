/*
 * Ties Facebook's audience network into the shared ad lifecycle. Its two overrides pick the
 * broadcasts the scene receives when a rewarded video has downloaded or when none is available.
 */
package tbs;

import app.config.GameConfig;

import calnenix.AdManager;

import game.scene.Scene.BroadcastEvent.BroadcastType;

/** The activity's part for Facebook's audience network. */
public class FacebookAdsLifecycle extends AdsLifecycle {

    public FacebookAdsLifecycle(GameActivity activity, GameConfig config, AdManager.AdNetwork network) {
        super(activity, config, network);
    }

    @Override
    protected BroadcastType rewardedVideoDownloaded() {
        return BroadcastType.FACEBOOK_REWARDED_VIDEO_DOWNLOADED;
    }

    @Override
    protected BroadcastType rewardedVideoNotAvailable() {
        return BroadcastType.FACEBOOK_REWARDED_VIDEO_NOT_AVAILABLE;
    }
}
