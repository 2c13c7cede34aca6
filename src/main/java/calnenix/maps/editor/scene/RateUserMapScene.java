/*
 * Static helpers that record whether a map has been rated and test for it, using ByteSetStore
 * keyed by id. The class adds nothing to the ConfirmationDialogScene behaviour.
 */
package calnenix.maps.editor.scene;

import app.battle.Game;
import app.ui3.ByteSetStore;
import calnenix.scene.dialog.ConfirmationDialogScene;

public class RateUserMapScene extends ConfirmationDialogScene {
    // rated maps are remembered in byte set 21
    public static boolean isRated(Game battle) {
        // The check uses the game's gameId as the key.
        return ByteSetStore.contains(battle.gameId, (byte) 21);
    }

    public static void setRated(int mapId) {
        ByteSetStore.add(mapId, (byte) 21);
    }
}
