/*
 * Presents a Tournament as an always-enabled menu entry labelled with its cleaned name and
 * position symbol; activating it opens the achievement dialog for that tournament and resets the
 * list's selected index to -1 when the dialog unloads.
 */
package app.tournament;

import game.scene.Scene;
import game.scene.SceneManager;

import calnenix.menu.GameListScene;
import calnenix.menu.MenuItem;

import calnenix.scene.tournament.TournamentAchievementInteractionDialogScene;

public class TournamentItem extends MenuItem {

	public final Tournament tournament;

	public TournamentItem(Tournament tournament) {
		super(tournament.getCleanName(), tournament.getLabel());
		this.tournament = tournament;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void activate(final GameListScene scene) {
		Scene dialog = new TournamentAchievementInteractionDialogScene(tournament);
		dialog.onUnload = new Runnable() {

			@Override
			public void run() {
				scene.getItemMenu().setSelectedIndex(-1);
			}
			
		};
		SceneManager.show(dialog);
	}

}
