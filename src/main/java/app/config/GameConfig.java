/*
 * Keeps the client's global settings in static fields and builds server and web addresses from
 * them. Each address builder joins getProtocol() with a host chosen by host(): when the system
 * property calnenix.host is set it replaces every host name and isSecure() turns false, so all
 * built addresses use plain http; otherwise https follows the app settings. The fields are read at
 * each call, so a change to gameHost, playerId or ogresMode affects the next address built.
 * Fixed-string fields such as termsOfServiceUrl bypass host() and keep their https host. Instances
 * carry display data for one game entry.
 */
package app.config;

import app.render.AppInstance;

public class GameConfig {

    /**
     * Display data for one game entry; only active starts true, the others start null, zero or
     * false.
     */
    public boolean active = true;
    public String name;
    public String label;
    public String imageUrl;
    public String url;
    public int width;
    public int height;
    public String title;
    public String description;
    public String icon;
    public String language2;
    public boolean ready;

    /**
     * Host of the main game server: the mutable gameHost unless calnenix.host overrides it.
     */
    private static String getHost() {
        return (host(gameHost));
    }

    /**
     * The given host, or the server on this machine that the system property calnenix.host
     * (host:port) names, which then takes every command and download over plain http.
     */
    private static String host(String name) {
        return (System.getProperty("calnenix.host", name));
    }

    private static String getProtocol() {
        return (isSecure() ? "https" : "http");
    }

    /**
     * Both conditions must hold: a set calnenix.host gives false even when the settings enable
     * https. The settings are fetched through AppInstance.getInstance() on every call.
     */
    private static boolean isSecure() {
        return (System.getProperty("calnenix.host") == null && AppInstance.getInstance().getSettings().isHttpsEnabled());
    }

    public static String getHostUrl() {
        return (getProtocol() + "://" + getHost() + "/");
    }

    /**
     * getWwwUrl() has no trailing slash, so the path supplies it.
     */
    public static String getFaqUrl() {
        return (getWwwUrl() + "/faq.page");
    }

    public static boolean isOgresMode() {
        return (GameConfig.ogresMode);
    }

    /**
     * playerId is appended without encoding; while it is still null the query reads plId=null.
     */
    public static String getGameImagesUrl() {
        return (getProtocol() + "://" + getHost() + "/game_images.page?plId=" + GameConfig.playerId);
    }

    /**
     * Uses a fixed host rather than gameHost, so changes to gameHost don't reach it; it yields the
     * same string as getGameRootUrl().
     */
    public static String getGameUrl() {
        return (getProtocol() + "://" + host("game.hexwar.example") + "/");
    }

    public static String getForumUrl() {
        return (getProtocol() + "://" + host("forum.hexwar.example"));
    }

    public static String getPrivacyPolicyUrl() {
        return (getSiteUrl() + "/privacy_policy/maple_limited.html");
    }

    public static String getSessionTrackerUrl() {
        return (getProtocol() + "://" + host("session-tracker.maplegames.example") + "/rest");
    }

    public static String getSiteUrl() {
        return (getProtocol() + "://" + host("www.maplegames.example"));
    }

    public static String getTermsUrl() {
        return (getWwwUrl() + "/terms_of_service.page");
    }

    /**
     * getHostUrl() already ends with a slash, so the page name follows directly.
     */
    public static String getTournamentUrl() {
        return (getHostUrl() + "tournament.page");
    }

    /**
     * Returns the template with its %LanguageTo%, %LanguageFrom% and %DeviceId% markers
     * unreplaced; ogresMode picks the second template.
     */
    public static String getTranslationUrl() {
        return (ogresMode ? ogresTranslationUrl : translationUrl);
    }

    public static String getGameRootUrl() {
        return (getProtocol() + "://" + host("game.hexwar.example") + "/");
    }

    public static String getWwwUrl() {
        return (getProtocol() + "://" + host("www.hexwar.example"));
    }

    /**
     * offlineMode wins: while it is true the result is false whatever featureEnabled holds.
     */
    public static boolean isFeatureEnabled() {
        if (offlineMode) return (false);
        return (featureEnabled);
    }

    public static String appName = "CalneNix";
    public static String packageName = "com.example.CalneNix";
    public static String gameVersion;
    public static int buildNumber;
    public static String deviceId;
    public static String countryCode;
    public static String language;
    public static String sessionId;
    public static String loginToken;
    public static boolean debugMode;
    public static String serverHost;
    public static int retryCount = 5;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    /**
     * Default host for getHost(), and so for getHostUrl() and every address built on it; the other
     * builders use fixed hosts.
     */
    public static String gameHost = "game.hexwar.example";
    public static boolean useHttps = true;
    public static String playerId;
    public static boolean tutorialEnabled = true;
    public static boolean analyticsEnabled;
    public static String extraInfo = "";
    public static boolean offlineMode;
    public static boolean ogresMode;
    /** Set while the map editor shows a map, so the board draws it for editing. */
    public static boolean editorMode;
    /**
     * Fixed https address, unaffected by calnenix.host, unlike getTermsUrl().
     */
    public static String termsOfServiceUrl = "https://www.hexwar.example/terms_of_service.page";
    public static String translationUrl = "https://www.maplegames.example/translations/t/e/MAPLE-CALNENIX/%LanguageTo%/%LanguageFrom%/%DeviceId%?";
    public static String ogresTranslationUrl = "https://www.maplegames.example/translations/t/e/MAPLE-OGRES/%LanguageTo%/%LanguageFrom%/%DeviceId%?";
    public static boolean featureEnabled = true;

    /** Format version of the local saves; a save of another version is not restored. */
    public static final int VERSION = 1;
    /** Vision range of a base or city, in rings of hexes. */
    public static final int LAYER_GROUND = 2;
    /** Vision range of a unit while its teleport cools down. */
    public static final int LAYER_TELEPORT = 0;
    public static final int REWARDED_AD_COOLDOWN_SECONDS = 30;
    public static final int FIRST_BUY_BONUS_PERCENT = 100;

    // Game settings that the server's system info sets (SystemInfoRequest).
    public static int version;
    public static byte mapWidth;
    public static byte mapHeight;
    public static byte startGold;
    public static boolean teamsEnabled;
    public static byte playerCount;
    public static byte fogLevel;
    public static boolean allowNeutral;
    public static boolean allowCapture;
    public static boolean allowRepair;
    public static short startingUnits;
    public static short incomePerTurn;
    public static int gameMode;
    public static boolean fogOfWar;
    public static byte tileSize;
    public static int turnLimit;
    public static int turnTimeout;
    public static short unitLimit;
    public static int shipLimit;
    public static int cityLimit;
    public static int roadCost;
    public static int mineCost;
    public static short buildLimit;
    public static int turnDelay;
    public static byte weather;
    public static boolean allowAlliance;
    public static boolean fastMode;
    public static boolean allowSurrender;
    public static byte dayLength;
    public static int minPlayers;
    public static int maxPlayers;
    public static long seed;

    // Client settings.
    public static int maxVersion;
    public static int adIntervalMinutes = 10;
    public static int onlineAdIntervalMinutes = 20;
    public static boolean houseAdsEnabled = true;
    /** How many rewarded ads a player may watch; nothing sets it, so it reads 0. */
    public static int adCount;
    public static boolean specialOfferFlag;
    public static boolean specialOfferDefaultFlag;
    public static boolean specialOfferPlatformFlag;
    public static int requiredFlags;
    public static boolean unrestricted;
    public static boolean restrictedStore;
    public static int maxArchived = 50;
    public static int deletionDays = 30;
    public static String imageServer = "images.hexwar.example";
    public static boolean showLinks = true;
    public static boolean decorationsEnabled = true;
    public static boolean newTilesAllowed = true;
    public static int engineerValue;
    public static int assimilatorValue;
    /**
     * Created lazily by getSessionKey() and kept for the rest of the run.
     */
    private static String sessionKey;

    public static int getAdCount() {
        return adCount;
    }

    /**
     * The int is widened into the long seed, so a negative int stays negative and values outside
     * the int range cannot be set through this method.
     */
    public static void setSeed(int value) {
        seed = value;
    }

    /**
     * A random key made once a run, which names this session in reports.
     */
    public static synchronized String getSessionKey() {
        // synchronized makes concurrent first calls share one key instead of each making its own.
        if (sessionKey == null) {
            sessionKey = java.util.UUID.randomUUID().toString();
        }
        return sessionKey;
    }

    /**
     * Whole numbers without a fraction, others with one decimal: 2.0 gives "2", 2.5 gives "2.5".
     */
    public static String formatNumber(float value) {
        // The cast test is exact for whole values; 2.46 becomes Math.round(24.6) / 10 = 2.5, while
        // 2.96 becomes 3.0 and prints as "3.0", because the whole-number test runs before
        // rounding.
        if (value == (int) value) {
            return Integer.toString((int) value);
        }
        return Float.toString(Math.round(value * 10f) / 10f);
    }

}
