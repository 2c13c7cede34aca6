/*
 * Presents a Game as a menu entry that is always enabled; activating it opens a tournament
 * achievement dialog built from the game's replay info, and when that dialog unloads the hosting
 * list's menu selection is reset to -1.
 */
package app.tournament;

import app.battle.Game;

import game.scene.Scene;
import game.scene.SceneManager;

import calnenix.menu.GameListScene;
import calnenix.menu.MenuItem;

import calnenix.scene.tournament.TournamentAchievementInteractionDialogScene;

public class AchievementItem extends MenuItem {

	public final Game achievement;

	public AchievementItem(Game achievement, String label) {
		super(label);
		this.achievement = achievement;
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void activate(final GameListScene scene) {
		Scene dialog = new TournamentAchievementInteractionDialogScene(achievement.buildReplayInfo());
		dialog.onUnload = new Runnable() {

			@Override
			public void run() {
				scene.getItemMenu().setSelectedIndex(-1);
			}
			
		};
		SceneManager.show(dialog);
	}

}
