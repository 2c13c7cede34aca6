package calnenix.desktop;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import ads.AdsHandler;
import ads.DesktopPlatform;

import calnenix.CalneNixApplicationListener;

/**
 * Starts the game on a desktop: the game's listener runs in an LWJGL3 window, with the desktop stand-in of the platform.
 */
public class DesktopLauncher {

    public static void main(String[] args) {
        // The device properties that GameActivity sets on Android, from the desktop's locale and OS.
        System.setProperty("tbs.games.iso639", java.util.Locale.getDefault().getLanguage().toUpperCase());
        System.setProperty("tbs.games.os.version", System.getProperty("os.version").split("[^0-9.]")[0]);
        System.setProperty("tbs.games.device.model", (System.getProperty("os.name") + "-" + System.getProperty("os.arch")).toLowerCase());
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("CalneNix");
        config.setWindowedMode(1280, 800);
        // The settings stay with the game's other files.
        config.setPreferencesConfig(DesktopPlatform.FOLDER, Files.FileType.Local);
        AdsHandler platform = new DesktopPlatform();
        new Lwjgl3Application(new CalneNixApplicationListener(platform), config);
    }
}
