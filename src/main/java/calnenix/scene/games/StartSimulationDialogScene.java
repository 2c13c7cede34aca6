/*
 * Pre-start dialog for a simulation game, built on the multi-button dialog. layoutButtons branches
 * once on flag 256 of the logged-in player. With the flag set, OK closes the dialog and restarts
 * the mission from the stored game. Otherwise OK and Cancel are hidden, and three stacked buttons
 * offer a subscription, a coin spend and a rewarded video. The coin path is asynchronous: a server
 * spend, then the coin-consumption scene, then a message dialog whose unload finally restarts the
 * mission.
 */
package calnenix.scene.games;

import app.config.AchievementImage;

import app.shop.PurchaseManager;

import app.input.ClickListener;

import app.pointer.PointerInputEvent;

import app.request.SpendCurrencyRequest;

import app.shop2.ItemType;

import app.battle.Game;
import app.battle.DailyChallengeState;
import app.battle.MissionLauncher;

import app.command.ServerCommand;
import app.command.CommandListener;

import app.render.AppInstance;

import game.scene.Scene;
import game.scene.SceneManager;

import calnenix.scene.account.CoinConsumeScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.MoreButtonsDialogScene;
import calnenix.scene.dialog.RewardedAdDialogScene;
import calnenix.scene.iap.ShopScene;

import ui.widget.Widget;

/**
 * Dialog displayed before a player can start a simulation game.
 *
 * <p>
 * Premium players start the simulation directly. Others can watch a rewarded video, spend coins, or open shop
 * options.
 * </p>
 *
 */
public class StartSimulationDialogScene extends MoreButtonsDialogScene {
	/**
	 * The game whose state every start path restarts or hands on.
	 */
	private final Game game;

	public StartSimulationDialogScene(final Game g) {
		super(1766, 1765);
		this.imageUrl = AchievementImage.WORMHOLE_IMG_URL.getUrl();
		this.game = g;

		// layoutButtons, run by the superclass constructor, sets the handlers.
	}

	@Override
	protected void layoutButtons() {
		// The superclass layout runs first, so the handlers, texts and visibility set below
		// replace its defaults.
		super.layoutButtons();

		final DailyChallengeState player = canvas.loggedPlayer;

		if (player.hasFlag(256L)) {
			this.okButton.setActionListener(new ClickListener() {
				@Override
				public void onClick(final PointerInputEvent e, final Widget source) {
					StartSimulationDialogScene.this.close();

					StartSimulationDialogScene.this.sendEvent("simulation_game_started",
							"source", "premium_account");

					MissionLauncher.restartFromState(StartSimulationDialogScene.this.game);
				}
			});
			this.okButton.setText(this.getString(158));
			this.cancelButton.setText(this.getString(159));
		} else {
			// One item is used for the price label, the affordability check and the spend request,
			// so all three refer to the same item.
			final ItemType item = ItemType.UPLOAD_MAP_TOKEN;
			final ClickListener watchAdListener = new ClickListener() {
				@Override
				public void onClick(final PointerInputEvent e, final Widget source) {
					StartSimulationDialogScene.this.close();

					// While the rewarded-ad flow runs, the game is kept in the static
					// Game.pendingSimulation rather than in this already-closed dialog.
					Game.pendingSimulation = StartSimulationDialogScene.this.game;
					RewardedAdDialogScene.show(StartSimulationDialogScene.this.game,
							ItemType.REWARDED_VIDEO_FOR_SIMULATION);
				}
			};
			final ClickListener openBankListener = new ClickListener() {
				@Override
				public void onClick(final PointerInputEvent e, final Widget source) {
					StartSimulationDialogScene.this.close();
					SceneManager.show(new ShopScene(ShopScene.ShopTab.BANK));
				}
			};
			final ClickListener spendCoinsListener = new ClickListener() {
				@Override
				public void onClick(final PointerInputEvent e, final Widget source) {
					StartSimulationDialogScene.this.close();

					// Spends coins on one item, with a report name made from the player.
					final ServerCommand request = new SpendCurrencyRequest(item,
							PurchaseManager.buildReportName(player), 1, player);
					// On failure nothing more happens, and the dialog has already been closed.
					request.addListener(new CommandListener() {
						@Override
						public void onResult(final boolean result) {
							if (result) {
								// The quantity 1 matches the quantity in the spend request above.
								CoinConsumeScene.create(CoinConsumeScene.CoinPack.forTokenScaled(item, 1)).onUnload = new Runnable() {
									@Override
									public void run() {
										// Runs only once the coin-consumption scene unloads, which
										// is after the server has reported success.
										SceneManager.removeAll(ShopScene.class);

										final String s = StartSimulationDialogScene.this.getString(838);
										final String message = StartSimulationDialogScene.this.app.getString(1168) + " " +
												StartSimulationDialogScene.this.app.getString(1169);
										final Scene dialog = new DialogScene(s, message);
										// The mission restarts only when this message dialog
										// unloads, so the restart waits until the message is
										// dismissed.
										dialog.onUnload = new Runnable() {
											@Override
											public void run() {
												StartSimulationDialogScene.this.sendEvent("simulation_game_started",
														"source", "unicoins");

												MissionLauncher.restartFromState(StartSimulationDialogScene.this.game);
											}
										};
										SceneManager.show(dialog);
									}
								};
							}
						}

					});
					request.execute();
				}
			};
			final ClickListener subscribeListener = new ClickListener() {
				@Override
				public void onClick(final PointerInputEvent e, final Widget source) {
					StartSimulationDialogScene.this.close();

					if (AppInstance.getInstance().getStore().supportsSubscriptions()) {
						ShopScene.openTab(ShopScene.ShopTab.SUBSCRIPTIONS);
					} else {
						ShopScene.openTab(ShopScene.ShopTab.SHOP);
					}
				}
			};

			this.showOkButton = false;
			this.showCancelButton = false; // no cancel button
			this.showOkButton = false;

			this.setStackedButtons(true); // 3 buttons

			this.showFirstButton = true;
			this.firstButton.setIconColor(this.app.iconSheet.getTouchedPixelColor(423));
			this.firstButton.setText(this.getString(1681));
			this.firstButton.setActionListener(subscribeListener);

			this.showThirdButton = true; // show coins button
			this.thirdButton.setIconColor(this.app.iconSheet.getTouchedPixelColor(10));
			// Label is string 158, then ". -", the item price, a space and a symbol character.
			// With a price of 50 the tail reads ". -50 " followed by that character.
			this.thirdButton.setText(this.getString(158) + ". -" + item.getPrice() + " \u2852");
			// Affordability for one item is checked once, at layout time. If the player can pay,
			// the button spends coins; otherwise it opens the bank tab. The label is the same in
			// both cases.
			if (item.isAffordable(1, player)) {
				this.thirdButton.setActionListener(spendCoinsListener);
			} else {
				this.thirdButton.setActionListener(openBankListener);
			}

			this.showSecondButton = true; // show watch ad button
			this.secondButton.setIconColor(this.app.iconSheet.getTouchedPixelColor(418));
			this.secondButton.setText(this.getString(158) + ". " + this.getString(1268));
			this.secondButton.setActionListener(watchAdListener);

			// Only the subscription button is highlighted.
			this.app.setHighlighted(this.firstButton, true);
		}
	}

}
