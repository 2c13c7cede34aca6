package calnenix.scene.games;

import events.ActionListener;

import gamenet.RemovePlayerRequest;

import gui.GuiManager;

import input.InputEvent;

import app.battle.Game;
import model.GameSlot;
import model.Player;

import net.RequestListener;

import text.TextUtils;

import calnenix.CalneNixCanvas;
import calnenix.scene.dialog.ConfirmationDialogScene;

import views.PlayerList;

import widgets.Panel;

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

	private final GameSlot game;
	private final PlayerList callback;

	/**
	 * Builds the message by replacing '#' in string 367 with the removed player's icon and name,
	 * so the text must contain that marker.
	 */
	public RemovePlayerConfirmationDialogScene(final GameSlot game, final PlayerList callback) {
		super(368, 367);
		this.game = game;
		this.callback = callback;

		// The shared builder is reset first so text from earlier use is not carried into this
		// message.
		final String s = this.textBuilder.reset().appendPlayerIcon(game.player).appendPlayer(game.player).toString();
		this.messageLabel = TextUtils.replace(this.getString(367), '#', s);

		this.confirmButton.setActionListener(new ActionListener() {
			@Override
			public void onClick(final InputEvent e, final Panel obj) {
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
	public static void removePlayer(final GameSlot game, final PlayerList callback, final RequestListener listener) {
		// The player id is read now because the success handler below sets the slot's player to
		// null.
		final RemovePlayerRequest request = new RemovePlayerRequest(game.game, game.player.id);
		request.addListener(new RequestListener() {
			@Override
			public void onResult(final boolean result) {
				// On success the slot returns to an open state: no player, OPEN status, race NONE,
				// not ready. On failure the slot is left as it was.
				if (result) {
					final Game g = game.game;
					game.player = null;
					game.status = GameSlot.Status.OPEN;
					game.race = Player.Race.NONE;
					game.ready = false;

					// Observers are notified only after all slot fields are reset, so they never
					// see a half-cleared slot.
					g.notifyPlayersChanged();

					final CalneNixCanvas canvas = GuiManager.getInstance().canvas;
					canvas.currentGamesScene.reload();
					canvas.refreshScene();

					if (callback != null) {
						callback.refresh();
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
		request.send();
	}
}
