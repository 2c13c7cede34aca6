/*
 * Online play menu with buttons for a random game, a custom game, joining open games and buying
 * extra game slots. The three buttons that start or join a game are enabled only when connected
 * and gameCount is below maxGames. One button is highlighted: extra slots when the current games
 * scene's playable games reach the logged player's limit, otherwise the random-game button.
 */
package calnenix.scene.menu.online;

import app.gamesettings.OnlineGameSettings;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.shop2.ItemType;
import app.widget.IconTextButton;
import game.scene.SceneManager;
import ui.widget.Widget;

import calnenix.scene.game.CreateCustomOnlineGameScene;
import calnenix.scene.game.CreateRandomOnlineGameScene;
import calnenix.scene.games.GameCategoriesScene;
import calnenix.scene.games.OpenGamesScene;
import calnenix.scene.iap.ShopScene;
import calnenix.scene.menu.support.MenuDialogScene;

public class OnlineGameMenuScene extends MenuDialogScene {

    { 
        this.title = getString(774);
    }
    
    /**
     * maxGames and gameCount from the caller decide only the enabled states, while the highlight
     * check reads the canvas instead.
     */
    public OnlineGameMenuScene( int maxGames, int gameCount ) {
        final IconTextButton freeForAllButton = addButtonWithTextId(56, 655, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                trackEvent("START_RANDOM_GAME");
                close();
                SceneManager.show(new CreateRandomOnlineGameScene());
            }
        });
        final IconTextButton customButton =  addButtonWithTextId(54, 128, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                trackEvent("SETUP_CUSTOM_GAME");
                close();
                OnlineGameSettings settings = new OnlineGameSettings(true);
                settings.modified = true;
                SceneManager.show(new CreateCustomOnlineGameScene(settings));
            }
        });
        final IconTextButton findGameButton = addButtonWithTextId(55, 120, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                trackEvent("JOIN_EXISTING_GAMES");
                close();
                SceneManager.show( new OpenGamesScene() );
            }
        });
        final IconTextButton extraSlotsButton = addButtonWithTextId(113, 1177, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget w) {
                // Unlike the other buttons, this one does not close the menu before the shop is
                // shown.
                trackEvent("GET_MODE_CAPACITY");
                ShopScene.showSku(ItemType.EXTRA_GAME);
            }
        });
        // With maxGames 3 and gameCount 3, slotsAvailable is false and the three game buttons are
        // disabled even while connected.
        boolean slotsAvailable = !canvas.disconnected && gameCount < maxGames;
        freeForAllButton.enabledProperty.setBoolean(slotsAvailable);
        customButton.enabledProperty.setBoolean(slotsAvailable);
        findGameButton.enabledProperty.setBoolean(slotsAvailable);
        // highlight the extra slots button when all game slots are in use
        if( canvas.currentGamesScene != null && canvas.currentGamesScene.getGamesByGroup(GameCategoriesScene.GameCategory.PLAYABLE).size() >= canvas.loggedPlayer.maxGames ) {
            this.app.setHighlighted(extraSlotsButton, true);
        } else {
            this.app.setHighlighted(freeForAllButton, true);
        }
    }
}
