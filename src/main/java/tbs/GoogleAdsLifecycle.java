/*
 * Ties Google's ads into the shared ad lifecycle. Its two overrides name the broadcasts the scene
 * receives when a rewarded video has downloaded or when none is available.
 */
package tbs;

import app.config.GameConfig;

import calnenix.AdManager;

import game.scene.Scene.BroadcastEvent.BroadcastType;

/** The activity's part for Google's ads. */
public class GoogleAdsLifecycle extends AdsLifecycle {

    public GoogleAdsLifecycle(GameActivity activity, GameConfig config, AdManager.AdNetwork network) {
        super(activity, config, network);
    }

    @Override
    protected BroadcastType rewardedVideoDownloaded() {
        return BroadcastType.GOOGLE_REWARDED_VIDEO_DOWNLOADED;
    }

    @Override
    protected BroadcastType rewardedVideoNotAvailable() {
        return BroadcastType.GOOGLE_REWARDED_VIDEO_NOT_AVAILABLE;
    }
}
