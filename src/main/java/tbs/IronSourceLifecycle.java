/*
 * Plugs ironSource into the shared ad lifecycle; the one override names the broadcast sent when a
 * rewarded video has downloaded, and the rest comes from AdsLifecycle.
 */
package tbs;

import app.config.GameConfig;

import calnenix.AdManager;

import game.scene.Scene.BroadcastEvent.BroadcastType;

/** The activity's part for ironSource's ads. */
public class IronSourceLifecycle extends AdsLifecycle {

    public IronSourceLifecycle(GameActivity activity, GameConfig config, AdManager.AdNetwork network) {
        super(activity, config, network);
    }

    @Override
    protected BroadcastType rewardedVideoDownloaded() {
        return BroadcastType.IRON_SOURCE_REWARDED_VIDEO_DOWNLOADED;
    }
}
