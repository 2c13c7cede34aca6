/*
 * Drives a headless game from its login-method screen into offline play and checks that the local
 * games list shows a tile for starting a new local game, and that tapping it opens the offline
 * game menu.
 */
package calnenix.scene.games;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import app.session.LoginMethod;
import app.session.LoginScene2;
import app.ui3.UiFactory;
import calnenix.HeadlessGame;
import calnenix.scene.menu.offline.OfflineGameMenuScene;
import calnenix.scene.menu.offline.SelectLoginMethodScene;
import app.widget.IconTextButton;

public class OfflineGamesTest {

    /** After the first launch, playing offline lists the local games, and the new game tile opens the offline menu. */
    @Test
    public void newGameTileOpensTheOfflineMenu() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            game.waitFor(SelectLoginMethodScene.class);
            game.run(() -> {
                // Clearing firstLaunch makes the offline login that follows behave as it does
                // after the first launch, which is the case this test covers.
                UiFactory.getCanvas().firstLaunch = false;
                LoginScene2.loginWithMethod(new LoginScene2.LoginParams(), LoginMethod.Offline);
            });
            game.waitFor(CurrentGamesScene.class);
            // Ten frames pass so the list scene is drawn before its tile is looked up by its text.
            game.frames(10);
            IconTextButton tile = game.button("Start new local game");
            assertNotNull(tile);
            game.tap(tile);
            game.waitFor(OfflineGameMenuScene.class);
        }
    }
}
