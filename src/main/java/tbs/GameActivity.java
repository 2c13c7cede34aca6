/*
 * Hosts the libGDX game inside an Android activity and wires consent, sign-in, push, ads and
 * analytics around it. onCreate runs a fixed sequence: consent request, IAP, system properties,
 * engine configuration, sign-in services, the PlatformFacade, push registration and attribution,
 * then the engine view with a cutout-inset listener and an install-referrer lookup. Components
 * that need Android callbacks are appended to lifecycleFacades, and each activity callback
 * forwards to them in insertion order. The facade posts ad requests to the UI thread, where they
 * are dispatched by network to per-network lifecycle objects that are created lazily. Matomo
 * events are sent only once the tracker exists; Firebase and AppsFlyer events go out through their
 * own SDKs.
 */
package tbs;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

import app.config.GameConfig;
import app.widget.BaseUiFactory;
import app.diagnostics.CrashReporter;
import app.render.GameApplication;
import oauth.AbstractOAuthService;
import oauth.FacebookOAuthService;
import installer.InstallerDetector;
import game.scene.SceneManager;
import app.ui3.UiFactory;

import calnenix.AdManager;
import calnenix.ConsentManager;
import calnenix.CalneNixApplicationListener;
import calnenix.scene.ingame.InGameScene;

/** Application main activity. */
public abstract class GameActivity extends AndroidApplication {
    /**
     * Log tag for every Log call in this class except Matomo errors, which use "MatomoAnalytics".
     */
    public static String TAG = "CalneNix-Client";

    /**
     * Built by createPlatformFacade; registerForPushNotification dereferences it, so that method
     * can only run after createPlatformFacade.
     */
    protected PlatformFacade platformFacade;
    /**
     * Created by createConfig; useWakelock is later rewritten by setKeepScreenOn and read back by
     * isKeepScreenOn, so this object also holds the keep-screen-on state.
     */
    protected AndroidApplicationConfiguration config;
    /**
     * Stays null until getMatomoTracker or setupMatomo runs; the logging methods test this field
     * directly, so events logged earlier are dropped rather than creating the tracker.
     */
    protected Tracker matomoTracker = null;
    /**
     * Set by the subclass in createIap, which onCreate calls before createPlatformFacade so the
     * facade receives a value.
     */
    protected tbs.iap.IapManager iap;
    /**
     * Only logAnalyticsEventWithParams reads it, and while it is null the Firebase part of that
     * method is skipped.
     */
    protected com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics = null;

    /**
     * Each ad lifecycle stays null until its setup method runs; setup creates it once and appends
     * it to lifecycleFacades so it then receives activity callbacks.
     */
    private MyTargetAdsLifecycle myTargetAdsLifecycle = null;
    private FacebookAdsLifecycle facebookAdsLifecycle = null;
    private GoogleAdsLifecycle googleAdsLifecycle = null;
    private AppLovinAdsLifecycle appLovinAdsLifecycle = null;
    private IronSourceLifecycle ironSourceLifecycle = null;
    /**
     * Read by the reflective service loaders (description, language2), the facade and every ad
     * lifecycle, so it must be set before onCreate reaches those steps.
     */
    public GameConfig tbsConfig;
    /**
     * Iterated in insertion order; for activity results and back presses the first facade that
     * returns true consumes the event, so registration order decides priority.
     */
    protected List<LifecycleFacade> lifecycleFacades = new ArrayList<>();

    /**
     * Assigned only when the service's launchService returns true; otherwise null is what
     * createPlatformFacade passes on.
     */
    private AbstractOAuthService facebook;
    private AbstractOAuthService google;

    /**
     * Holds the runnable from the latest rewarded-video show request; each request overwrites it,
     * even when no network branch then matches.
     */
    public Runnable adRewardedVideoCallbackAfterWatchingSuccessfully;

    /**
     * Starts at construction time, so the first benchMark call measures from construction to
     * onCreate.
     */
    long startTime = System.currentTimeMillis();

    /**
     * Logs the time since the previous call and restarts the clock, e.g. startTime 1000 and a call
     * at 1250 logs "took 250ms" and sets startTime to 1250.
     */
    protected void benchMark(String msg) {
        long currentTimeMillis = System.currentTimeMillis();
        long time = currentTimeMillis - startTime;
        startTime = currentTimeMillis;
        Log.d(TAG, "BenchMark: " + msg + " took " + time + "ms");
    }

    private void createAnalyticsTracker() {
        boolean active = tbsConfig.active;
    }

    /**
     * Must run before initializeForView and before any facade call that reads config.useWakelock.
     */
    private void createConfig() {
        //
        //	Create the configuration class
        //
        config = new AndroidApplicationConfiguration();
        config.useAccelerometer = false;
        config.useGyroscope = false;
        config.useCompass = false;
        // Starting true means isKeepScreenOn reports true until setKeepScreenOn(false) is called.
        config.useWakelock = true;
        config.useImmersiveMode = true;
    }

    /**
     * Registers the service as a lifecycle facade only when launchService succeeds; any Throwable,
     * including class-loading errors, is logged and yields false, and onCreate ignores the result.
     */
    private boolean createFacebookService() {
        try {
            FacebookOAuthService facebook = new FacebookOAuthService();
            if (facebook.launchService(this)) {
                this.facebook = facebook;
                lifecycleFacades.add(facebook);
                return true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Facebook", t);
        }
        return false;
    }

    private boolean createGoogleSignInService() {
        try {
            // Instantiates the class named by tbsConfig.description through its no-arg
            // constructor; it must implement LaunchableService, AbstractOAuthService and
            // LifecycleFacade, and a failed cast or missing class is caught below and returns
            // false.
            LaunchableService googleSignIn = (LaunchableService) Class.forName(tbsConfig.description).newInstance();
            if (googleSignIn.launchService(this)) {
                this.google = (AbstractOAuthService) googleSignIn;
                lifecycleFacades.add((LifecycleFacade) googleSignIn);
                return true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "GoogleSignIn", t);
        }
        return false;
    }

    /**
     * Subclass hook that must assign iap; it runs before createPlatformFacade so the facade
     * captures the result.
     */
    abstract protected void createIap();

    private void createPlatformFacade() {

        // The constructor captures the current iap, facebook and google values, so both sign-in
        // services and the IAP must be created first.
        platformFacade = new PlatformFacade(this, tbsConfig, iap, facebook, google) {
            @Override
            public void setKeepScreenOn(boolean wake) {
                // Both branches post the window-flag change to the UI thread, while
                // config.useWakelock is updated at once on the calling thread, so isKeepScreenOn
                // can report the new value before the flag is applied.
                if (wake == false) {
                    GameActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            GameActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                } else {
                    GameActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            GameActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }

                GameActivity.this.config.useWakelock = wake;
            }

            @Override
            public boolean isKeepScreenOn() {
                // Answers from the stored flag, not from the window's actual flags.
                return GameActivity.this.config.useWakelock;
            }

            @Override
            public void setImmersiveMode(boolean useImmersiveMode) {
            }

            // Delegates to the subclass's getDeviceNotificationTokenFromActivity.
            @Override
            public final String getDeviceNotificationToken() {
                return GameActivity.this.getDeviceNotificationTokenFromActivity();
            }

            @Override
            public final void downloadRewardedVideoAd(final AdManager.AdNetwork adNetwork) {
                // With rewarded video disabled the request is dropped silently and nothing is
                // posted to the UI thread.
                if (!isRewardedVideoEnabled()) {
                    return;
                }
                GameActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        runDownloadRewardedVideoAd(GameActivity.this, adNetwork);
                    }
                });
            }

            @Override
            public final void downloadInterstitialAd(final AdManager.AdNetwork adNetwork) {
                // Same gate as rewarded video: with interstitials disabled nothing is posted.
                if (!isInterstitialEnabled()) {
                    return;
                }
                GameActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        GameActivity.this.downloadInterstitialAdInMainThread(adNetwork);
                    }
                });
            }

            @Override
            public void showInterstitialAd(final AdManager.AdNetwork adNetwork, final Runnable callbackAfterAdClosed) {
                // Returning here means callbackAfterAdClosed is never run for this request.
                if (!isInterstitialEnabled()) {
                    return;
                }
                GameActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        runShowInterstitialAd(GameActivity.this, adNetwork, callbackAfterAdClosed);
                    }
                });
            }

            // The adNetwork argument is not forwarded; showRewardedVideoAdInMainThread asks the
            // canvas's ad manager to pick the network itself.
            @Override
            public void showRewardedVideoAd(final AdManager.AdNetwork adNetwork, final Runnable runnable) {
                if (!isRewardedVideoEnabled()) {
                    return;
                }
                GameActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        runShowRewardedVideoAd(GameActivity.this, runnable);
                    }
                });
            }

            @Override
            public boolean isAdNetworkAvailable() {
                return false;
            }

            @Override
            public boolean isAdAvailable(AdManager.AdNetwork adNetwork, AdManager.AdPlacement placement) {
                return super.isAdAvailable(adNetwork, placement);
            }
        };
    }

    /**
     * The static trampolines let the anonymous facade's runnables reach this activity's private
     * methods through an explicit activity reference.
     */
    static void runDownloadRewardedVideoAd(GameActivity activity, AdManager.AdNetwork adNetwork) {
        activity.downloadRewardedVideoAdInMainThread(adNetwork);
    }

    /**
     * Returns early for networks AdManager reports as disabled. Google, anIronSource, AppLovin and
     * Facebook each start a download and log an analytics event keyed by network and
     * REWARDED_VIDEO. MyTarget logs nothing and is set up lazily. Any other network does nothing.
     * Must run on the UI thread.
     */
    private void downloadRewardedVideoAdInMainThread(AdManager.AdNetwork adNetwork) {
        // Assigned only inside the MyTarget condition; short-circuit evaluation means the
        // precached count is queried only when the network is MyTarget.
        int precachedCount;
        if (!AdManager.isNetworkEnabled(adNetwork)) {
            return;
        }
        if (adNetwork == AdManager.AdNetwork.Google) {
            googleAdsLifecycle.downloadRewardedVideoAdInMainThread();
            AdManager.getInstance().logAdEvent(AdManager.getAnalyticsKey(AdManager.AdNetwork.Google, AdManager.AdPlacement.REWARDED_VIDEO));
        } else if (adNetwork == AdManager.AdNetwork.anIronSource) {
            ironSourceLifecycle.downloadRewardedVideoAdInMainThread();
            AdManager.getInstance().logAdEvent(AdManager.getAnalyticsKey(AdManager.AdNetwork.anIronSource, AdManager.AdPlacement.REWARDED_VIDEO));
        } else if (adNetwork == AdManager.AdNetwork.AppLovin) {
            appLovinAdsLifecycle.downloadRewardedVideoAdInMainThread();
            AdManager.getInstance().logAdEvent(AdManager.getAnalyticsKey(AdManager.AdNetwork.AppLovin, AdManager.AdPlacement.REWARDED_VIDEO));
        } else if (adNetwork == AdManager.AdNetwork.Facebook) {
            facebookAdsLifecycle.downloadRewardedVideoAdInMainThread();
            AdManager.getInstance().logAdEvent(AdManager.getAnalyticsKey(AdManager.AdNetwork.Facebook, AdManager.AdPlacement.REWARDED_VIDEO));
        } else if (adNetwork == AdManager.AdNetwork.MyTarget && (precachedCount = AdManager.getInstance().getPrecachedCount(adNetwork, AdManager.AdPlacement.REWARDED_VIDEO)) > 0) {
            setupMyTarget(AdManager.AdPlacement.REWARDED_VIDEO);
            myTargetAdsLifecycle.downloadRewardedVideoAdInMainThread();
        }
    }

    static void runShowInterstitialAd(GameActivity activity, AdManager.AdNetwork adNetwork, Runnable runnable) {
        activity.showInterstitialAdInMainThread(adNetwork, runnable);
    }

    static void runShowRewardedVideoAd(GameActivity activity, Runnable runnable) {
        activity.showRewardedVideoAdInMainThread(runnable);
    }



    /**
     * Returns a fresh TrackHelper preloaded with every custom dimension from
     * GameApplication.getAnalyticDimensions, so all Matomo hits from this class carry the same
     * dimension set; each key is set once, so HashMap iteration order does not matter.
     */
    private TrackHelper getTrackHelperWithDimensions() {
        TrackHelper trackHelper = TrackHelper.track();

        HashMap<Integer, String> map = GameApplication.getAnalyticDimensions();
        for (Integer key : map.keySet()) {
            String val = map.get(key);

            trackHelper.dimension(key, val);
        }

        return trackHelper;
    }

    /**
     * Loads the push service class named by tbsConfig.language2 through reflection; the result is
     * true only when its launchService returns true, and any failure is logged under "ADM" and
     * yields false.
     */
    private boolean registerForADM() {
        try {
            return ((LaunchableService) Class.forName(tbsConfig.language2).newInstance()).launchService(this);
        } catch (Throwable t) {
            Log.e(TAG, "ADM", t);
        }
        return false;
    }

    /**
     * Returns true as soon as the token request is issued, not when the token arrives, so the
     * caller records "FCM" even if the asynchronous fetch later fails.
     */
    private boolean registerForFCM() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                    task -> {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        // Reached only on success, because the failure branch returns first and so
                        // never stores a token.
                        MessagingPreferences.saveRegistrationId(this, token);

                        String msg = "FCM token: " + token;
                        Log.d(TAG, msg);
                    });
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "FCM", t);
        }
        return false;
    }

    /**
     * Publishes locale, OS version and device model as JVM system properties; everything shares
     * one try block, so an exception skips any properties not yet set.
     */
    private void setupSystemProperties() {
        try {
            Locale locale = getResources().getConfiguration().locale;
            // Keeps the first two characters of the upper-cased locale, e.g. en_US becomes "EN_US"
            // and then "EN"; a null locale gives "-".
            String iso639 = locale == null ? "-" : locale.toString().toUpperCase();

            if (iso639.length() > 2) {
                iso639 = iso639.substring(0, 2);
            }

            System.setProperty("tbs.games.iso639", iso639);

            String os = Build.VERSION.RELEASE;
            if (os != null) {
                // Replace anything that is not a digit or a dot, then keep the leading numeric part
                os = os.replaceAll("[^0-9\\.]", "-");

                // Example: "14 beta" becomes "14-----", and splitting on "-" keeps "14"; "8.1.0"
                // has nothing replaced and stays as it is.
                os = os.split("-")[0];
            } else {
                os = "0.0.0";
            }
            System.setProperty("tbs.games.os.version", os);

            // Example: brand "Acme" with model "Phone X" gives "acme-phone x"; trim touches only
            // the ends, so inner spaces remain.
            String deviceModel = (Build.BRAND + "-" + Build.MODEL).trim().toLowerCase();
            System.setProperty("tbs.games.device.model", deviceModel);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Shows nothing unless the facade's canShowAd allows an interstitial for this network. The
     * callback is handed to the network's lifecycle rather than run here, so when the gate fails
     * or no branch matches it never runs from this path. MyTarget is set up for INTERSTITIAL
     * before every show.
     */
    private void showInterstitialAdInMainThread(final AdManager.AdNetwork adNetwork, final Runnable callbackAfterAdClosed) {
        if (!getPlatformFacade().canShowAd(adNetwork, AdManager.AdPlacement.INTERSTITIAL)) {
            return;
        }
        if (adNetwork == AdManager.AdNetwork.Google) {
            if (googleAdsLifecycle != null) {
                googleAdsLifecycle.showInterstitialAdInMainThread(callbackAfterAdClosed);
            }
        } else if (adNetwork == AdManager.AdNetwork.Facebook) {
            if (facebookAdsLifecycle != null) {
                facebookAdsLifecycle.showInterstitialAdInMainThread(callbackAfterAdClosed);
            }
        } else if (adNetwork == AdManager.AdNetwork.MyTarget) {
            setupMyTarget(AdManager.AdPlacement.INTERSTITIAL);
            myTargetAdsLifecycle.showInterstitialAdInMainThread(callbackAfterAdClosed);
        } else if (adNetwork == AdManager.AdNetwork.AppLovin) {
            appLovinAdsLifecycle.showInterstitialAdInMainThread(callbackAfterAdClosed);
        } else if (adNetwork == AdManager.AdNetwork.anIronSource) {
            ironSourceLifecycle.showInterstitialAdInMainThread(callbackAfterAdClosed);
        }
    }

    /**
     * Returns silently when no canvas exists; otherwise the canvas's ad manager selects the
     * network and the runnable is stored in the shared field for use after a successful view.
     */
    private void showRewardedVideoAdInMainThread(final Runnable runnable) {
        if (UiFactory.getCanvas() == null) {
            return;
        }
        AdManager.AdNetwork selectedNetwork = UiFactory.getCanvas().adManager.selectNetwork(AdManager.AdPlacement.REWARDED_VIDEO);

        Log.i(TAG, "showRewardedVideoAd called");
        adRewardedVideoCallbackAfterWatchingSuccessfully = runnable;
        if (selectedNetwork == AdManager.AdNetwork.Google) {
            googleAdsLifecycle.showRewardedVideoAdInMainThread();
        } else if (selectedNetwork == AdManager.AdNetwork.Facebook) {
            facebookAdsLifecycle.showRewardedVideoAdInMainThread();
        } else if (selectedNetwork == AdManager.AdNetwork.anIronSource) {
            ironSourceLifecycle.showRewardedVideoAdInMainThread();
        } else if (selectedNetwork == AdManager.AdNetwork.AppLovin) {
            appLovinAdsLifecycle.showRewardedVideoAdInMainThread();
        } else if (selectedNetwork == AdManager.AdNetwork.MyTarget) {
            setupMyTarget(AdManager.AdPlacement.REWARDED_VIDEO);
            myTargetAdsLifecycle.showRewardedVideoAdInMainThread();
        }
    }

    /**
     * The first facade that handles the result ends the method before super and the screen
     * refresh. If a facade throws, the loop stops, the error is logged under "IAP" and the result
     * still reaches super. Otherwise super runs and a redraw is forced.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            //
            //	Pass the activity result to the lifecycle facades until one handles it.
            //
            for (LifecycleFacade lf : lifecycleFacades) {
                if (lf.androidOnActivityResult(requestCode, resultCode, data)) {
                    return;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "IAP", t);
        }

        super.onActivityResult(requestCode, resultCode, data);

        GameApplication.setScreenRefreshForced();
    }

    /**
     * An exception in one facade is logged and the loop moves on to the next; super runs only when
     * no facade consumed the press.
     */
    @Override
    public void onBackPressed() {
        for (LifecycleFacade lf : lifecycleFacades) {
            try {
                if (lf.androidOnBackPressed()) {
                    return;
                }
            } catch (Throwable t) {
                Log.e(TAG, "", t);
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Calls the refresh hook after rotation or other configuration changes.
        refreshScreenAndEnsureImmersiveModeAsync();
    }

    /**
     * consentInformation is assigned in onCreate before its update request, so loadForm, reached
     * only from that request's callback or from a form dismissal, always sees it set.
     */
    private ConsentForm consentForm;
    private ConsentInformation consentInformation;

    /**
     * The benchMark calls between steps log how long each one took. The step order carries
     * dependencies noted at each call, chiefly that createIap and both sign-in services must run
     * before createPlatformFacade, and that createConfig and createPlatformFacade must run before
     * initializeForView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        benchMark("onCreate");

        // Start the crash reporting service
        CrashReporter.getInstance().install(this);
        // The crash reporter is installed before super.onCreate, so it is already in place while
        // the engine activity initialises.
        benchMark("ErrorReporter");

        final View homeScreen = getWindow().getDecorView();
        benchMark("getWindow");

        super.onCreate(savedInstanceState);
        benchMark("super");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and up this lets content extend into short-edge display cutouts; the inset
            // listener added below then shifts the UI away from them.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .build();

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setConsentDebugSettings(debugSettings)
                .setTagForUnderAgeOfConsent(false)
                .build();

        // The update runs asynchronously while onCreate continues; on success the form loads only
        // if one is available, and failures are ignored, so no form is shown.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (consentInformation.isConsentFormAvailable()) {
                            loadForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                    }
                });

        benchMark("ConsentInformation");

        // Must come before createPlatformFacade, which passes iap to the facade.
        createIap();

        benchMark("createIap");

        setupSystemProperties();

        benchMark("setupSystemProperties");

        createConfig();

        benchMark("createConfig");

        // The results of both sign-in services are ignored; a failed launch leaves the matching
        // field null for the facade.
        createGoogleSignInService();

        benchMark("createGoogleSignInService");

        createFacebookService();

        benchMark("createFacebookService");

        createPlatformFacade();

        benchMark("createPlatformFacade");

        // Passing false never prompts: on API 33+ without the permission it returns early, and
        // onRequestPermissionsResult retries once the permission is granted.
        registerForPushNotification(false);

        benchMark("registerForPushNotification");

        // Empty hook in this class.
        setupFirebase();
        benchMark("setupFirebase");

        // GameConfig.loginToken is passed as the AppsFlyer key to both init and start; no
        // conversion listener is registered (null), and the start result is only logged.
        AppsFlyerLib.getInstance().init(GameConfig.loginToken, null, this);
        AppsFlyerLib.getInstance().start(getApplicationContext(), GameConfig.loginToken, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "AppsFlyerLib Launch sent successfully, got 200 response code from server");
            }

            @Override
            public void onError(int i, @NonNull String s) {
                Log.d(TAG, "AppsFlyerLib Launch failed to be sent:\n" +
                        "Error code: " + i + "\n"
                        + "Error description: " + s);
            }
        });
        benchMark("AppsFlyerLib");

        RelativeLayout layout = new RelativeLayout(this);
        // Creates the libGDX view around a listener that receives the facade, so config and
        // platformFacade must both exist by this point.
        View androidApplication = initializeForView(new CalneNixApplicationListener(this.platformFacade), config);

        layout.addView(androidApplication);

        setContentView(layout);

        benchMark("setContentView");

        ViewCompat.setOnApplyWindowInsetsListener(androidApplication, new OnApplyWindowInsetsListener() {
            @NonNull
            @NotNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull @NotNull View v, @NonNull @NotNull WindowInsetsCompat insets) {
                // Example: top 80 with the other insets at 0 sets extraOffsetX to 80 and
                // extraOffsetY to 60; the insets are returned unchanged so normal dispatch
                // continues.
                if (insets.getDisplayCutout() != null) {
                    float topSafeAreaInset = 0;

                    // Use the largest of the four safe area insets as the extra UI offset
                    topSafeAreaInset = insets.getDisplayCutout().getSafeInsetTop() > 0 ? insets.getDisplayCutout().getSafeInsetTop() : topSafeAreaInset;

                    topSafeAreaInset = insets.getDisplayCutout().getSafeInsetBottom() > topSafeAreaInset ? insets.getDisplayCutout().getSafeInsetBottom() : topSafeAreaInset;

                    topSafeAreaInset = insets.getDisplayCutout().getSafeInsetRight() > topSafeAreaInset ? insets.getDisplayCutout().getSafeInsetRight() : topSafeAreaInset;

                    topSafeAreaInset = insets.getDisplayCutout().getSafeInsetLeft() > topSafeAreaInset ? insets.getDisplayCutout().getSafeInsetLeft() : topSafeAreaInset;

                    // The offsets are only raised when a positive inset is found and are never
                    // reset to zero by this listener.
                    if (topSafeAreaInset > 0) {
                        UiFactory.extraOffsetX = topSafeAreaInset;
                        UiFactory.extraOffsetY = topSafeAreaInset * 0.75f;
                    }

                }
                return insets;
            }
        });

        //======================================================

        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();

        // The lookup runs asynchronously, and the connection is ended after any response code,
        // including ones the switch has no case for.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            // The raw referrer string is appended as the query part of a fixed
                            // base URL so that Uri can split its utm_ parameters; only the query
                            // matters.
                            Uri uri = Uri.parse("https://yourapp.com?" + referrerClient.getInstallReferrer().getInstallReferrer());

                            String utmSource = uri.getQueryParameter("utm_source");
                            String medium = uri.getQueryParameter("utm_medium");
                            String campaign = uri.getQueryParameter("utm_campaign");

                            // A missing medium or any medium containing "rganic" counts as organic
                            if (medium == null || medium.contains("rganic")) {
                                medium = "organic";
                            }

                            // Stored as "medium:source:campaign" with missing parts left empty,
                            // e.g. source "src", no medium and campaign "c1" give
                            // "organic:src:c1".
                            GameApplication.setTransientVariableValue("utm_tags", medium + ":" + (utmSource == null ? "" : utmSource) + ":" + (campaign == null ? "" : campaign));

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        break;
                }
                // Also reached after an exception in the OK case, because that exception is caught
                // inside the case.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });

        benchMark("InstallReferrerClient");
    }

    /**
     * Uninstalls crash reporting first, then destroys each facade, logging and skipping any that
     * throw, and calls super last.
     */
    @Override
    protected void onDestroy() {

        // Stop the crash reporting service
        CrashReporter.getInstance().uninstall();

        for (LifecycleFacade lf : lifecycleFacades) {
            try {
                lf.androidOnDestroy();
            } catch (Throwable t) {
                Log.e(TAG, "", t);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Before the facades pause, an in-game scene, if one exists, is asked to show its pending
        // dialog.
        InGameScene scene = (InGameScene) SceneManager.findScene(InGameScene.class);
        if (scene != null) {
            scene.showPendingDialog();
        }

        for (LifecycleFacade lf : lifecycleFacades) {
            try {
                lf.androidOnPause();
            } catch (Throwable t) {
                Log.e(TAG, "", t);
            }
        }
    }

    /**
     * Does not call super. Each granted POST_NOTIFICATIONS entry triggers a registration without a
     * new prompt, and registerForPushNotification does nothing once a push service is recorded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NotNull int[] grantResults) {
        // Register for push notifications once the notification permission is granted.
        int len = permissions.length;

        for (int count = 0; count < len; count++) {
            if (permissions[count].equals(Manifest.permission.POST_NOTIFICATIONS) && grantResults[count] == PackageManager.PERMISSION_GRANTED) {
                registerForPushNotification(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes every facade with per-facade error logging under "IAP", then calls the refresh
        // hook.
        for (LifecycleFacade lf : lifecycleFacades) {
            try {
                lf.androidOnResume();
            } catch (Throwable t) {
                Log.e(TAG, "IAP", t);
            }
        }

        refreshScreenAndEnsureImmersiveModeAsync();
    }

    @Override
    protected void onStart() {
        super.onStart();

        for (LifecycleFacade lf : lifecycleFacades) {
            try {
                lf.androidOnStart();
            } catch (Throwable t) {
                Log.e(TAG, "", t);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Canvas analytics are reported only when the UI factory is the UiFactory type and a
        // canvas exists, and this happens before the facades stop.
        if (BaseUiFactory.getInstance() instanceof UiFactory && UiFactory.getCanvas() != null) {
            UiFactory.getCanvas().reportSpookyAnalytics();
        }

        for (LifecycleFacade lf : lifecycleFacades) {
            try {
                lf.androidOnStop();
            } catch (Throwable t) {
                Log.e(TAG, "", t);
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key event forces the render loop to redraw.
        GameApplication.setScreenRefreshForced();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only regaining focus triggers the refresh hook; losing it does nothing extra.
        if (hasFocus) {
            refreshScreenAndEnsureImmersiveModeAsync();
        }
    }

    /**
     * Hook called when the screen may need a refresh; does nothing here.
     */
    public void refreshScreenAndEnsureImmersiveModeAsync() {
    }

    /**
     * Wraps setScreenRefreshForced in a Runnable so that the forced refresh can be posted to a
     * thread.
     */
    private final Runnable refreshScreenAndEnsureImmersiveModeRunner = new Runnable() {
        @Override
        public void run() {
            GameApplication.setScreenRefreshForced();
        }
    };

    /**
     * On API 33+ without POST_NOTIFICATIONS it may request the permission with request code 0 and
     * then returns; the grant comes back through onRequestPermissionsResult. A push service is
     * chosen only while none is recorded, ADM when InstallerDetector's flag is set and FCM
     * otherwise, and its name is saved only on success, so a failed attempt is retried on the next
     * call.
     */
    public void registerForPushNotification(boolean requestPermission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (requestPermission) {
                this.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
            return;
        }

        if (platformFacade.getPushService() == null) {
            if (InstallerDetector.isFlagEnabled()) {
                // Amazon devices use ADM, everything else uses FCM
                if (registerForADM()) {
                    platformFacade.setPushService("ADM");
                }
            } else if (registerForFCM()) {
                platformFacade.setPushService("FCM");
            }
        }
    }

    /**
     * Creates and registers the lifecycle only on the first call, but runs setupNetwork on every
     * call.
     */
    protected void setupAppLovinAds() {
        if (appLovinAdsLifecycle == null) {
            appLovinAdsLifecycle = new AppLovinAdsLifecycle(this, tbsConfig, AdManager.AdNetwork.AppLovin);
            lifecycleFacades.add(appLovinAdsLifecycle);
        }
        appLovinAdsLifecycle.setupNetwork();
    }

    protected void setupFacebookAudience() {

    }

    protected void setupFirebase() {

    }

    protected void setupGoogleAds() {
        if (googleAdsLifecycle == null) {
            googleAdsLifecycle = new GoogleAdsLifecycle(this, tbsConfig, AdManager.AdNetwork.Google);
            lifecycleFacades.add(googleAdsLifecycle);
        }
        googleAdsLifecycle.setupNetwork();
    }

    protected void setupIronSource() {
        if (ironSourceLifecycle == null) {
            ironSourceLifecycle = new IronSourceLifecycle(this, tbsConfig, AdManager.AdNetwork.anIronSource);
            lifecycleFacades.add(ironSourceLifecycle);
        }
        ironSourceLifecycle.setupNetwork();
    }

    /**
     * Creates the tracker at once, which also records the session-start event; until this runs,
     * the logging methods skip Matomo.
     */
    protected void setupMatomo() {
        getMatomoTracker();
    }

    /**
     * The lifecycle is created once, but the ad unit is configured for the given placement on
     * every call; every MyTarget download or show calls this first so the unit matches the
     * placement.
     */
    protected void setupMyTarget(AdManager.AdPlacement placement) {
        if (myTargetAdsLifecycle == null) {
            myTargetAdsLifecycle = new MyTargetAdsLifecycle(this, tbsConfig);
            lifecycleFacades.add(myTargetAdsLifecycle);
        }

        myTargetAdsLifecycle.setupAdUnit(placement);
    }

    // =========================================================================
    // = LOGGING ANALYTICS EVENTS - BEGIN
    // =========================================================================

    public boolean dispatchAnalyticsToServer() {
        // Sets the user id, records a session/pause event and forces queued hits to be sent;
        // without a tracker it returns false and nothing is recorded.
        if (matomoTracker != null) {
            matomoTracker.setUserId(GameConfig.playerId);

            matomoTracker.track(getTrackHelperWithDimensions().event("session", "pause").build());
            matomoTracker.dispatch();

            return true;
        }

        return false;
    }

    /**
     * Synchronized so that concurrent first calls build one tracker. The second createDefault
     * argument is the Matomo site id, taken from GameConfig.buildNumber, and only the creating
     * call records session/start.
     */
    public synchronized Tracker getMatomoTracker() {
        if (matomoTracker == null) {
            matomoTracker = TrackerBuilder.createDefault("https://analytics.tracker.example/matomo/matomo.php", GameConfig.buildNumber).build(Matomo.getInstance(this));
            matomoTracker.track(getTrackHelperWithDimensions().event("session", "start").build());
        }

        return matomoTracker;
    }

    /**
     * The precache check is computed once for every network. Google and Facebook only need their
     * lifecycle to exist, MyTarget needs a precached count, and anIronSource and AppLovin also
     * need the network enabled. Unlike rewarded downloads, no analytics event is logged here.
     */
    public void downloadInterstitialAdInMainThread(final AdManager.AdNetwork adNetwork) {
        final boolean hasPrecache = AdManager.getInstance().getPrecachedCount(adNetwork, AdManager.AdPlacement.INTERSTITIAL) > 0;
        if (adNetwork == AdManager.AdNetwork.Google) {
            if (googleAdsLifecycle != null) {
                googleAdsLifecycle.downloadInterstitialAdInMainThread();
            }
        } else if (adNetwork == AdManager.AdNetwork.Facebook) {
            if (facebookAdsLifecycle != null) {
                facebookAdsLifecycle.downloadInterstitialAdInMainThread();
            }
        } else if (adNetwork == AdManager.AdNetwork.MyTarget) {
            if (hasPrecache) {
                setupMyTarget(AdManager.AdPlacement.INTERSTITIAL);
                myTargetAdsLifecycle.downloadInterstitialAdInMainThread();
            }
        } else if (adNetwork == AdManager.AdNetwork.anIronSource) {
            if (ironSourceLifecycle != null && AdManager.isNetworkEnabled(adNetwork) && hasPrecache) {
                ironSourceLifecycle.downloadInterstitialAdInMainThread();
            }
        } else if (adNetwork == AdManager.AdNetwork.AppLovin) {
            if (appLovinAdsLifecycle != null && AdManager.isNetworkEnabled(adNetwork) && hasPrecache) {
                appLovinAdsLifecycle.downloadInterstitialAdInMainThread();
            }
        }
    }

    /**
     * Subclass supplies the push token that getDeviceNotificationToken returns.
     */
    protected abstract String getDeviceNotificationTokenFromActivity();

    public PlatformFacade getPlatformFacade() {
        return platformFacade;
    }

    /**
     * Loads the form and shows it only while consent is REQUIRED. After dismissal it records the
     * TCF answer when consent is OBTAINED, then loads the form again, which shows only if consent
     * is still required. Load failures are ignored.
     */
    public void loadForm() {
        UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(@NonNull ConsentForm formInner) {
                consentForm = formInner;

                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {

                    formInner.show(GameActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(@Nullable FormError formError) {
                            // An answered form leaves its answer for the ad networks (TCF purpose
                            // 1, access to the device); the game's consent takes it on its thread.
                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                // A value starting with "1" gives AUTHORIZED, e.g. "1101" is
                                // granted, while "0101" or an absent key gives DENIED.
                                final boolean granted = PreferenceManager.getDefaultSharedPreferences(GameActivity.this)
                                        .getString("IABTCF_PurposeConsents", "").startsWith("1");
                                postRunnable(() -> ConsentManager.setStatus(granted
                                        ? ConsentManager.ConsentStatus.AUTHORIZED : ConsentManager.ConsentStatus.DENIED));
                            }
                            // Handle dismissal by reloading form.
                            loadForm();
                        }
                    });
                }

            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(@NonNull FormError formError) {
            }
        });
    }

    /**
     * Records a Matomo event only when the tracker exists. For category "IAP" with a positive
     * value it also records an order whose id is the name and whose total is the value truncated
     * to an int, e.g. 4.99 gives an order total of 4, and 0.5 records an order of 0.
     */
    public void logAnalyticsEventWithCategoryAndValue(String category, String event, String name, float value) {
        if (matomoTracker != null) {
            try {
                getMatomoTracker().track(getTrackHelperWithDimensions().event(category, event).name(name).value(value).build());

                if (Objects.equals(category, "IAP") && value > 0) {
                    getMatomoTracker().track(getTrackHelperWithDimensions().order(name, (int) value).build());
                }
            }
            catch (Throwable t) {
                Log.e("MatomoAnalytics", "logEvent", t);
            }
        }
    }

    /**
     * Firebase names longer than 40 characters are cut to their first 39, e.g. a 45-character name
     * keeps 39 while exactly 40 stays whole. Matomo stores each map entry as two dimensions from
     * index 13 up, so {a=1} sets dimension 13 to "a" and 14 to "1", in the map's iteration order.
     */
    public void logAnalyticsEventWithParams(String eventName, Map<String, String> map) {
        if (mFirebaseAnalytics != null) {
            final String namel = eventName.length() > 40 ? eventName.substring(0, 39) : eventName;
            final Bundle bundle = new Bundle();
            for (String s : map.keySet()) {
                bundle.putString(s, map.get(s));
            }
            mFirebaseAnalytics.logEvent(namel, bundle);

            Log.d(TAG, "Sending event " + eventName + " with params: " + map.toString());
        }

        if (matomoTracker != null) {
            try {
                TrackHelper trackHelper = getTrackHelperWithDimensions();
                int key = 13;
                for (String s : map.keySet()) {
                    trackHelper = trackHelper.dimension(key++, s);
                    trackHelper = trackHelper.dimension(key++, map.get(s));
                }

                getMatomoTracker().track(trackHelper.event("Event", eventName).name(eventName).build());
            }
            catch (Throwable t) {
                Log.e("MatomoAnalytics", "logEvent", t);
            }
        }
    }

    /**
     * Convenience overload that sends an empty value map.
     */
    public void logAppsFlyerInAppEvent(String eventName) {
        logAppsFlyerInAppEvent(eventName, new HashMap<String, Object>());
    }

    /**
     * The request listener ignores both outcomes, so delivery failures go unreported.
     */
    public void logAppsFlyerInAppEvent(String eventName, Map<String, Object> eventValues) {
        AppsFlyerLib.getInstance().logEvent(this, eventName, eventValues, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int i, @NonNull @org.jetbrains.annotations.NotNull String s) {
            }
        });
    }

    /**
     * Impressions carry value 0.01 and no-fills carry -0.01, so the two are told apart by the sign
     * of the event value.
     */
    public void logImpression(final String reference) {
        if (matomoTracker != null) {
            getMatomoTracker().track(getTrackHelperWithDimensions().event("Ad", "Impression").name(reference).value(0.01f).build());
        }
    }

    public void logNoFill(final String reference) {
        if (matomoTracker != null) {
            getMatomoTracker().track(getTrackHelperWithDimensions().event("Ad", "NoFill").name(reference).value(-0.01f).build());
        }
    }

    /**
     * Records a screen view whose path and title are both the scene name.
     */
    public void logSceneChange(final String screenName) {
        if (matomoTracker != null) {
            getMatomoTracker().track(getTrackHelperWithDimensions().screen(screenName).title(screenName).build());
        }
    }

    // =========================================================================
    // = LOGGING ANALYTICS EVENTS - END
    // =========================================================================
}
