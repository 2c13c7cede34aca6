package tbs;

import android.util.Log;

import app.config.GameConfig;

import calnenix.AdManager;

/**
 * One ad network's part of the activity: it sets the network up, loads and shows its ads and
 * follows the activity's lifecycle. No ad network's SDK is built in, so a load finds no ad (a
 * no-fill is logged) and a show has nothing to show.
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
            Log.i(GameActivity.TAG, network + " ads set up");
        }
    }

    public boolean isSetUp() {
        return setUp;
    }

    public void downloadInterstitialAdInMainThread() {
        activity.logNoFill(network + "_interstitial");
    }

    public void downloadRewardedVideoAdInMainThread() {
        activity.logNoFill(network + "_rewarded");
    }

    /** Nothing is loaded, so nothing is shown and the callback does not run. */
    public void showInterstitialAdInMainThread(Runnable callbackAfterAdClosed) {
        Log.i(GameActivity.TAG, network + ": no interstitial loaded");
    }

    /** Nothing is loaded, so no reward is given. */
    public void showRewardedVideoAdInMainThread() {
        Log.i(GameActivity.TAG, network + ": no rewarded video loaded");
    }
}
