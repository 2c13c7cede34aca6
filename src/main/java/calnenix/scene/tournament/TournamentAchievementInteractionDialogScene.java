/*
 * Shows a menu dialog for a tournament rank entry, with text built from the tournament's rank and
 * three actions: viewing the tournament's kept games, sharing its formatted name, and copying an
 * encoded tournament-info link. The replay action sends a GameSettingsRequest and picks which
 * scene to open only once a successful result arrives.
 */
package calnenix.scene.tournament;

import app.tournament.Tournament;
import app.command.CommandListener;
import app.input.ClickListener;
import app.render.AppInstance;
import app.pointer.PointerInputEvent;
import app.network.requests.GameSettingsRequest;
import game.scene.SceneManager;
import ui.widget.Widget;

import calnenix.game.ui.LinkAction;
import calnenix.game.ui.Toast;
import calnenix.scene.games.ReplayGamesScene;
import calnenix.scene.menu.support.MenuDialogScene;

public class TournamentAchievementInteractionDialogScene extends MenuDialogScene {
	private final Tournament tournament;
	private final String tournamentTitle;

	public TournamentAchievementInteractionDialogScene(Tournament tournament) {
		this.tournament = tournament;
		this.tournamentTitle = tournament.getFormattedName();
		text = textBuilder.reset().appendRank(tournament).toString();

		addMenuButtons();
	}

	/**
	 * The result arrives in the listener after start(). On failure nothing is shown, and an empty
	 * game list opens the no-kept-games dialog instead of an empty replay scene.
	 */
	private void showReplays() {
		final GameSettingsRequest request = new GameSettingsRequest(tournament.tournamentId, tournament.game);
		request.addListener(new CommandListener() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					if (request.games.isEmpty()) {
						ReplayGamesScene.showNoKeptGamesDialog(tournament.game);
					} else {
						SceneManager.show(new ReplayGamesScene(tournament, request.games));
					}
				}
			}
		});
		request.start();
	}

	private void addMenuButtons() {
		addButtonWithTextId(39, 642, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				// Every button calls remove before its own action.
				remove();
				showReplays();
			}
		});
		addButtonWithTextId(25, 872, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				remove();
				// Shares the formatted name stored once in the constructor, not a link.
				AppInstance.getInstance().share(tournamentTitle);
			}
		});
		addButtonWithTextId(66, 1263, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				remove();
				// Encodes a tournament-info link rather than the plain tournament link, puts it on
				// the clipboard, then shows a toast with string 1294.
				String url = LinkAction.forTournamentInfo(tournament).encode();
				AppInstance.getInstance()
				           .getClipboard()
				           .copyToClipboard(url);
				Toast.show(getString(1294));
			}
		});
	}

	@Override
	protected void onInit() {
		// The background is set after the base dialog is built, so this frame is the last one
		// applied.
		super.onInit();
		dialogPanel.setMainImage(app.dialogFrame);
	}
}
