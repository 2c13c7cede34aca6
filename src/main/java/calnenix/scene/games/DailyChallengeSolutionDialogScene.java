/*
 * Builds the dialog that offers ways to see a daily challenge solution: pay one token, go through
 * the shop, or watch a rewarded ad. layoutButtons hides the second and OK buttons and relabels
 * cancel. The third button is set up for the ad, and the first for paying, with its click action
 * chosen by whether the player can afford the token. A successful spend shows a coin animation.
 * Closing it removes any ShopScene and shows an info dialog. Closing that dialog marks the
 * solution paid and opens the replay.
 */
package calnenix.scene.games;

import app.battle.CommandType;
import app.battle.Game;
import app.command.CommandListener;
import app.config.GameConfig;
import app.render.AppInstance;
import app.pointer.PointerInputEvent;
import app.shop2.ItemType;
import app.input.ClickListener;
import app.shop.PurchaseManager;
import app.request.SpendCurrencyRequest;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Widget;
import calnenix.AdManager;
import calnenix.scene.account.CoinConsumeScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.MoreButtonsDialogScene;
import calnenix.scene.dialog.RewardedAdDialogScene;
import calnenix.scene.iap.ShopScene;

public class DailyChallengeSolutionDialogScene extends MoreButtonsDialogScene {
    private final Game game;
    private final Scene parentScene;

    /**
     * The two ids go to the parent dialog; game is kept for the rewarded-ad call made from the
     * third button.
     */
    public DailyChallengeSolutionDialogScene(Game game, Scene parentScene) {
        super(1679, 1680);
        this.game = game;
        this.parentScene = parentScene;
    }

    @Override
    protected void layoutButtons() {
        // The show flags assigned below come after the parent's layout, so these values are the
        // ones left in place when this method returns.
        super.layoutButtons();
        // Captured once as final so the anonymous listeners can use it; both the spend request and
        // the affordability checks use this same player.
        final CommandType player = canvas.loggedPlayer;
        final ItemType itemType = ItemType.UPLOAD_MAP_TOKEN;
        showSecondButton = false;
        showOkButton = false;

        cancelButton.setText(getString(161));

        // Closes this dialog first, then spends 1 unit of itemType from the player, using a report
        // name built from the player; on a failed result nothing further is shown.
        final ClickListener coinsAction = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget actor) {
                DailyChallengeSolutionDialogScene.this.remove();
                SpendCurrencyRequest request = new SpendCurrencyRequest(itemType, PurchaseManager.buildReportName(player), 1, player);
                request.addListener(new CommandListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // onUnload is set on the coin scene for a pack of 1 token, so the
                            // follow-up runs only after that animation scene is closed.
                            CoinConsumeScene.create(CoinConsumeScene.CoinPack.forTokenScaled(itemType, 1)).onUnload = new Runnable() {
                                @Override
                                public void run() {
                                    // Clears any ShopScene still on the stack so the info dialog
                                    // appears directly over the game.
                                    SceneManager.removeScenesOfClass(ShopScene.class);
                                    String line1 = DailyChallengeSolutionDialogScene.this.getString(838);
                                    String line2 = DailyChallengeSolutionDialogScene.this.app.getPeriodText(1168) + " " + DailyChallengeSolutionDialogScene.this.app.getPeriodText(1169);
                                    Scene compensationDialog = new DialogScene(line1, line2);
                                    // Marking the solution paid and opening the replay wait until
                                    // the info dialog is dismissed.
                                    compensationDialog.onUnload = new Runnable() {
                                        @Override
                                        public void run() {
                                            DailyChallengeSolutionDialogScene.this.app.canvas.loggedPlayer.markSolutionPaid();
                                            DailyChallengeSolutionDialogScene.this.app.canvas.loggedPlayer.openReplay();
                                        }
                                    };
                                    SceneManager.pushScene(compensationDialog);
                                }
                            };
                        }
                    }
                });
                request.execute();

            }
        };

        // Affordability is checked again on click. If the player still can't pay and the feature
        // flag is on, the bank tab opens. Otherwise the UPLOAD_MAP_TOKEN offer is shown, and the
        // replay opens afterwards.
        final ClickListener shopAction = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget actor) {
                DailyChallengeSolutionDialogScene.this.remove();
                if (!itemType.isAffordable(1, player) && GameConfig.isFeatureEnabled())
                    SceneManager.pushScene(new ShopScene(ShopScene.ShopTab.BANK));
                else
                    ShopScene.showSkuThen(ItemType.UPLOAD_MAP_TOKEN, new Runnable() {
                        @Override
                        public void run() {
                            DailyChallengeSolutionDialogScene.this.app.canvas.loggedPlayer.openReplay();
                        }
                    });
            }
        };


        // Visibility comes from the ad setting; a disabled placement leaves the button visible but
        // not clickable.
        showThirdButton = AppInstance.getInstance().getSettings().canShowAds();
        if (!AdManager.isPlacementEnabled(AdManager.AdPlacementKind.REWARDED_PLACEMENT_SHOW_SOLUTION))
            thirdButton.enabledProperty.set(false);

        thirdButton.setIconColor(app.iconSheet.getFrame(418));
        thirdButton.setText(getString(158) + ". " + getString(1268));
        thirdButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget actor) {
                // The ad is only offered after confirmation. OK closes both the confirmation and
                // this dialog before showing the rewarded ad for this game.
                final ConfirmationDialogScene scene = new ConfirmationDialogScene(1402, 1728);
                scene.okButton.setActionListener(new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget actor) {
                        scene.remove();
                        DailyChallengeSolutionDialogScene.this.remove();
                        RewardedAdDialogScene.show(game, ItemType.REWARDED_VIDEO_FOR_WATCH_SOLUTION);
                    }
                });
                SceneManager.pushScene(scene);
            }
        });

        showFirstButton = true;
        firstButton.setIconColor(app.iconSheet.getFrame(102));
        // The label shows itemType's current price.
        firstButton.setText(getString(158) + ". -" + itemType.getPrice() + " \u2852");
        // The action is fixed at layout time. If the balance changes while the dialog is open, the
        // listener stays the same, but shopAction's own check still routes correctly.
        if (itemType.isAffordable(1, player))
            firstButton.setActionListener(coinsAction);
        else
            firstButton.setActionListener(shopAction);
        app.setBlueToGreen(firstButton, true);
    }
}
