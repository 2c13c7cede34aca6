package calnenix.scene.games;

import app.widget.ListModel;
import app.widget.DropdownHost;
import app.widget.ModelObserver;

import app.ui3.UiFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.layout.LayoutBase;
import app.layout.HorizontalStack;
import app.layout.SizeRule;

import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.CommandType;

import app.command.CommandListener;


import app.network.requests.GameSettingsRequest;

import ui.ScrollViewport;

import selectors.PlayerSelector;

import game.scene.SceneManager;

import app.net.commands.TournamentParticipantsCommand;

import calnenix.game.ui.ReplayNavigator;
import calnenix.scene.FullscreenScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.tournament.Tournament;

import app.seats.TextBuilder;

import ui.widget.Alignment;
import ui.widget.Widget;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.widget.IconTextButton;

/**
 * Full-screen viewer for replaying kept games from a tournament.
 *
 * <p>
 * At the top is a dropdown where to choose on whom game to replay. When player is selected, list of his games that need
 * to be replayed starts displaying.
 * </p>
 *
 */
public class ReplayGamesScene extends FullscreenScene {

	private Widget contentPanel;
	private GameCategoriesScene gameList; // the actual list of games, to be replayed
	private PlayerSelector replayList; // a dropdown-like button to allow choosing on which player to replay
	private final String title;
	private DropdownHost rootPanel;
	private ArrayList<Game> games; // all games
	private ArrayList<CommandType> playerGames; // all players whose games have been kept
	private Map<Integer, ArrayList<CommandType>> gamesByPlayer;
	private CommandType selectedPlayer; // list of games is shown for this player
	private final int replayIndex;

	private Tournament tournament;

	/**
	 * Players shown in the #replayList.
	 */
	private ArrayList<CommandType> players;

	{
		this.gamesByPlayer = new HashMap<Integer, ArrayList<CommandType>>();
		this.playerGames = new ArrayList<CommandType>();
		this.players = new ArrayList<CommandType>();
		this.games = new ArrayList<Game>();
	}

	/**
	 * playerGames and players end up as the same list instance. With an empty list nothing is
	 * selected or requested.
	 */
	public ReplayGamesScene(
			final Tournament tournament,
			final ArrayList<CommandType> playerGames,
			final Map<Integer, ArrayList<CommandType>> gamesByPlayer) {
		this.title = this.textBuilder.reset().appendTournamentName(tournament).toString();
		this.replayIndex = tournament.tournamentId;
		this.tournament = tournament;
		this.playerGames = playerGames;
		this.players = playerGames;
		this.gamesByPlayer = gamesByPlayer;
		if (playerGames.size() > 0) {
			this.selectedPlayer = playerGames.get(0);
			this.loadGamesForPlayer(playerGames.get(0));
		}
	}

	/**
	 * Shows the given games of the entry's player and loads the list of players in the background.
	 *
	 * @param tournament
	 *            Ranking entry whose games should be replayed.
	 * @param playerGames
	 *            Games of the entry's player.
	 */
	public ReplayGamesScene(
			final app.tournament.Tournament tournament,
			final ArrayList<Game> playerGames) {
		// Shows the entry's games at once and fetches the player list in the background. The
		// selector does not exist until onShow, which is why the player-list handler checks it for
		// null.
		this.title = this.textBuilder.reset().appendRank(tournament).toString();
		this.replayIndex = tournament.tournamentId;

		this.players.add(tournament.game);
		this.showGames(tournament.game, playerGames);
		this.loadGamesList(tournament);
	}

	/**
	 * Tells the user that no games have been kept for the player.
	 */
	public static void showNoKeptGamesDialog(final CommandType player) {
		DialogScene.showMessage("Unfortunately, the games have not been kept " +
				" for the player " +
				new TextBuilder().reset()
						.appendPlayerIcon(player)
						.appendPlayerNoBreak(player)
				+
				". Starting from now, all tournament games will be kept. Try another player or another tournament.");
	}

	/** The menu button, which leads back to the current games. */
	private IconTextButton createMenuButton() {
		return this.app.createMenuButton(this, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				canvas.goToCurrentGames();
			}
		});
	}

	private void setupTitle() {
		this.rootPanel.getPopup().setFont(this.app.fontWhite);
		this.rootPanel.getPopup().setText(this.title);
	}

	private void createReplayList() {
		// A null selection is ignored. For a real player, the selector button is disabled until
		// the kept-games result arrives.
		this.replayList = new PlayerSelector(this, "", this.players, this.selectedPlayer, new ModelObserver<CommandType>() {
			@Override
			public void onChanged(final CommandType player) {
				if (player != null) {
					ReplayGamesScene.this.setLoading(false);

					ReplayGamesScene.this.loadGamesForPlayer(player);
				}
			}
		});

		final LayoutBase layout = new HorizontalStack().setVerticalAnchor(Alignment.CENTER);
		layout.padding.set(this.app.smallPadding, 0, this.app.smallPadding, 0);
		this.contentPanel = new Widget(layout);
		this.contentPanel.policyWidth = SizeRule.FROM_PARENT;
		this.contentPanel.addFiller();
		this.contentPanel.add(this.replayList);
		this.contentPanel.addFiller();
	}

	private void createContent() {
		this.rootPanel = this.app.createFrame(this, true);

		this.createReplayList();

		this.gameList = new GameCategoriesScene(this) {
			@Override
			public GamePlayer getGameState(final Game game) {
				// With no player selected, every game shows the empty slot.
				if (ReplayGamesScene.this.selectedPlayer == null) {
					return GamePlayer.NULL_PLAYER;
				}

				int playerId = ReplayGamesScene.this.selectedPlayer.id;
				// For team entries the member's player id is used. If the game has no matching
				// record, the team id is used as is.
				if (ReplayGamesScene.this.selectedPlayer.teamEntry) {
					// for team entries the slot is looked up through the game's player record
					final GamePlayer localPlayer = game.getPlayerById(ReplayGamesScene.this.selectedPlayer.id);
					if (localPlayer != null) {
						playerId = localPlayer.player.id;
					}
				}
				return game.getPlayerById(playerId);
			}
		};
		// Must run after gameList is assigned, since it reads and fills the list's model.
		this.refreshGameList();

		final ScrollViewport scroll = this.app.createScrollPane();
		scroll.add(this.gameList);

		this.rootPanel.add(this.contentPanel);
		this.rootPanel.add(scroll);
		this.rootPanel.add(this.app.createBlankSprite());

		// Content sits on layer 0; navigation buttons and the notification bar go on layer 2 above
		// it.
		this.addLayer(0, this.rootPanel);
		this.addLayer(2, this.createBackButton());
		this.addLayer(2, this.createMenuButton());
		this.addLayer(2, this.app.createNotificationBar());
		this.addLayer(2, this.app.createTitleBar());

		this.setupTitle();
	}

	/**
	 * An empty result shows the no-kept-games message and keeps the current list; a failed request
	 * also keeps it. In every case the selector button is enabled again.
	 */
	private void loadGamesForPlayer(final CommandType player) {
		final GameSettingsRequest request = new GameSettingsRequest(this.replayIndex, player);
		request.addListener(new CommandListener() {
			@Override
			public void onResult(final boolean result) {
				if (result) {
					if (request.games.isEmpty()) {
						showNoKeptGamesDialog(player);
					} else {
						ReplayGamesScene.this.showGames(player, request.games);
						ReplayGamesScene.this.refreshGameList();
						ReplayGamesScene.this.gameList.refreshLayout();
					}
				}
				ReplayGamesScene.this.setLoading(true);
			}
		});
		request.start();
	}

	private void loadGamesList(final app.tournament.Tournament tournament) {
		final TournamentParticipantsCommand request = new TournamentParticipantsCommand(tournament);
		request.addListener(new CommandListener() {
			@Override
			public void onResult(final boolean result) {
				if (result) {
					// players and playerGames become the same list from the response. If the
					// selector is not built yet, createReplayList reads this.players later.
					ReplayGamesScene.this.playerGames = request.games;
					ReplayGamesScene.this.players = request.games;
					ReplayGamesScene.this.gamesByPlayer = request.participantsByRound;
					if (ReplayGamesScene.this.replayList != null) {
						ReplayGamesScene.this.replayList
								.setPlayers(ReplayGamesScene.this.players);
					}
				}
			}
		});
		request.start();
	}

	/**
	 * Rebuilds the model as one FINISHED header followed by every game, so three games give four
	 * items.
	 */
	private void refreshGameList() {
		final app.widget.SelectableListModel model = (app.widget.SelectableListModel) this.gameList.getModel();
		model.items.clear();
		model.items.add(this.gameList.getHeaderOf(GameCategoriesScene.GameCategory.FINISHED));
		model.items.addAll(this.games);
		this.gameList.setFinishedGames(this.games);
	}

	private void setLoading(final boolean value) {
		this.replayList.button.enabledProperty.set(value);
	}

	/**
	 * Keeps a reference to the given list rather than a copy, then marks each game before it is
	 * listed.
	 */
	public void showGames(final CommandType player, final ArrayList<Game> games) {
		this.selectedPlayer = player;
		if (this.replayList != null) {
			this.replayList.setSelectedPlayer(player);
		}

		// update games
		this.games = games;

		// prepare kept games
		ReplayNavigator.loadTournamentReplays(games);
		for (final Game game : games) {
			game.hasReplay = true;
			game.replaySelectable = true;
			// A kept game's replay link is shared at once.
			game.saveGame = true;
		}
	}

	@Override
	public void onShow() {
		// Each show builds the layers anew, so a return drops those of the last show first.
		this.removeLayers();
		super.onShow();
		this.createContent();
	}

	@Override
	public void relayout() {
		// The offset is set before the superclass lays out, so the layout uses it. Tablets leave
		// room for the top margin.
		if (SceneManager.getInstance().isTablet()) {
			this.rootPanel.setOrigin(0, UiFactory.extraOffsetX);
		} else {
			this.rootPanel.setOrigin(0, 0);
		}
		super.relayout();
	}
}
