/*
 * Connects the seat dialog to one seat of OnlineGameSettings being prepared. The seat count comes
 * from variant.playerCount, and missing names read as empty strings. Because isSeatEditable is
 * always false, canAddOpenSeat never allows YOU, so that branch of setSeat is not reached from the
 * dialog's own options.
 */
package calnenix.scene.game.selector.dialog;

import app.battle.CommandType;
import app.battle.GamePlayer.SlotType;

import app.gamesettings.OnlineGameSettings;
import app.gamesettings.OnlineGameSettings.PlayerSeat;

public class SelectPlayerSeatForNewGameDialogScene extends SelectPlayerSeatDialogScene {

	private final OnlineGameSettings newGame;
	private final PlayerSeat seat;

	public SelectPlayerSeatForNewGameDialogScene(OnlineGameSettings newGame, int seatIndex, SeatChangeListener listener) {
		super(seatIndex, listener);
		this.newGame = newGame;
		// The edited seat is taken from the seats array once, at construction.
		this.seat = newGame.seats[seatIndex];
	}

	@Override
	protected int getSeatCount() {
		return this.newGame.variant.playerCount;
	}

	@Override
	protected CommandType getCurrentPlayer() {
		return seat.player;
	}

	@Override
	protected String getPlayerName(int idx) {
		if (idx == -1) {
			return seat.getPlayerNameOrDefault("");
		}
		return this.newGame.seats[idx].getPlayerNameOrDefault("");
	}

	@Override
	protected SlotType getSeatState(int idx) {
		if (idx == -1) {
			return seat.seatState;
		}
		return this.newGame.seats[idx].seatState;
	}

	@Override
	protected boolean isSeatEditable() {
		return false;
	}

	@Override
	protected void setSeat(int idx, SlotType slot, CommandType player) {
		if (idx != -1) {
			// Other seats go through OnlineGameSettings.setSeat rather than being written here.
			this.newGame.setSeat(idx, slot, player);
		} else if (slot == SlotType.YOU) {
			this.seat.seatState = SlotType.OCCUPIED;
			// YOU copies the player held in seat 0.
			this.seat.player = this.newGame.seats[0].player;
		} else {
			this.seat.seatState = slot;
			this.seat.player = player;
		}
	}
}
