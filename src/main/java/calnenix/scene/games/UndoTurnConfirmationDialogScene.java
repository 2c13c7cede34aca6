/*
 * Confirmation dialog for undoing the last turn, built on the multi-button dialog. layoutButtons
 * picks one of two layouts from the logged-in player. With a free undo, the first button closes
 * the dialog, removes the previous scene and sends a ReleaseRequest for the game. Otherwise it
 * wires a coin button, a shop button and a watch-ad button, then shows the subset that fits the
 * player's balance and ad availability. For players who can subscribe, attachImage adds a row
 * whose button leads through a second confirmation to the subscription or shop tab.
 */
package calnenix.scene.games;

import app.widget.Button;
import app.widget.IconTextButton;

import app.config.GameConfig;

import economy.CoinBalance;

import app.animation.ShaderType;

import app.input.ClickListener;

import anim.NinePatchLayout;

import app.pointer.PointerInputEvent;

import app.request.ReleaseRequest;

import app.shop2.ItemType;

import app.battle.FeatureFlags;
import app.battle.Game;
import app.battle.DailyChallengeState;

import app.render.AppInstance;

import game.scene.Scene;
import game.scene.SceneManager;

import calnenix.AdManager;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.MoreButtonsDialogScene;
import calnenix.scene.dialog.RewardedAdDialogScene;
import calnenix.scene.iap.ShopScene;

import ui.widget.Widget;

/**
 * Dialog that gathers confirmation for undoing the last game turn, including payment or reward options when needed.
 *
 * <p>
 * The player can either use a free undo when available, trigger a rewarded ad, consume a purchased undo token, or
 * open premium and shop options. Accepted undo is sent to the server.
 * </p>
 *
 */
public class UndoTurnConfirmationDialogScene extends MoreButtonsDialogScene {

	/**
	 * Package-visible because the coin purchase chain reaches it through UndoPurchase and
	 * DismissAction.
	 */
	final Game game;
	/**
	 * Removed on the free-undo path before the undo is sent. It may be null, in which case nothing
	 * is removed.
	 */
	private final Scene previousScene;

	public UndoTurnConfirmationDialogScene(
			final Game game, final Scene us) {
		super(1123, 1124);
		this.game = game;
		this.previousScene = us;
	}

	private void startUndoTurn() {
		// No listener is attached, so nothing here reacts to the request's result.
		new ReleaseRequest(this.game).execute();
	}

	@Override
	public void attachImage() {
		super.attachImage();

		// The whole subscription row is skipped for players who cannot subscribe.
		if (canvas.loggedPlayer.canSubscribe()) {
			final ClickListener subscribeListener = new ClickListener() {
				@Override
				public void onClick(final PointerInputEvent e, final Widget source) {
					UndoTurnConfirmationDialogScene.this.close();

					final ConfirmationDialogScene confirmation = new ConfirmationDialogScene(1681, 1172);
					confirmation.okButton.setActionListener(new ClickListener() {
						@Override
						public void onClick(final PointerInputEvent e, final Widget source) {
							confirmation.close();

							if (AppInstance.getInstance().getStore().supportsSubscriptions()) {
								ShopScene.openTab(ShopScene.ShopTab.SUBSCRIPTIONS);
							} else {
								ShopScene.openTab(ShopScene.ShopTab.SHOP);
							}
						}
					});
					SceneManager.show(confirmation);
				}
			};

			final NinePatchLayout layout = this.app.guiSheet.getSprite(59).getPatchDefault();
			final IconTextButton icon = new IconTextButton(layout, this.app.baseFont,
					this.app.getCaption(1720));
			icon.padding.set(0, this.app.spaceWidth, 0, this.app.spaceWidth);

			// The feature flag that decides the accent depends on whether the store platform is 0.
			final boolean promo = AppInstance.getInstance().getStore().getPlatform() == 0
					? FeatureFlags.accentUpgradeOnDefaultStore
					: FeatureFlags.accentUpgrade;
			// Non-short-circuit OR on two plain booleans, so it gives the same result as ||.
			// Either the player flag or the store promo turns on the accent, which picks string
			// 1406 over 357, adds a second shader and sets a fade alpha of 160.
			final boolean accentButton = canvas.loggedPlayer.hasFlag(562949953421312L) | promo;
			final IconTextButton action = this.app.createPlainButton(this.getString(accentButton ? 1406 : 357), subscribeListener);
			// The green-desaturation shader applies in every case; the accent shader is layered on
			// top of it.
			this.app.applyShader(action, ShaderType.GREEN_DESATURATION, true);
			if (accentButton) {
				this.app.applyShader(action, ShaderType.BLUE_TO_GREEN, true);
				this.app.setFadeAlpha(action, 160, true);
			}

			// A one-line spacer and a blank sprite go in before the icon row, so the row comes
			// after the existing dialog content.
			dialogPanel.getContent().addVerticalSpacer(this.app.lineHeight);
			dialogPanel.getContent().addChild(this.app.createBlankSprite());
			icon.setIconColor(this.app.iconSheet.getTouchedPixelColor(423));
			icon.setRowHeight(this.app.spaceWidth);
			icon.add(action);
			dialogPanel.getContent().addChild(icon);
		}
	}

	@Override
	protected void layoutButtons() {
		super.layoutButtons();

		final DailyChallengeState player = canvas.loggedPlayer;
		// Either the free-undo state or a positive counter qualifies. With freeUndoCount at 0 and
		// no free undo, the paid layout is used.
		final boolean freeUndo = player.hasFreeUndo() || player.freeUndoCount > 0;
		this.showCancelButton = false; // no cancel button

		// OK stays visible only on the free path; Cancel is hidden on both paths.
		if (!freeUndo) {
			this.showOkButton = false;
		}

		this.cancelButton.setText(this.getString(159));

		this.showFirstButton = true;
		this.firstButton.setText(this.getString(158));
		if (freeUndo) {
			this.firstButton.setIconColor(this.app.iconSheet.getTouchedPixelColor(77));
			this.firstButton.setActionListener(new ClickListener() {
				@Override
				public void onClick(final PointerInputEvent e, final Widget source) {
					UndoTurnConfirmationDialogScene.this.close();
					// A null previous scene is skipped, and the undo is still sent.
					if (UndoTurnConfirmationDialogScene.this.previousScene != null) {
						SceneManager.remove(
								UndoTurnConfirmationDialogScene.this.previousScene);
					}
					UndoTurnConfirmationDialogScene.this.startUndoTurn();
				}
			});

			this.app.setHighlighted(this.firstButton, true);
		} else {
			final ItemType item = ItemType.UNDO_TURN_TOKEN;
			final int count = item.amount;

			final UndoPurchase coinsListener = new UndoPurchase(this, item, player, count);
			final ClickListener watchAdListener = new ClickListener() {
				@Override
				public void onClick(final PointerInputEvent e, final Widget source) {
					UndoTurnConfirmationDialogScene.this.close();
					// The ad dialog receives the undo token as the item for this undo.
					RewardedAdDialogScene.show(UndoTurnConfirmationDialogScene.this.game, item);
				}
			};
			final ClickListener shopListener = new ClickListener() {
				@Override
				public void onClick(final PointerInputEvent e, final Widget source) {
					UndoTurnConfirmationDialogScene.this.close();

					// The comparison is strict. With 100 coins and a price of 100 the player goes
					// to the bank tab, unless the feature check returns false, which always takes
					// the SKU path.
					if (player.getCoins() > item.getPrice() || !GameConfig.isFeatureEnabled()) {
						// The undo is sent only when the SKU flow runs this callback.
						ShopScene.showSkuThen(item, new Runnable() {
							@Override public void run() {
								UndoTurnConfirmationDialogScene.this.startUndoTurn();
							}
						});
					} else {
						SceneManager.show(new ShopScene(
								ShopScene.ShopTab.BANK));
					}
				}
			};

			// Starting visibility, which the balance and ad checks below may change.
			this.showFirstButton = true; // coins button
			this.showSecondButton = false; // shop button
			this.showThirdButton = true; // watch ad button

			this.firstButton.setIconColor(this.app.iconSheet.getTouchedPixelColor(10));
			this.secondButton.setIconColor(this.app.iconSheet.getTouchedPixelColor(113));
			this.thirdButton.setIconColor(this.app.iconSheet.getTouchedPixelColor(418));

			this.firstButton.setActionListener(coinsListener);
			// The shop handler is attached even while its button starts hidden, so the branch
			// below only has to show it.
			this.secondButton.setActionListener(shopListener);
			this.thirdButton.setActionListener(watchAdListener);

			this.firstButton.setText(this.getString(158) + ". " + this.getString(1533));
			this.secondButton.setText(this.getString(1533));
			this.thirdButton.setText(this.getString(158) + ". " + this.getString(1268));

			// With enough coins, the coin and watch-ad buttons show and the coin button is
			// highlighted. Without, the coin button is hidden and the shop button shown. The ad
			// button is then highlighted if a rewarded ad is available; otherwise it is hidden and
			// the shop button is highlighted instead.
			if (CoinBalance.canPayWithCoins(player)) {
				this.app.setHighlighted(this.firstButton, true);
				this.app.setHighlighted(this.secondButton, false);
			} else {
				this.showFirstButton = false; // coins button
				this.showSecondButton = true; // shop button
				this.app.setHighlighted(this.firstButton, false);
				if (AdManager.isRewardedAvailable(AdManager.AdPlacementKind.REWARDED_PLACEMENT_UNDO_TURN)) {
					// highlight the watch ad button
					this.app.setHighlighted(this.thirdButton, true);
				} else {
					this.showThirdButton = false; // watch ad button
					this.app.setHighlighted(this.secondButton, true);
				}
			}
		}
	}
}
