package app.battle;

import anim.GobSet;
import action.Action;
import action.KillStyle;
import action.ReplayController;
import anim.Vector22;
import app.ai.BotPlanner;
import app.ai.Mission;
import app.ai.PlayerState;
import app.ai.SavedMission;
import app.levels.CampaignManager;
import app.action.Command;
import app.animation.BoardRenderer;
import app.animation.GameChatPanel;
import app.binding.FloatProperty;
import app.chat.ChatRoom;
import app.input.SelectionState;
import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import app.level2.MapInfo;
import app.level2.Tile;
import app.level2.TileType;
import app.level2.VisibilityTracker;
import app.maps.ColorScheme;
import app.maps.GameMap;
import app.render.Graphics;
import app.util2.CharMap;
import app.replay.ReplayLoadScene;
import app.replay.SceneView;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.request.ItemUpdateRequest;
import app.gamesettings.GameSyncRequest;
import app.gamesettings.MovesRequest;
import app.gamesettings.OnlineGameSettings;
import app.gamesettings.SurrenderRequest;
import app.session.GameSyncScene;
import app.tournament.Tournament;
import app.ui3.UiFactory;
import calnenix.CalneNixCanvas;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.game.EndGameResultScene;
import calnenix.scene.games.EndTurnConfirmationDialogScene;
import calnenix.scene.games.StartSimulationDialogScene;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.ingame.LocalGameSwitchPlayerTurnScene;
import game.scene.Pointer;
import game.scene.PointerInput;
import game.scene.SceneManager;
import app.animation.InfoBar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * One game: its state, players, map, turns, playback, input and camera. A game that is listed but
 * not loaded (a header or an entry of a game list) uses only its header fields.
 */
public class Game {

    /**
     * Where a game stands.
     */
    public enum GameState {
        NOT_STARTED, PLAYING, FINISHED;

        public static GameState fromIndex(int index) {
            return index >= 0 && index < values().length ? values()[index] : NOT_STARTED;
        }
    }

    /**
     * How a game's board is drawn: in the game screen, embedded in another scene, or as a preview.
     */
    public enum RenderingMode {
        FULL, EMBEDDED, PREVIEW;

        /** Whether the board is shown in full: the game's own screen. */
        public boolean isEnabled() {
            return this == FULL;
        }

        /** Whether the board plays a map's preview, which has no turn to play: the turn's buttons stay hidden. */
        public boolean isActive() {
            return this == PREVIEW;
        }

        /** Whether the board takes input in this mode. */
        public boolean isInteractive() {
            return this != PREVIEW;
        }
    }

    /**
     * What the board shows over the units.
     */
    public enum DisplayMode {
        NORMAL, PREVIEW;

        public boolean showsHitPoints() {
            return this == NORMAL;
        }
    }

    /** The game that is shown now, or null. */
    public static Game current;
    /** The game whose simulation waits to start. */
    public static Game pendingSimulation;
    public static final Comparator<Game> BY_NAME = (a, b) -> String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));

    /**
     * Tiles of the board in groups: every tile, and the tiles of the first, second and third kind.
     */
    public static class TileSet {
        public final ArrayList<Tile> tiles = new ArrayList<>();
        public final ArrayList<Tile> primaryTiles = new ArrayList<>();
        public final ArrayList<Tile> secondaryTiles = new ArrayList<>();
        public final ArrayList<Tile> tertiaryTiles = new ArrayList<>();
    }

    /**
     * Stops input to a game while it is locked.
     */
    public static class InputLock {
        private boolean locked;

        public boolean isLocked() {
            return locked;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }
    }

    // ---------- header ----------
    public int gameId;
    public long id;
    public int version;
    public final Category category;
    public Category playMode;
    public GameState state = GameState.NOT_STARTED;
    public String title;
    public String name;
    public String description;
    public String notes;
    public String dateCreated;
    public String replayName;
    public String initViewports;
    public String statusText;
    public String tournamentName;
    public int tournamentChampionship;
    public int tournamentRound;
    public long startTime;
    public long endTime;
    public long age;
    public int turnTimeLimit;
    public short turnDeadline;
    public long endTurnTime;
    public int teamMatch;
    public int scenarioId;
    public int nextMapId;
    public int offerIndex;
    public int rewardCoins;
    public int flagA;
    public int flagB;
    public int resources;
    public boolean doubleGold;
    public int goldOnHill;
    public boolean rated;
    public boolean archived;
    public boolean featured;
    public boolean finished;
    public boolean live;
    public boolean isReplay;
    public boolean hasReplay;
    public boolean replayEnabled;
    public boolean replaySelectable;
    public boolean nameEditable;
    public boolean allowsLeaving;
    public boolean saveGame;
    public boolean isUnitube;
    public MapInfo mapInfo;
    public UnitRace[] availableRaces = UnitRace.PLAYABLE;

    // ---------- players ----------
    public GamePlayer[] players = GamePlayer.EMPTY;
    public Team[] initPlayers;
    public int[] playerCounters = new int[8];
    public int counter;
    public int humanSlot;
    public short positionInTurn;
    public int round = 1;
    public int lastRound;
    public int turn;
    public Mission mission;
    public Mission.Difficulty difficultyLevel = Mission.Difficulty.EASY;
    public Mission.Difficulty difficultyLevelNotReduced = Mission.Difficulty.EASY;

    // ---------- board ----------
    public BattleSettings model;
    public TacticalRangeCalculator map;
    public GameBoard board;
    public UnitRegistry units;
    public VisibilityTracker visibility;
    public VisibilityTracker fog;
    public boolean fogOfWar;
    /** The game's fog-of-war setting, which VisibilityTracker reads; fogOfWar follows the action menu's FoW button, held or not, on each frame. */
    public boolean fogEnabled;
    public HashMap<String, Integer> variables = new HashMap<>();
    public CellListPool<HexPosition> moveTracker;
    public CellListPool<HexPosition> highlights;
    public CellListPool<HexPosition> markers;
    public BattleSettings.TurnModeValue viewMode = BattleSettings.TurnModeValue.VIEW_ONLY;
    /** Every tile of the board, and the bases (tiles that build units). */
    public final TileSet actions = new TileSet();
    public final TileSet bases = new TileSet();
    public final InputLock inputLock = new InputLock();
    private final ArrayList<DelayedTask> delayedTasks = new ArrayList<>();
    /** Rolls the damage of attacks. */
    public java.util.Random random = new java.util.Random();

    // ---------- turn and actions ----------
    public ArrayList<Action> actionsInTurn = new ArrayList<>();
    public final ArrayList<Action> redoableActions = new ArrayList<>();
    public final ArrayList<Action> queuedActions = new ArrayList<>();
    public final ArrayList<Action> pastSteps = new ArrayList<>();
    /** The bots of an online game's BOT seats that this device plays, by seat. */
    private final HashMap<Short, BotPlanner> seatBots = new HashMap<>();
    public final ArrayList<Action> attackQueue = new ArrayList<>();
    public Action activeAction;
    public ActionController actionController;
    public Command command;
    public Combat combat;
    public ReplayController playback;
    public ReplayController replay;
    /** The same controller, to step through the history of the game. */
    public ReplayController history;
    /** How a replay of this game shows its report at the end. */
    public ReplayController.ReplayMode reportMode = ReplayController.ReplayMode.OFF;
    public Game replayGame;
    public boolean replayMode;
    public boolean replayViewRequested;
    public boolean replayRequested;
    public boolean buildReplayInfo;
    public boolean flushReplay;
    public boolean restarted;
    public boolean dirty;
    public boolean skipPersist;
    public boolean suppressSave;
    public boolean simulation;
    public boolean turnEnded;
    public boolean turnEnding;
    public boolean turnSkipped;
    public boolean endTurnPending;
    public boolean undoPerformed;
    public boolean undoFailed;
    public boolean skipTurnOnAction;
    public boolean settingsApplied;
    public boolean allyOrEnemyActionsDisplayed;
    public boolean waitingForServer;
    public boolean pendingSync;
    /** The server's turns were read: the game plays them on its next tick, once its scene has made its hud. */
    private boolean serverTurnsRead;
    public boolean joined;
    public boolean canSkip;
    public boolean playerPlaying;
    public boolean countActivePlayers;
    public boolean findFirstBot;
    public boolean nextPlayableGameRequested;
    public boolean anotherGameInTurnAdvised;
    public boolean getLoggedPlayerRank;
    public boolean spectating;

    // ---------- view and input ----------
    public CalneNixCanvas canvas;
    public InGameScene scene;
    public SceneView view;
    public BoardRenderer uiInput;
    public BoardRenderer renderer;
    public BoardRenderer boardRenderer;
    public GameChatPanel chatPanel;
    public InfoBar hud;
    /** The screen area of the board; the scenes that show the game size it. */
    public final GameWindow window = new GameWindow(this);
    public SelectionState selection = new SelectionState();
    public final BoardOffset offset = new BoardOffset();
    public Object viewState;
    public Object cameraState;
    public ChatRoom publicRoom = ChatRoom.EMPTY_ROOM;
    public ChatRoom globalRoom = ChatRoom.EMPTY_ROOM;
    public ChatRoom shouldOfferFatality = ChatRoom.EMPTY_ROOM;
    public RenderingMode renderingMode = RenderingMode.FULL;
    public DisplayMode displayMode = DisplayMode.NORMAL;
    public final FloatProperty scrollX = new FloatProperty("scrollX", 0.0f);
    public final FloatProperty scrollY = new FloatProperty("scrollY", 0.0f);
    public HexPosition cursor = HexPosition.NONE;
    public HexPosition selectedUnitCoord = HexPosition.NONE;
    public HexPosition selectedCell = HexPosition.NONE;
    public HexPosition previewCell = HexPosition.NONE;
    public int tileSize = 160;
    public int cellSize = 160;
    private float zoom = 1.0f;
    private int flags;
    public boolean moveBonus;
    public boolean resourcesLoaded;
    public boolean spritesNeedInit = true;
    public boolean needsRefresh;
    public boolean ready;
    public boolean loaded;
    public boolean active;
    public boolean firstTick = true;
    public boolean inChat;
    public boolean newMessageGlobal;
    public boolean newMessageTeam;
    public boolean localMode;
    public boolean stackedView;
    public boolean unitSelected;
    public boolean cursorVisible;
    public boolean viewportFollowsCursor;
    public boolean computeCameraOffset;
    public boolean previewActive;
    public boolean previewRequested;
    public boolean renderEnabled = true;
    public boolean panning;
    public boolean zooming;
    public boolean hudHidden;
    public boolean buttonsVisible = true;
    public boolean hasSecondaryBar;
    public boolean transmissionActive;
    /** How often a game on screen asks the server for its state while others play; when it last did. */
    private static final long POLL_MS = 2000;
    private long lastPoll;
    public boolean getScale;

    public Game(int gameId, Category category) {
        this(gameId, category, true);
    }

    /**
     * @param full whether the game gets its board, units and controllers; list headers don't
     */
    public Game(int gameId, Category category, boolean full) {
        this.gameId = gameId;
        this.category = category;
        this.playMode = category;
        this.units = new UnitRegistry(this);
        if (full) {
            this.moveTracker = new CellListPool<>(this);
            this.highlights = new CellListPool<>(this);
            this.markers = new CellListPool<>(this);
        } else {
            // A game of a list has a view with no focus, which init() and the SceneView that shows it replace.
            this.view = new SceneView(new SceneView.SceneViewConfig());
        }
    }

    // ---------- setup ----------

    /** Creates the controllers of a game that is played or watched. */
    public void init() {
        this.canvas = UiFactory.getCanvas();
        this.playback = new ReplayController(this);
        this.replay = this.playback;
        this.history = this.playback;
        this.actionController = new ActionController(this);
        this.command = new Command();
        this.combat = new Combat(this);
        // The view that shows the game; a server game gets the one that opened it.
        SceneView.SceneViewConfig config = new SceneView.SceneViewConfig();
        config.setGame(this);
        this.view = new SceneView(config);
    }

    public void setPlayers(GamePlayer[] players) {
        this.players = players;
        for (GamePlayer player : players) {
            player.game = this;
            player.setActive(true);
        }
    }

    public void setSettings(BattleSettings settings) {
        this.model = settings;
        this.mapInfo = settings.mapInfo;
        this.map = new TacticalRangeCalculator(this, settings);
        this.units = this.map.registry;
        this.board = new GameBoard(this);
        this.visibility = new VisibilityTracker(this);
        this.fog = this.visibility;
        this.actions.tiles.clear();
        this.bases.tiles.clear();
        Tile[][] grid = settings.getGrid();
        if (grid != null) {
            for (Tile[] column : grid) {
                for (Tile tile : column) {
                    if (tile != null) {
                        this.actions.tiles.add(tile);
                        if (tile.type.canBuild) {
                            this.bases.tiles.add(tile);
                        }
                    }
                }
            }
        }
    }

    /** Plays on the settings that a request has read. */
    public void setCurrentTeam(BattleSettings settings) {
        setSettings(settings);
    }

    public BattleSettings getSettings() {
        return this.model;
    }

    public void setBattleSettings(BattleSettings settings) {
        setSettings(settings);
    }

    /** Plays on the settings, with the map's mission if any: a game that is watched gets its controllers. */
    public void applySettings(BattleSettings settings) {
        setSettings(settings);
        setSettings(settings.getMission());
        if (this.playback == null) {
            init();
        }
    }

    public void setMission(Mission mission) {
        this.mission = mission;
    }

    /** Plays the mission, if any: the mission gets the game, as when it starts. */
    public void setSettings(Mission mission) {
        if (mission == null) {
            setMission(null);
        } else {
            mission.getRunner().attach(this);
        }
    }

    /**
     * Gives each player the bases and places the units that the mission, or else the settings,
     * list for its slot, and starts the first turn.
     */
    public void setup() {
        if (this.mission != null) {
            // A mission places its own sides: their bases and the units of its difficulty.
            for (int slot = 0; slot < this.players.length && slot < this.mission.players.length; slot++) {
                PlayerState side = this.mission.players[slot];
                for (HexPosition position : side.ids) {
                    Tile tile = getTile(position);
                    if (tile != null) {
                        tile.owner = (short) slot;
                    }
                }
                for (WarUnit unit : side.getActiveUnits()) {
                    addUnit(new WarUnit(unit, true));
                }
            }
        } else if (this.model != null) {
            for (int slot = 0; slot < this.players.length && slot < this.model.basePositions.length; slot++) {
                ArrayList<HexPosition> bases = this.model.basePositions[slot];
                if (bases != null) {
                    for (HexPosition position : bases) {
                        Tile tile = getTile(position);
                        if (tile != null) {
                            tile.owner = (short) slot;
                        }
                    }
                }
                CharMap<ArrayList<HexPosition>> units = this.model.unitPositions[slot];
                if (units != null) {
                    for (int typeId : units.keys()) {
                        // The map names a kind; a seat of another race gets its own race's kind.
                        UnitType type = UnitType.of(this.players[slot].race, (short) typeId);
                        for (HexPosition position : units.get(typeId)) {
                            addUnit(new WarUnit(this, type != null ? type.id : (short) typeId, slot, position));
                        }
                    }
                }
                if (this.mission == null) {
                    this.players[slot].handicap = this.model.timeLimit;
                }
            }
        }
        for (GamePlayer player : this.players) {
            if (player.isActive() && player.state.isReady()) {
                player.state = CommandType.PlayerType.PLAYING;
            }
        }
        this.positionInTurn = 0;
        this.state = GameState.PLAYING;
        setTurnMode(BattleSettings.TurnModeValue.TAKE_ACTION);
        payIncome(getCurrentPlayer());
    }

    /**
     * Pays the player the map's credits for each base that it holds, at the start of its turn. An
     * online game has its credits from the server; a replay of one counts them as it plays.
     */
    public void payIncome(GamePlayer player) {
        if (this.model == null || isOnline() && !this.replayMode) {
            return;
        }
        for (Tile tile : this.bases.tiles) {
            if (tile.owner == player.playerNumber) {
                player.handicap += this.model.unitLimit;
            }
        }
    }

    public void setRaces(UnitRace[] races) {
        this.availableRaces = races;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setTurnMode(BattleSettings.TurnModeValue mode) {
        this.viewMode = mode;
    }

    public void setViewMode(BattleSettings.TurnModeValue mode) {
        setTurnMode(mode);
    }

    public BattleSettings.TurnModeValue getTurnMode() {
        return this.viewMode;
    }

    public BattleSettings.TurnModeValue getViewMode() {
        return this.viewMode;
    }

    /** Takes over the turn, timing and state of another game. */
    public void copyStateFrom(Game other) {
        this.round = other.round;
        this.positionInTurn = other.positionInTurn;
        this.state = other.state;
        this.turnTimeLimit = other.turnTimeLimit;
        this.endTurnTime = other.endTurnTime;
        this.difficultyLevel = other.difficultyLevel;
        this.teamMatch = other.teamMatch;
    }

    // ---------- map ----------

    /** The settings of the map that the game is played on. */
    public BattleSettings getMap() {
        // A game made from a replay's link has only its range calculator's settings.
        return this.model != null || this.map == null ? this.model : this.map.board;
    }

    /** The unit sprites of a player: the sheet of its race in its palette. */
    public GobSet getUnitResource(short playerNumber) {
        GamePlayer player = getPlayer(playerNumber);
        return this.canvas.unitResources.getUnitsForPalette(player.race, player.getPaletteIndex());
    }

    public Tile getTile(HexPosition position) {
        return this.model.tileAt(position);
    }

    public Tile getTileData(HexPosition position) {
        return getTile(position);
    }

    public TileType getTerrainType(HexPosition position) {
        return getTile(position).type;
    }

    public TileType.BuildState getTileStatus(Tile tile) {
        return tile.buildState;
    }

    public boolean isValidPosition(HexPosition position) {
        return position != null && position.isValid() && this.model != null && this.model.isInBounds(position);
    }

    public boolean isValidTarget(HexPosition position) {
        return isValidPosition(position);
    }

    public boolean isBaseAvailable(HexPosition position) {
        Tile tile = getTile(position);
        return tile != null && tile.type.canBuild && tile.owner == getCurrentPlayer().playerNumber && !hasUnitAt(position);
    }

    public boolean isBuildable(Tile tile) {
        return tile.type.canBuild && tile.owner == getCurrentPlayer().playerNumber && !hasUnitAt(tile.position);
    }

    public boolean canCaptureAt(HexPosition position) {
        Tile tile = getTile(position);
        WarUnit unit = getUnitAt(position);
        return tile != null && unit != null && tile.type.canCapture && tile.owner != unit.owner && unit.type.canCapture();
    }

    /** Whether no enemy can strike the cell. */
    public boolean isShielded(HexPosition position) {
        return !this.map.threatened.contains(position);
    }

    /**
     * Whether the selected unit can act on the cell, in the ranges that the action controller has
     * worked out: a cell to move to, a unit to attack or one to transform.
     */
    public boolean isInRange(HexPosition position) {
        return this.map != null && (this.map.inRange.contains(position) || this.map.detectable.contains(position)
                || this.map.visible.contains(position));
    }

    public void markChanged(HexPosition position) {
        if (this.board != null) {
            this.board.markChanged(position);
        }
    }

    public void reloadMap() {
        if (this.model != null) {
            setSettings(this.model);
        }
        if (this.uiInput == null) {
            // A game made for a map's preview gets its controllers, info bar and board here.
            init();
            this.hud = new InfoBar(this);
            this.uiInput = this.renderer = this.boardRenderer = UiFactory.getInstance2().createGameView(this);
        }
    }

    // ---------- units ----------

    public UnitRegistry getUnits() {
        return this.units;
    }

    public List<WarUnit> getUnitList() {
        return this.units.all();
    }

    public WarUnit getUnitAt(HexPosition position) {
        return this.units.get(position);
    }

    public WarUnit getUnitAtTile(int column, int row) {
        return getUnitAt(HexPosition.of(column, row));
    }

    public WarUnit getUnitAtCell(HexPosition position) {
        return getUnitAt(position);
    }

    /** The unit under the surface at the cell. */
    public WarUnit getUnitAtTile(HexPosition position) {
        return getUnitAt(position.asUnder());
    }

    public WarUnit getUnitOnTile(HexPosition position) {
        return getUnitAt(position);
    }

    public WarUnit getUnitOn(HexPosition position) {
        return getUnitAt(position);
    }

    /** The unit on the surface at the cell. */
    public WarUnit getUnitAtTarget(HexPosition position) {
        return getUnitAt(position.asNotUnder());
    }

    public WarUnit findUnitAt(HexPosition position) {
        return getUnitAt(position);
    }

    /** The unit on the surface at the cursor's cell; the one below it is getUnitAtCursorAlt's. */
    public WarUnit getUnitAtCursor(HexPosition cursor) {
        return getUnitAt(cursor.asNotUnder());
    }

    /** The unit that the cursor picks, looking first on the cursor's own layer. */
    public WarUnit getUnitAtCursorOrigin(HexPosition cursor) {
        WarUnit unit = getUnitAt(cursor);
        return unit != null ? unit : getUnitAt(cursor.getOtherLayer());
    }

    /** The unit that the cursor picks, looking first on the other layer. */
    public WarUnit getUnitAtCursorAlt(HexPosition cursor) {
        WarUnit unit = getUnitAt(cursor.getOtherLayer());
        return unit != null ? unit : getUnitAt(cursor);
    }

    /** The unit under the surface at the cell, or null. */
    public WarUnit getBottomUnitAt(HexPosition position) {
        return getUnitAt(position.asUnder());
    }

    public boolean hasUnitAt(HexPosition position) {
        return this.units.containsAt(position);
    }

    public boolean isOccupied(HexPosition position) {
        return hasUnitAt(position) || hasUnitAt(position.getOtherLayer());
    }

    public WarUnit getUnitById(int uid) {
        for (WarUnit unit : this.units.all()) {
            if (unit.trackingId == uid) {
                return unit;
            }
        }
        return null;
    }

    public void addUnit(WarUnit unit) {
        this.units.addUnit(unit);
        if (this.visibility != null) {
            this.visibility.refreshUnit(unit);
        }
    }

    public void removeUnit(WarUnit unit) {
        this.units.removeUnit(unit);
        if (this.visibility != null) {
            this.visibility.removeUnit(unit);
        }
    }

    public void moveUnit(WarUnit unit, HexPosition to) {
        this.units.moveUnit(unit, to);
        if (this.visibility != null) {
            this.visibility.refreshUnit(unit);
        }
    }

    /** Counts the unit's death (added) or takes it back: a kill for the side of the given owner and a loss for its own. */
    public void transferUnit(WarUnit unit, short owner, boolean added) {
        getPlayer(owner).updateStats(unit, added);
        if (owner != unit.owner) {
            getPlayer(unit.owner).updateStats(unit, added);
        }
    }

    /** Takes the damage from the unit's hit points and gives the damage done, at most its health; a unit left with none leaves the board, a kill for the attacker's side and a loss for its own. */
    public int applyDamage(WarUnit unit, int damage, short attackerOwner) {
        int done = Math.min(unit.health, damage);
        unit.health -= done;
        if (unit.health <= 0) {
            removeUnit(unit);
            transferUnit(unit, attackerOwner, true);
        }
        return done;
    }

    /** Brings the board up to date with a unit that an action has moved. */
    public void applyAction(Action action, WarUnit unit) {
        if (unit != null && this.visibility != null) {
            this.visibility.refreshUnit(unit);
        }
    }

    public void applyOutcome(WarUnit unit, KillStyle outcome) {
        if (unit.health <= 0) {
            removeUnit(unit);
        }
    }

    public int getHealAmount(WarUnit unit) {
        return Math.min(2, 10 - unit.health);
    }

    public void refreshUnits() {
        this.needsRefresh = true;
        if (this.visibility != null) {
            this.visibility.refresh();
        }
    }

    public void updateUnits() {
        refreshUnits();
    }

    public void refreshEditorUnits() {
        refreshUnits();
    }

    public void applyUnitEffects() {
        for (WarUnit unit : this.units.all()) {
            unit.setVariant(getColorScheme(unit.owner).getIndex(), true);
        }
    }

    /** Puts the owner's palette on the sheet of the unit's race, which all its units share, before one is drawn. */
    public GobSet prepareUnit(UnitType type, short owner) {
        return this.canvas.unitResources.getUnitsForPalette(type.race, getPlayer(owner).getPaletteIndex());
    }

    public boolean hasSpecialUnits() {
        for (WarUnit unit : this.units.all()) {
            if (unit.isSpecialCapable()) {
                return true;
            }
        }
        return false;
    }

    /** Whether a unit that this device plays in its turn can still act; the other player's units never count. */
    public boolean hasUnsettledUnits() {
        for (WarUnit unit : this.units.all()) {
            if (isLocalTurn() && isOwnedBy(unit, getCurrentPlayer()) && unit.getRemainingActions() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The units of the player in turn that can still act: the End turn dialog lists them as unused. */
    public ArrayList<WarUnit> getDisplayedActions() {
        ArrayList<WarUnit> list = new ArrayList<>();
        for (WarUnit unit : this.units.all()) {
            if (isOwnedBy(unit, getCurrentPlayer()) && unit.isReadyToAct()) {
                list.add(unit);
            }
        }
        return list;
    }

    // ---------- ownership ----------

    public boolean isOwnedBy(WarUnit unit, byte team) {
        return unit != null && unit.owner >= 0 && unit.owner < this.players.length && this.players[unit.owner].teamPos == team;
    }

    public boolean isOwnedBy(WarUnit unit, GamePlayer player) {
        return player != null && unit.owner == player.playerNumber;
    }

    public boolean isOwnedBy(WarUnit unit, int playerNumber) {
        return unit.owner == playerNumber;
    }

    public boolean isOwnedByCurrentPlayer(WarUnit unit) {
        return isOwnedBy(unit, getCurrentPlayer());
    }

    public boolean isSelectedPlayer(WarUnit unit) {
        return isOwnedByCurrentPlayer(unit);
    }

    public boolean isAllied(WarUnit unit, byte team) {
        return isOwnedBy(unit, team);
    }

    public boolean isSameTeam(WarUnit a, WarUnit b) {
        return getTeamOf(a) == getTeamOf(b);
    }

    public byte getTeamOf(WarUnit unit) {
        return unit.owner >= 0 && unit.owner < this.players.length ? this.players[unit.owner].teamPos : -1;
    }

    public boolean isVisibleToTeam(WarUnit unit, byte team) {
        return isOwnedBy(unit, team) || this.visibility == null || this.visibility.isSpectatorVisibleAt(unit.position);
    }

    public boolean isFullyRevealed() {
        return !this.fogEnabled || this.playback.mode == ReplayController.ReplayMode.FULL_REPLAY;
    }

    /** Whether the fog hides cells: in a whole game's replay only once a seat is chosen to watch (buildReplayInfo). */
    public boolean isFogEnabled() {
        return this.fogEnabled && (this.playback.mode != ReplayController.ReplayMode.FULL_REPLAY || this.buildReplayInfo);
    }

    public boolean isAttackBlocked(WarUnit attacker, WarUnit defender) {
        return isSameTeam(attacker, defender) || isTutorialGame() && this.mission != null && !this.mission.isActionAllowed(Action.ActionType.ATTACK, attacker);
    }

    public boolean isActionBlocked(WarUnit unit, Action.ActionType type) {
        return isTutorialGame() && this.mission != null && !this.mission.isActionAllowed(type, unit);
    }

    // ---------- players ----------

    public GamePlayer getPlayer(int index) {
        return index >= 0 && index < this.players.length ? this.players[index] : GamePlayer.NULL_PLAYER;
    }

    public GamePlayer getPlayer(short index) {
        return getPlayer((int) index);
    }

    public GamePlayer getPlayer(byte index) {
        return getPlayer((int) index);
    }

    public GamePlayer getPlayerByNumber(short playerNumber) {
        for (GamePlayer player : this.players) {
            if (player.playerNumber == playerNumber) {
                return player;
            }
        }
        return GamePlayer.NULL_PLAYER;
    }

    public GamePlayer getPlayerEntry(short playerNumber) {
        return getPlayerByNumber(playerNumber);
    }

    public GamePlayer getPlayerInfo(short playerNumber) {
        return getPlayerByNumber(playerNumber);
    }

    public GamePlayer getOwnerPlayer(short owner) {
        return getPlayer(owner);
    }

    public ColorScheme getColorScheme(short owner) {
        ColorScheme[] schemes = ColorScheme.values();
        return schemes[Math.max(0, getPlayer(owner).getColorIndex()) % schemes.length];
    }

    public GamePlayer getPlayerById(int playerId) {
        for (GamePlayer player : this.players) {
            if (player.player != null && player.player.id == playerId) {
                return player;
            }
        }
        return GamePlayer.NULL_PLAYER;
    }

    public int getSlotOf(int playerId) {
        return getPlayerById(playerId).slotIndex;
    }

    public boolean isPlayerActive(int playerId) {
        GamePlayer player = getPlayerById(playerId);
        return player.isActive() && player.state == CommandType.PlayerType.PLAYING;
    }

    public boolean isPlayerTurn(int playerId) {
        return isPlaying() && getCurrentPlayer().player != null && getCurrentPlayer().player.id == playerId;
    }

    public GamePlayer getGamePlayer(int playerId) {
        return getPlayerById(playerId);
    }

    /** Shows the game as the player at the position sees it. */
    public void setViewingPlayer(short position) {
        this.humanSlot = position;
        refreshViews();
    }

    public GamePlayer findOtherTeam(int playerId) {
        byte team = getPlayerById(playerId).teamPos;
        for (GamePlayer player : this.players) {
            if (player.teamPos != team) {
                return player;
            }
        }
        return GamePlayer.NULL_PLAYER;
    }

    public GamePlayer getCurrentPlayer() {
        return getPlayer(this.positionInTurn);
    }

    public GamePlayer getActivePlayer() {
        return getCurrentPlayer();
    }

    /**
     * Gives the turn to the seat: its units get their actions back and start their turn, the mission's triggers
     * of a turn's end run, and it gets its income, as endTurn does in a local game.
     */
    public void setActivePlayer(short position) {
        this.positionInTurn = position;
        for (WarUnit unit : this.units.all()) {
            if (unit.owner == position) {
                unit.resetActions();
                startTurn(unit);
            }
        }
        if (this.mission != null && this.mission.getTriggerManager() != null) {
            this.mission.getTriggerManager().runAfterTurn();
        }
        payIncome(getCurrentPlayer());
    }

    public int getCurrentPlayerIndex() {
        return this.positionInTurn;
    }

    public byte getCurrentTeam() {
        return getCurrentPlayer().teamPos;
    }

    public int getCurrentTeamIndex() {
        return indexOfTeam(getCurrentTeam());
    }

    public byte getCursorOwner() {
        WarUnit unit = getUnitAt(this.cursor);
        return unit == null ? -1 : getTeamOf(unit);
    }

    /** The player who uses this device: the logged-in player's seat, else the human seat. */
    public GamePlayer getLoggedPlayer() {
        if (this.canvas != null && this.canvas.loggedPlayer != null) {
            GamePlayer player = getPlayerById(this.canvas.loggedPlayer.id);
            if (player != GamePlayer.NULL_PLAYER) {
                return player;
            }
        }
        return getPlayer(this.humanSlot);
    }

    public GamePlayer getLoggedGamePlayer() {
        return getLoggedPlayer();
    }

    public GamePlayer getLocalPlayer() {
        return isLocalGame() ? getCurrentPlayer() : getLoggedPlayer();
    }

    public GamePlayer getLocalSeat() {
        return getLoggedPlayer();
    }

    public GamePlayer getHumanPlayer() {
        return getPlayer(this.humanSlot);
    }

    public GamePlayer getSpectatedPlayer() {
        return getCurrentPlayer();
    }

    /** The player whose sight the board shows: in an online game its logged player, else the player on turn. */
    public GamePlayer getSpectatorPlayer() {
        return isOnline() && hasLocalPlayer() ? getLoggedPlayer() : getCurrentPlayer();
    }

    /** The logged player's own seat when it plays here, else the active player with the highest cost, or NULL_PLAYER. */
    public GamePlayer difficultyLevel() {
        if (getLoggedPlayer().isLocalPlayer()) {
            return getLoggedPlayer();
        }
        GamePlayer best = GamePlayer.NULL_PLAYER;
        for (GamePlayer player : this.players) {
            if (player.isActive() && (best == GamePlayer.NULL_PLAYER || player.cost > best.cost)) {
                best = player;
            }
        }
        return best;
    }

    public boolean hasLocalPlayer() {
        if (isOnline()) {
            return this.canvas != null && this.canvas.loggedPlayer != null
                    && getPlayerById(this.canvas.loggedPlayer.id) != GamePlayer.NULL_PLAYER;
        }
        return getLoggedPlayer() != GamePlayer.NULL_PLAYER;
    }

    public boolean hasPlayers() {
        return this.players.length > 0;
    }

    public short findFirstBot() {
        for (GamePlayer player : this.players) {
            if (player.player != null && player.player.isComputer()) {
                return player.playerNumber;
            }
        }
        return -1;
    }

    public int countHumanPlayers() {
        int count = 0;
        for (GamePlayer player : this.players) {
            if (player.player != null && !player.player.isComputer() && player.seat != GamePlayer.SlotType.OPEN) {
                count++;
            }
        }
        return count;
    }

    public int countNonEliminated() {
        int count = 0;
        for (GamePlayer player : this.players) {
            if (player.isActive() && !player.state.isEliminated()) {
                count++;
            }
        }
        return count;
    }

    public int countActivePlayers() {
        int count = 0;
        for (GamePlayer player : this.players) {
            if (player.isActive() && player.state == CommandType.PlayerType.PLAYING) {
                count++;
            }
        }
        return count;
    }

    /** The number of cities (terrain 13) that the player holds, as Info's credits per city and cities rows read it. */
    public int countAttackers(GamePlayer player) {
        int count = 0;
        for (Tile tile : this.actions.tiles) {
            if (tile.type.typeId == 13 && tile.owner == player.playerNumber) {
                count++;
            }
        }
        return count;
    }

    /** The number of bases that the player holds, as the war report's credits per base and bases rows read it. */
    public int countPlayerUnits(GamePlayer player) {
        int count = 0;
        for (Tile tile : this.bases.tiles) {
            if (tile.owner == player.playerNumber) {
                count++;
            }
        }
        return count;
    }

    public int countAliveOfTeam(byte team) {
        int count = 0;
        for (GamePlayer player : this.players) {
            if (player.teamPos == team && player.isActive() && !player.state.isEliminated()) {
                count++;
            }
        }
        return count;
    }

    public int getTurnPosition(short playerNumber) {
        return playerNumber;
    }

    public static boolean isZero(int value) {
        return value == 0;
    }

    // ---------- teams ----------

    public List<GamePlayer> getTeamMembers(int team) {
        ArrayList<GamePlayer> list = new ArrayList<>();
        for (GamePlayer player : this.players) {
            if (team < 0 ? player.teamPos != -team : player.teamPos == team) {
                list.add(player);
            }
        }
        return list;
    }

    public int getTeamCount() {
        int max = 0;
        for (GamePlayer player : this.players) {
            max = Math.max(max, player.teamPos);
        }
        return max;
    }

    public int indexOfTeam(byte team) {
        return team - 1;
    }

    public Team getTeamAt(byte team) {
        int index = indexOfTeam(team);
        return this.initPlayers != null && index >= 0 && index < this.initPlayers.length ? this.initPlayers[index] : null;
    }

    /** The other team of a game of two teams. */
    public Team getTeamIfNotMine(byte team) {
        return getTeamAt((byte) (team == 1 ? 2 : 1));
    }

    public String getTeamLabel() {
        return String.valueOf(getCurrentTeam());
    }

    public boolean hasTeams() {
        return this.teamMatch > 0;
    }

    public boolean isTeamMatch() {
        return this.teamMatch > 0;
    }

    public boolean isTeamGame() {
        return isTeamMatch();
    }

    public boolean isTeamMode() {
        return isTeamMatch();
    }

    public boolean isAllianceGame() {
        return isTeamMatch();
    }

    public boolean isSharedCredits() {
        return isTeamMatch();
    }

    public boolean isFirstTeamTurn() {
        return getCurrentTeam() == 1;
    }

    public boolean isOneVsOne() {
        return this.players.length == 2;
    }

    // ---------- kind of game ----------

    public boolean isOnline() {
        return this.playMode.isRemote();
    }

    public boolean isOnlineGame() {
        return isOnline();
    }

    public boolean isNetworked() {
        return isOnline();
    }

    public boolean isNetworkPlay() {
        return isOnline();
    }

    public boolean isLocalGame() {
        return this.playMode.isLocal();
    }

    /** Whether the logged player is invited to this waiting game: its scene offers Decline invitation, and no seat is picked for the player. */
    public boolean isLocalOnly() {
        return getLoggedPlayer().invited;
    }

    /** Whether the game plays a mission: its callers read the mission's rules and state. */
    public boolean isLocalOrPractice() {
        return this.mission != null;
    }

    public boolean isLocalBotGame() {
        return isLocalGame() && isVsBot();
    }

    public boolean isVsBot() {
        return findFirstBot() >= 0;
    }

    public boolean isSinglePlayer() {
        return !this.playMode.isMultiplayer();
    }

    public boolean isTutorialGame() {
        return this.category == Category.TUTORIAL || this.category == Category.CAMPAIGN || this.category == Category.MISSION;
    }

    public boolean isCustomMission() {
        return this.category == Category.MISSION;
    }

    public boolean isCustomMap() {
        return getMap() != null && getMap().mapInfo.userMap;
    }

    public boolean isRated() {
        return this.rated;
    }

    public boolean isRanked() {
        return this.category == Category.ONLINE_RANKED;
    }

    public boolean isLadderGame() {
        return false;
    }

    public boolean isTournament() {
        return this.tournamentRound > 0;
    }

    public boolean isInTournament() {
        return isTournament();
    }

    /** An online game of teams, whose chat has a team room. */
    public boolean isOnlineChallenge() {
        return isOnline() && isTeamMatch();
    }

    /** An online game between two teams of players (the game's teams, 251), which the lobby shows as one block. */
    public boolean isCardMode() {
        return isOnlineChallenge() && getTeamAt((byte) 1) != null && getTeamAt((byte) 2) != null;
    }

    public boolean isEditableGame() {
        return isNotStarted() && isOwner();
    }

    /** Whether the logged player made the game: an online game's first seat is its creator's. */
    public boolean isOwner() {
        GamePlayer owner = getPlayer(0);
        return isOnline() ? owner.player != null && owner.player.id == UiFactory.getCanvas().loggedPlayer.id
                : getLoggedPlayer().playerNumber == 0;
    }

    public boolean isCreator() {
        return isOwner();
    }

    public boolean isHosting() {
        return isOnline() && isOwner() && isNotStarted();
    }

    public boolean isPrivileged() {
        return isOwner();
    }

    public boolean isTeamSetup() {
        return isNotStarted() && isTeamMatch();
    }

    public boolean isLobby() {
        return isNotStarted();
    }

    public boolean showsRaces() {
        return !isNotStarted();
    }

    public boolean isFull() {
        for (GamePlayer player : this.players) {
            if (player.seat == GamePlayer.SlotType.OPEN) {
                return false;
            }
        }
        return true;
    }

    public int getSlotCount() {
        return this.players.length;
    }

    public boolean isWaitingForPlayers() {
        return isNotStarted() && !isFull();
    }

    public boolean isSeatLocked() {
        return !isNotStarted();
    }

    public boolean isTurnLocked() {
        return !isNotStarted();
    }

    public boolean hasDifficultyLevel() {
        return isSinglePlayer() && this.mission != null;
    }

    public Mission.Difficulty getDifficulty() {
        return this.difficultyLevel;
    }

    // ---------- state ----------

    public boolean isNotStarted() {
        return this.state == GameState.NOT_STARTED;
    }

    public boolean isPlaying() {
        return this.state == GameState.PLAYING;
    }

    public boolean isFinished() {
        return this.state == GameState.FINISHED;
    }

    public boolean hasFinished() {
        return isFinished();
    }

    /** Whether the player on this device can end the turn: the game goes on and the turn is theirs. */
    public boolean isGameOver() {
        return isPlaying() && isLocalTurn();
    }

    public boolean isAborted() {
        return isFinished() && countNonEliminated() > 1;
    }

    public boolean isOpen() {
        return isNotStarted();
    }

    public boolean isOpened() {
        return this.loaded;
    }

    public boolean isAutoStart() {
        return isLocalGame();
    }

    public boolean isAutoPlay() {
        return this.playback != null && this.playback.mode == ReplayController.ReplayMode.FULL_REPLAY;
    }

    /**
     * Whether a bot plays the current turn, as the callers read it: the action prompts and the
     * end-turn button show when it does not, and a trigger for the player (the editor's "for")
     * applies on the turns when it does not.
     */
    public boolean isCurrentTurnHuman() {
        GamePlayer player = getCurrentPlayer();
        return player.player != null && player.player.isComputer();
    }

    public boolean isLocalTurn() {
        return isPlaying() && (isLocalGame() ? !isCurrentTurnHuman() : hasLocalPlayer() && getCurrentPlayer() == getLoggedPlayer());
    }

    public boolean isLocalPlayersTurn() {
        return isLocalTurn();
    }

    public boolean isMyTurn() {
        return isLocalTurn();
    }

    public boolean isOnTurn() {
        return isLocalTurn();
    }

    /** Whether the board plays back the moves of other players. */
    public boolean isOpponentTurn() {
        return this.playback != null && this.playback.mode.isActive() && !isLocalTurn();
    }

    public boolean isWaiting() {
        return isOpponentTurn() || this.waitingForServer;
    }

    public boolean isWaitingForResult() {
        return this.waitingForServer;
    }

    public boolean isSpectating() {
        return this.spectating;
    }

    public boolean isSpectator() {
        return isSpectating();
    }

    public boolean isSpectatorView() {
        return isSpectating();
    }

    public boolean isObserver() {
        return isSpectating() || getLoggedPlayer() == GamePlayer.NULL_PLAYER;
    }

    public boolean hasControl() {
        return !isSpectating() && !this.waitingForServer;
    }

    public boolean isBusy() {
        return this.playback != null && this.playback.isBusy();
    }

    public boolean isLocked() {
        return isBusy() || this.turnEnding;
    }

    public boolean isSelectionLocked() {
        return isLocked();
    }

    /** Whether the game plays back its replay: the replay's controls show, and the turn's buttons don't. */
    public boolean isInputEnabled() {
        return this.replayMode;
    }

    /** Whether the player on this device has the turn and may act, once nothing is being played. */
    public boolean isAwaitingInput() {
        return isMyTurn() && hasControl() && !this.replayMode && !this.inputLock.isLocked();
    }

    public boolean isTurnTimeExpired() {
        return this.endTurnTime > 0 && System.currentTimeMillis() > this.endTurnTime;
    }

    public boolean isTurnTimeUp() {
        return isTurnTimeExpired();
    }

    public boolean isTurnOver() {
        return this.turnEnded;
    }

    /** Sets whether and how a replay ends with its report. */
    public void setReportMode(ReplayController.ReplayMode mode) {
        this.reportMode = mode;
    }

    public boolean isReplayMode() {
        return this.replayMode;
    }

    public boolean isReplayable() {
        return this.hasReplay;
    }

    public boolean canReplay() {
        return this.hasReplay || !this.actionsInTurn.isEmpty();
    }

    public boolean replayIsActive() {
        return this.playback != null && this.playback.mode != ReplayController.ReplayMode.OFF;
    }

    public boolean hasReplayControls() {
        return this.replayMode;
    }

    public boolean isChatAllowed() {
        return isOnline();
    }

    public boolean isChatOpen() {
        return this.inChat;
    }

    /** Sets the chat news state; NONE clears the news of both rooms once it has been shown. */
    public void setInputState(InputState.Kind kind) {
        if (kind == InputState.Kind.NONE) {
            this.newMessageGlobal = false;
            this.newMessageTeam = false;
        }
    }

    public boolean isChatNotification() {
        return this.newMessageGlobal || this.newMessageTeam;
    }

    public boolean isGlobalAvailable() {
        return this.globalRoom != ChatRoom.EMPTY_ROOM;
    }

    public boolean isReadyForPreview() {
        return this.loaded;
    }

    public boolean isOverlayVisible() {
        return !this.hudHidden;
    }

    public boolean showsInbox() {
        return isOnline();
    }

    public boolean canShowHelp() {
        return isTutorialGame() || isOnline() && isOpened();
    }

    public boolean canEndTurn() {
        return isMyTurn() && !isBusy();
    }

    public boolean canSkipMove() {
        return this.canSkip;
    }

    public boolean isMoveBonusActive() {
        return this.moveBonus;
    }

    public boolean isGangupRelevant() {
        return this.players.length > 2;
    }

    public boolean hasPendingBuild() {
        return !this.queuedActions.isEmpty();
    }

    public boolean hasSelection() {
        return !this.selectedUnitCoord.equals(HexPosition.NONE);
    }

    public boolean isSelectable() {
        return !isNotStarted();
    }

    public boolean isAutoNamed() {
        return this.name == null || this.name.isEmpty();
    }

    /** The newest chat line that the game's rooms hold, after which the game's chat asks for lines. */
    public long getLastSyncTime() {
        return Math.max(this.globalRoom.getLastMessageId(), Math.max(this.publicRoom.getLastMessageId(), this.shouldOfferFatality.getLastMessageId()));
    }

    public int getIndent() {
        return this.category.ordinal();
    }

    public int getStatusIcon() {
        return this.state.ordinal();
    }

    public int getTypeIcon() {
        return this.category.ordinal();
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * The tournament of this game as far as the game knows it, for the logged player: its name and
     * whether it is a championship. The game holds no tournament id, so the id reads 0.
     */
    public Tournament buildReplayInfo() {
        Tournament tournament = new Tournament(getLoggedPlayer().player);
        tournament.name = this.tournamentName;
        tournament.isChampionship = this.tournamentChampionship != 0;
        return tournament;
    }

    public BattleSettings getSetup() {
        return this.model;
    }

    public int tournamentChampionship() {
        return this.tournamentChampionship;
    }

    public UnitRace[] availableRaces() {
        return this.availableRaces;
    }

    // ---------- actions ----------

    public Action getLastAction() {
        return this.actionsInTurn.isEmpty() ? null : this.actionsInTurn.get(this.actionsInTurn.size() - 1);
    }

    public Action.ActionType getLastActionType(WarUnit unit) {
        for (int i = this.actionsInTurn.size() - 1; i >= 0; i--) {
            Action action = this.actionsInTurn.get(i);
            if (action.getActingUnit(this) == unit) {
                return action.type;
            }
        }
        return Action.ActionType.NONE;
    }

    public HexPosition getOpponentPosition(WarUnit unit) {
        Action last = getLastAction();
        return last != null && last.getActingUnit(this) == unit ? last.to : unit.position;
    }

    /**
     * The listener that hears of each action: the triggers of the mission, if there is one, which
     * take each action once it was carried out (a moved unit stands on its target) and run when one
     * of them became ready.
     */
    public Action.ActionListener getPendingAction() {
        if (this.mission == null || this.mission.getTriggerManager() == null) {
            return null;
        }
        return action -> {
            if (action.getState() != Action.ActionState.STARTED && this.mission.getTriggerManager().processEvent(action)) {
                this.mission.getTriggerManager().runAfterChange();
            }
        };
    }

    /** The credits that each base pays its owner at the start of a turn: the map's credits per base. */
    public int actionsInTurn() {
        return getMap().unitLimit;
    }

    public int countActions() {
        return this.actionsInTurn.size();
    }

    /** The number of bases on the board, which the war report's bases row counts the player's bases against. */
    public int countActiveActions() {
        return this.bases.tiles.size();
    }

    /** The number of cities on the board, which Info's cities row counts the player's cities against. */
    public int getPendingActionCount() {
        int count = 0;
        for (Tile tile : this.actions.tiles) {
            if (tile.type.typeId == 13) {
                count++;
            }
        }
        return count;
    }

    /**
     * The seats that bots play, as the local save reads it: a game saved with none comes back as a
     * game of players alone, and one with bots gives their seats their bots again.
     */
    public int countRemainingActions() {
        int count = 0;
        for (GamePlayer player : this.players) {
            if (player.player != null && player.player.isComputer()) {
                count++;
            }
        }
        return count;
    }

    public boolean hasAnyAction() {
        return !this.actionsInTurn.isEmpty();
    }

    public boolean canExecute(Action action) {
        return action.isValid(this);
    }

    /** Builds the attack that the unit would make from the cell, without making it. */
    public Action previewAttack(WarUnit attacker, HexPosition from, WarUnit defender, HexPosition target) {
        Command odds = simulateAttack(attacker, from, defender, target);
        Action action = new Action(Action.ActionType.ATTACK, from, target, Action.ActionOrigin.SIMULATION, attacker.owner);
        action.attacker = attacker;
        action.defender = defender;
        action.damageToDefender = odds.attackDamage;
        action.damageToAttacker = odds.counterDamage;
        return action;
    }

    public Command simulateAttack(WarUnit attacker, HexPosition from, WarUnit defender, HexPosition target) {
        return Command.simulate(this, attacker, from, defender, target);
    }

    /** Gives a new attack its damage by the rule: each hit point of a unit is lost with the hit chance against it. */
    public void resolveAttack(Action action) {
        Command odds = simulateAttack(action.attacker, action.from, action.defender, action.to);
        action.damageToDefender = Combat.rollDamage(action.defender.health,
                Combat.hitChance(odds.attackStrength, odds.attackDefense, odds.attackStrengthBonus, odds.attackDefenseBonus), this.random);
        action.damageToAttacker = action.damageToDefender >= action.defender.health ? 0 : Combat.rollDamage(action.attacker.health,
                Combat.hitChance(odds.counterStrength, odds.counterDefense, odds.counterStrengthBonus, odds.counterDefenseBonus), this.random);
    }

    /** Puts the turn back to the player at the position. */
    public void restorePosition(short position) {
        this.positionInTurn = position;
    }

    /** Moves the turn on to the player at the position; passing the first player starts a round. */
    public void advanceTo(short position) {
        if (position <= this.positionInTurn) {
            this.round++;
        }
        setActivePlayer(position);
    }

    public void cancelActions(boolean keepRedo) {
        if (!keepRedo) {
            this.redoableActions.clear();
        }
        this.queuedActions.clear();
    }

    public void handleFinalizedAction() {
        this.dirty = true;
    }

    /** The server took back the turn that was sent: the game is opened again as the server has it. */
    public void undoTurn() {
        unloadAndClose();
        // Its screens go with it, as leaving a game closes them, so that going back from the game opened again does not
        // uncover the turn taken back.
        SceneManager.removeScenesOfClass(InGameScene.class);
        SceneView.SceneViewConfig config = new SceneView.SceneViewConfig();
        config.gameId = this.gameId;
        MissionLauncher.createSceneFromConfig(config);
    }

    // ---------- turns ----------

    /** Keeps the state of a local game in its save slot. */
    public void saveTurn() {
        if (isLocalGame() && !this.skipPersist && this.canvas != null) {
            this.canvas.localGamePersister.saveGame(this);
            this.dirty = false;
        }
    }

    /**
     * Puts out the players who have lost under the map's defeat rule (no base left, or no base and
     * no unit left), and ends the game when the players still playing are one team. Missions
     * decide this with their triggers, and the server decides it for online games.
     */
    private void checkDefeats() {
        if (this.mission != null || isOnline() || !isPlaying()) {
            return;
        }
        DefeatMode mode = getMap() != null ? getMap().defeatMode : DefeatMode.BASES;
        for (GamePlayer player : this.players) {
            if (!player.isActive() || player.state != CommandType.PlayerType.PLAYING) {
                continue;
            }
            boolean hasBase = false;
            for (Tile tile : this.bases.tiles) {
                if (tile.owner == player.playerNumber) {
                    hasBase = true;
                    break;
                }
            }
            boolean hasUnit = false;
            for (WarUnit unit : this.units.all()) {
                if (unit.owner == player.playerNumber) {
                    hasUnit = true;
                    break;
                }
            }
            boolean basesCount = mode != DefeatMode.BASES_AND_UNITS && !this.bases.tiles.isEmpty();
            if (basesCount ? !hasBase : !hasBase && !hasUnit) {
                player.state = CommandType.PlayerType.DEFEATED;
            }
        }
        // A game against bots is over once the device's player is out of it.
        boolean humanOut = isVsBot() && getPlayer(this.humanSlot).state != CommandType.PlayerType.PLAYING;
        int team = -1;
        for (GamePlayer player : this.players) {
            if (player.isActive() && player.state == CommandType.PlayerType.PLAYING) {
                if (team == -1) {
                    team = player.teamPos;
                } else if (player.teamPos != team && !humanOut) {
                    return;
                }
            }
        }
        for (GamePlayer player : this.players) {
            if (player.isActive() && player.state == CommandType.PlayerType.PLAYING) {
                player.state = CommandType.PlayerType.VICTORIOUS;
            }
        }
        this.state = GameState.FINISHED;
    }

    /** Ends the turn of the current player and gives it to the next player still playing. */
    private void endTurn() {
        checkDefeats();
        this.pastSteps.addAll(this.actionsInTurn);
        this.actionsInTurn.clear();
        this.redoableActions.clear();
        int count = this.players.length;
        for (int i = 1; i <= count; i++) {
            int next = (this.positionInTurn + i) % count;
            if (next == 0) {
                this.round++;
            }
            GamePlayer player = this.players[next];
            if (player.isActive() && player.state == CommandType.PlayerType.PLAYING) {
                this.positionInTurn = (short) next;
                break;
            }
        }
        for (WarUnit unit : this.units.all()) {
            if (unit.owner == this.positionInTurn) {
                unit.resetActions();
                startTurn(unit);
            }
        }
        if (this.mission != null && this.mission.getTriggerManager() != null) {
            this.mission.getTriggerManager().runAfterTurn();
        }
        this.turnEnded = true;
        this.dirty = true;
        resetSelection();
        if (isPlaying()) {
            payIncome(getCurrentPlayer());
            if (isLocalGame() && !isCurrentTurnHuman()) {
                setTurnMode(BattleSettings.TurnModeValue.TAKE_ACTION);
                // The player's turn starts with the bar's message clear of the last turn's: "Ending turn", a bot's replay.
                this.hud.setMessage("");
                if (!isVsBot() && this.scene != null) {
                    // Hot seat: the device is handed to the player whose turn it is now.
                    SceneManager.push(new LocalGameSwitchPlayerTurnScene(this));
                }
            }
        } else if (isLocalGame() && this.scene != null) {
            if (isVsBot()) {
                // The result is the device's seat's, whoever's turn ended the game.
                this.positionInTurn = (short) this.humanSlot;
            }
            showGameEndSummary();
        }
        saveTurn();
    }

    /** What a new turn of its owner does to a unit: its waits run down, and a capture that is done takes the cell. */
    private void startTurn(WarUnit unit) {
        unit.teleportCooldown = (byte) Math.max(0, unit.teleportCooldown - 1);
        unit.teleportRecharging = (byte) Math.max(0, unit.teleportRecharging - 1);
        unit.empAffected = (byte) Math.max(0, unit.empAffected - 1);
        unit.empRecharging = (byte) Math.max(0, unit.empRecharging - 1);
        unit.uvRecharging = (byte) Math.max(0, unit.uvRecharging - 1);
        if (unit.capturingCountdown > 0 && unit.capturingCountdown-- == 1) {
            getTile(unit.position).owner = unit.owner;
            unit.setCapturingCountdown(this, (byte) 0);
        }
    }

    /** Ends the turn: an online game sends its actions to the server, which gives the turn on. */
    public void submitTurn() {
        if (isOnline()) {
            this.waitingForServer = true;
            setTurnMode(BattleSettings.TurnModeValue.VIEW_ONLY);
            new MovesRequest(this, this.actionsInTurn).execute();
            return;
        }
        endTurn();
    }

    public void skipTurn() {
        this.turnSkipped = true;
        submitTurn();
    }

    /** Ends a bot's turn once its actions have been played; an online game sends them, as a player's turn is sent. */
    public void endAiTurn() {
        if (this.playback != null) {
            if (isOnline()) {
                this.actionsInTurn.addAll(this.playback.getActions());
            }
            this.playback.stop();
            this.playback.clearAll();
            this.playback.mode = ReplayController.ReplayMode.OFF;
        }
        submitTurn();
    }

    /**
     * Lets the bot of the current seat go on with its turn while nothing else is being played. An online game's bot seat
     * is played by the device of a player of the game, as the server plays no rules; its planner is kept by seat, since
     * the seat's record is read anew from each reply.
     */
    private void runBotTurn() {
        GamePlayer current = getCurrentPlayer();
        BotPlanner planner = current.player == null ? null : current.player.getPlanner();
        if (isOnline() && current.seat == GamePlayer.SlotType.BOT && hasLocalPlayer() && !this.isReplay) {
            planner = this.seatBots.computeIfAbsent(this.positionInTurn, seat -> new BotPlanner(this, current));
        }
        if (!isPlaying() || planner == null || this.waitingForServer) {
            return;
        }
        if (this.playback != null && (this.playback.isBusy() || this.playback.hasPendingOrder())) {
            return;
        }
        planner.runTurn();
    }

    /**
     * Goes on to the next game. A campaign game starts the mission at CampaignManager's index, the
     * next one after a won mission and the same one again on a retry, at this game's difficulty;
     * another local game starts again (the pause menu's Restart).
     */
    public void continueToNext() {
        if (this.mission != null && this.category.isCampaign()) {
            unloadAndClose();
            if (this.scene != null) {
                // Its screen goes with it, so that leaving the next mission does not uncover it.
                SceneManager.removeScene(this.scene);
            }
            CampaignManager.startMission(this.canvas, CampaignManager.missionIndex, this.difficultyLevel);
            return;
        }
        if (isLocalGame() && this.mission == null) {
            // A local game starts again on its map as it was read, with its seats' races.
            SavedMission setup = new SavedMission(this.category);
            String file = this.mapInfo.fileName;
            setup.setMap(file.endsWith(".map") ? LevelRegistry.loadMap(file) : LevelRegistry.createMap(this.mapInfo));
            for (int i = 0; i < setup.races.length && i < this.players.length; i++) {
                setup.races[i] = this.players[i].race;
            }
            setup.difficulty = this.difficultyLevel;
            setup.teamMatch = this.teamMatch;
            setup.localPlay = this.localMode;
            unloadAndClose();
            if (this.scene != null) {
                SceneManager.removeScene(this.scene);
            }
            MissionLauncher.restoreGame(setup).start();
            return;
        }
        this.nextPlayableGameRequested = true;
    }

    /** The pause menu's End turn: asks the player to end the turn, then to go on to the next game when requested. */
    public void requestNextGame() {
        showEndTurnDialog(true);
    }

    /** The player on this device gives up: an online game asks the server; in a local game the turn goes on to the next player. */
    public void surrender() {
        if (isOnline()) {
            final SurrenderRequest request = new SurrenderRequest(this, 1);
            request.addListener(new CommandListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        getLoggedPlayer().state = CommandType.PlayerType.SURRENDERED;
                        new GameSyncScene(Game.this).execute();
                    }
                }
            });
            request.execute();
            return;
        }
        getLocalPlayer().state = CommandType.PlayerType.SURRENDERED;
        this.dirty = true;
        if (this.mission != null && this.category.isCampaign()) {
            // A campaign mission given up is lost.
            CampaignManager.showCampaignResult(this, true);
            return;
        }
        if (isLocalGame()) {
            endTurn();
        }
    }

    /** The end-turn button: asks the player to end the turn. */
    public void applyTurnState() {
        showEndTurnDialog(true);
    }

    public void refreshState() {
        this.needsRefresh = true;
    }

    public void applyStep() {
        if (this.actionController != null) {
            this.actionController.refreshSelection(true, getSelectedUnit());
        }
    }

    // ---------- selection and camera ----------

    public WarUnit getSelectedUnit() {
        return getUnitAt(this.selectedUnitCoord);
    }

    public void selectUnit(HexPosition position) {
        this.selectedUnitCoord = position;
        this.unitSelected = hasUnitAt(position);
    }

    /** Lets the triggers of the mission see the cell that the player selected, and run the ones it made ready. */
    public void onCellSelected() {
        if (this.mission != null && this.mission.getTriggerManager() != null
                && this.mission.getTriggerManager().processCommand(null)) {
            this.mission.getTriggerManager().runTriggers();
        }
    }

    public void selectNextUnit() {
        this.actionController.selectNextUnit();
    }

    public void clearSelection() {
        this.selectedUnitCoord = HexPosition.NONE;
        this.unitSelected = false;
    }

    /** Ends a turn's selection: its unit's panel over the board goes with it. */
    public void resetSelection() {
        clearSelection();
        if (this.scene != null) {
            this.actionController.cancelSelection();
        }
    }

    public void showSelection() {
        this.cursorVisible = true;
    }

    public void setCursor(HexPosition position) {
        this.cursor = position;
    }

    public HexPosition cursor() {
        return this.cursor;
    }

    public void selectPlayer(short playerNumber) {
        this.positionInTurn = playerNumber;
    }

    /** Scrolls so that the cell is in the middle of the screen. */
    public void centerOn(HexPosition position) {
        this.scrollX.setTarget(SceneManager.getScreenWidth() / (2.0f * this.zoom) - worldX(position.column, position.row) - this.tileSize / 2.0f);
        this.scrollY.setTarget(SceneManager.getScreenHeight() / (2.0f * this.zoom) - worldY(position.row) - this.tileSize / 2.0f);
    }

    public void focusOn(HexPosition position) {
        centerOn(position);
    }

    /** Centres the camera on a valid cell; says whether it did. */
    public boolean focusHex(HexPosition position) {
        if (!position.isValid()) {
            return false;
        }
        centerOn(position);
        return true;
    }

    public void recenter() {
        centerOn(this.cursor);
    }

    public boolean centerViewport() {
        recenter();
        return true;
    }

    /** Gives the seat back its fresh state at the given team position; who sits there stays. */
    public void reset(GamePlayer player, int teamPos) {
        player.teamPos = (byte) teamPos;
        player.state = CommandType.PlayerType.NONE;
        player.controlType = ControlType.NONE;
        player.availability = Availability.NOT_AVAILABLE;
        player.visibility = ItemStack.DEFAULT;
        player.finished = false;
        player.ready = false;
        player.setActive(true);
    }

    /**
     * Fits the camera to the window that the scenes size: the player's zoom and scroll stay, kept over the board.
     * The board's corner may come to the window's middle, so each cell can be brought clear of the buttons and bars over it.
     */
    public void resetCamera() {
        if (this.model == null) {
            return;
        }
        float maxX = Math.max(0.0f, this.model.width * this.tileSize);
        float maxY = Math.max(0.0f, this.model.height * this.tileSize * 3 / 4.0f);
        this.scrollX.setValue(Math.max(-maxX, Math.min(this.window.widthProperty.getFloat() / (2.0f * this.zoom), this.scrollX.getValue())));
        this.scrollY.setValue(Math.max(-maxY, Math.min(this.window.heightProperty.getFloat() / (2.0f * this.zoom), this.scrollY.getValue())));
    }

    public float getZoom() {
        return this.zoom;
    }

    public float getScale() {
        return this.zoom;
    }

    /** A zoom of 0 fits the whole board in the window, times the scale. */
    public void setZoom(float zoom, float scale) {
        this.zoom = zoom > 0.0f ? zoom : scale * Math.min(this.window.widthProperty.getFloat() / worldX(getMap().getSlotCount(), 1),
                this.window.heightProperty.getFloat() / (worldY(getMap().getMapCount()) + this.tileSize / 4.0f));
    }

    /** The x of a cell on the whole board; odd rows are shifted by half a tile. */
    private float worldX(int column, int row) {
        return column * this.tileSize + ((row & 1) != 0 ? this.tileSize / 2.0f : 0.0f);
    }

    /** The y of a row on the whole board; rows overlap by a quarter tile. */
    private float worldY(int row) {
        return row * (this.tileSize * 3 / 4.0f);
    }

    /** The x of a cell on the board as it is drawn: the scroll moves the board. */
    public float getScreenX(int column, int row, boolean center, int offset) {
        float x = worldX(column, row) + offset;
        return (center ? x + this.tileSize / 2.0f : x) + this.scrollX.getValue();
    }

    public float getScreenY(int row, boolean center, int offset) {
        float y = worldY(row) + offset;
        return (center ? y + this.tileSize / 2.0f : y) + this.scrollY.getValue();
    }

    public void toScreen(HexPosition position, Vector22 out) {
        toScreenPosition(position, out, false);
    }

    public void toScreenPosition(HexPosition position, Vector22 out, boolean center) {
        out.set(getScreenX(position.column, position.row, center, 0), getScreenY(position.row, center, 0));
    }

    /** Where the animations draw a cell's unit and effects: the corner, as the board draws them. */
    public void getTileCenter(HexPosition position, Vector22 out) {
        toScreen(position, out);
    }

    public void getTileCenter(HexPosition position, Vector22 out, boolean scaled) {
        toScreenPosition(position, out, true);
        if (scaled) {
            out.set(out.x * this.zoom, out.y * this.zoom);
        }
    }

    /** The highest share that any unit type has against the domain, the full length of its bar. */
    public float getDomainValue(UnitType.Domain domain) {
        int max = 0;
        for (UnitType type : UnitType.getAll()) {
            max = Math.max(max, type.percentages[domain.ordinal()]);
        }
        return max;
    }

    public int getMaxStat() {
        return UnitType.getMaxStat(UnitType.STAT_COST);
    }

    public int getMaxStrength() {
        return UnitType.getMaxStat(UnitType.STAT_ATTACK);
    }

    public int getMaxBonus() {
        return UnitType.getMaxStat(UnitType.STAT_ARMOR_UNDER);
    }

    public int getMaxAttackStat() {
        return UnitType.getMaxStat(UnitType.STAT_DEFENSE);
    }

    public int getMaxRangeStat() {
        return UnitType.getMaxStat(UnitType.STAT_RANGE_MAX);
    }

    public int getMaxMoves() {
        return UnitType.getMaxStat(UnitType.STAT_REPAIR);
    }

    public int getMaxBuildStat() {
        return UnitType.getMaxStat(UnitType.STAT_ACTIONS);
    }

    public int getSubmergeRange() {
        return 1;
    }

    // ---------- scene ----------

    /** Shows this game in its scene. */
    public void showGame() {
        Game.current = this;
        // A game read from its save slot gets its controllers here.
        if (this.playback == null) {
            init();
        }
        if (this.scene == null) {
            this.scene = new InGameScene(this);
            this.hud = this.scene.autoPlayController;
            this.chatPanel = this.scene.inputController;
            this.uiInput = this.renderer = this.boardRenderer = this.scene.rootLayer2;
        }
        // The board in play draws its units, bases and cursors over the terrain, which a game in
        // the background turns off.
        this.boardRenderer.visible = true;
        this.boardRenderer.showOverlay = true;
        this.resourcesLoaded = true;
        SceneManager.show(this.scene);
        this.loaded = true;
        Game.current = this;
    }

    public void start() {
        showGame();
    }

    /** Starts a local game on the map; a scripted map, a challenge's, starts again as the server's challenge (null). */
    public static Game startGame(BattleSettings settings) {
        if (settings.isScripted()) {
            Game finished = current;
            if (finished != null && finished.scene != null) {
                // The finished challenge's screen goes, so that the current games open the new one.
                finished.unloadAndClose();
                SceneManager.removeScene(finished.scene);
            }
            startChallenge(settings);
            return null;
        }
        Game game = MissionLauncher.createGame(Category.SKIRMISH, settings, GamePlayer.createPlayers(Category.SKIRMISH, settings, null, UnitRace.PLAYABLE), GameState.PLAYING, true, null);
        game.showGame();
        return game;
    }

    /**
     * Asks the server for a game of the challenge on its map, the other seats the mission's sides that the
     * computer plays; the current games open it once they list it as playing.
     */
    public static void startChallenge(BattleSettings settings) {
        OnlineGameSettings challenge = new OnlineGameSettings(false);
        challenge.variant = settings;
        challenge.name = settings.mapInfo.name;
        // The player's seat plays the mission's side, of the mission's race (as GamePlayer.createPlayers gives a mission's seats).
        challenge.race = settings.getMission().players[settings.getMission().humanIndex].state;
        challenge.setOtherSeats(GamePlayer.SlotType.BOT);
        final GameSyncRequest request = new GameSyncRequest(challenge);
        request.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    CalneNixCanvas canvas = UiFactory.getCanvas();
                    canvas.currentGamesScene.setTargetGame(request.gameId, System.currentTimeMillis() + 5000);
                    canvas.currentGamesScene.requestRefresh();
                }
            }
        });
        request.execute();
    }

    /** Asks the server for the replay of the game (replayId -1 for the whole game) and plays it. */
    public ReplayLoadScene startReplay(long replayId, boolean startBackward) {
        this.playback.ready = false;
        ReplayLoadScene request = new ReplayLoadScene(this, replayId, startBackward);
        if (this.playback.mode == ReplayController.ReplayMode.FULL_REPLAY) {
            this.replayMode = true;
        } else {
            // The moves of the others since the last step that the game has.
            request.addListener(new CommandListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        serverTurnsRead = true;
                    }
                }
            });
        }
        request.execute();
        return request;
    }

    /**
     * Plays at once the turns that came from the server, and lets the seat on turn act: its units
     * get their actions back.
     */
    public void applyServerTurns() {
        this.playback.mode = ReplayController.ReplayMode.FORWARD;
        // The round and the seat on turn stay as the server sent them, whatever turn changes the turns hold.
        int serverRound = this.round;
        short serverSeat = this.positionInTurn;
        // So do the seats' credits, which count every build that the turns hold.
        int[] serverCredits = new int[this.players.length];
        for (int i = 0; i < serverCredits.length; i++) {
            serverCredits[i] = this.players[i].handicap;
        }
        this.playback.playToEnd();
        this.round = serverRound;
        this.positionInTurn = serverSeat;
        for (int i = 0; i < serverCredits.length; i++) {
            this.players[i].handicap = serverCredits[i];
        }
        this.playback.clearAll();
        this.playback.mode = ReplayController.ReplayMode.OFF;
        // The replay's text on the bar ends with it.
        this.hud.setMessage("");
        for (WarUnit unit : this.units.all()) {
            if (unit.owner == this.positionInTurn) {
                unit.resetActions();
            }
        }
        setTurnMode(isLocalTurn() ? BattleSettings.TurnModeValue.TAKE_ACTION : BattleSettings.TurnModeValue.VIEW_ONLY);
        refreshUnits();
    }

    public void prepare() {
        this.ready = true;
    }

    public void reload() {
        this.loaded = false;
        this.resourcesLoaded = false;
    }

    /** Shows a local game that was read from its save slot, where it was left. */
    public void resume() {
        // A saved game's seats come back in their default state: they play on.
        for (GamePlayer player : this.players) {
            if (player.state == CommandType.PlayerType.DEFAULT) {
                player.state = CommandType.PlayerType.PLAYING;
            }
        }
        this.active = true;
        showGame();
        if (this.mission != null) {
            // The hexes that the mission had marked show again.
            for (HexPosition cell : this.mission.getAllowedUnits()) {
                this.board.markedCells.add(cell);
            }
        }
    }

    public void onResume() {
        this.active = true;
    }

    public void unloadAndClose() {
        this.active = false;
        this.loaded = false;
        if (Game.current == this) {
            Game.current = null;
        }
    }

    public void invalidate() {
        this.needsRefresh = true;
    }

    /** Gives the game chat rooms of its own: the players', the spectators' and the team's. */
    public void initViewports() {
        this.globalRoom = new ChatRoom();
        this.publicRoom = new ChatRoom();
        this.shouldOfferFatality = new ChatRoom();
    }

    public void openPreview() {
        this.renderingMode = RenderingMode.PREVIEW;
        this.previewRequested = true;
    }

    public void showBoard() {
        this.renderEnabled = true;
    }

    public void refreshViews() {
        this.needsRefresh = true;
    }

    public void refreshUi() {
        this.needsRefresh = true;
    }

    public void notifyPlayersChanged() {
        this.needsRefresh = true;
    }

    public void updatePlayers() {
        for (GamePlayer player : this.players) {
            player.game = this;
        }
    }

    public void setStatusText(String text) {
        this.statusText = text;
    }

    public String translate(int textId) {
        return UiFactory.getInstance2().getString(textId);
    }

    public void playSound(String path) {
        if (this.canvas != null) {
            this.canvas.resources.playSound(path);
        }
    }

    public void tick() {
        this.firstTick = false;
        // An offer of peace waits for the logged player's answer, as the server's replies (214) tell it.
        this.countActivePlayers = isOnline() && getLoggedPlayer().controlType == ControlType.PENDING_ANSWER;
        if (this.serverTurnsRead) {
            this.serverTurnsRead = false;
            applyServerTurns();
        }
        if (isOnline() && this.scene != null && this.playback != null && !isBusy()) {
            if (this.pendingSync) {
                // The server has turns that this game has not played yet.
                this.pendingSync = false;
                startReplay(this.playback.lastStepTime, false);
            } else if (isPlaying() && !this.waitingForServer && !ServerCommand.isActive(22)
                    && System.currentTimeMillis() - this.lastPoll > POLL_MS) {
                // While it is played, the game asks the server whether the turn has come on or the game has ended.
                this.lastPoll = System.currentTimeMillis();
                this.scene.showDialogNow(null);
            }
        }
        this.playerPlaying = hasLocalPlayer() && getLocalPlayer().state == CommandType.PlayerType.PLAYING;
        if (this.scene != null) {
            // The buttons follow the turn: whose it is, what was done, whether a bot is busy.
            this.scene.boardRenderer.updateButtons();
        }
        runBotTurn();
        for (int i = 0; i < this.delayedTasks.size(); i++) {
            DelayedTask task = this.delayedTasks.get(i);
            if (task.isDue()) {
                this.delayedTasks.remove(i--);
                task.run(this);
            }
        }
        if (this.needsRefresh && this.visibility != null) {
            this.visibility.refresh();
            this.needsRefresh = false;
        }
    }

    public void onTick() {
        tick();
    }

    /** Takes the player's input of this frame: a tap on the board, off the buttons, picks a cell. */
    public void handleInput(Graphics graphics) {
        Pointer pointer = PointerInput.pointer(0);
        if (pointer.released && pointer.isTap && this.actionController != null && isAwaitingInput() && !isBusy()
                && SceneManager.getCurrentSceneStatic() == this.scene && this.scene.findNodeAt(pointer.posX, pointer.posY) == null
                && !this.actionController.isMenuHit(pointer.posX, pointer.posY)) {
            tapCell(cellAt(pointer.posX, pointer.posY));
        }
    }

    /** A tap on the cell: the selected unit acts on it, else the cell is selected. */
    public void tapCell(HexPosition cell) {
        if (!isValidPosition(cell) || this.actionController.onTileTapped(cell)) {
            return;
        }
        setCursor(cell);
        this.cursorVisible = true;
        this.actionController.updateSelection();
    }

    /**
     * The cell under a point of the screen, as the board draws it (rows overlap by a quarter, odd
     * rows shift half a cell): of the two rows there, the cell whose centre is nearest.
     */
    public HexPosition cellAt(float screenX, float screenY) {
        float x = (screenX - this.offset.x) / this.zoom - this.scrollX.getValue();
        float y = (screenY - this.offset.y) / this.zoom - this.scrollY.getValue();
        float half = this.cellSize / 2.0f;
        HexPosition nearest = HexPosition.NONE;
        float nearestDistance = Float.MAX_VALUE;
        int lowest = (int) Math.floor(y / (this.cellSize * 3 / 4.0f));
        for (int row = lowest - 1; row <= lowest; row++) {
            float shift = (row & 1) != 0 ? half : 0.0f;
            int column = Math.round((x - shift - half) / this.cellSize);
            float dx = x - (column * this.cellSize + shift + half);
            float dy = y - (row * this.cellSize * 3 / 4.0f + half);
            if (dx * dx + dy * dy < nearestDistance) {
                nearestDistance = dx * dx + dy * dy;
                nearest = HexPosition.of(column, row);
            }
        }
        return nearest;
    }

    public void renderOverlay(Graphics graphics) {
        if (this.uiInput != null) {
            this.uiInput.drawReplayEffects(graphics);
        }
    }

    public void playSoundFor(UnitRace race, String[] sounds) {
        if (sounds.length > 0) {
            playSound(sounds[Math.max(0, race.ordinal() - 1) % sounds.length]);
        }
    }

    public void playAttackSound(String path) {
        playSound(path);
    }

    public void notifyChat(boolean global, boolean team) {
        if (global) {
            this.newMessageGlobal = true;
        }
        if (team) {
            this.newMessageTeam = true;
        }
    }

    /** What the chat has that the player has not seen: a message in a game of two or of more. */
    public ChatEvent.Type getLastChatMessage() {
        if (!this.newMessageGlobal && !this.newMessageTeam) {
            return ChatEvent.Type.NONE;
        }
        return this.players.length > 2 ? ChatEvent.Type.NEW_MESSAGE_IN_MULTI_PLAYER_GAME_CHAT : ChatEvent.Type.NEW_MESSAGE_IN_1VS1_CHAT;
    }

    /** Runs the task once its delay has passed. */
    public void addDialog(DelayedTask task) {
        this.delayedTasks.add(task);
    }

    /** @param code the game's creation time in seconds (the list's age counts from it, its Info shows its date) */
    public void onNotify(int code) {
        this.pendingSync = true;
        this.age = code * 1000L;
        this.dateCreated = code > 0 ? TextUtil.formatDate(this.age) : null;
    }

    public void closeAllDialogs() {
        SceneManager.closeDialogs();
    }

    /** The Replay button over the replay bar: the game's replay, its last turns while it goes on. */
    public boolean onBackPressed() {
        if (!isOnline()) {
            return false;
        }
        MissionLauncher.createReplayScene(this);
        return true;
    }

    /** The pause menu's Save turn: the turn is saved, and the player told whether it reached the server. */
    public void showStatsDialog(boolean submitted) {
        saveTurn();
        DialogScene.showMessage(1755, submitted ? 1783 : 1757);
    }

    /** Asks the player to confirm the end of the turn. */
    public void showKickDialog() {
        SceneManager.push(new EndTurnConfirmationDialogScene(this));
    }

    /** Ends the turn, after asking the player when confirm is set. */
    public void showEndTurnDialog(boolean confirm) {
        if (confirm) {
            SceneManager.push(new EndTurnConfirmationDialogScene(this));
        } else {
            submitTurn();
        }
    }

    /** Goes back to the game after a replay could not go on. */
    public void showSurrender() {
        this.replayMode = false;
        showGame();
    }

    /** Offers to start a what-if simulation from this game's state, at the price list's price, which the server charges. */
    public void showSimulationStart() {
        ServerCommand prices = new ItemUpdateRequest();
        prices.addListener(success -> SceneManager.show(new StartSimulationDialogScene(this)));
        prices.execute();
    }

    /** Shows the result of the finished game, whatever ended it. */
    public void showGameEndSummary() {
        GamePlayer logged = getLoggedPlayer();
        for (int i = 0; isOnline() && isFinished() && i < this.players.length; i++) {
            if (this.players[i] == logged) {
                // The result screen reads the current player: online it is the logged player's seat.
                this.positionInTurn = (short) i;
            }
        }
        SceneManager.push(new EndGameResultScene(this, ""));
    }

    public void saveGame() {
        if (!this.skipPersist && this.canvas != null) {
            this.canvas.localGamePersister.save(this);
        }
    }
}
