package calnenix.scene.games;

import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.UnitRace;
import app.command.CommandListener;
import app.gamesettings.CancelRequest;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.seats.SeatListScene;
import app.ui3.UiFactory;

import calnenix.CalneNixCanvas;
import calnenix.scene.dialog.ConfirmationDialogScene;

import ui.widget.Widget;

/**
 * Dialog displayed before the local player removes another player from a game.
 *
 * <p>
 * Confirming removal sends a request to the server. Upon success, the player's slot is reopened and the list of games
 * is refreshed.
 * </p>
 *
 */
public class RemovePlayerConfirmationDialogScene extends ConfirmationDialogScene {

	private final GamePlayer game;
	private final SeatListScene callback;

	/**
	 * Builds the message by replacing '#' in string 367 with the removed player's icon and name,
	 * so the text must contain that marker.
	 */
	public RemovePlayerConfirmationDialogScene(final GamePlayer game, final SeatListScene callback) {
		super(368, 367);
		this.game = game;
		this.callback = callback;

		// The shared builder is reset first so text from earlier use is not carried into this
		// message.
		final String s = this.textBuilder.reset().appendPlayerIcon(game.player).appendPlayer(game.player).toString();
		this.text = this.getString(367).replace("#", s);

		this.okButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(final PointerInputEvent e, final Widget source) {
				// The dialog closes before the request goes out; no extra listener is passed from
				// here.
				RemovePlayerConfirmationDialogScene.this.close();
				removePlayer(game, callback, null);
			}
		});
	}

	/**
	 * Sends a remove-player request for the game.
	 *
	 * @param game
	 *            Game slot being updated.
	 * @param callback
	 *            Optional list to refresh after success.
	 * @param listener
	 *            Optional result listener for follow-up UI behavior.
	 */
	public static void removePlayer(final GamePlayer game, final SeatListScene callback, final CommandListener listener) {
		// The player id is read now because the success handler below sets the slot's player to
		// null.
		final CancelRequest request = new CancelRequest(game.game, game.player.id);
		request.addListener(new CommandListener() {
			@Override
			public void onResult(final boolean result) {
				// On success the slot returns to an open state: no player, OPEN status, race NONE,
				// not ready. On failure the slot is left as it was.
				if (result) {
					final Game g = game.game;
					game.player = null;
					game.seat = GamePlayer.SlotType.OPEN;
					game.race = UnitRace.Invalid;
					game.ready = false;

					// Observers are notified only after all slot fields are reset, so they never
					// see a half-cleared slot.
					g.notifyPlayersChanged();

					final CalneNixCanvas canvas = UiFactory.getInstance2().canvas;
					canvas.currentGamesScene.requestRefresh();
					canvas.refreshScene();

					if (callback != null) {
						callback.refreshSeat();
					}
				} else if (request.getErrorCode() == 46 || request.getErrorCode() == 45) {
					System.err.println("TODO");
				}
			}
		});
		// A caller's listener is added alongside the slot-reset listener; null means none.
		if (listener != null) {
			request.addListener(listener);
		}
		request.execute();
	}
}
