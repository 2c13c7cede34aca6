/*
 * Opens the notepad house banner through the shared UI factory, and holds a five-value GroupType
 * enum that this code does not use itself.
 */
package app.ui3;

import calnenix.scene.dialog.HouseBannerDialogScene;

public class HouseBannerHelper {
    public static void openNotepad() {
        HouseBannerDialogScene.BannerType banner = HouseBannerDialogScene.BannerType.NOTEPAD;
        UiFactory.getInstance2().showHouseBanner(banner);
    }

    public enum GroupType {
        PLAYER,
        TEAM,
        MAP,
        GAME,
        REPLAY;
        
    }
}
