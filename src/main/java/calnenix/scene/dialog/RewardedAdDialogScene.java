/*
 * Runs a rewarded video ad and grants the matching reward. show first requires a successful login,
 * then allocates an ad network and opens this dialog. On its first update the dialog plays a ready
 * ad or requests a download, and a download or unavailability then arrives through broadcasts.
 * When the ad finishes, the callback derives a session token and sends a token request whose
 * success runs grantReward; it also updates per-type, global and ad-revenue counters on the
 * player. grantReward branches on the reward type: coins, a win bonus, a paid solution replay, a
 * simulation restart, or an in-game token.
 */
package calnenix.scene.dialog;

import ads.AdsHandler;
import app.battle.FeatureFlags;
import app.battle.Game;
import app.battle.MissionLauncher;
import app.battle.Rewards;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.request.TokenRequest;
import app.seats.GameRewardScene;
import app.shop2.ItemType;
import app.ui3.UiFactory;
import app.session.LoginScene2;
import game.scene.Scene;
import game.scene.Scene.BroadcastEvent;
import game.scene.Scene.BroadcastEvent.BroadcastType;
import game.scene.SceneManager;
import ui.widget.Widget;
import calnenix.AdManager;
import calnenix.AdManager.AdNetwork;
import calnenix.AdManager.AdPlacement;
import calnenix.game.ui.Toast;
import calnenix.scene.account.CoinRainScene;

public class RewardedAdDialogScene extends DialogScene implements Scene.BroadcastListener {
    /**
     * Stamped when an ad starts and used to derive sessionToken when it finishes.
     */
    private long requestTime;
    private final ItemType rewardType;
    private final AdsHandler adDisplay;
    /**
     * Set only in the ad-finished callback, just before verifyAdView reads it.
     */
    private long sessionToken;
    private final Game game;
    /**
     * Network allocated by show; a downloaded broadcast plays the network that sent it instead.
     */
    private AdNetwork adNetwork;

    /**
     * Sends the token request for the watched ad and grants the reward once the request succeeds.
     */
    private void verifyAdView() {
        // Hashes the player name, the session token and the player id joined by dashes, so the
        // request is tied to both the player and this ad view.
        int rewardHash = hashString(
                canvas.loggedPlayer.getName() + "-" +
                sessionToken + "-" +
                canvas.loggedPlayer.id
        );

        ServerCommand cmd = new TokenRequest(rewardType, sessionToken, rewardHash);
        cmd.addListener(new CommandListener() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    grantReward();
                }
            }
        });

        cmd.execute();
    }

    /**
     * Uses the same polynomial as String.hashCode, with int overflow wrapping: for "ab" the hash
     * is 97 after the first character, then 31*97+98 = 3105.
     */
    private static int hashString(String s) {
        int hash = 0;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            hash = 31 * hash + s.charAt(i);
        }
        return hash;
    }

    /**
     * Runs only from a successful token request.
     */
    private void grantReward() {
        if (rewardType.isCoinReward()) {
            int reward = Rewards.getAdCoins();

            // Coin rewards show the coin rain and record the amount, negated, in the purchase
            // stats.
            SceneManager.show(new CoinRainScene(CoinRainScene.RainReward.forAmount(reward, 0)));

            canvas.spookyAnalyticsJSONObject.addIapStat(rewardType.name(), -reward, 1);
        } else if (rewardType == ItemType.REWARDED_VIDEO_FOR_GAME_WIN_BONUS) {
            int reward = Rewards.getWinBonusCoins(2.0F);
            // The bonus is also stored in GameRewardScene.rewardVersion before the coin rain is
            // shown.
            GameRewardScene.rewardVersion = reward;

            SceneManager.show(new CoinRainScene(CoinRainScene.RainReward.forAmount(reward, 0)));

            canvas.spookyAnalyticsJSONObject.addIapStat(rewardType.name(), -reward, 1);
        } else if (rewardType == ItemType.REWARDED_VIDEO_FOR_WATCH_SOLUTION) {
            canvas.loggedPlayer.markSolutionPaid();
            canvas.loggedPlayer.openReplay();
        } else if (rewardType == ItemType.REWARDED_VIDEO_FOR_SIMULATION) {
            // A simulation reward does nothing when there is no current game.
            if (Game.current != null) {
                sendEvent("simulation_game_started", "source", "rewarded_video");

                MissionLauncher.restartFromState(Game.current);
            }
        } else if (game == null) {
            Toast.show(app.getString(613));
        } else {
            canvas.spookyAnalyticsJSONObject.addIapStat(rewardType.name(), 0, 1);

            // Only these two token types get an action beyond the stats entry.
            if (rewardType == ItemType.BUILD_UNIT_TOKEN) {
                Toast.show(app.getString(613));
            } else if (rewardType == ItemType.UNDO_TURN_TOKEN) {
                game.scene.boardRenderer.showUndoDialog(false);
            }
        }
    }

    public static void showUnicoinsAd() {
        show(null, ItemType.REWARDED_VIDEO_FOR_UNICOINS_COOLDOWN);
    }

    public static void show(final Game game, final ItemType rewardType) {
        // On a failed login no network is allocated and no dialog opens.
        LoginScene2.showLogin(new CommandListener() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    AdNetwork network = UiFactory.getCanvas().adManager.allocateNetwork(AdPlacement.REWARDED_VIDEO, false);

                    SceneManager.show(new RewardedAdDialogScene(network, game, rewardType));
                }
            }
        });
    }

    private void playAd(final AdNetwork adService) {
        // Stamped before the ad starts, so the token reflects play time plus any wait inside
        // showAd.
        requestTime = System.currentTimeMillis();

        // The dialog closes before the ad shows, so the callback runs after the scene has closed.
        close();
        canvas.loggedPlayer.loadStats().put("RewardedVideoShownTS", System.currentTimeMillis());

        adDisplay.showAd(adService, new Runnable() {
            @Override
            public void run() {
                // token derived from how long the ad took to play
                sessionToken = (((System.currentTimeMillis() - requestTime) << 7) ^ 0x7adfc89b61e94f5L);

                verifyAdView();

                FeatureFlags.setLastAdShownTime(System.currentTimeMillis());

                String adRewardKey = "ad_shown_" + rewardType.name();
                // Each counter is read, incremented and written back, starting from 0 when the key
                // is absent.
                int count = canvas.loggedPlayer.getInt(adRewardKey, 0);
                canvas.loggedPlayer.recordIntThreshold(adRewardKey, count + 1, false);

                // also count for the global counter
                count = canvas.loggedPlayer.getInt("rewarded_ad_shown", 0);
                canvas.loggedPlayer.recordIntThreshold("rewarded_ad_shown", count + 1, true);

                float ecpm = canvas.loggedPlayer.getFloat("ecpm" + AdManager.getAllocationKey(adService, AdPlacement.REWARDED_VIDEO), 0);
                // ecpm is the value per thousand impressions
                if (ecpm > 0) {
                    // Revenue per view is ecpm divided by a thousand: an ecpm of 2.5 adds 0.0025
                    // to the stored lifetime value.
                    float increment = ecpm * .001f;
                    float ltv = canvas.loggedPlayer.getFloat("curr_ltv_by_ads", 0) + increment;
                    canvas.loggedPlayer.recordFloatThreshold("curr_ltv_by_ads", ltv, true, true);
                }
            }
        });
    }

    public RewardedAdDialogScene(AdNetwork allocatedNetwork, Game game, ItemType rewardType) {
        this.game = game;
        this.rewardType = rewardType;
        this.adDisplay = canvas.midlet.getAdsHandler();
        this.adNetwork = allocatedNetwork;
    }

    @Override
    public void onBroadcast(BroadcastEvent event) {
        // Only two networks report unavailability here; the dialog closes and a message built from
        // two strings is shown.
        if (event.type == BroadcastType.GOOGLE_REWARDED_VIDEO_NOT_AVAILABLE
                || event.type == BroadcastType.FACEBOOK_REWARDED_VIDEO_NOT_AVAILABLE) {
            // close and tell the user that the video ad is not available
            close();

            showMessage(app.getString(1519) + " " + app.getString(452));

        } else if (event.type == BroadcastType.GOOGLE_REWARDED_VIDEO_DOWNLOADED) {
            playAd(AdNetwork.Google);
        } else if (event.type == BroadcastType.IRON_SOURCE_REWARDED_VIDEO_DOWNLOADED) {
            playAd(AdNetwork.anIronSource);
        } else if (event.type == BroadcastType.APP_LOVIN_REWARDED_VIDEO_DOWNLOADED) {
            playAd(AdNetwork.AppLovin);
        } else if (event.type == BroadcastType.FACEBOOK_REWARDED_VIDEO_DOWNLOADED) {
            playAd(AdNetwork.Facebook);
        }
    }

    @Override
    protected void onInit() {
        // The value from getAdCoins replaces every # in the coin text; other reward types use a
        // fixed string.
        int seconds = Rewards.getAdCoins();

        title = app.getString(1518);
        text = (rewardType.isCoinReward())
            ? app.getString(1520).replace("#", "" + seconds)
            : app.getString(1534);

        // Title and text are assigned before super.onInit, and the content panel is read only
        // after it.
        super.onInit();
        Widget panel = dialogPanel.getContent();
        panel.addVerticalSpacer(app.lineHeight);
        panel.addChild(app.createSpacer());
        panel.addVerticalSpacer(app.lineHeight);
    }

    @Override
    public void update(int deltaTime) {
        super.update(deltaTime);
        // The ad is requested on the first update after the dialog is shown.
        if (getUpdateCount() == 1) {
            // A ready ad plays at once; otherwise a download is requested, and a later downloaded
            // broadcast starts playback.
            if (adDisplay.isAvailable(adNetwork, AdPlacement.REWARDED_VIDEO)) {
                playAd(adNetwork);
            } else {
                adDisplay.downloadRewardedVideo(adNetwork);
            }

            // The request time is stored on both paths.
            canvas.loggedPlayer.loadStats().put("RewardedVideoRequestedTS", System.currentTimeMillis());
        }
    }
}
