package calnenix.scene.games;

/**
 * Unload callback for the post-purchase message dialog. It reaches the undo dialog's game through
 * the purchase chain and clears its command's busy state.
 */
class DismissAction implements Runnable {

	final InsufficientCoinsDialog insufficientCoinsDialog;

	DismissAction(final InsufficientCoinsDialog insufficientCoinsDialog) {
		this.insufficientCoinsDialog = insufficientCoinsDialog;
	}

	@Override
	public void run() {
		this.insufficientCoinsDialog.purchaseResult.undoPurchase.scene.game.command.setBusy(false);
	}
}
