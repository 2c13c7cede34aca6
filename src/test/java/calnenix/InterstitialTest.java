package calnenix;

import static calnenix.HeadlessGame.field;
import static org.junit.Assert.assertEquals;


import org.junit.Test;

import ads.AdNetworks;
import app.battle.FeatureFlags;
import app.ui.MainMenuScene;
import calnenix.AdManager.AdNetwork;
import calnenix.AdManager.AdPlacement;
import calnenix.scene.dialog.HouseBannerDialogScene;
import game.scene.SceneManager;
import server.ServerGame;

/**
 * The interstitial that the main menu's replay button asks for: with no network's fill the house
 * banner stands in for it; with an ad that the test gives Google's network, AdManager's download
 * pass loads it and the ad is shown and counted.
 */
public class InterstitialTest {

    @Test
    public void houseBannerWithoutFillAndTheNetworksAdWithIt() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            s.await("the metadata", () -> ServerGame.canvas().loggedPlayer.loadStats().get("admob_interstitial_ads_allocation") != null);
            s.game.run(() -> replays().fireAction(null));
            s.await("the house banner", () -> SceneManager.isInStack(HouseBannerDialogScene.class));
            s.await("the banner closed", () -> backToTheGames());

            // The next ad may come once the interval since the last one has passed.
            FeatureFlags.setLastAdTime(0);
            AdNetworks.fill(AdNetwork.Google, AdPlacement.INTERSTITIAL, true);
            s.await("the loaded ad", () -> AdNetworks.isLoaded(AdNetwork.Google, AdPlacement.INTERSTITIAL));
            s.await("back to the games", () -> backToTheGames());
            s.game.run(() -> replays().fireAction(null));
            s.await("the ad shown", () -> ServerGame.canvas().loggedPlayer.getInt("any_interstitial", 0) == 1);
            assertEquals(false, s.game.call(() -> SceneManager.isInStack(HouseBannerDialogScene.class)));
        }
    }

    /** The replays button of the games panel that the current games show now. */
    private static app.widget.Button replays() {
        return field(field(ServerGame.canvas().currentGamesScene, "playableGamesPanel"), "uniTubeButton");
    }

    /** Closes the scenes over the current games, one a frame; true when none is left. */
    private static boolean backToTheGames() {
        if (SceneManager.getInstance().getTop() == ServerGame.canvas().currentGamesScene) {
            return true;
        }
        SceneManager.getInstance().getTop().close();
        return false;
    }
}
