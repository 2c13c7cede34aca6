/*
 * Builds the offline play menu with one button each for campaign, versus AI and hot seat, and
 * routes all three through playOfflineMode. That method closes the menu and reports the chosen
 * mode. It then opens the map or mission setup scene for that category, straight away when no
 * saved game exists and otherwise only after the player confirms in a dialog.
 */
package calnenix.scene.menu.offline;

import app.battle.Category;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import game.scene.SceneManager;
import ui.widget.Widget;

import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.menu.support.MenuDialogScene;

public class OfflineGameMenuScene extends MenuDialogScene {

    { 
        // The instance initializer runs after the MenuDialogScene constructor, so the title and
        // buttons are in place as soon as the scene is created.
        this.title = getString(774);
        addButtonWithTextId(60, 513, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                playOfflineMode(Category.CAMPAIGN);
            }
        });
        addButtonWithTextId(165, 117, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                playOfflineMode(Category.VERSUS_AI);
            }
        });
        addButtonWithTextId(23, 918, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                playOfflineMode(Category.HOT_SEAT);
            }
        });
    }

    private void playOfflineMode( final Category m) {
        this.close();
        this.sendEvent("PLAY_OFFLINE", "mode", m.getKey());
        // ask for confirmation before a saved game gets replaced
        if( !canvas.localGamePersister.hasSavedGame(m) ) {
            SceneManager.show(new SelectMapOrMissionScene(m));
        } else {
            // Campaign and non-campaign saved games get different warning texts, while the dialog
            // title id is the same for both.
            int messageId = m.isCampaign() ? 645 : 644;
            final ConfirmationDialogScene dialog = new ConfirmationDialogScene(162, messageId);
            // Only the OK button gets a listener here, so the setup scene for a new game opens
            // only after the player confirms.
            dialog.okButton.setClickListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent pe, Widget u) {
                    dialog.close();
                    // call the setup screen for a new game
                    SceneManager.show(new SelectMapOrMissionScene(m));
                }
            });
            SceneManager.show(dialog);
        }
    }
}
