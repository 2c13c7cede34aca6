/*
 * Decides when and from which ad network interstitial and rewarded video ads are requested and
 * shown. Two static maps hold the shared state: a next-eligible request time for each network and
 * placement, which throttles updateDownloads, and a weight for each allocation key, which
 * allocateNetwork uses for a weighted random pick. requestAd is the interstitial entry point:
 * shouldShowAd checks the game state, canShowAd checks the time since the last ad, and
 * showInterstitial either pushes a house banner dialog or asks the AdsHandler to show the chosen
 * network's ad. onBroadcast turns rewarded-video availability events into new next-eligible times.
 * precachedCounts starts empty, so allocateNetwork finds no weighted network until resetPrecached
 * or loadPrecachedCounts has run.
 */
package calnenix;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import app.battle.Category;
import app.battle.FeatureFlags;
import app.battle.Game;
import app.config.GameConfig;
import app.battle.PlayerUtils;

import app.render.AppInstance;
import jg.platform.iap.impl.GooglePlayBilling;

import app.shop2.ItemType;

import app.billing.PremiumOffer;

import ads.AdsHandler;

import app.util2.DateUtil;

import app.ui3.UiFactory;

import calnenix.scene.dialog.HouseBannerDialogScene;

import game.scene.Scene;
import game.scene.Scene.BroadcastEvent;
import game.scene.SceneManager;

public class AdManager implements Scene.BroadcastListener {
    /**
     * Earliest time at which updateDownloads does any work; after each pass that gets past this
     * check it is moved 2 seconds ahead.
     */
    private static long nextDownloadCheck;
    /**
     * Five days in milliseconds; isRewardedRequestDue turns true once the stored rewarded request
     * timestamp is older than this.
     */
    private static final long suppressionPeriod;
    /**
     * For each network and placement, the time after which updateDownloads may request that ad
     * again; a missing entry reads as 0, so the ad is due at once.
     */
    private static HashMap<AdNetwork, HashMap<AdPlacement, Long>> lastShownTimes;
    /**
     * Allocation key from getAllocationKey mapped to an integer weight; allocateNetwork skips keys
     * that are absent or whose weight is zero or less.
     */
    private static HashMap<String, Integer> precachedCounts;
    /**
     * A network missing from this map counts as disabled in isNetworkEnabled.
     */
    public static HashMap<AdNetwork, Boolean> networkEnabled;
    /**
     * Most recently constructed AdManager, read by getInstance and isPlacementEnabled; stays null
     * until the constructor runs.
     */
    private static AdManager instance;
    public final static Date startDate;
    private final CalneNixCanvas canvas;
    private final Random random;

    static {
        startDate = DateUtil.parseDate("2023-02-01");
        suppressionPeriod = TimeUnit.DAYS.toMillis(5L);
        // First download check is allowed 10 seconds after class initialisation; the constructor
        // moves it to 6 seconds after construction.
        AdManager.nextDownloadCheck = System.currentTimeMillis() + 10000L;
        AdManager.lastShownTimes = new HashMap<AdNetwork, HashMap<AdPlacement, Long>>();
        AdManager.precachedCounts = new HashMap<String, Integer>();
        AdManager.networkEnabled = new HashMap<AdNetwork, Boolean>();
    }

    public AdManager(final CalneNixCanvas canvas) {
        this.canvas = canvas;
        this.random = new Random();
        AdManager.instance = this;
        AdManager.nextDownloadCheck = System.currentTimeMillis() + 6000L;
    }

    /**
     * Time since the last ad recorded in FeatureFlags; for a last ad 90 seconds ago this returns
     * 90000.
     */
    private long sessionElapsed() {
        return System.currentTimeMillis() - FeatureFlags.getLastAdTime();
    }

    private long timeSinceLastShopSuggestion() {
        // A player with no stored timestamp gets 0, so the result is the whole current epoch time
        // and a suggestion counts as long overdue.
        return System.currentTimeMillis() - this.canvas.loggedPlayer.getLong("LastShopSuggestionTS", 0L);
    }

    /**
     * Online games use their own interval setting. With an interval of 3 minutes (180000 ms) and
     * 120000 ms elapsed, this returns false and logs 60 seconds left.
     */
    private boolean canShowAd(final Game game) {
        final long sessionElapsed = this.sessionElapsed();
        final long millis = TimeUnit.MINUTES.toMillis(game.isOnlineGame() ? GameConfig.onlineAdIntervalMinutes : GameConfig.adIntervalMinutes);
        if (sessionElapsed < millis) {
            if (SceneManager.debugMode) {
                System.err.println("CalneNix:Ads: Next AD will not show before " + TimeUnit.MILLISECONDS.toSeconds(millis - sessionElapsed) + " seconds");
            }
            return false;
        }
        return true;
    }

    /**
     * Creates the inner map the first time a network is seen; putting it back into the outer map
     * on every call keeps the new map stored.
     */
    private void setNextTime(final AdNetwork index, final AdPlacement key, final Long value) {
        HashMap<AdPlacement, Long> hashMap = AdManager.lastShownTimes.get(index);
        if (hashMap == null) {
            hashMap = new HashMap<AdPlacement, Long>();
        }
        hashMap.put(key, value);
        AdManager.lastShownTimes.put(index, hashMap);
    }

    public static boolean isNetworkEnabled(final AdNetwork adNetwork) {
        return AdManager.networkEnabled.containsKey(adNetwork) && AdManager.networkEnabled.get(adNetwork);
    }

    public static AdManager getInstance() {
        return AdManager.instance;
    }

    /**
     * Returning 0 for an unknown pair makes System.currentTimeMillis() exceed it, so
     * updateDownloads treats that pair as due.
     */
    private Long getNextTime(final AdNetwork index, final AdPlacement key) {
        if (!AdManager.lastShownTimes.containsKey(index) || !AdManager.lastShownTimes.get(index).containsKey(key)) {
            return 0L;
        }
        return AdManager.lastShownTimes.get(index).get(key);
    }

    /**
     * Switches on the ordinal, so case 1 to 5 follow the declaration order of AdNetwork (Google,
     * Facebook, MyTarget, anIronSource, AppLovin); INVALID and TOTAL_PLACEMENTS give an empty
     * string.
     */
    public static String getAnalyticsKey(final AdNetwork adNetwork, final AdPlacement adPlacement) {
        switch (adNetwork.ordinal()) {
            case 1: {
                switch (adPlacement) {
                    case INTERSTITIAL: {
                        return "ADMOB_INTERSTITIAL_AD";
                    }
                    case REWARDED_VIDEO: {
                        return "ADMOB_REWARDED_VIDEO";
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 2: {
                switch (adPlacement) {
                    case INTERSTITIAL: {
                        return "FACEBOOK_INTERSTITIAL_AD";
                    }
                    case REWARDED_VIDEO: {
                        return "FACEBOOK_REWARDED_VIDEO";
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 3: {
                switch (adPlacement) {
                    case INTERSTITIAL: {
                        return "MYTARGET_INTERSTITIAL_AD";
                    }
                    case REWARDED_VIDEO: {
                        return "MYTARGET_REWARDED_VIDEO";
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 4: {
                switch (adPlacement) {
                    case INTERSTITIAL: {
                        return "IRONSOURCE_INTERSTITIAL_AD";
                    }
                    case REWARDED_VIDEO: {
                        return "IRONSOURCE_REWARDED_VIDEO";
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 5: {
                switch (adPlacement) {
                    case INTERSTITIAL: {
                        return "APPLOVIN_INTERSTITIAL_AD";
                    }
                    case REWARDED_VIDEO: {
                        return "APPLOVIN_REWARDED_VIDEO";
                    }
                    default: {
                        return "";
                    }
                }
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Same ordinal mapping as getAnalyticsKey. The result is the key of precachedCounts and of the
     * player values read by loadPrecachedCounts; the interstitial callbacks read "ecpm" followed
     * by this key, for example "ecpmadmob_interstitial_ads_allocation".
     */
    public static String getAllocationKey(final AdNetwork adNetwork, final AdPlacement adPlacement) {
        switch (adNetwork.ordinal()) {
            case 1: {
                switch (adPlacement) {
                    case INTERSTITIAL: {
                        return "admob_interstitial_ads_allocation";
                    }
                    case REWARDED_VIDEO: {
                        return "admob_rewarded_videos_allocation";
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 2: {
                switch (adPlacement) {
                    case INTERSTITIAL: {
                        return "facebook_interstitial_ads_allocation";
                    }
                    case REWARDED_VIDEO: {
                        return "facebook_rewarded_videos_allocation";
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 3: {
                switch (adPlacement) {
                    case INTERSTITIAL: {
                        return "mytarget_interstitial_ads_allocation";
                    }
                    case REWARDED_VIDEO: {
                        return "mytarget_rewarded_videos_allocation";
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 4: {
                switch (adPlacement) {
                    case INTERSTITIAL: {
                        return "ironsource_interstitial_ads_allocation";
                    }
                    case REWARDED_VIDEO: {
                        return "ironsource_rewarded_videos_allocation";
                    }
                    default: {
                        return "";
                    }
                }
            }
            case 5: {
                switch (adPlacement) {
                    case INTERSTITIAL: {
                        return "applovin_interstitial_ads_allocation";
                    }
                    case REWARDED_VIDEO: {
                        return "applovin_rewarded_videos_allocation";
                    }
                    default: {
                        return "";
                    }
                }
            }
            default: {
                return "";
            }
        }
    }

    /**
     * The three token item types are checked before the shop-offer test, so a token offer never
     * maps to the shop placement; anything unmatched is generic.
     */
    public static AdPlacementKind placementFor(final PremiumOffer premiumOffer) {
        if (ItemType.UNDO_TURN_TOKEN.equals(premiumOffer.getItemType())) {
            return AdPlacementKind.REWARDED_PLACEMENT_UNDO_TURN;
        }
        if (ItemType.BUILD_UNIT_TOKEN.equals(premiumOffer.getItemType())) {
            return AdPlacementKind.REWARDED_PLACEMENT_BUILD_UNIT;
        }
        if (ItemType.UPLOAD_MAP_TOKEN.equals(premiumOffer.getItemType())) {
            return AdPlacementKind.REWARDED_PLACEMENT_MAP_TOKEN;
        }
        if (GooglePlayBilling.isShopOffer(premiumOffer)) {
            return AdPlacementKind.REWARDED_PLACEMENT_SHOP_SCENE;
        }
        return AdPlacementKind.REWARDED_PLACEMENT_GENERIC;
    }

    /**
     * Online ranked and unranked games always allow an ad. Other games need positionInTurn 0 and,
     * in a campaign, levelId + 1 of at least 3.
     */
    private boolean shouldShowAd(final Game game) {
        boolean b = true;
        if (game.category != Category.ONLINE_RANKED && game.category != Category.ONLINE_UNRANKED) {
            if (game.positionInTurn != 0) {
                if (SceneManager.debugMode) {
                    System.err.println("CalneNix:Ads: no AD during computer turn");
                }
                b = false;
            }
            else if (game.category == Category.CAMPAIGN && (int) game.mission.levelId + 1 < 3) {
                if (SceneManager.debugMode) {
                    System.err.println("CalneNix:Ads: AD are not show until level 5 in campaign/tutorial");
                }
                b = false;
            }
        }
        if (SceneManager.debugMode && b) {
            System.err.println("CalneNix:Ads: AD is required and might show");
        }
        return b;
    }

    /**
     * Returns false at once when GameConfig.getAdCount() is 0 or less. Otherwise it returns true
     * as soon as any network reports a rewarded video available, or when isRewardedRequestDue is
     * true, which does not depend on the network in the loop.
     */
    public static boolean isRewardedAvailable(final AdPlacementKind adPlacementKind) {
        if (GameConfig.getAdCount() > 0) {
            final AdNetwork[] values;
            final int length = (values = AdNetwork.values()).length;
            for (byte b = 0; b < length; ++b) {
                final AdNetwork adNetwork = values[b];
                if (AppInstance.getApplication().getAdsHandler().isAvailable(adNetwork, AdPlacement.REWARDED_VIDEO)) {
                    return true;
                }
                if (isRewardedRequestDue()) {
                    return true;
                }
            }
            // The placement stat is added once, only on the path where no network answered true.
            UiFactory.getCanvas().spookyAnalyticsJSONObject.addPlacementStat(adPlacementKind, 1);
        }
        return false;
    }

    /**
     * False when ads are off for the logged player, so the placement's button is disabled.
     */
    public static boolean isPlacementEnabled(final AdPlacementKind adPlacementKind) {
        // Also false before any AdManager has been constructed; the placement argument does not
        // change the result.
        return AdManager.instance != null && !AdManager.instance.isAdsDisabled();
    }

    public static boolean isRewardedAvailableFor(final PremiumOffer premiumOffer) {
        return isRewardedAvailable(placementFor(premiumOffer));
    }

    /**
     * Tests key presence, not the weight, so after resetPrecached every allocation key counts as
     * precached even with weight 0.
     */
    public static boolean isPrecached(final String s) {
        return AdManager.precachedCounts.containsKey(s);
    }

    /**
     * Every network and placement pair, including INVALID and TOTAL_PLACEMENTS, first gets weight
     * 0; the pairs without a real key share one entry.
     */
    public static void resetPrecached() {
        AdManager.precachedCounts.clear();
        final AdNetwork[] values;
        final int length = (values = AdNetwork.values()).length;
        for (byte b = 0; b < length; ++b) {
            final AdNetwork adNetwork = values[b];
            final AdPlacement[] values2;
            for (int length2 = (values2 = AdPlacement.values()).length, i = 0; i < length2; ++i) {
                final AdPlacement adPlacement = values2[i];
                AdManager.precachedCounts.put(getAllocationKey(adNetwork, adPlacement), 0);
            }
        }
        // Google interstitial and rewarded video default to weight 1, so with no stored player
        // values Google is the only network allocateNetwork can pick.
        AdManager.precachedCounts.put(getAllocationKey(AdNetwork.Google, AdPlacement.INTERSTITIAL), 1);
        AdManager.precachedCounts.put(getAllocationKey(AdNetwork.Google, AdPlacement.REWARDED_VIDEO), 1);
    }

    /**
     * True when the player is ad free, when rewarded videos are off in settings, or when the last
     * request is over five days old. A player with no stored timestamp reads 0 and is always due;
     * one who requested six days ago is due, one from two days ago is not.
     */
    private static boolean isRewardedRequestDue() {
        final long requestedAt = UiFactory.getCanvas().loggedPlayer.getLong("RewardedVideoRequestedTS", 0L);
        return AppInstance.getApplication().getAdsHandler().isAdFree() || !UiFactory.getCanvas().settings.rewardedVideoEnabled || System.currentTimeMillis() - requestedAt > AdManager.suppressionPeriod;
    }

    /**
     * The network is chosen with readyOnly true before any other check, so INVALID here means no
     * enabled, weighted network has an ad ready.
     */
    private void showInterstitial(final Game game, final AdPlacementKind adPlacementKind) {
        final AdsHandler adsHandler = this.canvas.midlet.getAdsHandler();
        if (this.isAdsDisabled()) {
            return;
        }
        final AdNetwork allocateNetwork = UiFactory.getCanvas().adManager.allocateNetwork(AdPlacement.INTERSTITIAL, true);
        final long sessionElapsed = this.sessionElapsed();
        final long sinceShopSuggestion = this.timeSinceLastShopSuggestion();
        final int roll = new Random().nextInt(3);
        // Occasionally replace the ad with a shop suggestion
        final boolean suggestShop = sessionElapsed < TimeUnit.DAYS.toMillis(30L) && sinceShopSuggestion > TimeUnit.MINUTES.toMillis(GameConfig.adIntervalMinutes) * 5L && roll == 0;
        // For example with an interval of 3 minutes, a shop suggestion needs more than 15 minutes
        // since the last one, under 30 days since the last ad, and a roll of 0 out of 3. If house
        // ads or sound are off, control goes to the else branch, where INVALID matches no network
        // and nothing is shown.
        if ((allocateNetwork == AdNetwork.INVALID || suggestShop) && GameConfig.houseAdsEnabled && GameConfig.soundEnabled) {
            // The placement stat is only counted when the ads handler reports ready.
            if (this.canvas.midlet.getAdsHandler().isReady()) {
                this.canvas.spookyAnalyticsJSONObject.addPlacementStat(adPlacementKind, 1);
            }
            if (GameConfig.isFeatureEnabled()) {
                // Recording the banner as the last ad makes canShowAd wait a full interval before
                // the next one.
                FeatureFlags.setLastAdTime(System.currentTimeMillis());
                final UiFactory uiFactory = UiFactory.getInstance2();
                final HouseBannerDialogScene.BannerType bannerType;
                // The banner type is a 50/50 pick, and the message string is chosen to match it.
                if (new Random().nextBoolean()) {
                    bannerType = HouseBannerDialogScene.BannerType.GEMS;
                }
                else {
                    bannerType = HouseBannerDialogScene.BannerType.SUBSCRIPTION;
                }
                final String title = uiFactory.getString(1753);
                final String message = bannerType == HouseBannerDialogScene.BannerType.GEMS ? uiFactory.getString(1752) + "\n" : uiFactory.getString(1754) + "\n";
                final Scene houseBannerDialogScene = new HouseBannerDialogScene(title, message, bannerType, 3000);
                houseBannerDialogScene.sendEvent("backfill_iap_interstitial_shown", "event", "shown");
                // Written to the profile map so timeSinceLastShopSuggestion restarts from now.
                this.canvas.loggedPlayer.getProfileMap().put("LastShopSuggestionTS", System.currentTimeMillis());
                SceneManager.pushScene(houseBannerDialogScene);
            }
        }
        else {
            // A network ad is only requested when the handler is ready; otherwise the call ends
            // without showing anything.
            if (!this.canvas.midlet.getAdsHandler().isReady()) {
                return;
            }
            if (allocateNetwork == AdNetwork.Google) {
                // The Runnable records the last ad time, increments the per-network and the
                // any_interstitial counters, and adds eCPM / 1000 to curr_ltv_by_ads when a
                // positive eCPM is stored. For example, an eCPM of 2.5 adds 0.0025.
                adsHandler.showInterstitial(AdNetwork.Google, new Runnable() {
					@Override
					public void run() {
						FeatureFlags.setLastAdTime(System.currentTimeMillis());
						canvas.loggedPlayer.putInt("admob_interstitial", canvas.loggedPlayer.getInt("admob_interstitial", 0) + 1, false);
						final float ecpm = canvas.loggedPlayer.getFloat("ecpm" + "admob_interstitial" + "_ads_allocation", 0.0f);
						if (ecpm > 0.0f) {
							canvas.loggedPlayer.putFloat("curr_ltv_by_ads", ecpm * 0.001f + canvas.loggedPlayer.getFloat("curr_ltv_by_ads", 0.0f), true, true);
						}
						canvas.loggedPlayer.putInt("any_interstitial", canvas.loggedPlayer.getInt("any_interstitial", 0) + 1, true);
					}
				});
            }
            else if (allocateNetwork == AdNetwork.Facebook) {
                // Same callback steps as the Google branch, keyed on facebook_interstitial.
                adsHandler.showInterstitial(AdNetwork.Facebook, new Runnable() {
					@Override
					public void run() {
						FeatureFlags.setLastAdTime(System.currentTimeMillis());
						canvas.loggedPlayer.putInt("facebook_interstitial", canvas.loggedPlayer.getInt("facebook_interstitial", 0) + 1, false);
						final float ecpm = canvas.loggedPlayer.getFloat("ecpm" + "facebook_interstitial" + "_ads_allocation", 0.0f);
						if (ecpm > 0.0f) {
							canvas.loggedPlayer.putFloat("curr_ltv_by_ads", ecpm * 0.001f + canvas.loggedPlayer.getFloat("curr_ltv_by_ads", 0.0f), true, true);
						}
						canvas.loggedPlayer.putInt("any_interstitial", canvas.loggedPlayer.getInt("any_interstitial", 0) + 1, true);
					}
				});
            }
            else if (allocateNetwork == AdNetwork.MyTarget) {
                // Same callback steps, keyed on mytarget_interstitial.
                adsHandler.showInterstitial(AdNetwork.MyTarget, new Runnable() {
					@Override
					public void run() {
						FeatureFlags.setLastAdTime(System.currentTimeMillis());
						canvas.loggedPlayer.putInt("mytarget_interstitial", canvas.loggedPlayer.getInt("mytarget_interstitial", 0) + 1, false);
						final float ecpm = canvas.loggedPlayer.getFloat("ecpm" + "mytarget_interstitial" + "_ads_allocation", 0.0f);
						if (ecpm > 0.0f) {
							canvas.loggedPlayer.putFloat("curr_ltv_by_ads", ecpm * 0.001f + canvas.loggedPlayer.getFloat("curr_ltv_by_ads", 0.0f), true, true);
						}
						canvas.loggedPlayer.putInt("any_interstitial", canvas.loggedPlayer.getInt("any_interstitial", 0) + 1, true);
					}
				});
            }
            else if (allocateNetwork == AdNetwork.anIronSource) {
                // Same callback steps, keyed on ironsource_interstitial.
                adsHandler.showInterstitial(AdNetwork.anIronSource, new Runnable() {
					@Override
					public void run() {
						FeatureFlags.setLastAdTime(System.currentTimeMillis());
						canvas.loggedPlayer.putInt("ironsource_interstitial", canvas.loggedPlayer.getInt("ironsource_interstitial", 0) + 1, false);
						final float ecpm = canvas.loggedPlayer.getFloat("ecpm" + "ironsource_interstitial" + "_ads_allocation", 0.0f);
						if (ecpm > 0.0f) {
							canvas.loggedPlayer.putFloat("curr_ltv_by_ads", ecpm * 0.001f + canvas.loggedPlayer.getFloat("curr_ltv_by_ads", 0.0f), true, true);
						}
						canvas.loggedPlayer.putInt("any_interstitial", canvas.loggedPlayer.getInt("any_interstitial", 0) + 1, true);
					}
				});
            }
            else if (allocateNetwork == AdNetwork.AppLovin) {
                // Same callback steps, keyed on applovin_interstitial.
                adsHandler.showInterstitial(allocateNetwork, new Runnable() {
					@Override
					public void run() {
						FeatureFlags.setLastAdTime(System.currentTimeMillis());
						canvas.loggedPlayer.putInt("applovin_interstitial", canvas.loggedPlayer.getInt("applovin_interstitial", 0) + 1, false);
						final float ecpm = canvas.loggedPlayer.getFloat("ecpm" + "applovin_interstitial" + "_ads_allocation", 0.0f);
						if (ecpm > 0.0f) {
							canvas.loggedPlayer.putFloat("curr_ltv_by_ads", ecpm * 0.001f + canvas.loggedPlayer.getFloat("curr_ltv_by_ads", 0.0f), true, true);
						}
						canvas.loggedPlayer.putInt("any_interstitial", canvas.loggedPlayer.getInt("any_interstitial", 0) + 1, true);
					}
				});
            }
        }
    }

    /**
     * Only the interval check guards here; the game-state check runs earlier, in requestAd.
     */
    private void tryShowInterstitial(final Game game, final AdPlacementKind adPlacementKind) {
        if (this.canShowAd(game)) {
            this.showInterstitial(game, adPlacementKind);
        }
    }

    /**
     * Runs at most once every 2 seconds and only while GameConfig.tutorialEnabled is true. Each
     * network except INVALID gets at most one request per pass, for the first placement that is
     * due and qualifies, and that pair is then held back for 2 minutes.
     */
    public void updateDownloads(final int n) {
        if (System.currentTimeMillis() <= AdManager.nextDownloadCheck) {
            return;
        }
        AdManager.nextDownloadCheck = System.currentTimeMillis() + 2000L;
        if (!GameConfig.tutorialEnabled) {
            return;
        }
        final AdNetwork[] values = AdNetwork.values();
        for (int length = values.length, i = 0; i < length; ++i) {
            final AdNetwork adNetwork = values[i];
            if (adNetwork != AdNetwork.INVALID) {
                final AdPlacement[] values2 = AdPlacement.values();
                for (int length2 = values2.length, j = 0; j < length2; ++j) {
                    final AdPlacement adPlacement = values2[j];
                    // A pair is due once the current time passes its stored next time;
                    // TOTAL_PLACEMENTS is never requested.
                    if (adPlacement != AdPlacement.TOTAL_PLACEMENTS && System.currentTimeMillis() > this.getNextTime(adNetwork, adPlacement)) {
                        // An interstitial is prepared and then loaded, but only for players whose
                        // ads are not disabled.
                        if (adPlacement == AdPlacement.INTERSTITIAL && !this.isAdsDisabled()) {
                            if (SceneManager.debugMode) {
                                System.out.println("Downloading " + adPlacement + " from network " + adNetwork.toString());
                            }
                            this.canvas.midlet.getAdsHandler().prepare(adNetwork);
                            this.canvas.midlet.getAdsHandler().load(adNetwork);
                            this.setNextTime(adNetwork, adPlacement, System.currentTimeMillis() + 120000L);
                            // Leaving the placement loop here keeps each network to one request
                            // per pass; the outer loop goes on to the next network.
                            break;
                        }
                        else if (!isRewardedRequestDue() && adPlacement == AdPlacement.REWARDED_VIDEO) {
                            if (SceneManager.debugMode) {
                                System.out.println("Downloading " + adPlacement + " from network " + adNetwork.toString());
                            }
                            AppInstance.getApplication().getAdsHandler().downloadRewardedVideo(adNetwork);
                            this.setNextTime(adNetwork, adPlacement, System.currentTimeMillis() + 120000L);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The defaults from resetPrecached are replaced by any value stored in the player profile
     * under the same key. Putting into keys that already exist changes no structure, so iterating
     * the key set during the loop does not fail.
     */
    public void loadPrecachedCounts() {
        resetPrecached();
        final Iterator<String> iterator = AdManager.precachedCounts.keySet().iterator();
        while (iterator.hasNext()) {
            final String s = iterator.next();
            final Integer count = this.canvas.loggedPlayer.getInt(s, (int)AdManager.precachedCounts.get(s));
            AdManager.precachedCounts.put(s, count);
        }
    }

    /**
     * Holds the pair back for 2 minutes before updateDownloads asks again.
     */
    public void markUnavailable(final AdNetwork adNetwork, final AdPlacement adPlacement) {
        this.setNextTime(adNetwork, adPlacement, System.currentTimeMillis() + 120000L);
    }

    @Override
    public void onBroadcast(final BroadcastEvent broadcastEvent) {
        final BroadcastEvent.BroadcastType type = broadcastEvent.type;
        if (type == BroadcastEvent.BroadcastType.FACEBOOK_REWARDED_VIDEO_NOT_AVAILABLE) {
            this.markUnavailable(AdNetwork.Facebook, AdPlacement.REWARDED_VIDEO);
        }
        else if (type == BroadcastEvent.BroadcastType.GOOGLE_REWARDED_VIDEO_NOT_AVAILABLE) {
            this.markUnavailable(AdNetwork.Google, AdPlacement.REWARDED_VIDEO);
        }
        else if (type == BroadcastEvent.BroadcastType.FACEBOOK_REWARDED_VIDEO_DOWNLOADED) {
            this.markDownloaded(AdNetwork.Facebook, AdPlacement.REWARDED_VIDEO);
        }
        else if (type == BroadcastEvent.BroadcastType.GOOGLE_REWARDED_VIDEO_DOWNLOADED) {
            this.markDownloaded(AdNetwork.Google, AdPlacement.REWARDED_VIDEO);
        }
        else if (type == BroadcastEvent.BroadcastType.IRON_SOURCE_REWARDED_VIDEO_DOWNLOADED) {
            this.markDownloaded(AdNetwork.anIronSource, AdPlacement.REWARDED_VIDEO);
        }
        else if (type == BroadcastEvent.BroadcastType.APP_LOVIN_REWARDED_VIDEO_DOWNLOADED) {
            this.markDownloaded(AdNetwork.AppLovin, AdPlacement.REWARDED_VIDEO);
        }
    }

    /**
     * Counts one event for the given ad unit in the analytics object.
     */
    public void logAdEvent(final String str) {
        UiFactory.getCanvas().spookyAnalyticsJSONObject.addAdUnitStat(str, 0, 1, 0);
    }

    /**
     * Setting the next time to now makes the pair due again on the first updateDownloads pass
     * after this moment.
     */
    public void markRequested(final AdNetwork adNetwork, final AdPlacement adPlacement) {
        this.setNextTime(adNetwork, adPlacement, System.currentTimeMillis());
    }

    public void markDownloaded(final AdNetwork adNetwork, final AdPlacement adPlacement) {
        this.setNextTime(adNetwork, adPlacement, System.currentTimeMillis() + 1200000L);
    }

    /**
     * Besides making the pair due again, logs three events of growing detail, for example
     * "ad_shown_INTERSTITIAL_Google", built from the enum names.
     */
    public void markAdShown(final AdNetwork adNetwork, final AdPlacement adPlacement) {
        this.setNextTime(adNetwork, adPlacement, System.currentTimeMillis());
        AppInstance.getApplication().getAdsHandler().logEvent("ad_shown");
        AppInstance.getApplication().getAdsHandler().logEvent("ad_shown_" + adPlacement);
        AppInstance.getApplication().getAdsHandler().logEvent("ad_shown_" + adPlacement + "_" + adNetwork);
    }

    public AdNetwork selectNetwork(final AdPlacement adPlacement) {
        return this.allocateNetwork(adPlacement, true);
    }

    /**
     * With readyOnly true only networks whose ad is ready count; with readyOnly false a ready
     * network is tried first, and only then are weights used regardless of readiness. Either way a network needs an
     * enabled, allowed entry with a positive precached count.
     */
    public AdNetwork allocateNetwork(final AdPlacement adPlacement, final boolean readyOnly) {
        // With readyOnly false, a ready network from the stricter pass is always preferred over
        // the weighted pick below.
        if (!readyOnly) {
            final AdNetwork allocateNetwork = this.allocateNetwork(adPlacement, true);
            if (allocateNetwork != AdNetwork.INVALID) {
                return allocateNetwork;
            }
        }
        final ArrayList<Integer> list = new ArrayList<Integer>();
        final ArrayList<AdNetwork> networks = new ArrayList<AdNetwork>();
        final AdNetwork[] values = AdNetwork.values();
        int n = 0;
        for (int length = values.length, i = 0; i < length; ++i) {
            final AdNetwork adNetwork = values[i];
            // A network is skipped when the handler does not allow this placement for it or when
            // it is not enabled.
            if (!AppInstance.getApplication().getAdsHandler().isAllowed(adNetwork, adPlacement)) {
                System.out.println(adPlacement + " from " + adNetwork + " is not allowed");
            }
            else if (!isNetworkEnabled(adNetwork)) {
                System.out.println("Network not initialized: " + adNetwork.toString());
            }
            else {
                if ((!this.canvas.midlet.getAdsHandler().isAvailable(adNetwork, adPlacement) && readyOnly) || !AdManager.precachedCounts.containsKey(getAllocationKey(adNetwork, adPlacement))) {
                    continue;
                }
                final int count = AdManager.precachedCounts.get(getAllocationKey(adNetwork, adPlacement));
                if (count <= 0) {
                    continue;
                }
                networks.add(adNetwork);
                // Weights are stored as running totals: Google weight 1 and Facebook weight 3 give
                // list [1, 4] and n = 4, so nextInt(4) returns Google for 0 and Facebook for 1 to
                // 3.
                n += count;
                list.add(n);
            }
        }
        // With readyOnly false an empty list does not return here but falls through to the Google
        // check below.
        if (readyOnly && networks.size() == 0) {
            System.out.println("No precached ads available!");
            return AdNetwork.INVALID;
        }
        System.out.println("AllocationNetworks for " + adPlacement.toString() + ": " + networks.toString());
        System.out.println("AllocationShares: " + list.toString());
        // Weighted random pick over the cumulative allocation shares
        if (list.size() > 0 && networks.size() == list.size()) {
            // n is positive here because only weights above zero are added.
            final int nextInt = new Random().nextInt(n);
            System.out.println("AllocationRandom: " + String.valueOf(nextInt));
            for (int j = 0, k = 0; k < list.size(); ++k) {
                if (nextInt >= j && nextInt < list.get(k)) {
                    System.out.println("Allocated network: " + networks.get(k).toString());
                    return networks.get(k);
                }
                j = list.get(k);
            }
        }
        // Reached only with readyOnly false and no weighted network, since with a non-empty list
        // the ranges cover every value from 0 to n - 1 and the pick always returns.
        if (this.canvas.midlet.getAdsHandler().isAvailable(AdNetwork.Google, adPlacement)) {
            System.out.println("Allocated network default: " + AdNetwork.Google.toString());
            return AdNetwork.Google;
        }
        System.out.println("Allocated network invalid!");
        return AdNetwork.INVALID;
    }

    /**
     * Returns 0 when the allocation key is absent, for example before resetPrecached has run.
     */
    public int getPrecachedCount(final AdNetwork adNetwork, final AdPlacement adPlacement) {
        if (AdManager.precachedCounts.containsKey(getAllocationKey(adNetwork, adPlacement))) {
            return AdManager.precachedCounts.get(getAllocationKey(adNetwork, adPlacement));
        }
        return 0;
    }

    /**
     * True when either of two player flags is set or when the player registered before a fixed
     * cutoff date.
     */
    public boolean isAdsDisabled() {
        return this.canvas.loggedPlayer.hasFlag(67108864L) || this.canvas.loggedPlayer.hasFlag(256L) || PlayerUtils.getRegistrationDate(this.canvas.loggedPlayer).before(DateUtil.parseDate("2017-08-11"));
    }

    /**
     * The pending-interstitial flag is set before the interval check, so it stays set even when
     * tryShowInterstitial shows nothing.
     */
    public void requestAd(final Game game, final AdPlacementKind adPlacementKind) {
        if (this.shouldShowAd(game)) {
            this.canvas.midlet.getAdsHandler().setPendingInterstitial(true);
            this.tryShowInterstitial(game, adPlacementKind);
        }
    }

    /**
     * The declaration order is used by getAnalyticsKey and getAllocationKey through ordinal(), so
     * reordering constants changes the keys; INVALID is the result when no network can be
     * allocated.
     */
    public enum AdNetwork
    {
        INVALID, 
        Google, 
        Facebook, 
        MyTarget, 
        anIronSource, 
        AppLovin;
    }
    
    /**
     * TOTAL_PLACEMENTS is skipped by updateDownloads and has no analytics or allocation key.
     */
    public enum AdPlacement
    {
        INTERSTITIAL, 
        REWARDED_VIDEO, 
        TOTAL_PLACEMENTS;
    }
    
    /**
     * Passed to the analytics placement stats; placementFor maps premium offers onto the rewarded
     * kinds.
     */
    public enum AdPlacementKind
    {
        PLACEMENT_GENERIC, 
        INTERSTITIAL_END_TURN, 
        INTERSTITIAL_UNITUBE, 
        REWARDED_PLACEMENT_GENERIC, 
        REWARDED_PLACEMENT_UNDO_TURN, 
        REWARDED_PLACEMENT_FOR_COINS, 
        REWARDED_PLACEMENT_BUILD_UNIT, 
        REWARDED_PLACEMENT_MAP_TOKEN, 
        REWARDED_PLACEMENT_BONUS_GAME_REWARD, 
        REWARDED_PLACEMENT_SHOP_SCENE, 
        REWARDED_PLACEMENT_SHOW_SOLUTION, 
        REWARDED_PLACEMENT_SIMULATION;
    }
}
