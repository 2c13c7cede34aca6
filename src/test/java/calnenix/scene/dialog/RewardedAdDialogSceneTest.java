package calnenix.scene.dialog;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import ads.AdNetworks;
import app.battle.Game;
import app.battle.Rewards;
import app.seats.GameRewardScene;
import app.shop2.ItemType;
import app.ui3.UiFactory;
import calnenix.AdManager.AdNetwork;
import calnenix.AdManager.AdPlacement;
import com.ironsource.sdk.controller.NativeAdMessageHandler;
import com.ironsource.sdk.listener.adunit.SdkListener;
import game.scene.SceneManager;
import server.ServerGame;

/**
 * A rewarded ad for coins on the desktop: with no fill the dialog closes with its message; with
 * an ad that the test gives the network, the watched ad is verified by the server's stand-in
 * (84) and its coins are credited; a what-if's video pays none, a won game's bonus video the win bonus.
 */
public class RewardedAdDialogSceneTest {

    @Test
    public void noFillClosesWithTheMessageAndAWatchedAdPays() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            // The site's metadata, which gives Google's network its share of rewarded videos.
            s.await("the metadata", () -> "1".equals(String.valueOf(
                    ServerGame.canvas().loggedPlayer.loadStats().get("admob_rewarded_videos_allocation"))));
            String message = s.game.call(() -> UiFactory.getInstance2().getString(1519));

            s.game.run(RewardedAdDialogScene::showUnicoinsAd);
            s.await("the message", () -> SceneManager.getInstance().getTop() instanceof DialogScene d
                    && !(d instanceof RewardedAdDialogScene) && String.valueOf(d.text).startsWith(message));
            assertEquals(false, s.game.call(() -> SceneManager.isInStack(RewardedAdDialogScene.class)));
            s.game.run(() -> ((DialogScene) SceneManager.getInstance().getTop()).close());

            AdNetworks.fill(AdNetwork.Google, AdPlacement.REWARDED_VIDEO, true);
            s.game.run(RewardedAdDialogScene::showUnicoinsAd);
            s.await("the ad's coins", () -> ServerGame.canvas().loggedPlayer.getCoins() == 255);
            assertEquals("255", s.server.players.byId(ServerGame.canvas().loggedPlayer.id).fields.get(159));

            // The what-if's video, verified alike, starts the simulation and pays nothing.
            s.await("a game on screen", () -> Game.current != null);
            s.game.run(() -> RewardedAdDialogScene.show(Game.current, ItemType.REWARDED_VIDEO_FOR_SIMULATION));
            s.await("the simulation", () -> Game.current.simulation);
            assertEquals("255", s.server.players.byId(ServerGame.canvas().loggedPlayer.id).fields.get(159));
            assertEquals(255, (int) s.game.call(() -> ServerGame.canvas().loggedPlayer.getCoins()));

            // A won game's bonus video pays the win bonus, which the game's reward shows beside its coins.
            int bonus = Rewards.getWinBonusCoins(2.0F);
            s.game.run(() -> RewardedAdDialogScene.show(null, ItemType.REWARDED_VIDEO_FOR_GAME_WIN_BONUS));
            s.await("the bonus's coins", () -> ServerGame.canvas().loggedPlayer.getCoins() == 255 + bonus);
            assertEquals(bonus, (int) s.game.call(() -> GameRewardScene.rewardVersion));
        }
    }

    /** A native ad's failed load, or an ad whose payload lacks a field, reaches the listener's onAdFailed. */
    @Test
    public void aNativeAdsFailureReachesTheListener() throws Exception {
        List<String> failed = new ArrayList<>();
        SdkListener listener = (SdkListener) Proxy.newProxyInstance(SdkListener.class.getClassLoader(),
                new Class<?>[] {SdkListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAdFailed")) {
                        failed.add(args[1] + ": " + args[2]);
                    }
                    return null;
                });
        new NativeAdMessageHandler().handleMessage(new JSONObject(
                "{demandSourceId:'n1',method:'onLoadNativeAdFail',params:{errMsg:'no fill'}}"), listener);
        new NativeAdMessageHandler().handleMessage(new JSONObject(
                "{demandSourceId:'n2',method:'onLoadNativeAdSuccess',params:{title:'t'}}"), listener);
        assertEquals(List.of("n1: no fill", "n2: No value for advertiser"), failed);
    }
}
