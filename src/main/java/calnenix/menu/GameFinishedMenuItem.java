/*
 * A row for a finished game that opens the finished-game dialog; a game without players is first
 * fetched again by its id.
 */
package calnenix.menu;

import app.battle.Game;

import app.command.CommandListener;

import app.network.requests.GameIdsRequest;

import game.scene.SceneManager;

import calnenix.scene.games.FinishedGameInteractionDialogScene;

public class GameFinishedMenuItem extends MenuItem {
	/**
	 * isEnabled returns this field, which starts true, and this class never changes it.
	 */
	private boolean enabled = true;
	public final Game game;

	/**
	 * Button states are updated with false before replay and sharing are switched on, and then the
	 * dialog is pushed.
	 */
	public static void showFinishedDialog(Game game) {
		final FinishedGameInteractionDialogScene dialog = new FinishedGameInteractionDialogScene(game);
		dialog.updateButtonStates(false);
		dialog.replayEnabled = true;
		dialog.shareEnabled = true;
		SceneManager.pushScene(dialog);
	}

	public GameFinishedMenuItem(Game game, String title, String mapDescription) {
		super(title, mapDescription);
		labelScale = 1f;
		this.game = game;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void activate(GameListScene scene) {
		// The selection is cleared straight away, so the row can be tapped again after the dialog
		// closes.
		scene.getModel().setSelectedIndex(-1);
		if (game.hasPlayers()) {
			showFinishedDialog(game);
		} else {
			// fetch the full game by id before showing it
			GameIdsRequest request = new GameIdsRequest(new int[] { game.gameId });
			request.addListener(new CommandListener() {
				public void onResult(boolean success) {
					// On failure nothing is shown; on success only the first returned game is
					// used.
					if (success) {
						showFinishedDialog(request.games.get(0));
					}
				}
			});
			request.execute();
		}
	}
}
