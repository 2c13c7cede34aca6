package tbs;

import android.util.Log;

import ads.AdNetworks;

import app.config.GameConfig;

import calnenix.AdManager;

import game.scene.Scene.BroadcastEvent.BroadcastType;
import game.scene.SceneManager;

/**
 * One ad network's part of the activity: it starts the network's SDK, which tells AdManager that
 * the network is there, loads and shows its ads and follows the activity's lifecycle. A rewarded
 * video's load is told to the game by the network's broadcast, and a watched one runs the
 * activity's reward callback.
 */
public abstract class AdsLifecycle implements LifecycleFacade {

    protected final GameActivity activity;
    protected final GameConfig config;
    protected final AdManager.AdNetwork network;
    private boolean setUp;

    protected AdsLifecycle(GameActivity activity, GameConfig config, AdManager.AdNetwork network) {
        this.activity = activity;
        this.config = config;
        this.network = network;
    }

    public void setupNetwork() {
        if (!setUp) {
            setUp = true;
            AdNetworks.initialize(network, () -> AdManager.networkEnabled.put(network, true));
            Log.i(GameActivity.TAG, network + " ads set up");
        }
    }

    public boolean isSetUp() {
        return setUp;
    }

    /** The broadcasts that tell the game a rewarded video came, or none; null where the game has none for the network. */
    protected BroadcastType rewardedVideoDownloaded() {
        return null;
    }

    protected BroadcastType rewardedVideoNotAvailable() {
        return null;
    }

    public void downloadInterstitialAdInMainThread() {
        AdNetworks.load(network, AdManager.AdPlacement.INTERSTITIAL, new AdNetworks.LoadListener() {
            @Override
            public void onLoaded() {
                Log.i(GameActivity.TAG, network + ": interstitial loaded");
            }

            @Override
            public void onNoFill(String reason) {
                activity.logNoFill(network + "_interstitial");
            }
        });
    }

    public void downloadRewardedVideoAdInMainThread() {
        AdNetworks.load(network, AdManager.AdPlacement.REWARDED_VIDEO, new AdNetworks.LoadListener() {
            @Override
            public void onLoaded() {
                broadcast(rewardedVideoDownloaded());
            }

            @Override
            public void onNoFill(String reason) {
                activity.logNoFill(network + "_rewarded");
                broadcast(rewardedVideoNotAvailable());
            }
        });
    }

    /** Shows the loaded interstitial; the callback runs when it closed. */
    public void showInterstitialAdInMainThread(Runnable callbackAfterAdClosed) {
        AdNetworks.show(network, AdManager.AdPlacement.INTERSTITIAL, new AdNetworks.ShowListener() {
            @Override
            public void onRewarded() {
            }

            @Override
            public void onClosed() {
                activity.postRunnable(callbackAfterAdClosed);
            }
        });
    }

    /** Shows the loaded rewarded video; watched to its end, it runs the activity's reward callback. */
    public void showRewardedVideoAdInMainThread() {
        AdNetworks.show(network, AdManager.AdPlacement.REWARDED_VIDEO, new AdNetworks.ShowListener() {
            @Override
            public void onRewarded() {
                Runnable reward = activity.adRewardedVideoCallbackAfterWatchingSuccessfully;
                if (reward != null) {
                    activity.postRunnable(reward);
                }
            }

            @Override
            public void onClosed() {
            }
        });
    }

    private void broadcast(BroadcastType type) {
        if (type != null) {
            activity.postRunnable(() -> SceneManager.broadcastEvent(type));
        }
    }
}
