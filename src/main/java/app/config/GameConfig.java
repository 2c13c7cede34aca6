package app.config;

import app.render.AppInstance;

public class GameConfig {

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

    private static String getHost() {
        return (gameHost);
    }

    private static String getProtocol() {
        // The scheme is read from the app settings on every call. The useHttps field is not
        // consulted here.
        return (isSecure() ? "https" : "http");
    }

    private static boolean isSecure() {
        return (AppInstance.getInstance().getSettings().isHttpsEnabled());
    }

    public static String getHostUrl() {
        return (getProtocol() + "://" + getHost() + "/");
    }

    public static String getFaqUrl() {
        return (getWwwUrl() + "/faq.page");
    }

    public static boolean isOgresMode() {
        return (GameConfig.ogresMode);
    }

    public static String getGameImagesUrl() {
        // playerId is appended as is. A null id yields "plId=null".
        return (getProtocol() + "://" + gameHost + "/game_images.page?plId=" + GameConfig.playerId);
    }

    public static String getGameUrl() {
        return (getProtocol() + "://game.hexwar.example/");
    }

    public static String getForumUrl() {
        return (getProtocol() + "://forum.hexwar.example");
    }

    public static String getPrivacyPolicyUrl() {
        return (getSiteUrl() + "/privacy_policy/maple_limited.html");
    }

    public static String getSessionTrackerUrl() {
        return (getProtocol() + "://session-tracker.maplegames.example/rest");
    }

    public static String getSiteUrl() {
        return (getProtocol() + "://www.maplegames.example");
    }

    public static String getTermsUrl() {
        return (getWwwUrl() + "/terms_of_service.page");
    }

    public static String getTournamentUrl() {
        return (getHostUrl() + "/tournament.page");
    }

    public static String getTranslationUrl() {
        // The returned template still holds the %LanguageTo%, %LanguageFrom% and %DeviceId%
        // placeholders unreplaced.
        return (ogresMode ? ogresTranslationUrl : translationUrl);
    }

    public static String getGameRootUrl() {
        return (getProtocol() + "://game.hexwar.example/");
    }

    public static String getWwwUrl() {
        return (getProtocol() + "://www.hexwar.example");
    }

    public static boolean isFeatureEnabled() {
        // offlineMode overrides featureEnabled, so the feature reports off whenever offline.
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
    public static String gameHost = "game.hexwar.example";
    public static boolean useHttps = true;
    public static String playerId;
    public static boolean tutorialEnabled = true;
    public static boolean analyticsEnabled;
    public static String extraInfo = "";
    public static boolean offlineMode;
    public static boolean ogresMode;
    /**
     * A fixed https address, unlike getTermsUrl, whose scheme follows the settings.
     */
    public static String termsOfServiceUrl = "https://www.hexwar.example/terms_of_service.page";
    public static String translationUrl = "https://www.maplegames.example/translations/t/e/MAPLE-CALNENIX/%LanguageTo%/%LanguageFrom%/%DeviceId%?";
    public static String ogresTranslationUrl = "https://www.maplegames.example/translations/t/e/MAPLE-OGRES/%LanguageTo%/%LanguageFrom%/%DeviceId%?";
    public static boolean featureEnabled = true;

}
