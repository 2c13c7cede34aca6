package app.render;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import ads.AdsHandler;

import app.asset.AssetResolver;
import app.config.GameConfig;
import app.storage.SaveStorage;

import editor.TextEditor;

import platform.AudioManager;
import platform.Connection;

/**
 * The running game: it holds the platform that the host hands in, the device services built on
 * it (storage, audio, text input, assets) and the application, which it creates from the given
 * class. Reach it through getInstance().
 */
public class AppInstance {

    private static AppInstance instance;

    private final AdsHandler platform;
    private final SaveStorage storage;
    private final AudioManager audioManager;
    private final TextEditor textEditor;
    private final AssetResolver assetResolver;
    private GameApplication app;
    private Connection network;
    private boolean ready;
    private int rating;

    /**
     * Builds the services, then the application: applicationClass needs a constructor that takes
     * an AppInstance.
     */
    public AppInstance(AdsHandler platform, Class<? extends GameApplication> applicationClass) {
        this.platform = platform;
        // The application's constructor already reaches the services through getInstance().
        instance = this;
        storage = new SaveStorage();
        audioManager = new AudioManager();
        textEditor = new TextEditor();
        assetResolver = new AssetResolver();
        try {
            app = applicationClass.getConstructor(AppInstance.class).newInstance(this);
        }
        catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + applicationClass.getName(), e);
        }
    }

    public static AppInstance getInstance() {
        return instance;
    }

    public static AppInstance get() {
        return instance;
    }

    public static void setInstance(AppInstance appInstance) {
        instance = appInstance;
    }

    public GameApplication getApp() {
        return app;
    }

    /** The application; null once it has exited. */
    public static GameApplication getApplication() {
        return instance != null ? instance.app : null;
    }

    public void setApp(GameApplication application) {
        app = application;
    }

    /** The device's platform, which the host handed in. */
    public static AdsHandler getPlatform() {
        return instance != null ? instance.platform : null;
    }

    public AdsHandler getAdsHandler() {
        return platform;
    }

    public AdsHandler getServices() {
        return platform;
    }

    public AdsHandler getStore() {
        return platform;
    }

    public AdsHandler getSession() {
        return platform;
    }

    public AdsHandler getDeviceInfo() {
        return platform;
    }

    public AdsHandler getUser() {
        return platform;
    }

    public AdsHandler getSettings() {
        return platform;
    }

    public AdsHandler getPreferences() {
        return platform;
    }

    public AdsHandler getClipboard() {
        return platform;
    }

    public AdsHandler getBadges() {
        return platform;
    }

    public AdsHandler getTracker() {
        return platform;
    }

    public AdsHandler getAnalytics() {
        return platform;
    }

    public GameApplication getDisplay() {
        return app;
    }

    public GameApplication getRenderer() {
        return app;
    }

    public SaveStorage getStorage() {
        return storage;
    }

    public SaveStorage getSaveStorage() {
        return storage;
    }

    /** Storage for saves that follow the account; here the device's save storage. */
    public SaveStorage getCloudStorage() {
        return storage;
    }

    /** The connection to the game's server, made on first use. */
    public Connection getNetwork() {
        if (network == null) {
            network = new Connection();
        }
        return network;
    }

    public AppInstance getContext() {
        return this;
    }

    /** Set once the first scene has started the login. */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getRating() {
        return rating;
    }

    public String getDeviceId() {
        return platform.getDeviceId();
    }

    public String getPackageName() {
        return platform.getBundleId();
    }

    public String getSessionKey() {
        return GameConfig.getSessionKey();
    }

    public String getLoginToken() {
        return GameConfig.loginToken;
    }

    public String getServerHost() {
        return GameConfig.getHostUrl();
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    public AudioManager getAudio() {
        return audioManager;
    }

    public TextEditor getTextEditor() {
        return textEditor;
    }

    public AssetResolver getAssetResolver() {
        return assetResolver;
    }

    public int getDpi() {
        return platform.getDpi();
    }

    /** The bytes of a bundled asset, or null if there is none. */
    public byte[] readAsset(String assetId) {
        FileHandle file = Gdx.files.internal(assetId);
        return file.exists() ? file.readBytes() : null;
    }

    public void openUrl(String url) {
        Gdx.net.openURI(url);
    }

    /** Hands the text on to be shared; without a share sheet it goes to the clipboard. */
    public void share(String text) {
        platform.copyToClipboard(text);
    }

    public void vibrate(int millis) {
        Gdx.input.vibrate(millis);
    }

    /**
     * The name of the static integer constant of the class that holds the value, or def if none
     * does; used for debug output.
     */
    public static String resolveName(Class<?> constants, int value, String def) {
        for (Field field : constants.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && (field.getType() == int.class || field.getType() == short.class || field.getType() == byte.class)) {
                try {
                    field.setAccessible(true);
                    if (field.getInt(null) == value) {
                        return field.getName();
                    }
                }
                catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return def;
    }

    public static String getConstantName(Class<?> constants, int value, String def) {
        return resolveName(constants, value, def);
    }
}
