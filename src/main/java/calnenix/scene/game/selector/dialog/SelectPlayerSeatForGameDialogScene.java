/*
 * Connects the seat dialog to a seat of an existing game. Index -1 maps to the given GamePlayer,
 * and other indexes map to game.getPlayer(idx). The dialog's seat index is the player's
 * playerNumber. The seat counts as editable only when its state is HUMAN.
 */
package calnenix.scene.game.selector.dialog;

import app.battle.CommandType;
import app.battle.GamePlayer;
import app.battle.GamePlayer.SlotType;

public class SelectPlayerSeatForGameDialogScene extends SelectPlayerSeatDialogScene {

	private final GamePlayer seatData;

	public SelectPlayerSeatForGameDialogScene(GamePlayer seatData, SeatChangeListener listener) {
		super(seatData.playerNumber, listener);
		this.seatData = seatData;
	}

	@Override
	protected int getSeatCount() {
		return seatData.game.players.length;
	}

	@Override
	protected CommandType getCurrentPlayer() {
		return seatData.player;
	}

	@Override
	protected String getPlayerName(int idx) {
		if (idx == -1) {
			return seatData.player.name;
		}
		// Names for other seats come from the player object of the game's seat at that index.
		return seatData.game.getPlayer(idx).player.name;
	}

	@Override
	protected SlotType getSeatState(int idx) {
		if (idx == -1) {
			return seatData.seat;
		}
		return seatData.game.getPlayer(idx).seat;
	}

	@Override
	protected boolean isSeatEditable() {
		return this.seatData.state == CommandType.PlayerType.HUMAN;
	}

	@Override
	protected void setSeat(int idx, SlotType slot, CommandType player) {
		if (idx != -1) {
			GamePlayer seat = seatData.game.getPlayer(idx);
			seat.seat = slot;
			seat.player = player;
		} else if (slot == SlotType.YOU) {
			// Choosing YOU marks the seat OCCUPIED by the player of the game's local seat instead
			// of storing a null player.
			this.seatData.seat = SlotType.OCCUPIED;
			this.seatData.player = this.seatData.game.getLocalSeat().player;
		} else {
			this.seatData.seat = slot;
			this.seatData.player = player;
		}
	}
}
