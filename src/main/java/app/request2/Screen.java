package app.request2;

import app.maps.MapFilter;
import calnenix.maps.editor.scene.MapBrowserScene;
import game.scene.SceneManager;

/**
 * Opens the screens that a command's answer leads to.
 */
public final class Screen {

    private Screen() {
    }

    /** Shows the map browser with its list and toolbar set to the filter. */
    public static void showFiltered(MapFilter filter) {
        MapBrowserScene scene = new MapBrowserScene();
        scene.setFilter(filter);
        SceneManager.show(scene);
    }
}
