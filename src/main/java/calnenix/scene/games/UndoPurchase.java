package calnenix.scene.games;

import app.shop.PurchaseManager;

import app.input.ClickListener;

import app.pointer.PointerInputEvent;

import app.request.SpendCurrencyRequest;

import app.shop2.ItemType;

import app.battle.DailyChallengeState;

import app.command.ServerCommand;

import ui.widget.Widget;

/**
 * Click handler for the undo dialog's coin button. It closes the dialog, sends a currency spend
 * for the item with a report name built from the player, and passes the result to PurchaseResult.
 * That listener carries this object through the later chain.
 */
class UndoPurchase implements ClickListener {

	final UndoTurnConfirmationDialogScene scene;
	final ItemType item;
	final DailyChallengeState player;
	final int count;

	UndoPurchase(
			final UndoTurnConfirmationDialogScene scene,
			final ItemType item,
			final DailyChallengeState player,
			final int count) {
		this.scene = scene;
		this.item = item;
		this.player = player;
		this.count = count;
	}

	@Override
	public void onClick(final PointerInputEvent e, final Widget source) {
		this.scene.close();

		final ServerCommand request = new SpendCurrencyRequest(this.item,
				PurchaseManager.buildReportName(this.player), ItemType.UNDO_TURN_TOKEN.amount, this.player);
		request.addListener(new PurchaseResult(this));
		request.execute();
	}
}
