package calnenix.scene.games;

import app.command.CommandListener;

import calnenix.scene.account.CoinConsumeScene;

/**
 * Result listener for the undo coin spend. On success it opens the coin-consumption scene for the
 * item, scaled by the purchase count, and chains InsufficientCoinsDialog to its unload. On failure
 * it does nothing.
 */
class PurchaseResult implements CommandListener {

	final UndoPurchase undoPurchase;

	PurchaseResult(final UndoPurchase undoPurchase) {
		this.undoPurchase = undoPurchase;
	}

	@Override
	public void onResult(final boolean result) {
		if (result) {
			CoinConsumeScene.create(CoinConsumeScene.CoinPack
					.forTokenScaled(this.undoPurchase.item, this.undoPurchase.count)).onUnload = new InsufficientCoinsDialog(this);
		}
	}
}
