package ads;

import java.util.Locale;
import java.util.Map;

import app.billing.BillingService;
import app.diagnostics.Version;
import app.session.LoginCallback;
import app.session.LoginMethod;
import app.render.GameApplication;

import calnenix.AdManager.AdNetwork;
import calnenix.AdManager.AdPlacement;

import tbs.iap.IapManager;

/**
 * The device's part of the game: screen density and orientation, lifecycle, storage paths,
 * clipboard, sign-in, ads, billing, analytics and consent. The application listener takes it;
 * Android hands in tbs.PlatformFacade, a desktop a plain stand-in.
 */
public interface AdsHandler {

    // ---- screen and lifecycle

    /** Screen density in dots per inch. */
    int getDpi();

    /** Physical pixels per logical pixel. */
    float getPhysicalToLogicalScaleFactor();

    /** Display rotation in degrees (0, 90, 180, 270). */
    int getRotation();

    /** 0 for a phone, 1 for a tablet. */
    int getFormFactor();

    void applyOrientation(GameApplication.Orientation orientation);

    void onResize(int width, int height);

    void onPause();

    boolean isPlatformPaused();

    void init();

    void shutdown();

    // ---- device and build

    /** The platform byte sent in request headers. */
    byte getPlatform();

    /** The platform letter sent at login ('a' Android, 'i' iOS, 'd' desktop...). */
    char getPlatformCode();

    /** 0 for iOS, 1 for Android, 2 for a desktop. */
    int getPlatformType();

    String getPlatformName();

    int getPlatformFlags();

    int getPlatformVersion();

    String getPlatformUserId();

    Version getOsVersion();

    /** The first letter of the device's language ('e' when unknown). */
    default char getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        return language.isEmpty() ? 'e' : language.charAt(0);
    }

    String getBundleId();

    String getStoreUrl();

    String getRateUsUrl();

    boolean isReviewSupported();

    boolean isConnected();

    String getPushToken();

    /** A stable id of this device. */
    String getDeviceId();

    /** 0 for the store's default account type. */
    int getAccountType();

    boolean isHttpsEnabled();

    /** Games this device has played. */
    int getGameCount();

    /** The rating the device keeps for the player. */
    int getRating();

    /** True when the device may ask the player to rate the game. */
    boolean isEnabled();

    /** Sets the app icon's badge to the number of games waiting for a turn. */
    void setTurnCount(short count);

    /** Marks the app icon's badge: more games wait than it shows. */
    void setMoreAvailable(boolean more);

    /** The game id of a push message that opened the app, once; null when none. */
    String pollMessage();

    // ---- files and clipboard

    /** The path under which a local file of the given name is kept. */
    String getLocalPath(String name);

    /** The path under which persistent data of the given name is kept. */
    String resolveStoragePath(String name);

    void copyToClipboard(String text);

    /** Keeps the account key on the device (keychain, backup). */
    void storeKey(String key);

    // ---- sign-in

    boolean isAvailable(LoginMethod method);

    /**
     * Signs in with the platform's service of the method; the callback gets the account that the
     * server login sends, or a message.
     */
    void requestLogin(LoginMethod method, boolean interactive, LoginCallback callback);

    void requestLogout(LoginMethod method, boolean silent, LoginCallback callback);

    /** Signs out of the platform's sign-in. */
    void logout();

    // ---- ads

    boolean isAdFree();

    boolean isReady();

    boolean isAllowed(AdNetwork network, AdPlacement placement);

    boolean isAvailable(AdNetwork network, AdPlacement placement);

    /** True when ads can be shown to this user. */
    default boolean canShowAds() {
        return isReady() && !isAdFree();
    }

    /** Sets the network up. */
    void prepare(AdNetwork network);

    /** Loads an interstitial. */
    void load(AdNetwork network);

    /** Loads a rewarded video. */
    void downloadRewardedVideo(AdNetwork network);

    /** Shows a rewarded video; the callback runs once it was watched. */
    void showAd(AdNetwork network, Runnable onWatched);

    /** Shows an interstitial; the callback runs once it closed. */
    void showInterstitial(AdNetwork network, Runnable onClosed);

    void setPendingInterstitial(boolean pending);

    void onFirstImpression(String adUnit);

    void onNoFill(String placement);

    // ---- billing

    BillingService getBillingService();

    boolean isBillingAvailable();

    IapManager getIapManager();

    boolean supportsSubscriptions();

    /** True when the store reports an active subscription. */
    boolean isSubscribed();

    // ---- analytics

    void setScreenName(String screenName);

    /** Analytics events. */
    void logEvent(String event);

    void logEvent(String category, String action, String label, Map params);

    void logEvent(String category, String action, String label, float value);

    /** Attribution (install-tracking) events. */
    void trackEvent(String event);

    void trackEvent(String event, String product, float value);

    // ---- consent

    void setConsent(boolean granted);

    /** Sends the consent given to the ad networks; false when it could not be sent yet. */
    boolean reportConsent();

    /** Asks the user for tracking permission, then runs the callback; a platform that asks none runs it at once. */
    default void requestTracking(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
