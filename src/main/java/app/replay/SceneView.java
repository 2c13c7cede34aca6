package app.replay;

import app.ai.Mission;
import app.battle.Category;
import app.battle.DelayedTask;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.MissionLauncher;
import app.command.CommandListener;
import app.request2.LoadGameRequest;
import app.battle.HexPosition;
import app.command.ServerCommand;
import app.network.requests.GameListResponse;
import app.ui3.UiFactory;
import calnenix.scene.games.FinishedGameInteractionDialogScene;
import app.valratro.MarkupReader;
import protocol.Request;
import protocol.RequestNode;

/**
 * Opens a game in the game screen: a game that is at hand at once, or a game of the server once
 * the server has sent its state (command 5, the game id under tag 13). Listeners hear whether the
 * game could be shown.
 */
public class SceneView extends ServerCommand {

    /**
     * What to open: a game, or the id of a server game with the map data if it is loaded.
     */
    public static class SceneViewConfig {
        public long gameId;
        public Game game;
        public Object mapData;
        public Object map;
        public HexPosition focus = HexPosition.NONE;
        public Object viewState;
        public boolean replay;
        public int mode;

        public void setGame(Game game) {
            this.game = game;
            this.gameId = game.gameId;
        }
    }

    /**
     * A config that names the game's map header.
     */
    public static class SceneConfig extends SceneViewConfig {
    }

    /**
     * How the opened game may be used.
     */
    public static class Options {
        public boolean interactive = true;
    }

    public final SceneViewConfig config;
    public final Options options = new Options();
    public Game game;
    public HexPosition focus;
    private int mode;
    private boolean shown;

    public SceneView(SceneViewConfig config) {
        super((byte) 5);
        this.config = config;
        this.game = config.game;
        this.focus = config.focus;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Shows the game; a game that is not at hand is asked of the server and shown once read. */
    public void show() {
        if (this.game == null && Game.current != null && Game.current.gameId == this.config.gameId) {
            this.game = Game.current;
        }
        if (this.game == null) {
            execute();
            return;
        }
        boolean loading = this.game.playback == null && this.game.isOnline();
        open();
        if (!loading) {
            notifyListeners(true);
        }
    }

    private void open() {
        if (this.game.playback == null && this.game.isOnline()) {
            load(this.game);
            return;
        }
        if (this.config.replay) {
            // The replay of a game: the whole game once it is over, else its last turn.
            FinishedGameInteractionDialogScene.openReplay(this.game);
            return;
        }
        this.game.view = this;
        this.game.replayMode = this.config.replay;
        if (this.focus != null && this.focus.isValid()) {
            this.game.centerOn(this.focus);
        }
        this.game.showGame();
        this.shown = true;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode root = addRootNode(request);
        addLongChild(root, (short) 13, this.config.gameId);
        return request;
    }

    /** Reads the game that the server sent and shows it. */
    @Override
    public boolean hasPayload() {
        this.xmlParser.setData(this.responseBody);
        if (!this.xmlParser.skipToTag((short) 59)) {
            return false;
        }
        this.game = GameListResponse.readGame(this.xmlParser, (short) 59);
        if (this.game == null) {
            return false;
        }
        open();
        return true;
    }

    /**
     * A game of a list has no board: the game is made on its map with the seats that the server
     * sent, its turns so far are played from the server's record (29) at once, and it is shown.
     */
    private void load(final Game header) {
        final LoadGameRequest map = new LoadGameRequest(header.getMap().mapInfo);
        map.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (!success) {
                    notifyListeners(false);
                    return;
                }
                // A scripted map (a daily challenge) is played with its mission: its sides, triggers and objectives.
                final Mission mission = map.getGame().getMission();
                final Game game = MissionLauncher.createGame(Category.ONLINE, map.getGame(), header.players,
                        Game.GameState.PLAYING, false, mission);
                game.gameId = header.gameId;
                game.title = game.description = header.title;
                game.dateCreated = header.dateCreated;
                game.state = header.state;
                game.fogEnabled = header.fogEnabled;
                game.turnTimeLimit = header.turnTimeLimit;
                game.endTurnTime = header.endTurnTime;
                game.teamMatch = header.teamMatch;
                // A game between two teams of players shows those teams; another game of teams, its sides.
                game.initPlayers = header.initPlayers;
                if (game.isTeamMatch() && game.initPlayers == null) {
                    MissionLauncher.fillTeams(game);
                }
                game.spectating = game.getPlayerById(UiFactory.getCanvas().loggedPlayer.id) == GamePlayer.NULL_PLAYER;
                game.view = SceneView.this;
                SceneView.this.game = game;
                game.loaded = true;
                if (mission != null) {
                    mission.getRunner().attach(game);
                    mission.getRunner().start();
                }
                // The listeners hear of the game once it has played the server's turns, on its next tick.
                game.startReplay(-1L, false).addListener(read -> {
                    if (!read) {
                        notifyListeners(false);
                        return;
                    }
                    game.addDialog(new DelayedTask(0) {
                        @Override
                        protected void onDelayElapsed(Game played) {
                            notifyListeners(true);
                        }
                    });
                });
            }
        });
        map.execute();
    }

    /** Whether the viewer of the game sees the cell. */
    public boolean isVisible(HexPosition cell) {
        return this.game == null || this.game.visibility == null || this.game.isFullyRevealed() || this.game.visibility.isSpectatorVisibleAt(cell);
    }

    public boolean isShown() {
        return this.shown;
    }

    public void refresh() {
        if (this.game != null) {
            this.game.refreshViews();
        }
    }

    public void closePopups() {
        if (this.game != null) {
            this.game.closeAllDialogs();
        }
    }

    /**
     * Reads a game's state from the game element that the reader stands on, into the game.
     * @return whether a game was read
     */
    public static boolean readGame(MarkupReader reader, Game game) {
        Game read = GameListResponse.readGame(reader, (short) 59);
        if (read == null) {
            return false;
        }
        game.copyStateFrom(read);
        game.players = read.players;
        game.updatePlayers();
        return true;
    }

    /**
     * Reads the header attributes of a server's game element: id, state, round, the seat on turn,
     * the name, the turn time (minutes), the current turn's deadline (ms) and the team layout
     * (Game.teamMatch, before the seats that it places). A game of the server is an online game.
     */
    public static void readReplayHeader(MarkupReader reader, Game game) {
        game.gameId = reader.getIntAttr((short) 3);
        game.hasReplay = true;
        game.playMode = Category.ONLINE;
        game.canvas = UiFactory.getCanvas();
        game.state = Game.GameState.fromIndex(reader.getIntAttr((short) 49));
        game.round = reader.getIntAttrOr((short) 194, 1);
        game.positionInTurn = (short) reader.getIntAttr((short) 143);
        game.teamMatch = reader.getIntAttrOr((short) 211, 0);
        game.title = game.initViewports = game.description = reader.getStringAttr((short) 82);
        game.turnTimeLimit = reader.getIntAttr((short) 140);
        game.endTurnTime = reader.getLongAttr((short) 2);
    }
}
