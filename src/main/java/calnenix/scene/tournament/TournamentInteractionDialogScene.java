/*
 * Shows the menu dialog for a tournament, with buttons that depend on its state and on the logged
 * player's rights: replays, sharing, copying a link, copying it as a new tournament, editing
 * properties and, while the tournament is under planning, announcing or deleting it. Copy,
 * announce and delete are requested by sending a command text as a private message inside a
 * RewardAdPacket. copyTargetId carries the tournament id from the click that opens the editor or
 * confirmation to the handler that builds the command.
 */
package calnenix.scene.tournament;

import app.widget.IconTextButton;

import app.chat.ChatRoom;
import app.command.CommandListener;
import app.config.GameConfig;
import editor.TextEditor;
import app.input.ClickListener;
import app.ui3.Language;
import app.chat.net.RewardAdPacket;
import app.render.AppInstance;
import app.pointer.PointerInputEvent;
import app.net.commands.TournamentParticipantsCommand;
import game.scene.SceneManager;
import app.battle.TextUtil;
import ui.widget.Widget;

import calnenix.game.ui.LinkAction;
import calnenix.game.ui.Toast;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.games.ReplayGamesScene;
import calnenix.scene.menu.support.MenuDialogScene;

public class TournamentInteractionDialogScene extends MenuDialogScene {
	private final Tournament tournament;
	private final String tournamentTitle;
	/**
	 * Assigned after addMenuButtons, which works because it is read only when the Copy As New
	 * button is clicked.
	 */
	private final TextEditor.Callback copyNameListener;

	public TournamentInteractionDialogScene(Tournament tournament) {
		this.tournament = tournament;
		this.tournamentTitle = tournament.getUrl();
		text = textBuilder.reset().appendTournamentName(tournament).toString();

		addMenuButtons();

		copyNameListener = new TextEditor.Callback() {
			@Override
			public void onResult(boolean cancelled, String userInput) {
				// A cancelled edit sends nothing. The input is sanitized before it is quoted; for
				// copyTargetId 42 and input Spring Cup the text is #copy tournament 42 with new
				// name "Spring Cup".
				if (!cancelled) {
					final ChatRoom cr = new ChatRoom();
					cr.reset(-145, Language.toChatCode((byte) 16));
					userInput = TextUtil.sanitize(userInput);
					String text = "#copy tournament " + copyTargetId + " with new name \"" + userInput + "\"";
					PrivateMessage pm = new PrivateMessage(canvas.loggedPlayer.id, text);
					RewardAdPacket p = new RewardAdPacket(cr, pm);
					p.start();
				}
			}
		};
	}

	/**
	 * Fetches the games and per-round participants. The replay scene opens only on success, and a
	 * failure shows nothing.
	 */
	private void showReplays() {
		final TournamentParticipantsCommand command = new TournamentParticipantsCommand(this.tournament);
		command.addListener(new CommandListener() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					SceneManager.show(new ReplayGamesScene(tournament, command.games, command.participantsByRound));
				}
			}
		});
		command.start();
	}

	private void addMenuButtons() {
		// The button is enabled only while the tournament is STARTED or ENDED.
		addButtonWithTextId(39, 642, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				remove();
				// Ids below 25 get a fixed message and no request: id 24 shows the message, while
				// id 25 fetches replays.
				if (tournament.tournamentId < 25) {
					SceneManager.show(DialogScene.createMessage("Unfortunately, at the time of this tournament, games were not kept. Now all tournament games are archived even if players delete them. Try a more recent tournament."));
				} else {
					showReplays();
				}
			}
		}).enabledProperty.setValue(tournament.state == Tournament.TournamentState.ENDED || tournament.state == Tournament.TournamentState.STARTED);
		// The share button is added only when GameConfig.useHttps is set, and it shares the value
		// of getUrl.
		if (GameConfig.useHttps) {
			addButtonWithTextId(25, 872, new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget widget) {
					remove();
					AppInstance.getInstance().share(tournamentTitle);
				}
			});
		}
		addButtonWithTextId(66, 1263, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				remove();
				// Unlike sharing, the copied link is encoded from LinkAction.forTournament.
				String url = LinkAction.forTournament(tournament).encode();
				AppInstance.getInstance()
				           .getClipboard()
				           .copyToClipboard(url);
				Toast.show(getString(1294));
			}
		});
		if (tournament.isVisibleTo(canvas.loggedPlayer)) {
			addIconButton(57, "Copy As New", new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget widget) {
					remove();
					TextEditor textEditor = canvas.getTextEditor();
					String title = getString(145);
					// Set before the editor opens, since copyNameListener builds its command from
					// copyTargetId rather than from tournament.
					copyTargetId = tournament.getTournamentId();
					textEditor.showEditor(title, "TheOnlyOptionToSetName", 1000, 0, copyNameListener);
				}
			});
		}
		if (tournament.canManage(canvas.loggedPlayer)) {
			addButtonWithTextId(87, 288, new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget widget) {
					remove();
					TournamentPropertiesScene.openById(tournament.tournamentId);
				}
			});
			// Announce and Delete are offered only to managers while the tournament is
			// UNDER_PLANNING.
			if (tournament.getState() == Tournament.TournamentState.UNDER_PLANNING) {
				// Captured so the nested OK handlers can close this dialog together with the
				// confirmation.
				TournamentInteractionDialogScene dialog = this;
				addIconButton(36, "Announce", new ClickListener() {
					@Override
					public void onClick(PointerInputEvent event, Widget widget) {
						// Unlike the other buttons, this one does not call remove on click; the
						// dialog is removed only in the OK handler.
						copyTargetId = tournament.getTournamentId();
						final ConfirmationDialogScene confirmationScene = new ConfirmationDialogScene("Announce Tournament", "Announce tournament \"" + tournament.getName() + "\"?\nTournament will become visible publicly within 15 minutes.\nTHERE WILL BE NO WAY BACK!");
						confirmationScene.okButton.setClickListener(new ClickListener() {

							@Override
							public void onClick(PointerInputEvent event, Widget widget) {
								final ChatRoom cr = new ChatRoom();
								cr.reset(-145, Language.toChatCode((byte) 16));
								// For copyTargetId 42 the text sent is #announce tournament 42.
								String text = "#announce tournament " + copyTargetId;
								PrivateMessage pm = new PrivateMessage(canvas.loggedPlayer.id, text);
								RewardAdPacket p = new RewardAdPacket(cr, pm);
								p.start();

								confirmationScene.remove();
								dialog.remove();
							}
						});
						SceneManager.show(confirmationScene);
					}
				});
				addIconButton(86, "Delete", new ClickListener() {
					@Override
					public void onClick(PointerInputEvent event, Widget widget) {
						copyTargetId = tournament.getTournamentId();
						final ConfirmationDialogScene confirmationScene = new ConfirmationDialogScene("Delete Tournament", "Delete tournament \"" + tournament.getName() + "\"?\nTournament will be removed forever.\nTHERE WILL BE NO WAY BACK!");
						confirmationScene.okButton.setClickListener(new ClickListener() {

							@Override
							public void onClick(PointerInputEvent event, Widget widget) {
								final ChatRoom cr = new ChatRoom();
								cr.reset(-145, Language.toChatCode((byte) 16));
								// Same chat room setup and sending as announce; only the command
								// word differs.
								String text = "#delete tournament " + copyTargetId;
								PrivateMessage pm = new PrivateMessage(canvas.loggedPlayer.id, text);
								RewardAdPacket p = new RewardAdPacket(cr, pm);
								p.start();

								confirmationScene.remove();
								dialog.remove();
							}
						});
						SceneManager.show(confirmationScene);
					}

				});

			}
		}
	}

	@Override
	protected void onInit() {
		super.onInit();
		dialogPanel.setMainImage(app.dialogFrame);
	}

	/**
	 * Shared by the copy, announce and delete flows, and 0 until one of their buttons is clicked.
	 */
	private int copyTargetId = 0;
}
