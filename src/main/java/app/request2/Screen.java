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

    /**
     * Shows the map browser with its list and toolbar set to the filter, under the dialog that
     * tells of the answer; the list is fetched anew, as the answer changed it.
     */
    public static void showFiltered(MapFilter filter) {
        CachedResponseRequest.clearCachedResponse(filter);
        MapBrowserScene scene = new MapBrowserScene();
        scene.setFilter(filter);
        scene.underDialog = true;
        SceneManager.show(scene);
    }
}
