package app.render;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import ads.AdsHandler;

import app.asset.AssetResolver;
import app.storage.SaveStorage;

import editor.TextEditor;

import platform.AudioManager;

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
