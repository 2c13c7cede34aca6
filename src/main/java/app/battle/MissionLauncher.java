package app.battle;

import app.maps.GameMap;
import action.ReplayController;
import action.SavedGames;
import app.ai.BotPlanner;
import app.ai.Mission;
import app.ai.SavedMission;
import app.command.CommandListener;
import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import app.level2.Tile;
import app.levels.CampaignManager;
import app.render.AppInstance;
import app.replay.SceneView;
import app.request2.LoadGameRequest;
import app.ui3.LevelProgress;
import app.ui3.UiFactory;
import calnenix.scene.dialog.DialogScene;

/**
 * Launches new games and missions and restores saved ones.
 */
public class MissionLauncher {

    /**
     * Loads the given game's map and starts a new game from the game's current position.
     * @param game The game to continue from
     */
    public static void restartFromState(final Game game) {
        // The request reloads this game's map so the restarted game starts from fresh map data;
        // the outcome is only known in the listener.
        final LoadGameRequest request = new LoadGameRequest(game.getMap().mapInfo);
        request.setSkipCheck(false);
        request.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                // On failure nothing is changed and the current game stays as it is.
                if (success) {
                    // Input on the old game stays locked until it is shown again, so it cannot change
                    // while its state is copied into the restored game and the simulation is played.
                    game.inputLock.setLocked(true);
                    SavedMission saved = new SavedMission(Category.WHAT_IF);
                    saved.readFrom(request.getGame());
                    saved.teamMatch = game.teamMatch;
                    // The restored game is built with skipPersist set, so restoreGame does not
                    // save it or replace the stored local game.
                    saved.skipPersist = true;
                    for (int i = 0; i < game.players.length; i++) {
                        saved.races[i] = game.players[i].race;
                    }
                    saved.build();
                    Game restored = MissionLauncher.restoreGame(saved);
                    restored.turn = game.turn;
                    restored.flushReplay = false;
                    restored.restarted = true;
                    restored.simulation = restored.computeCameraOffset = true;
                    restored.replayGame = game;
                    restored.startTime = game.startTime;
                    // The turn, timing and general state are taken over from the old game before
                    // units and tiles are replaced below; dirty is cleared afterwards.
                    restored.copyStateFrom(game);
                    restored.dirty = false;
                    // The restored game's own starting units are dropped so that only copies of
                    // the old game's units remain.
                    for (WarUnit warUnit : restored.getUnits().all()) {
                        restored.removeUnit(warUnit);
                    }
                    for (WarUnit oldUnit : game.getUnits().all()) {
                        // Only units that are active or were just deactivated carry over, and
                        // every copy comes back active.
                        if (oldUnit.isActive() || oldUnit.justDeactivated) {
                            WarUnit copy = new WarUnit(oldUnit, true);
                            copy.setActive(true);
                            // Outside a full replay, an enemy unit under something that is not
                            // special-capable has its health reset to 10 instead of keeping its
                            // real value.
                            if (game.playback.mode != ReplayController.ReplayMode.FULL_REPLAY && copy.position().isUnder() && !copy.isSpecialCapable() && !game.isOwnedBy(copy, game.getLoggedPlayer().teamPos)) {
                                copy.health = 10;
                            }
                            restored.addUnit(copy);
                        }
                    }
                    restored.showGame();
                    // A tile keeps its old owner only if the old tile was owned and the old game's
                    // view could see it: in fog-visible range, revealed, or in the owner's
                    // starting base positions. Every other tile becomes unowned (-1).
                    for (Tile tile : restored.actions.tiles) {
                        boolean matched = false;
                        for (Tile otherTile : game.actions.tiles) {
                            if (tile.position.isAt(otherTile) && otherTile.owner != -1 && (game.fog.isSpectatorVisibleAt(otherTile.position) || otherTile.revealed || (game.getMap().basePositions[otherTile.owner] != null && game.getMap().basePositions[otherTile.owner].contains(otherTile.position)))) {
                                tile.owner = otherTile.owner;
                                matched = true;
                            }
                        }
                        if (!matched) {
                            tile.owner = -1;
                        }
                    }
                    for (int slot = 0; slot < restored.players.length; slot++) {
                        // Handicap carries over only for the logged player's slot, or for every
                        // slot in a full replay; all other slots get 0.
                        if (game.playback.mode == ReplayController.ReplayMode.FULL_REPLAY || game.getLoggedPlayer().playerNumber == slot) {
                            restored.players[slot].handicap = game.players[slot].handicap;
                        } else {
                            restored.players[slot].handicap = 0;
                        }
                        GamePlayer newPlayer = restored.players[slot];
                        GamePlayer oldPlayer = game.players[slot];
                        GamePlayer.SlotType oldSeat = oldPlayer.seat;
                        GamePlayer.SlotType closed = GamePlayer.SlotType.CLOSED;
                        // A CLOSED seat stays CLOSED and every other seat becomes OCCUPIED.
                        GamePlayer.SlotType newSeat = oldSeat == closed ? closed : GamePlayer.SlotType.OCCUPIED;
                        newPlayer.seat = newSeat;
                        CommandType.PlayerType playerType = oldPlayer.state;
                        // Players who were out of the game (defeated, surrendered, kicked, timed
                        // out) are playing again in the restarted game.
                        if (playerType == CommandType.PlayerType.DEFEATED || playerType == CommandType.PlayerType.SURRENDERED || playerType == CommandType.PlayerType.KICKED || playerType == CommandType.PlayerType.TIMED_OUT) {
                            newPlayer.state = CommandType.PlayerType.PLAYING;
                        } else {
                            newPlayer.state = playerType;
                        }
                        // Names and counters are copied only for open seats, so closed slots keep
                        // the restored game's defaults.
                        if (newSeat != closed) {
                            newPlayer.player.name = "wh-" + game.players[slot].player.name;
                            restored.playerCounters[slot] = game.playerCounters[slot];
                            restored.counter = game.counter;
                        }
                    }
                }
            }
        });
        // Returns at once; all of the work above happens later in onResult.
        request.execute();
    }

    /**
     * Creates a new Game instance from the given rules, settings, and players.
     */
    public static Game createGame(Category rules, BattleSettings battleSettings, GamePlayer[] players, Game.GameState gameState, boolean flushReplay, Mission mission) {
        // Missions take their game id from the mission's levelId, other rules with a turn limit
        // from the map's local id, and 0 otherwise.
        int turnLimit = rules.isMission() ? (int) mission.levelId : rules.hasTurnLimit() ? battleSettings.mapInfo.localId : 0;
        Game game = new Game(turnLimit, rules);
        game.flushReplay = flushReplay;
        game.state = gameState;
        game.turn = 1;
        // Only mission rules read the mission, so with any other rules mission may be null.
        game.humanSlot = rules.isMission() ? mission.humanIndex : 0;
        game.init();
        game.setPlayers(players);
        game.setSettings(battleSettings);
        game.setMission(mission);
        // Bot planners are attached only after setup, once players and settings are in place.
        game.setup();
        // Every slot except the human one is given a bot planner. Outside missions the human slot
        // is 0.
        int humanSlotIndex = rules.isMission() ? mission.humanIndex : 0;
        if (rules.hasBots()) {
            for (int i = 0; i < players.length; i++) {
                if (i != humanSlotIndex) {
                    GamePlayer player = players[i];
                    player.player.setPlanner(new BotPlanner(game, player));
                }
            }
        }
        return game;
    }

    /**
     * Resumes the saved campaign game or starts a new campaign mission at the given index.
     * @param index The campaign mission index
     * @param difficulty The chosen difficulty level
     * @param resumeExisting Whether to try resuming an existing saved game
     */
    public static Game loadOrStartMission(int index, Mission.Difficulty difficulty, boolean resumeExisting) {
        if (!resumeExisting) {
            // The event is logged only for fresh starts, not when resuming.
            AppInstance.get().getAnalytics().logEvent("campaign_mission_started_" + index);
        }
        Category rules = Category.CAMPAIGN;
        Game savedGame = resumeExisting ? UiFactory.getCanvas().localGamePersister.load(rules) : null;
        // A saved game counts as resumable if tournamentChampionship() is positive or any of its
        // players is active. Otherwise a new mission is started, even when a save exists.
        boolean restored = savedGame != null && savedGame.tournamentChampionship() > 0;
        if (savedGame != null) {
            for (int i = 0; i < savedGame.players.length; i++) {
                CommandType player = savedGame.players[i].player;
                if (player != null && player.isActive()) {
                    restored = true;
                }
            }
        }
        if (savedGame == null || !restored) {
            // The index is stored as a byte, so values above 127 wrap around.
            CampaignManager.missionIndex = (byte) index;
            CampaignManager.setDifficulty(difficulty);
            Mission mission = CampaignManager.createLevelWithDifficulty(index);
            BattleSettings settings = LevelRegistry.restoreMap(mission);
            Game game = MissionLauncher.startMission(rules, mission, settings, true);
            mission.getRunner().attach(game);
            mission.getRunner().start();
            // The new campaign game is saved after its runner has started.
            persistGame(game);
            return game;
        }
        Mission mission = savedGame.mission;
        mission.getRunner().attach(savedGame);
        mission.difficultyLevel = savedGame.difficultyLevel;
        // A resumed game is put back into TAKE_ACTION turn mode and PLAYING state before it is
        // returned.
        savedGame.setTurnMode(BattleSettings.TurnModeValue.TAKE_ACTION);
        savedGame.state = Game.GameState.PLAYING;
        return savedGame;
    }

    /**
     * Creates and starts a game for a mission and persists it.
     */
    public static Game startMission(Category rules, Mission mission, BattleSettings battleSettings, boolean flushReplay) {
        return MissionLauncher.startMission(rules, mission, battleSettings, flushReplay, false);
    }

    /**
     * Creates and starts a game for a mission; the game is persisted unless skipPersist is set.
     */
    public static Game startMission(Category rules, Mission mission, BattleSettings battleSettings, boolean flushReplay, boolean skipPersist) {
        GamePlayer[] players = GamePlayer.createPlayers(rules, battleSettings, mission, UnitRace.PLAYABLE);
        Game.GameState gameState = Game.GameState.PLAYING;
        Game game = MissionLauncher.createGame(rules, battleSettings, players, gameState, flushReplay, mission);
        game.difficultyLevel = mission.difficultyLevel;
        game.skipPersist = skipPersist;
        if (mission.isTeamGame()) {
            // Team missions always use team layout 1. The slot team positions must be set before
            // the turn mode and state below.
            game.teamMatch = 1;
            MissionLauncher.applyStartingValues(game);
        }
        game.setTurnMode(BattleSettings.TurnModeValue.TAKE_ACTION);
        // The game state is assigned again after setTurnMode.
        game.state = gameState;
        // The level counts as played as soon as the game is created, whether or not it is
        // persisted.
        LevelProgress.load().recordLevelPlayed(mission.levelId, mission.difficultyLevel);
        if (!game.skipPersist) {
            MissionLauncher.persistGame(game);
        }
        return game;
    }

    /**
     * Starts a copy of the given mission with the given difficulty and battle settings.
     */
    public static void startSelectedMission(Mission.Difficulty difficulty, BattleSettings battleSettings, Mission mission, boolean flushReplay) {
        // The passed mission is copied, so resetting it and changing its difficulty do not alter
        // the caller's mission.
        Mission copy = mission.copy(true);
        copy.reset();
        copy.difficultyLevel = difficulty;
        copy.prepare();
        GameMap map = new GameMap();
        map.loadSettings(battleSettings);
        copy.setMapInfo(map);
        Game game = MissionLauncher.startMission(Category.MISSION, copy, battleSettings, copy.rules.flushReplay, flushReplay);
        // The runner is attached and started only after startMission has created and possibly
        // persisted the game.
        copy.getRunner().attach(game);
        copy.getRunner().start();
        game.showGame();
    }

    /**
     * Reads the mission from the battle settings and starts it.
     */
    public static boolean tryLoadMission(Mission.Difficulty difficulty, BattleSettings battleSettings) {
        // Only NumberFormatException is handled here; any other exception from parsing or starting
        // goes to the caller.
        try {
            Mission mission = battleSettings.getMission();
            // A null mission returns false without showing a message.
            if (mission != null) {
                MissionLauncher.startSelectedMission(difficulty, battleSettings, mission, false);
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            DialogScene.showMessage("Mission read error");
        }
        return false;
    }

    /**
     * Assigns team position values to each player based on their slot index.
     */
    public static void applyStartingValues(Game game) {
        for (int i = 0; i < game.players.length; i++) {
            // With teamMatch 1, slots 0..7 get positions 1,2,2,1,2,1,1,2. With teamMatch 2 or 0,
            // every slot keeps its own index.
            game.players[i].teamPos = (byte) Team.mapPriority(i, game.teamMatch);
        }
        MissionLauncher.fillTeams(game);
    }

    /** Each side is a team of its seats' players, which the player list and the labels show. */
    public static void fillTeams(Game game) {
        game.initPlayers = new Team[game.getTeamCount()];
        for (int t = 0; t < game.initPlayers.length; t++) {
            Team team = game.initPlayers[t] = new Team();
            team.player.name = String.valueOf(t + 1);
            java.util.List<GamePlayer> side = game.getTeamMembers(t + 1);
            team.resize(side.size());
            for (int m = 0; m < side.size(); m++) {
                team.members[m].player = side.get(m).player;
                team.members[m].race = side.get(m).race;
                team.members[m].seat = Team.Seat.CONFIRMED;
            }
        }
    }

    /**
     * Reconstructs a Game instance from a SavedMission record.
     */
    public static Game restoreGame(SavedMission sm) {
        Category rules = sm.rules;
        int playerCount = sm.races.length;
        GamePlayer[] players = new GamePlayer[playerCount];
        for (int i = 0; i < playerCount; i++) {
            // Every slot after the first is created with the flag set, and all slots start with
            // the settings' startCredits.
            players[i] = GamePlayer.createPlayer(rules, i, sm.teamMatch, sm.races[i], sm.settings.timeLimit, i > 0, playerCount);
        }
        // No mission is passed, so this only works for rules whose isMission() is false.
        Game game = MissionLauncher.createGame(rules, sm.settings, players, Game.GameState.PLAYING, sm.flushReplay, null);
        game.difficultyLevel = sm.difficulty;
        // A game played from the map editor.
        game.localMode = sm.localPlay;
        if (sm.teamMatch > 0) {
            game.teamMatch = sm.teamMatch;
            MissionLauncher.applyStartingValues(game);
        }
        game.skipPersist = sm.skipPersist;
        // The game is saved before the team-match unit effects are applied.
        if (!game.skipPersist) {
            MissionLauncher.persistGame(game);
        }
        if (game.isTeamMatch()) {
            game.applyUnitEffects();
        }
        return game;
    }

    private static void persistGame(Game game) {
        // Any existing stored entry is deleted before the new save is written.
        SavedGames.deleteGame(game);
        UiFactory.getCanvas().localGamePersister.save(game);
    }

    /**
     * Creates a SceneView configured from a SceneViewConfig.
     */
    public static SceneView createSceneFromConfig(SceneView.SceneViewConfig config) {
        SceneView scene = new SceneView(config);
        // The mode from the config is applied before the scene is shown.
        scene.setMode(config.mode);
        scene.show();
        return scene;
    }

    /**
     * Creates a SceneView showing a Game.
     */
    public static SceneView createSceneFromGame(Game game) {
        SceneView.SceneViewConfig config = new SceneView.SceneViewConfig();
        config.gameId = game.id;
        config.focus = game.view.focus;
        config.game = game;
        config.viewState = game.viewState;
        return createSceneFromConfig(config);
    }

    /**
     * Creates a replay SceneView from a Game.
     */
    public static SceneView createReplayScene(Game game) {
        SceneView.SceneViewConfig config = new SceneView.SceneViewConfig();
        config.gameId = game.id;
        // Replay scenes take no focus or view state from the game.
        config.replay = true;
        config.game = game;
        return createSceneFromConfig(config);
    }
}
