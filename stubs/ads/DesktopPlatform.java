/*
 * Implements the platform for a desktop: init makes the local folder and prepares every network
 * but INVALID, and each AdNetworks start marks that network in AdManager.networkEnabled.
 * Interstitial and rewarded loads go through AdNetworks, so isAvailable turns true only after a
 * filled load and false again after a show; a rewarded load broadcasts a per-network downloaded
 * event, while no fill broadcasts only the Facebook or Google not-available event. Shows with
 * nothing loaded run neither callback. Guest sign-in and getDeviceId share one UUID file made on
 * first use, and analytics lines carry the last screen name, null before any is set.
 */
package ads;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import app.billing.BillingService;
import app.billing.ProductInfo;
import app.billing.PurchaseInfo;
import app.diagnostics.Version;
import app.session.LoginCallback;
import app.session.LoginMethod;
import app.session.LoginOptions;
import app.render.GameApplication;

import calnenix.AdManager;
import calnenix.AdManager.AdNetwork;
import calnenix.AdManager.AdPlacement;

import game.scene.Scene.BroadcastEvent.BroadcastType;
import game.scene.SceneManager;

import tbs.iap.IapManager;

/**
 * Stand-in for the device platform on a desktop: ads from the networks' stand-ins (AdNetworks: no fill
 * unless a test gives one), billing answers unpaid, Guest sign-in only,
 * files in a local folder and the window's density.
 */
public class DesktopPlatform implements AdsHandler {

    /** The folder, relative to the working directory, that holds the game's files. */
    public static final String FOLDER = "userdata/";

    /** Error code the billing answers with: the store is unavailable, nothing is paid. */
    public static final int BILLING_UNAVAILABLE = 3;

    private final BillingService billing = new BillingService() {
        @Override
        public String getImplementationName() {
            return "desktop";
        }

        @Override
        public int getIapAppStoreId() {
            return getPlatform();
        }

        @Override
        public void requestInventory(InventoryListener listener) {
            // A store answers on a later frame, not inside the click that asked it.
            Gdx.app.postRunnable(() -> listener.onInventory(BILLING_UNAVAILABLE, "No store on a desktop", Collections.<ProductInfo>emptyList(),
                    Collections.<PurchaseInfo>emptyList(), Collections.<PurchaseInfo>emptyList()));
        }

        @Override
        public void requestPurchase(String payload, ProductInfo product, PurchaseListener listener) {
            Gdx.app.postRunnable(() -> listener.onPurchase(BILLING_UNAVAILABLE, "No store on a desktop", null));
        }

        @Override
        public void consumePurchase(PurchaseInfo purchase) {
        }

        @Override
        public void manageSubscription(String sku) {
        }

        @Override
        public void invalidateCache() {
        }

        @Override
        public String getSubscriptionsLegalAgreement() {
            return "";
        }
    };

    private boolean consent;
    private String screenName;

    public DesktopPlatform() {
    }

    // ---- screen and lifecycle

    /** The window's density; 160 when the monitor reports no physical size. */
    @Override
    public int getDpi() {
        float density = Gdx.graphics == null ? 1f : Gdx.graphics.getDensity();
        return Float.isFinite(density) && density > 0f ? Math.round(density * 160f) : 160;
    }

    @Override
    public float getPhysicalToLogicalScaleFactor() {
        return Gdx.graphics == null ? 1f : Gdx.graphics.getBackBufferScale();
    }

    @Override
    public int getRotation() {
        return 0;
    }

    @Override
    public int getFormFactor() {
        return 1;
    }

    @Override
    public void applyOrientation(GameApplication.Orientation orientation) {
    }

    @Override
    public void onResize(int width, int height) {
    }

    @Override
    public void onPause() {
    }

    /** The window keeps painting; libGDX stops rendering by itself while it is minimised. */
    @Override
    public boolean isPlatformPaused() {
        return false;
    }

    @Override
    public void init() {
        Gdx.files.local(FOLDER).mkdirs();
        for (AdNetwork network : AdNetwork.values()) {
            if (network != AdNetwork.INVALID) {
                prepare(network);
            }
        }
    }

    @Override
    public void shutdown() {
    }

    // ---- device and build

    @Override
    public byte getPlatform() {
        return 3;
    }

    @Override
    public char getPlatformCode() {
        return 'd';
    }

    @Override
    public int getPlatformType() {
        return 2;
    }

    @Override
    public String getPlatformName() {
        return "desktop";
    }

    @Override
    public int getPlatformFlags() {
        return 0;
    }

    @Override
    public int getPlatformVersion() {
        return getOsVersion().getMajor();
    }

    @Override
    public String getPlatformUserId() {
        return System.getProperty("user.name", "");
    }

    @Override
    public Version getOsVersion() {
        try {
            return new Version(System.getProperty("os.version", "0.0.0"));
        } catch (Exception e) {
            return Version.ZERO;
        }
    }


    @Override
    public String getBundleId() {
        return "calnenix.desktop";
    }

    @Override
    public String getStoreUrl() {
        return "";
    }

    @Override
    public String getRateUsUrl() {
        return "";
    }

    @Override
    public boolean isReviewSupported() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public String getPushToken() {
        return null;
    }

    /** An id made once and kept in the local folder. */
    @Override
    public String getDeviceId() {
        FileHandle file = Gdx.files.local(FOLDER + "device_id");
        if (!file.exists()) {
            file.writeString(UUID.randomUUID().toString(), false);
        }
        return file.readString();
    }

    @Override
    public int getAccountType() {
        return 0;
    }

    @Override
    public boolean isHttpsEnabled() {
        return true;
    }

    /** A desktop keeps no count of the games played. */
    @Override
    public int getGameCount() {
        return 0;
    }

    @Override
    public int getRating() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void setTurnCount(short count) {
    }

    @Override
    public void setMoreAvailable(boolean more) {
    }

    @Override
    public String pollMessage() {
        return null;
    }

    // ---- files and clipboard

    @Override
    public String getLocalPath(String name) {
        return FOLDER + name;
    }

    @Override
    public String resolveStoragePath(String name) {
        return FOLDER + name;
    }

    @Override
    public void copyToClipboard(String text) {
        Gdx.app.getClipboard().setContents(text);
    }

    @Override
    public void storeKey(String key) {
        Gdx.files.local(FOLDER + "key").writeString(key, false);
    }

    // ---- sign-in

    /** Guest, a device login, as on Android; Google and Facebook are not on a desktop. */
    @Override
    public boolean isAvailable(LoginMethod method) {
        return method == LoginMethod.Guest;
    }

    /** A guest signs in with the device's install id. */
    @Override
    public void requestLogin(LoginMethod method, boolean interactive, LoginCallback callback) {
        if (method != LoginMethod.Guest) {
            callback.onResult(false, method + " sign-in is not available on a desktop", null);
            return;
        }
        LoginOptions options = new LoginOptions();
        options.method = method;
        options.installId = getDeviceId();
        callback.onResult(true, null, options);
    }

    @Override
    public void requestLogout(LoginMethod method, boolean silent, LoginCallback callback) {
        callback.onResult(true, null, null);
    }

    @Override
    public void logout() {
    }

    // ---- ads

    @Override
    public boolean isAdFree() {
        return false;
    }

    /** The ad networks' stand-ins are there (AdNetworks); they start with the platform. */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isAllowed(AdNetwork network, AdPlacement placement) {
        return AdManager.isNetworkEnabled(network);
    }

    @Override
    public boolean isAvailable(AdNetwork network, AdPlacement placement) {
        return AdNetworks.isLoaded(network, placement);
    }

    /** Starts the network's SDK, which tells AdManager that the network is there. */
    @Override
    public void prepare(AdNetwork network) {
        AdNetworks.initialize(network, () -> AdManager.networkEnabled.put(network, true));
    }

    @Override
    public void load(AdNetwork network) {
        AdNetworks.load(network, AdPlacement.INTERSTITIAL, new AdNetworks.LoadListener() {
            @Override
            public void onLoaded() {
            }

            @Override
            public void onNoFill(String reason) {
                DesktopPlatform.this.onNoFill(network + "_interstitial");
            }
        });
    }

    /** Tells the game whether a rewarded video came, as the networks' broadcasts do. */
    @Override
    public void downloadRewardedVideo(AdNetwork network) {
        AdNetworks.load(network, AdPlacement.REWARDED_VIDEO, new AdNetworks.LoadListener() {
            @Override
            public void onLoaded() {
                SceneManager.broadcastEvent(switch (network) {
                    case Facebook -> BroadcastType.FACEBOOK_REWARDED_VIDEO_DOWNLOADED;
                    case anIronSource -> BroadcastType.IRON_SOURCE_REWARDED_VIDEO_DOWNLOADED;
                    case AppLovin -> BroadcastType.APP_LOVIN_REWARDED_VIDEO_DOWNLOADED;
                    default -> BroadcastType.GOOGLE_REWARDED_VIDEO_DOWNLOADED;
                });
            }

            @Override
            public void onNoFill(String reason) {
                DesktopPlatform.this.onNoFill(network + "_rewarded");
                SceneManager.broadcastEvent(network == AdNetwork.Facebook ? BroadcastType.FACEBOOK_REWARDED_VIDEO_NOT_AVAILABLE
                        : BroadcastType.GOOGLE_REWARDED_VIDEO_NOT_AVAILABLE);
            }
        });
    }

    @Override
    public void showAd(AdNetwork network, Runnable onWatched) {
        AdNetworks.show(network, AdPlacement.REWARDED_VIDEO, new AdNetworks.ShowListener() {
            @Override
            public void onRewarded() {
                onWatched.run();
            }

            @Override
            public void onClosed() {
            }
        });
    }

    @Override
    public void showInterstitial(AdNetwork network, Runnable onClosed) {
        AdNetworks.show(network, AdPlacement.INTERSTITIAL, new AdNetworks.ShowListener() {
            @Override
            public void onRewarded() {
            }

            @Override
            public void onClosed() {
                onClosed.run();
            }
        });
    }

    @Override
    public void setPendingInterstitial(boolean pending) {
    }

    @Override
    public void onFirstImpression(String adUnit) {
    }

    @Override
    public void onNoFill(String placement) {
    }

    // ---- billing


    @Override
    public BillingService getBillingService() {
        return billing;
    }

    @Override
    public boolean isBillingAvailable() {
        return false;
    }

    @Override
    public IapManager getIapManager() {
        return null;
    }

    @Override
    public boolean supportsSubscriptions() {
        return false;
    }

    @Override
    public boolean isSubscribed() {
        return false;
    }

    // ---- analytics: printed to the log

    @Override
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    @Override
    public void logEvent(String event) {
        log(event);
    }

    @Override
    public void logEvent(String category, String action, String label, Map params) {
        log(category + "/" + action + "/" + label + " " + params);
    }

    @Override
    public void logEvent(String category, String action, String label, float value) {
        log(category + "/" + action + "/" + label + " " + value);
    }

    @Override
    public void trackEvent(String event) {
        log(event);
    }

    @Override
    public void trackEvent(String event, String product, float value) {
        log(event + "/" + product + " " + value);
    }

    private void log(String text) {
        if (Gdx.app != null) {
            Gdx.app.debug("Analytics", screenName + ": " + text);
        }
    }

    // ---- consent

    @Override
    public void setConsent(boolean granted) {
        consent = granted;
    }

    @Override
    public boolean reportConsent() {
        return consent;
    }

}
