package calnenix.scene.games;

import game.scene.Scene;
import game.scene.SceneManager;
import app.ui3.UiFactory;

import calnenix.scene.dialog.DialogScene;
import calnenix.scene.iap.ShopScene;

/**
 * Runs when the coin-consumption scene unloads after a successful undo coin spend. It removes
 * every ShopScene and then shows a message dialog titled with string 838, whose body joins string
 * 1168, an item-dependent middle part and string 1169. When that dialog unloads, DismissAction
 * runs.
 */
class InsufficientCoinsDialog implements Runnable {

	final PurchaseResult purchaseResult;

	InsufficientCoinsDialog(final PurchaseResult purchaseResult) {
		this.purchaseResult = purchaseResult;
	}

	@Override
	public void run() {
		SceneManager.removeAll(ShopScene.class);

		final UndoTurnConfirmationDialogScene scene = this.purchaseResult.undoPurchase.scene;
		final String s = scene.getString(838);

		String message = UiFactory.getInstance2().getString(1168);
		// Items obtainable for free add two strings here, other items add one. Each piece is
		// joined with a single space.
		if (this.purchaseResult.undoPurchase.item.obtainableForFree) {
			message += " " + UiFactory.getInstance2().getString(1378);
			message += " " + UiFactory.getInstance2().getString(1383);
		} else {
			message += " " + UiFactory.getInstance2().getString(1170);
		}
		message += " " + UiFactory.getInstance2().getString(1169);
		final Scene dialog = new DialogScene(s, message);
		// The busy flag is cleared when the message unloads, not when it is shown.
		dialog.onUnload = new DismissAction(this);
		SceneManager.show(dialog);
	}
}
