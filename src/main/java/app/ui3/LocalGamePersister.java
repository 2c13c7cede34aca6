/*
 * Saves and restores local games in storage slots chosen by each game's Category. saveGame turns
 * the Game into bytes through the inner GameStateSerializer and writes them to the category's
 * slot. loadGame reads the slot back, rebuilds a Game in readFields, and lets readGame reconcile
 * it with SavedGames. Peeking (hasGame, peekGame) passes peek=true, which skips the deletions that
 * loading for use performs. The byte layout written by writeFields must be read field for field by
 * readFields, which branches on the stored version number and checks a closing marker.
 */
package app.ui3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ai.BotPlanner;
import app.ai.Mission;
import app.ai.PlayerState;
import app.battle.CellListPool;
import app.battle.Category;
import app.battle.CommandType;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.battle.MissionLauncher;
import app.battle.UnitRace;
import app.battle.UnitRegistry;
import app.battle.WarUnit;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.levels.CampaignManager;
import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import app.level2.MapInfo;
import app.level2.Tile;
import app.render.AppInstance;
import app.storage.SaveStorage;
import action.SavedGames;
import game.rule.TriggerManager;
import game.scene.SceneManager;
import calnenix.CalneNixCanvas;

public class LocalGamePersister {
    /**
     * Supplies the localized texts used for player names; storage is taken once from the running
     * AppInstance.
     */
    private final CalneNixCanvas canvas;
    private final SaveStorage storage;

    public LocalGamePersister(CalneNixCanvas canvas) {
        this.canvas = canvas;
        this.storage = AppInstance.get().getStorage();
    }

    /**
     * Looks up a localized string by index on the canvas; initPlayer uses 246 for human seats and
     * 247 for bot seats.
     */
    private String text(int index) { return this.canvas.getText(index); }

    /**
     * Shared by every load and peek path; returns null when there is no slot, no readable data or
     * no usable game.
     */
    private Game loadGame(Category playMode, boolean peek) {
        int slotIndex = playMode.getSlot();
        Game game = null;
        // A slot of -1 means the category keeps no save, so nothing is read and null is returned.
        if (slotIndex != -1) {
            try {
                byte[] data = this.getStorage().read(slotIndex);
                ByteArrayReader reader = new ByteArrayReader(data);
                // Any Throwable from reading or parsing, including the RuntimeExceptions thrown by
                // readFields' version checks, leaves game null, so a bad save looks like no save.
                game = this.readGame(reader, peek);
            } catch (Throwable e) {
                // an unreadable save counts as no game
            }
        }
        if (SceneManager.debugMode) {
            String text = "LocalGamePersister slot:" + slotIndex + ", LOAD game:" + (game != null ? game.playMode + ", round:" + game.round + ", position:" + game.positionInTurn : "null");
            System.err.println(text);
        }
        return game;
    }

    /**
     * An empty record gives null. A game at turn position 0, or with play mode NONE, is restored
     * through SavedGames, and its turn mode is reset to TAKE_ACTION. Any other game has its
     * SavedGames entry deleted, unless peeking, but is still returned.
     */
    private Game readGame(ByteArrayReader rs, boolean peek) {
        Game game = null;
        if (rs.isEmpty())
            return game;
        // readFields fills savedGame.game, or leaves it null when the stored map name is empty.
        GameStateSerializer savedGame = new GameStateSerializer();
        savedGame.readFields(rs);
        game = savedGame.game;
        if (game != null) {
            if (game.positionInTurn == 0 || game.playMode == Category.NONE) {
                SavedGames.loadGame(game);
                game.cancelActions(peek);
                // This deletion of the SavedGames entry happens even when peeking, and the flag is
                // cleared so it happens once.
                if (game.getScale) {
                    game.getScale = false;
                    SavedGames.deleteGame(game);
                }
                game.endTurnTime = 0;
                game.setTurnMode(BattleSettings.TurnModeValue.TAKE_ACTION);
            } else if (!peek) {
                SavedGames.deleteGame(game);
            }
        }
        return game;
    }

    /**
     * peek=true makes this a no-op, which lets callers pass a peek flag straight through.
     */
    public void deleteGame(Category game, boolean peek) {
        if (peek) {
            return;
        }
        int playMode = game.getSlot();
        if (playMode != -1) {
            if (SceneManager.debugMode) {
                String ex = "LocalGamePersister slot:" + playMode + ", DELETE";
                System.err.println(ex);
            }
            this.getStorage().delete(playMode);
        }
        // The same int is reused for the backup slot, which is deleted independently of the main
        // slot.
        playMode = game.getBackupSlot();
        if (playMode != -1) {
            this.getStorage().delete(playMode);
        }
    }

    public SaveStorage getStorage() {
        return this.storage;
    }

    /**
     * Performs a full peek load, including map setup, just to test whether the slot parses into a
     * game.
     */
    public boolean hasGame(Category playMode) {
        Game game = this.loadGame(playMode, true);
        return game != null;
    }

    /**
     * The for-use path lets readGame delete the SavedGames entry of a game past turn position 0;
     * the peek path leaves it in place.
     */
    public Game loadGameForUse(Category playMode) { return this.loadGame(playMode, false); }
    public Game peekGame(Category playMode) { return this.loadGame(playMode, true); }

    /** Same as loadGameForUse. */
    public Game loadGame(Category playMode) { return this.loadGameForUse(playMode); }
    /** Same as loadGameForUse. */
    public Game load(Category playMode) { return this.loadGameForUse(playMode); }
    /** Same as peekGame: the saved game, left in its slot. */
    public Game getSavedGame(Category playMode) { return this.peekGame(playMode); }
    /** Same as hasGame. */
    public boolean hasSavedGame(Category playMode) { return this.hasGame(playMode); }
    /** Same as saveGame. */
    public void save(Game game) { this.saveGame(game); }

    /**
     * Keeps a user map's settings in storage under its map path, where a saved game on that map
     * reads them back. Built-in maps come from the level list and are not written.
     */
    public void save(BattleSettings map, BattleSettings settings) {
        String path = map.getMapPath();
        if (path != null) {
            this.getStorage().write(path, settings.serialize());
        }
    }

    public void saveGame(Game game) {
        // A suppressed game is neither written nor deleted.
        if (game.suppressSave) {
            return;
        }
        // saveGameForced gets past this check by setting the flag only for the duration of the
        // call.
        if (!game.resourcesLoaded) {
            return;
        }
        if (game.isFinished()) {
            // suppressSave is known to be false at this point, so deleteGame really deletes both
            // slots rather than acting as a peek.
            this.deleteGame(game.playMode, game.suppressSave);
            return;
        }
        Category playMode = game.playMode;
        int playSlot = playMode.getSlot();
        if (playSlot != -1) {
            if (SceneManager.debugMode) {
                String s = "LocalGamePersister slot:" + playSlot + ", SAVE game:" + playMode + ", round:" + game.round + ", position:" + game.positionInTurn;
                System.err.println(s);
            }
            GameStateSerializer savedGame = new GameStateSerializer(game);
            this.getStorage().write(playSlot, savedGame.serialize());
        }
    }

    /**
     * Writes the game being played into its slot when it is of the given kind, so that a game
     * started next does not lose it; forced, even before its resources are loaded.
     */
    public void persist(Category playMode, boolean forced) {
        Game game = Game.current;
        // Only a current game of exactly this category is written; any other game, or none, leaves
        // storage untouched.
        if (game != null && game.playMode == playMode) {
            if (forced) {
                this.saveGameForced(game);
            } else {
                this.saveGame(game);
            }
        }
    }

    public void saveGameForced(Game game) {
        // The previous flag value is put back afterwards, so only this save sees the resources as
        // loaded.
        boolean tmp = game.resourcesLoaded;
        game.resourcesLoaded = true;
        this.saveGame(game);
        game.resourcesLoaded = tmp;
    }

    /**
     * Holds both directions of the save format. The no-argument constructor is used before
     * readFields, which builds and sets game. The Game constructor is used for saving, where
     * writeFields reads from game. The two methods must stay in step field for field.
     */
    class GameStateSerializer extends BinarySerializer {
        public GameStateSerializer() {
        }
        /**
         * Read from the header before readPlayers sizes its array; writeFields sets it from the
         * game's player count.
         */
        private int playerCount;

        /**
         * Field order is race code, team position (version 11 and later), handicap, then the flag
         * read into finished (version 9 and later); writePlayer always writes all four.
         */
        private GamePlayer readPlayer(ByteArrayReader rs, int slot, int version) {
            GamePlayer player = new GamePlayer(slot);
            player.race = UnitRace.fromCode(rs.readByte());
            if (version >= 11)
                player.teamPos = rs.readByte();
            player.handicap = rs.readInt();
            if (version >= 9)
                player.finished = rs.readBoolean();
            return player;
        }

        /**
         * Reads column, row, an ignored type byte and the owner, matching writeTile. It sets the
         * owner on the existing map tile, so the game's map must already be set by
         * setBattleSettings.
         */
        private Tile readTile(ByteArrayReader rs) {
            int column = rs.readInt();
            int row = rs.readInt();
            rs.readByte();
            short city = rs.readShort();
            Tile cell = this.game.map.tileAt(column, row);
            cell.owner = city;
            return cell;
        }

        private Mission readMission(ByteArrayReader rs) {
            // Rebuilds the mission from CampaignManager.missionIndex, which readFields sets from
            // the save for tutorial games, and then restores its state from the stream.
            Mission tutorial = CampaignManager.createLevelWithDifficulty(CampaignManager.missionIndex);
            tutorial.readFrom(rs, true);
            return tutorial;
        }

        private void readPlayerStats(ByteArrayReader rs) {
            // One stats record per player, in the order of game.players, as writePlayerStats wrote
            // them.
            GamePlayer[] allPlayers = this.game.players;
            for (GamePlayer p : allPlayers) {
                p.stats.readFields(rs);
            }
        }

        private GamePlayer[] readPlayers(ByteArrayReader rs, int version) {
            int playerCount2 = this.playerCount;
            GamePlayer[] players = new GamePlayer[playerCount2];
            for (int i = 0; i < playerCount2; ++i) {
                GamePlayer player = this.readPlayer(rs, i, version);
                players[i] = player;
            }
            return players;
        }

        /**
         * Each local takes the value written in the same position by writeUnit, so uvFrozen fills
         * uvRecharging, isWounded fills plagueInfected and portPos fills remainingActions.
         */
        private WarUnit readUnit(ByteArrayReader rs) {
            short type = rs.readShort();
            short team = rs.readShort();
            short health = rs.readShort();
            byte teleportCooldown = rs.readByte();
            byte teleportRecharging = rs.readByte();
            byte empRecharging = rs.readByte();
            byte empAffected = rs.readByte();
            byte uvFrozen = rs.readByte();
            boolean isWounded = rs.readBoolean();
            byte occupationStrength = rs.readByte();
            byte portPos = rs.readByte();
            short xp = rs.readShort();
            HexPosition cityPos = this.readPosition(rs);
            WarUnit unit = new WarUnit(this.game, type, team, cityPos);
            unit.setHealth(health);
            unit.teleportCooldown = teleportCooldown;
            unit.teleportRecharging = teleportRecharging;
            unit.empRecharging = empRecharging;
            unit.empAffected = empAffected;
            unit.uvRecharging = uvFrozen;
            unit.plagueInfected = isWounded;
            unit.applyCapturingCountdown(this.game, occupationStrength);
            unit.remainingActions = portPos;
            unit.setVeterancyPoints(xp);
            return unit;
        }

        private void readUnits(ByteArrayReader rs) {
            // Parses every unit before touching the registry, so the registry is cleared and
            // refilled only once the whole list has been read.
            int n = rs.readInt();
            List<WarUnit> units = new ArrayList<WarUnit>();
            for (int i = 0; i < n; ++i) {
                units.add(this.readUnit(rs));
            }
            UnitRegistry reg = this.game.getUnits();
            reg.clear();
            for (WarUnit entity : units) {
                reg.addUnit(entity);
            }
        }

        private void writeTiles(ByteArrayWriter ws) {
            // Writes the tiles in game.actions.tiles, count first, which readCityOwners reads back
            // as city ownership.
            ArrayList<Tile> list = this.game.actions.tiles;
            ws.writeInt(list.size());
            for (Tile tile : list) {
                this.writeTile(ws, tile);
            }
        }

        private void writePosition(ByteArrayWriter ws, HexPosition position) {
            // A null position is stored as column -1, row -1 and flag false; readPosition turns it
            // back through HexPosition.ofFlagged.
            ws.writeInt(position == null ? -1 : position.column);
            ws.writeInt(position == null ? -1 : position.row);
            ws.writeBoolean(position != null && position.under);
        }

        private void writeCityPosition(ByteArrayWriter ws, WarUnit city) {
            // Writes the unit's own position, or the null marker when the unit is null.
            HexPosition position = city == null ? null : city.position;
            this.writePosition(ws, position);
        }

        private void writePlayer(ByteArrayWriter ws, GamePlayer player) {
            // The race is stored as its ordinal in one byte and read back through
            // UnitRace.fromCode.
            ws.writeByte((byte) player.race.ordinal());
            ws.writeByte(player.teamPos);
            ws.writeInt(player.handicap);
            // Read back as the flag that makes the seat a bot.
            ws.writeBoolean(player.player.isComputer());
        }

        private void writeTile(ByteArrayWriter ws, Tile cell) {
            ws.writeInt(cell.position.column);
            ws.writeInt(cell.position.row);
            // The type id is written but skipped by readTile, which keeps the map's own tile type.
            ws.writeByte(cell.type.typeId);
            ws.writeShort(cell.owner);
        }

        private void writeMission(ByteArrayWriter ws, Mission settings) {
            settings.writeTo(ws, true);
        }

        private void writePlayerStats(ByteArrayWriter ws) {
            GamePlayer[] allPlayers = this.game.players;
            for (GamePlayer p : allPlayers) {
                p.stats.writeFields(ws);
            }
        }

        private void writePlayers(ByteArrayWriter ws) {
            GamePlayer[] players = this.game.players;
            for (GamePlayer player : players) {
                this.writePlayer(ws, player);
            }
        }

        private void writeUnit(ByteArrayWriter ws, WarUnit unit) {
            ws.writeShort(unit.type.id);
            ws.writeShort(unit.owner);
            ws.writeShort((short) unit.getHealth());
            ws.writeByte(unit.teleportCooldown);
            ws.writeByte(unit.teleportRecharging);
            ws.writeByte(unit.empRecharging);
            ws.writeByte(unit.empAffected);
            ws.writeByte(unit.uvRecharging);
            ws.writeBoolean(unit.plagueInfected);
            ws.writeByte(unit.getCapturingCountdown());
            ws.writeByte(unit.remainingActions);
            ws.writeShort(unit.getVeterancyPoints());
            this.writeCityPosition(ws, unit);
        }

        private void writeUnits(ByteArrayWriter ws) {
            // Count first, then the units in pool order, each one cast to WarUnit.
            CellListPool units = this.game.getUnits();
            ws.writeInt(units.size());
            for (int i = 0; i < units.size(); ++i) {
                WarUnit entity = (WarUnit) units.get(i);
                this.writeUnit(ws, entity);
            }
        }

        /**
         * The game being saved, or the game built by readFields, which is null when the save named
         * no map.
         */
        public Game game;

        /**
         * Removes duplicates through a HashSet, so the order is unspecified; for example, races A,
         * B, A give an array of two.
         */
        private UnitRace[] collectRaces(GamePlayer[] players) {
            Set<UnitRace> races = new HashSet();
            for (GamePlayer player : players) {
                races.add(player.race);
            }
            return races.toArray(new UnitRace[races.size()]);
        }

        private void initPlayer(GamePlayer player) {
            player.player = new CommandType();
            // Seat numbers start at 1, so playerNumber 0 is shown as the human name text followed
            // by " 1".
            player.player.number = player.playerNumber + 1;
            player.state = CommandType.PlayerType.DEFAULT;
            player.invited = false;
            String name = LocalGamePersister.this.text(246);
            Category playMode = this.game.playMode;
            // A seat whose saved flag is false, or any seat in NONE mode, becomes a numbered
            // human. A flagged seat becomes a bot only in a local mode; in any other mode it
            // throws, which aborts the load.
            if (playMode == Category.NONE || !player.finished) {
                player.player.name = name + " " + player.player.number;
            } else if (playMode.isLocal()) {
                player.player.name = LocalGamePersister.this.text(247);
                player.player.setBot(new BotPlanner(this.game, player));
            } else {
                throw new RuntimeException("Invalid local playMode:" + this.game.playMode + " with " + player);
            }
            player.player.displayName = player.player.name;
        }

        private void readCityOwners(ByteArrayReader rs) {
            // Collects the owners by position first, so a position listed twice keeps the last
            // owner read. The second pass then writes each owner onto the tile looked up by
            // tileOf.
            int length = rs.readInt();
            HashMap<HexPosition, Short> cityToOwner = new HashMap<HexPosition, Short>();
            for (int i = 0; i < length; ++i) {
                Tile tile = this.readTile(rs);
                cityToOwner.put(tile.position, tile.owner);
            }
            for (HexPosition cell : cityToOwner.keySet()) {
                Tile tile = this.game.map.tileOf(cell);
                tile.owner = cityToOwner.get(cell);
            }
        }

        /**
         * Reads what writePosition wrote: column, row and the flag passed to ofFlagged.
         */
        private HexPosition readPosition(ByteArrayReader rs) {
            int column = rs.readInt();
            int row = rs.readInt();
            boolean shoreUnit = rs.readBoolean();
            return HexPosition.ofFlagged(column, row, shoreUnit);
        }

        @Override
        public void readFields(ByteArrayReader rs) {
            // The header is read in writeFields' order: mode code, replay flag, remaining-actions
            // flag, turn position, version, counter, team match, player count, round and map name.
            int modeCode = rs.readByte();
            // The writer uses 3 for a tutorial, 4 for a custom map and 0 for anything else.
            boolean isTutorial = modeCode == 3;
            boolean isCustomMap = modeCode == 4;
            boolean reloadable = rs.readBoolean();
            boolean lastActions = rs.readBoolean();
            // A custom map is always CUSTOM and a tutorial always CAMPAIGN. Otherwise a save written
            // with no remaining actions reloads as NONE.
            Category playMode = isCustomMap ? Category.CUSTOM : (isTutorial ? Category.CAMPAIGN : (!lastActions ? Category.NONE : Category.SKIRMISH));
            short state = rs.readShort();
            short version = rs.readShort();
            // Tutorial saves older than version 10 are rejected; loadGame treats the exception as
            // no game.
            if (isTutorial && version < 10) {
                this.game = null;
                throw new RuntimeException();
            }
            int cameraCount = rs.readInt();
            // Saves before version 11 carry no team-match byte, and those games load with team
            // match 0.
            byte teamMatch = version >= 11 ? rs.readByte() : (byte) 0;
            this.playerCount = rs.readInt();
            short round = rs.readShort();
            // Versions below 6 are rejected only after round is read, since the check sits after
            // these fields.
            if (version < 6) {
                throw new RuntimeException();
            }
            String mapFile = rs.readString();
            // An empty map name ends reading with a null game, which readGame passes on as no
            // game.
            if (mapFile.equals("")) {
                this.game = null;
                return;
            }
            Mission tutorial = null;
            // For a tutorial, the stored level is kept in CampaignManager.missionIndex so that
            // readMission later rebuilds the same level. A custom map gets a blank mission with a
            // briefing and its map path as the id.
            if (isTutorial) {
                byte campaignLevel = rs.readByte();
                CampaignManager.missionIndex = campaignLevel;
                tutorial = CampaignManager.createLevelWithDifficulty(campaignLevel);
            } else if (isCustomMap) {
                tutorial = new Mission();
                tutorial.hasBriefing = true;
                tutorial.mapId = mapFile;
            }
            GamePlayer[] players = this.readPlayers(rs, version);
            // A game of the bots' or a friend's slot saved with no bot seat is a hot-seat game.
            if (playMode == Category.NONE) {
                playMode = Category.HOT_SEAT;
            }
            // A regular save written with no remaining actions therefore loads as HOT_SEAT; for
            // example, mode code 0 with the flag false gives NONE and then HOT_SEAT.
            this.game = new Game(0, playMode);
            this.game.counter = cameraCount;
            this.game.buildReplayInfo = reloadable;
            this.game.teamMatch = teamMatch;
            this.game.positionInTurn = state;
            this.game.state = Game.GameState.PLAYING;
            this.game.round = round;
            this.game.initViewports();
            this.game.setRaces(this.collectRaces(players));
            this.game.setPlayers(players);
            // With a mission, each seat takes its team position from the mission player at the
            // same index, replacing the saved value. Seats beyond the mission's player array keep
            // the saved position; for example, a two-player mission with three seats leaves the
            // third seat unchanged.
            int localIndex = (short) 0;
            for (GamePlayer player : players) {
                this.initPlayer(player);
                if (tutorial != null) {
                    PlayerState[] playerInfos = tutorial.players;
                    if (playerInfos.length > localIndex) {
                        PlayerState lpd = playerInfos[localIndex];
                        player.teamPos = lpd.slot;
                    }
                }
                ++localIndex;
            }
            // Teams are filled only after every seat has its final team position.
            if (teamMatch > 0) {
                MissionLauncher.fillTeams(this.game);
            }
            // A custom map reads the settings that save(map, settings) stored under its path, a
            // tutorial restores its map from the mission, and any other game loads its map by
            // name.
            BattleSettings setup;
            if (isTutorial) {
                setup = LevelRegistry.restoreMap(tutorial);
            } else if (isCustomMap) {
                byte[] data = AppInstance.get().getStorage().read(mapFile);
                setup = new BattleSettings(new MapInfo());
                setup.deserialize(data);
            } else {
                setup = LevelRegistry.loadLevelOrMap(mapFile);
            }
            // Must come before the tile and unit sections, which look up tiles on this map and
            // build units against this game.
            this.game.setBattleSettings(setup);
            this.readCityOwners(rs);
            this.readUnits(rs);
            // The stats are reset after the units are added. Regular games then overwrite them
            // from the save, while mission games keep the reset values.
            for (GamePlayer player : this.game.players) {
                player.stats.resetStats();
            }
            int difficultyLevel = rs.readByte();
            // Both bytes are Difficulty ordinals; an out-of-range byte throws, and loadGame turns
            // that into no game.
            this.game.difficultyLevel = Mission.Difficulty.values()[difficultyLevel];
            int reducedDifficultyLevel = rs.readByte();
            this.game.difficultyLevelNotReduced = Mission.Difficulty.values()[reducedDifficultyLevel];
            Mission settings = null;
            if (!isTutorial && !isCustomMap) {
                this.readPlayerStats(rs);
            } else if (version < 13 || rs.readBoolean()) {
                if (version < 10) {
                    throw new RuntimeException();
                }
                settings = this.readMission(rs);
                this.game.setSettings(settings);
                CampaignManager.setDifficulty(this.game.difficultyLevel);
                TriggerManager missionStates = this.game.mission.getMissionState();
                missionStates.setGame(this.game);
                missionStates.applyAllActions();
                this.game.mission.loadBaseMap();
                settings.difficultyLevel = this.game.difficultyLevel;
                this.game.mission.publishChapter();
            }
            // Checks the closing marker that writeFields writes last, so a record that ended early
            // or drifted is not taken as a game.
            this.expectInt(rs, -2073980332);
        }

        @Override
        public void writeFields(ByteArrayWriter ws) {
            Game g = this.game;
            this.playerCount = g.players.length;
            // The mode code drives readFields: 3 restores a tutorial, 4 a custom map, and 0 goes
            // through the remaining-actions flag.
            byte modeCode = (byte) (g.isTutorialGame() ? 3 : (g.isCustomMap() ? 4 : 0));
            // Read back as lastActions, where false turns a regular game into HOT_SEAT on load.
            boolean actionsOrMissile = g.countRemainingActions() > 0;
            boolean replayInfo = g.isReplayable();
            ws.writeByte(modeCode);
            ws.writeBoolean(replayInfo);
            ws.writeBoolean(actionsOrMissile);
            ws.writeShort(g.positionInTurn);
            // readFields branches on this number, so any change to the layout needs a new version
            // and matching read branches.
            short version = (short) 13;
            ws.writeShort(version);
            ws.writeInt(g.counter);
            ws.writeByte((byte) g.teamMatch);
            ws.writeInt(g.players.length);
            ws.writeShort((short) g.round);
            // Custom maps are named by the storage path of their settings, other maps by their
            // file name, matching how readFields finds them.
            String mapId = g.isCustomMap() ? g.getMap().getMapPath() : g.getMap().mapInfo.fileName;
            ws.writeUTF(mapId);
            // Written only for tutorials, just as readFields reads the level byte only when the
            // mode code is 3.
            if (g.isTutorialGame()) {
                ws.writeByte(CampaignManager.missionIndex);
            }
            // These sections are read back in this order by readPlayers, readCityOwners and
            // readUnits.
            this.writePlayers(ws);
            this.writeTiles(ws);
            this.writeUnits(ws);
            ws.writeByte((byte) g.difficultyLevel.ordinal());
            ws.writeByte((byte) g.difficultyLevelNotReduced.ordinal());
            // Mirrors readFields: a mission or custom map game keeps its mission, after a flag of
            // whether it has one, any other its players' stats.
            if (g.isTutorialGame() || g.isCustomMap()) {
                ws.writeBoolean(g.mission != null);
                if (g.mission != null) {
                    this.writeMission(ws, g.mission);
                }
            } else {
                this.writePlayerStats(ws);
            }
            // Must equal the value readFields checks at the end.
            ws.writeInt(-2073980332);
        }

        public GameStateSerializer(Game game) {
            this.game = game;
        }
    }

}
