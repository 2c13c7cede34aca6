/*
 * Dialog that lets the player buy a unit type or watch a rewarded ad for a build token. The buy
 * button shows a scaled icon of the unit for the player's index. showIfConfirmed opens the dialog
 * only after a successful login. refreshTokenButton starts a press on the buy button once no
 * rewarded ad for build tokens remains.
 */
package calnenix.scene.menu.online;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.UnitType;
import app.command.CommandListener;
import app.input.ClickListener;
import app.layout.Gap;
import app.pointer.PointerInputEvent;
import app.session.LoginScene2;
import app.shop2.ItemType;
import app.ui2.UnitSelectionScene;
import app.widget.IconTextButton;
import game.scene.SceneManager;
import ui.widget.Widget;
import calnenix.AdManager;

import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.RewardedAdDialogScene;
import calnenix.scene.iap.ShopScene;
import calnenix.scene.menu.support.MenuDialogScene;

public class BuyUnitOrWatchAdMenuScene extends MenuDialogScene {

    private final UnitType unitType;
    /**
     * Holds the Game of the GamePlayer passed in, which is handed to the ad dialog.
     */
    private final Game player;
    private final IconTextButton buyButton;

    public BuyUnitOrWatchAdMenuScene(GamePlayer player, final UnitType type ) {
        super(1399, 1400);
        this.player = player.game;
        this.unitType = type;
        addToContent(new Gap(0.0F, app.spacing));
        // The dialog closes first, then the shop opens on the item for this unit type.
        this.buyButton = addButtonWithTextId(-1, 1401, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                close();
                ShopScene.showSku(ItemType.forUnit(type));
            }
        });
        Widget unitIcon = UnitSelectionScene.createUnitIcon(type, player.getPlayerIndex() );
        // Both sides shrink to 75 percent, so a 64 by 64 icon becomes 48 by 48.
        unitIcon.widthProperty.setFloat(unitIcon.widthProperty.getFloat() * 0.75F);
        unitIcon.heightProperty.setFloat(unitIcon.heightProperty.getFloat() * 0.75F);
        this.buyButton.setIcon(unitIcon);
        // The icon's shader is saved before the button is highlighted and put back afterwards, so
        // the icon keeps the shader it had before highlighting.
        ShaderProgram sp = unitIcon.shader;
        this.app.setHighlighted(buyButton, true);
        // restore the icon's shader
        unitIcon.shader = sp;
        // if a rewarded ad is available, offer to watch it for a token
        if( AdManager.isRewardedAvailableFor(ItemType.BUILD_UNIT_TOKEN)) {
            addButtonWithTextId(418, 1402, new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget w) {
                    close();
                    RewardedAdDialogScene.show( BuyUnitOrWatchAdMenuScene.this.player, ItemType.BUILD_UNIT_TOKEN );
                }
            });
        }
    }

    /**
     * Shows a fixed English message rather than text ids, unlike the other dialogs here.
     */
    public static void showUnitNotAllowedDialog() {
        DialogScene.showMessage("Unit not allowed", "Amphibious units are in BETA. They are not allowed until available on all platforms. Currently, you can only play them in OFFLINE games. Thank you for your patience. They will be available within the next days.");
    }

    /**
     * The dialog is built only when the login listener reports true, and a false result shows
     * nothing.
     */
    public static void showIfConfirmed( final GamePlayer gamePlayer, final UnitType unitType ) {
        LoginScene2.showLogin(new CommandListener() {
            @Override
            public void onResult(boolean result) {
                if( result ) {
                    // create the dialog to buy/watch/exit and show it
                    SceneManager.show(new BuyUnitOrWatchAdMenuScene(gamePlayer, unitType));
                }
            }
        });
    }

    @Override
    public void refreshTokenButton( int tokenCount) {
        super.refreshTokenButton(tokenCount);
        // The buy press starts only when the dialog has a payload and rewarded ads for build
        // tokens have run out. This sends the player on toward the shop.
        if( hasPayload() ) {
            // no more ads available: press the buy button
            if( !AdManager.isRewardedAvailableFor(ItemType.BUILD_UNIT_TOKEN)) {
                this.buyButton.startPress();
            }
        }
    }

}
