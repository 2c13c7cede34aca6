package ads;

import java.util.HashSet;
import java.util.Set;

import calnenix.AdManager.AdNetwork;
import calnenix.AdManager.AdPlacement;

/**
 * Stand-in for the ad networks' SDKs (Google's, Facebook's, AppLovin's, IronSource's and
 * myTarget's), which are not built in: a network starts at once; a load finds no ad (no fill)
 * unless a test has given the network an ad of that placement with {@link #fill}; an ad that was
 * loaded shows at once, is watched to its end (a rewarded one earns its reward) and closes.
 */
public final class AdNetworks {

    /** Told how a load ended. */
    public interface LoadListener {
        void onLoaded();

        void onNoFill(String reason);
    }

    /** Told how a shown ad ended: watched to its end (rewarded ads only), then closed. */
    public interface ShowListener {
        void onRewarded();

        void onClosed();
    }

    /** The ads that tests gave, and the ads loaded and not yet shown, as "network placement". */
    private static final Set<String> fills = new HashSet<>();
    private static final Set<String> loaded = new HashSet<>();

    private AdNetworks() {
    }

    /** A test's call: the network has ads of the placement from now on (or none again). */
    public static synchronized void fill(AdNetwork network, AdPlacement placement, boolean fill) {
        if (fill) {
            fills.add(key(network, placement));
        } else {
            fills.remove(key(network, placement));
        }
    }

    /** Starts the network's SDK; it is ready at once. */
    public static void initialize(AdNetwork network, Runnable onReady) {
        onReady.run();
    }

    public static void load(AdNetwork network, AdPlacement placement, LoadListener listener) {
        boolean filled;
        synchronized (AdNetworks.class) {
            filled = fills.contains(key(network, placement));
            if (filled) {
                loaded.add(key(network, placement));
            }
        }
        if (filled) {
            listener.onLoaded();
        } else {
            listener.onNoFill("No fill");
        }
    }

    public static synchronized boolean isLoaded(AdNetwork network, AdPlacement placement) {
        return loaded.contains(key(network, placement));
    }

    /** Shows the loaded ad, which a show uses up; false when none was loaded. */
    public static boolean show(AdNetwork network, AdPlacement placement, ShowListener listener) {
        synchronized (AdNetworks.class) {
            if (!loaded.remove(key(network, placement))) {
                return false;
            }
        }
        if (placement == AdPlacement.REWARDED_VIDEO) {
            listener.onRewarded();
        }
        listener.onClosed();
        return true;
    }

    private static String key(AdNetwork network, AdPlacement placement) {
        return network + " " + placement;
    }
}
