/*
 * Plugs AppLovin into the shared ad lifecycle; the one override names the broadcast sent when a
 * rewarded video has downloaded, and the rest comes from AdsLifecycle.
 */
package tbs;

import app.config.GameConfig;

import calnenix.AdManager;

import game.scene.Scene.BroadcastEvent.BroadcastType;

/** The activity's part for AppLovin's ads. */
public class AppLovinAdsLifecycle extends AdsLifecycle {

    public AppLovinAdsLifecycle(GameActivity activity, GameConfig config, AdManager.AdNetwork network) {
        super(activity, config, network);
    }

    @Override
    protected BroadcastType rewardedVideoDownloaded() {
        return BroadcastType.APP_LOVIN_REWARDED_VIDEO_DOWNLOADED;
    }
}
