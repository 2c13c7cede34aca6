/*
 * Answers the game engine's platform questions on Android by delegating to the activity, the
 * billing manager and the two sign-in services given at construction. The engine's ad calls (load,
 * downloadRewardedVideo, showAd, showInterstitial) are forwarded to the abstract download and show
 * methods, while prepare routes each network's setup to the activity. init prepares every enabled
 * network and then sets up analytics. Consent and the stored key live in the "tbs" preferences
 * file; pushService, screenName, consent and pendingInterstitial are the only fields that change
 * after construction.
 */
package tbs;

import java.util.Map;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import ads.AdsHandler;

import app.billing.BillingService;
import app.config.GameConfig;
import app.diagnostics.Version;
import app.session.LoginCallback;
import app.session.LoginMethod;
import app.session.LoginOptions;
import app.render.GameApplication;

import auth.AuthCallback;
import auth.Credentials;

import calnenix.AdManager;
import calnenix.AdManager.AdNetwork;
import calnenix.AdManager.AdPlacement;

import installer.InstallerDetector;

import oauth.AbstractOAuthService;

import tbs.iap.IapManager;

/**
 * The platform on Android: the activity's screen, window and lifecycle, its billing, sign-in
 * services, ad networks and analytics. GameActivity creates it and fills in the parts that touch
 * the window and the ad lifecycles.
 */
public abstract class PlatformFacade implements AdsHandler {

    /**
     * Name of the private preferences file shared by storeKey, setConsent and reportConsent.
     */
    private static final String PREFERENCES = "tbs";

    protected final GameActivity activity;
    protected final GameConfig config;
    /**
     * Any of these three may be null; each method here that calls into them checks for null first.
     */
    protected final IapManager iap;
    protected final AbstractOAuthService facebook;
    protected final AbstractOAuthService google;

    private String pushService;
    /**
     * Last screen reported to analytics; setScreenName logs only when the name differs from this.
     */
    private String screenName;
    /**
     * Default for reportConsent when nothing is stored yet; setConsent keeps it equal to the
     * stored value.
     */
    private boolean consent;
    /**
     * This class only stores the flag; isPendingInterstitial exposes it.
     */
    private boolean pendingInterstitial;

    public PlatformFacade(GameActivity activity, GameConfig config, IapManager iap,
            AbstractOAuthService facebook, AbstractOAuthService google) {
        this.activity = activity;
        this.config = config;
        this.iap = iap;
        this.facebook = facebook;
        this.google = google;
    }

    // ---- what GameActivity fills in

    public abstract void setKeepScreenOn(boolean wake);

    public abstract boolean isKeepScreenOn();

    public abstract void setImmersiveMode(boolean useImmersiveMode);

    public abstract String getDeviceNotificationToken();

    /**
     * These abstract download and show methods are the targets of load, downloadRewardedVideo,
     * showAd and showInterstitial below.
     */
    public abstract void downloadRewardedVideoAd(AdNetwork adNetwork);

    public abstract void downloadInterstitialAd(AdNetwork adNetwork);

    public abstract void showInterstitialAd(AdNetwork adNetwork, Runnable callbackAfterAdClosed);

    public abstract void showRewardedVideoAd(AdNetwork adNetwork, Runnable callbackAfterWatching);

    public abstract boolean isAdNetworkAvailable();

    /** True when the network has an ad of the placement loaded. */
    public boolean isAdAvailable(AdNetwork adNetwork, AdPlacement placement) {
        // Both checks are needed: a network switched off in AdManager reports no ad even if it
        // still has some cached. Enabled with a precached count of 0 also gives false.
        return AdManager.isNetworkEnabled(adNetwork)
                && AdManager.getInstance().getPrecachedCount(adNetwork, placement) > 0;
    }

    public boolean isRewardedVideoEnabled() {
        // Both ad kinds read the same config flag, so they switch on and off together.
        return config.active;
    }

    public boolean isInterstitialEnabled() {
        return config.active;
    }

    /** True when an ad of the placement may be shown now. */
    public boolean canShowAd(AdNetwork adNetwork, AdPlacement placement) {
        // Any placement other than INTERSTITIAL falls to the rewarded-video check. This says only
        // whether showing is permitted, not whether an ad is loaded; isAdAvailable answers that.
        return AdManager.isNetworkEnabled(adNetwork)
                && (placement == AdPlacement.INTERSTITIAL ? isInterstitialEnabled() : isRewardedVideoEnabled());
    }

    /** The push service registered ("FCM", "ADM"), null before registration. */
    public String getPushService() {
        return pushService;
    }

    public void setPushService(String pushService) {
        this.pushService = pushService;
    }

    // ---- screen and lifecycle

    @Override
    public int getDpi() {
        // Screen density in dots per inch from the display metrics, e.g. 480 on an xxhdpi device.
        return activity.getResources().getDisplayMetrics().densityDpi;
    }

    @Override
    public float getPhysicalToLogicalScaleFactor() {
        // Physical and logical pixels are treated as equal here.
        return 1f;
    }

    @Override
    public int getRotation() {
        // Display.getRotation gives 0 to 3 quarter turns; times 90 gives degrees, so ROTATION_270
        // (3) becomes 270.
        return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
    }

    @Override
    public int getFormFactor() {
        // Masks out the size bits: LARGE and XLARGE count as 1, while SMALL, NORMAL and undefined
        // count as 0.
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
    }

    @Override
    public void applyOrientation(GameApplication.Orientation orientation) {
        final int requested;
        // ROTATE_NONE locks portrait, ROTATE_90 locks landscape, and any other value leaves the
        // choice to the system.
        switch (orientation) {
            case ROTATE_NONE:
                requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case ROTATE_90:
                requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            default:
                requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        // setRequestedOrientation is an activity call, so it runs on the UI thread rather than the
        // caller's thread.
        activity.runOnUiThread(() -> activity.setRequestedOrientation(requested));
    }

    /** The surface follows the window; nothing to do. */
    @Override
    public void onResize(int width, int height) {
    }

    @Override
    public void onPause() {
        // Pending analytics are sent on every pause and again in shutdown.
        activity.dispatchAnalyticsToServer();
    }

    @Override
    public boolean isPlatformPaused() {
        // Losing window focus, as when a dialog or another app comes to the front, counts as
        // paused even before onPause runs.
        return !activity.hasWindowFocus();
    }

    /** Sets up the ad networks that are enabled and the analytics tracker. */
    @Override
    public void init() {
        // Each enabled network is set up through prepare, and disabled ones are skipped; analytics
        // setup follows the loop.
        for (AdNetwork network : AdNetwork.values()) {
            if (AdManager.isNetworkEnabled(network)) {
                prepare(network);
            }
        }
        activity.setupMatomo();
    }

    @Override
    public void shutdown() {
        activity.dispatchAnalyticsToServer();
    }

    // ---- device and build

    /** 0 for Google Play, 1 for Amazon's store. */
    @Override
    public byte getPlatform() {
        return (byte) (InstallerDetector.isFlagEnabled() ? 1 : 0);
    }

    @Override
    public char getPlatformCode() {
        return 'a';
    }

    @Override
    public int getPlatformType() {
        return 1;
    }

    @Override
    public String getPlatformName() {
        return "android";
    }

    @Override
    public int getPlatformFlags() {
        return 0;
    }

    @Override
    public int getPlatformVersion() {
        // The device's API level, e.g. 33 on Android 13.
        return Build.VERSION.SDK_INT;
    }

    @Override
    public String getPlatformUserId() {
        // Google's credentials win; Facebook is asked only when Google is missing or has none.
        // With neither, or with a null userId, the result is the empty string, never null.
        Credentials credentials = google != null ? google.getCredentials() : null;
        if (credentials == null && facebook != null) {
            credentials = facebook.getCredentials();
        }
        return credentials != null && credentials.userId != null ? credentials.userId : "";
    }

    @Override
    public Version getOsVersion() {
        try {
            // Reads a system property that defaults to "0.0.0"; if Version rejects the string,
            // Version.ZERO is returned instead of an exception.
            return new Version(System.getProperty("tbs.games.os.version", "0.0.0"));
        } catch (Exception e) {
            return Version.ZERO;
        }
    }


    @Override
    public String getBundleId() {
        return activity.getPackageName();
    }

    @Override
    public String getStoreUrl() {
        // Amazon installs get the Amazon appstore scheme and others get the Play Store's market
        // scheme, both keyed by the package name.
        return InstallerDetector.isFlagEnabled()
                ? "amzn://apps/android?p=" + activity.getPackageName()
                : "market://details?id=" + activity.getPackageName();
    }

    @Override
    public String getRateUsUrl() {
        // Rating goes through the store listing, since in-app review is reported as unsupported.
        return getStoreUrl();
    }

    @Override
    public boolean isReviewSupported() {
        return false;
    }

    @Override
    public boolean isConnected() {
        // Both steps check for null: no ConnectivityManager and no active network each mean not
        // connected.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public String getPushToken() {
        return getDeviceNotificationToken();
    }

    @Override
    public String getDeviceId() {
        // ANDROID_ID, which also serves as the install id for guest and service sign-ins below.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public int getAccountType() {
        return 0;
    }

    @Override
    public boolean isHttpsEnabled() {
        return GameConfig.useHttps;
    }

    /** The device keeps no count of the games played. */
    @Override
    public int getGameCount() {
        return 0;
    }

    /** The device keeps no rating of its own. */
    @Override
    public int getRating() {
        return 0;
    }

    /** The store's rating dialog is always there to ask with. */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /** Stock Android has no icon badge. */
    @Override
    public void setTurnCount(short count) {
    }

    @Override
    public void setMoreAvailable(boolean more) {
    }

    @Override
    public String pollMessage() {
        // Reads the gameId extra of the launching intent and removes it, so each id is returned
        // once. Later polls give null until an intent carries a new one.
        Intent intent = activity.getIntent();
        if (intent == null) {
            return null;
        }
        String gameId = intent.getStringExtra("gameId");
        intent.removeExtra("gameId");
        return gameId;
    }

    // ---- files and clipboard

    /** libGDX's local files are the app's own files folder. */
    @Override
    public String getLocalPath(String name) {
        return name;
    }

    @Override
    public String resolveStoragePath(String name) {
        // Also returned unchanged.
        return name;
    }

    @Override
    public void copyToClipboard(final String text) {
        // The clipboard is reached on the UI thread; if the service is missing, the copy is
        // dropped without error.
        activity.runOnUiThread(() -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            }
        });
    }

    @Override
    public void storeKey(String key) {
        // Stored under "key" and written in the background by apply; a later call overwrites it.
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("key", key).apply();
    }

    // ---- sign-in

    private AbstractOAuthService serviceFor(LoginMethod method) {
        // Only Facebook and Google map to a service. Guest and any other method give null, which
        // callers read as unavailable.
        if (method == LoginMethod.Facebook) {
            return facebook;
        }
        if (method == LoginMethod.Google) {
            return google;
        }
        return null;
    }

    @Override
    public boolean isAvailable(LoginMethod method) {
        // Guest is always available; the others only when their service was supplied.
        return method == LoginMethod.Guest || serviceFor(method) != null;
    }

    /** A guest signs in with the device's id, the others through their service. */
    @Override
    public void requestLogin(final LoginMethod method, boolean interactive, final LoginCallback callback) {
        // Guest makes no network call: the callback runs at once, with only the method and the
        // device id set.
        if (method == LoginMethod.Guest) {
            LoginOptions options = new LoginOptions();
            options.method = method;
            options.installId = getDeviceId();
            callback.onResult(true, null, options);
            return;
        }
        AbstractOAuthService service = serviceFor(method);
        // A missing service fails at once, with a message built from the method's string form.
        if (service == null) {
            callback.onResult(false, method + " sign-in is not available", null);
            return;
        }
        service.authenticate(new AuthCallback() {
            @Override
            public void onResult(boolean success, String message, Credentials credentials) {
                // Options are filled only on success with credentials; otherwise the callback gets
                // null options along with the service's message.
                LoginOptions options = null;
                if (success && credentials != null) {
                    options = new LoginOptions();
                    options.method = method;
                    options.token = credentials.accessToken;
                    options.playerId = credentials.userId;
                    options.service = String.valueOf(credentials.provider);
                    options.installId = getDeviceId();
                }
                callback.onResult(success, message, options);
            }
        });
    }

    @Override
    public void requestLogout(LoginMethod method, boolean silent, final LoginCallback callback) {
        // Signing out of a method with no service, Guest included, counts as success with nothing
        // else done.
        AbstractOAuthService service = serviceFor(method);
        if (service == null) {
            callback.onResult(true, null, null);
            return;
        }
        service.reauthorize(new AuthCallback() {
            @Override
            public void onResult(boolean success, String message, Credentials credentials) {
                // Credentials from the sign-out are dropped; only success and message are passed
                // on.
                callback.onResult(success, message, null);
            }
        });
    }

    @Override
    public void logout() {
        // Signs out of each supplied service and ignores their results; nothing waits for the
        // sign-outs to finish.
        AuthCallback ignore = (success, message, credentials) -> { };
        if (facebook != null) {
            facebook.reauthorize(ignore);
        }
        if (google != null) {
            google.reauthorize(ignore);
        }
    }

    // ---- ads

    @Override
    public boolean isAdFree() {
        return false;
    }

    @Override
    public boolean isReady() {
        // Both flags read config.active, so this equals that flag.
        return isInterstitialEnabled() || isRewardedVideoEnabled();
    }

    @Override
    public boolean isAllowed(AdNetwork network, AdPlacement placement) {
        return canShowAd(network, placement);
    }

    @Override
    public boolean isAvailable(AdNetwork network, AdPlacement placement) {
        return isAdAvailable(network, placement);
    }

    @Override
    public void prepare(AdNetwork network) {
        // MyTarget and any other network without a case get no setup here, even from init.
        switch (network) {
            case Google:
                activity.setupGoogleAds();
                break;
            case anIronSource:
                activity.setupIronSource();
                break;
            case AppLovin:
                activity.setupAppLovinAds();
                break;
            case Facebook:
                activity.setupFacebookAudience();
                break;
            default:
                break;
        }
    }

    @Override
    public void load(AdNetwork network) {
        // load fetches interstitials only; rewarded videos come through downloadRewardedVideo.
        downloadInterstitialAd(network);
    }

    @Override
    public void downloadRewardedVideo(AdNetwork network) {
        downloadRewardedVideoAd(network);
    }

    @Override
    public void showAd(AdNetwork network, Runnable onWatched) {
        // showAd means the rewarded video; onWatched is handed to the subclass unchanged.
        showRewardedVideoAd(network, onWatched);
    }

    @Override
    public void showInterstitial(AdNetwork network, Runnable onClosed) {
        showInterstitialAd(network, onClosed);
    }

    /** An interstitial waits to be shown at the next chance. */
    @Override
    public void setPendingInterstitial(boolean pending) {
        pendingInterstitial = pending;
    }

    public boolean isPendingInterstitial() {
        return pendingInterstitial;
    }

    @Override
    public void onFirstImpression(String adUnit) {
        // Impressions and no-fill events go to the activity's logging.
        activity.logImpression(adUnit);
    }

    @Override
    public void onNoFill(String placement) {
        activity.logNoFill(placement);
    }

    // ---- billing


    @Override
    public BillingService getBillingService() {
        return iap;
    }

    @Override
    public boolean isBillingAvailable() {
        // Billing counts as available only when the manager exists and its helper has finished
        // setup.
        return iap != null && iap.isReady();
    }

    @Override
    public IapManager getIapManager() {
        return iap;
    }

    @Override
    public boolean supportsSubscriptions() {
        // Subscriptions count as supported whenever a billing manager exists, ready or not.
        return iap != null;
    }

    @Override
    public boolean isSubscribed() {
        // Follows the last inventory query; false until one has completed.
        return iap != null && iap.hasActiveSubscription();
    }

    // ---- analytics

    @Override
    public void setScreenName(String screenName) {
        // screenName must not be null, since equals is called on it. Repeated calls with the same
        // name log only once.
        if (!screenName.equals(this.screenName)) {
            this.screenName = screenName;
            activity.logSceneChange(screenName);
        }
    }

    @Override
    public void logEvent(String event) {
        // Sent with an empty parameter map.
        activity.logAnalyticsEventWithParams(event, new java.util.HashMap<String, String>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void logEvent(String category, String action, String label, Map params) {
        // Category and action are joined with an underscore, so ("shop", "buy") becomes
        // "shop_buy"; the label is not sent.
        activity.logAnalyticsEventWithParams(category + "_" + action, params);
    }

    @Override
    public void logEvent(String category, String action, String label, float value) {
        activity.logAnalyticsEventWithCategoryAndValue(category, action, label, value);
    }

    @Override
    public void trackEvent(String event) {
        activity.logAppsFlyerInAppEvent(event);
    }

    @Override
    public void trackEvent(String event, String product, float value) {
        // The product id and revenue go under the af_content_id and af_revenue keys, e.g. product
        // "gems_100" at 4.99 gives {af_content_id=gems_100, af_revenue=4.99}.
        Map<String, Object> values = new java.util.HashMap<>();
        values.put("af_content_id", product);
        values.put("af_revenue", value);
        activity.logAppsFlyerInAppEvent(event, values);
    }

    // ---- consent

    @Override
    public void setConsent(boolean granted) {
        // Kept in memory and written to preferences; the field serves as reportConsent's default.
        consent = granted;
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("consent", granted).apply();
    }

    @Override
    public boolean reportConsent() {
        // The stored value wins. The field is used only when nothing is stored, and it starts as
        // false.
        return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("consent", consent);
    }

}
