/*
 * Dialog for a player who lacks an item, with a highlighted buy button and an optional rewarded-ad
 * button. The buy button opens the shop on that item and, once the shop flow ends, hides the board
 * panels of the given game. The ad button appears only when GameConfig.tutorialEnabled is set and
 * rewarded ads remain, and it passes the same game and item to the ad dialog.
 */
package calnenix.scene.menu.online;

import app.battle.Game;
import app.battle.RewardedAds;
import app.config.GameConfig;
import app.input.ClickListener;
import app.layout.Gap;
import app.pointer.PointerInputEvent;
import app.shop2.ItemType;
import app.widget.IconTextButton;
import ui.widget.Widget;

import calnenix.scene.dialog.RewardedAdDialogScene;
import calnenix.scene.iap.ShopScene;
import calnenix.scene.menu.support.MenuDialogScene;

public class BuyTokenOrWatchAdMenuScene extends MenuDialogScene {

    public BuyTokenOrWatchAdMenuScene( String title, String message, final Game game, final ItemType item) {
        super(title, message);
        this.addToContent(new Gap(0.0F, app.spacing));
        final IconTextButton buyButton = addButtonWithTextId(9, 1533, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                close();
                // display the shop with the suggested product
                ShopScene.showSkuThen( item, new Runnable() {
                    @Override
                    public void run() {
                        // game may be null, or its scene and renderer may be gone by the time the
                        // shop finishes, so each link is checked before the panels are hidden.
                        if( game != null && game.scene != null && game.scene.boardRenderer != null) {
                            game.scene.boardRenderer.setPanelsVisible(false);
                        }
                    }
                });
            }
        });
        this.app.setHighlighted(buyButton, true);
        if( GameConfig.tutorialEnabled && RewardedAds.getRemainingCount() > 0) {
            addButtonWithTextId(418, 1402, new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget w) {
                    close();
                    RewardedAdDialogScene.show( game, item );
                }
            });
        }
    }
}
