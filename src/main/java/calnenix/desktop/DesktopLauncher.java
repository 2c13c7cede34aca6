package calnenix.desktop;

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
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("CalneNix");
        config.setWindowedMode(1280, 720);
        AdsHandler platform = new DesktopPlatform();
        new Lwjgl3Application(new CalneNixApplicationListener(platform), config);
    }
}
