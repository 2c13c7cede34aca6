/*
 * A row for a player that opens the player dialog, scoped to a tournament when one is given, and
 * clears the selection once the dialog unloads.
 */
package calnenix.menu;

import app.battle.CommandType;

import game.scene.SceneManager;

import calnenix.scene.player.PlayerInteractionDialogScene;

import calnenix.scene.tournament.Tournament;

public class PlayerInteractionMenuItem extends MenuItem {

	public final CommandType player;
	public final Tournament tournament;

	public PlayerInteractionMenuItem(final String label, String value, CommandType p) {
		super(label, value);
		this.player = p;
		this.tournament = null;
	}

	public PlayerInteractionMenuItem(final String label, String value, CommandType p, Tournament t) {
		super(label, value);
		this.player = p;
		this.tournament = t;
	}

	@Override
	public boolean isEnabled() {
		// Always enabled, whatever the inherited enabled field holds.
		return true;
	}

	@Override
	public void activate(final GameListScene scene) {
		PlayerInteractionDialogScene dialog;
		if (tournament == null) {
			dialog = new PlayerInteractionDialogScene(player);
		} else {
			dialog = new PlayerInteractionDialogScene(player, tournament);
		}
		// The dialog opens without its OK button, and the row stays selected until the dialog
		// unloads.
		dialog.showOkButton = false;
		dialog.onUnload = new Runnable() {
			public void run() {
				scene.getModel().setSelectedIndex(-1);
			}
		};
		SceneManager.pushScene(dialog);
	}

}
