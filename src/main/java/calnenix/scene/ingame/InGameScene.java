/*
 * Runs the in-game screen: it builds the board and its panels, ticks and draws the game each
 * frame, and polls the server for updates to an online game. Each update feeds elapsed time into
 * advanceGameTimer, which calls requestDialog once the wait has passed. requestDialog checks the
 * game and scene state and hands off to showDialogNow, which starts a GameSyncScene command and
 * restarts the wait. That command's result sets the back-off and fast-forward factors that size
 * the next wait. Leaving the screen submits pending moves, records play time under a game category
 * and unloads the game.
 */
package calnenix.scene.ingame;

import action.ReplayController;
import app.ai.Mission;
import app.battle.Category;
import app.battle.InputState;
import app.battle.Game;
import app.battle.GestureHelper;
import app.battle.MissionLauncher;
import app.battle.HexPosition;
import app.input.ClickListener;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.effects.ActionMenuScene;
import app.effects.SnowEffect;
import app.effects.UnitActionPanel;
import app.gamesettings.SubmitMovesRequest;
import app.battle.GameProvider;
import workflow.Refreshable;
import app.animation.BoardRenderer;
import app.animation.GameButtonPanel;
import app.animation.GameChatPanel;
import app.animation.InfoBar;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.replay.SceneView;
import app.session.GameSyncScene;
import app.ui3.UiFactory;
import ui.widget.Widget;

import com.badlogic.gdx.input.GestureDetector;

import game.scene.OverlayScene;
import game.scene.Scene;
import game.scene.SceneManager;

import java.util.concurrent.TimeUnit;

import calnenix.GameView;
import calnenix.CalneNixCanvas;
import calnenix.scene.chat.ChatScene;
import calnenix.scene.dialog.DialogScene;

public class InGameScene extends Scene implements GameProvider, Refreshable {

    private static final long SHORT_DELAY_MS;
    private static final long LONG_DELAY_MS;

    static {
        TimeUnit unit = TimeUnit.SECONDS;
        SHORT_DELAY_MS = unit.toMillis(8L);
        LONG_DELAY_MS = unit.toMillis(60L);
    }

    
    ///////////////////// STATE

    private long pendingElapsedMs;
    /**
     * Multiplier of 500 ms for the wait while auto play or the short poll is on. It doubles after
     * each sync result during auto play, up to 60000 / 500 = 120, and drops back to 1 otherwise.
     */
    private int fastForwardFactor = 1;
    /**
     * Multiplier of the normal waits: a failed sync doubles it and a successful one puts it back
     * to 1, so after two failures outside chat the wait is 60000 * 4 = 240000 ms.
     */
    private int backoffFactor = 1;

    ///////////////////// RESOURCES

    private final Game game;
    private final CalneNixCanvas canvas;
    private final GameView resources;
    private final GestureHelper gestureHelper;

    ///////////////////// SCENE GRAPH

    public final GameButtonPanel boardRenderer;
    /**
     * The board view: it becomes the game's uiInput in onCreate, and it is updated with units and
     * move cells and drawn every frame.
     */
    public final BoardRenderer rootLayer2;
    public final InfoBar autoPlayController;
    public final GameChatPanel inputController;
    /**
     * Built as an ActionMenuScene; requestDialog holds back a sync while it is running.
     */
    public final UnitActionPanel replayController;
    /**
     * Refreshed on key 82, on load and on each layout, drawn over the board, and disposed in
     * onFinish.
     */
    private final SnowEffect hudController;

    public InGameScene(Game game) {
        this.game = game;
        // The canvas comes from the shared UiFactory instance, and the sound resources come from
        // the canvas.
        this.canvas = UiFactory.getInstance2().canvas;
        this.resources = canvas.resources;
        this.gestureHelper = new GestureHelper(this);

        this.boardRenderer = new GameButtonPanel(game);
        this.rootLayer2 = UiFactory.getInstance2().createGameView(game);
        this.autoPlayController = new InfoBar(game);
        this.inputController = new GameChatPanel(game, this);
        this.replayController = new ActionMenuScene(game);
        this.hudController = new SnowEffect(game);
    }

    /**
     * Puts the board, the button panels and the info bar on the scene. The board becomes the
     * game's renderer, which its input, replay and effects draw through.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        game.uiInput = rootLayer2;
        rootLayer2.initialize();
        boardRenderer.show();
        autoPlayController.activate();
        // An online game's players talk in its chat.
        if (game.isOnline()) {
            inputController.openChatPanel();
        }
    }

    /**
     * Adds up elapsed play time and asks for a sync once the total exceeds the current wait.
     * Example: outside chat with backoffFactor 1 the wait is 60000 ms, so at 16 ms a frame the
     * request goes out on the frame that takes the total past 60000. Only showDialogNow clears the
     * total, so while requestDialog turns the request down it is tried again every frame.
     */
    private void advanceGameTimer(int elapsed) {
        // Nothing is polled without a login.
        if (!canvas.isLoggedIn()) {
            return;
        }
        boolean shortPoll = false;

        Game g = this.game;
        // Short poll: a turn time limit of 3 or less, the game being played, and another player in
        // turn.
        if (g.turnTimeLimit <= 3 && g.state == Game.GameState.PLAYING
                && g.getCurrentPlayer() != g.getLoggedPlayer()) {
            shortPoll = true;
        }

        long delay;
        if (isAutoPlayActive() || shortPoll) {
            // Example: fastForwardFactor 4 gives 2000 ms; 128 would give 64000, which is capped at
            // 60000.
            delay = Math.min(fastForwardFactor * 500L, LONG_DELAY_MS);
        } else if (g.inChat) {
            delay = SHORT_DELAY_MS * backoffFactor;
        } else {
            delay = LONG_DELAY_MS * backoffFactor;
        }

        pendingElapsedMs += elapsed;

        if (pendingElapsedMs > delay) {
            requestDialog(new CommandListener() {
                @Override
                public void onResult(boolean success) {
                    // Runs when the sync command reports back, and sets the factors for the next
                    // wait.
                    backoffFactor = success ? 1 : backoffFactor * 2;
                    fastForwardFactor = isAutoPlayActive() ? (int) Math.min(fastForwardFactor * 2L, LONG_DELAY_MS / 500L) : 1;

                    if (backoffFactor == 1) {
                        int debugVal = fastForwardFactor;
                    }
                }
            });
        }
    }

    private boolean isAutoPlayActive() {
        return game.isAutoPlay();
    }

    private void handleInputEvent(Graphics graphics) {
        // No input reaches the game while the app is exiting.
        if (canvas.isExitingApp()) {
            return;
        }
        game.handleInput(graphics);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Deferred to before the next update. The window is sized to the screen and the camera is
        // reset, and a unit is picked only if this scene is still current and nothing is selected,
        // since another scene may have come on top in the meantime.
        SceneManager.addPreUpdateTask(new Runnable() {
            @Override
            public void run() {
                game.window.setBounds(0.0F, 0.0F, SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
                game.resetCamera();
                Scene current = SceneManager.getCurrentSceneStatic();
                if (current == InGameScene.this && !game.hasSelection()) {
                    game.selectNextUnit();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The board takes taps and gestures again when shown back, also after a game screen over it (a what-if, whose
        // start locked this game's input) took them, however that screen was left.
        game.inputLock.setLocked(false);
        // Takes pinch zoom again, then applies the sound setting: the current volume when sound is
        // on, otherwise any playing sound is stopped.
        canvas.addZoomListener(gestureHelper.gestureDetector, gestureHelper.zoomListener);
        if (UiFactory.getInstance2().isSoundEnabled()) {
            resources.setVolume(UiFactory.getInstance2().getVolume());
        } else {
            resources.stopSound();
        }
    }

    @Override
    public void onFinish() {
        // Saves the turn and submits this turn's moves while the game is still loaded; it is
        // unloaded at the end of this method.
        game.saveTurn();
        showPendingDialog();

        // Undo the zoom listener registered in load so repeated entries don't stack
        // registrations.
        GestureDetector listener = gestureHelper.gestureDetector;
        if (listener != null) {
            canvas.removeZoomListener(listener);
        }

        super.onFinish();
        // Time since the scene loaded, in ms. It is cast to int before the division, so 125400 ms
        // records 125 seconds.
        long duration = System.currentTimeMillis() - getLoadTime();

        // One stat per game, under the first category that matches: simulation, campaign (with the
        // mission index, e.g. index 3 gives calnenix_campaign_3), local bot, local, then the
        // online kinds, else a default. An online tournament team match counts as a team
        // tournament whatever its rating.
        Game g = this.game;
        if (g.computeCameraOffset) {
            canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_simulation", (int) duration / 1000, 1);
        } else if (g.isTutorialGame() && g.mission != null) {
            canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_campaign_" + (int) g.mission.index, (int) duration / 1000, 1);
        } else if (g.isTutorialGame()) {
            canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_campaign", (int) duration / 1000, 1);
        } else if (g.isLocalBotGame()) {
            canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_localbot", (int) duration / 1000, 1);
        } else if (g.isLocalGame()) {
            canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_local", (int) duration / 1000, 1);
        } else if (g.isOnline()) {
            if (g.isUnitube) {
                canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_unitube", (int) duration / 1000, 1);
            } else if (g.isCustomMap()) {
                canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_online_spc", (int) duration / 1000, 1);
            } else if (g.isInTournament()) {
                if (g.isTeamMatch()) {
                    canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_team_tournament", (int) duration / 1000, 1);
                } else {
                    canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_solo_tournament", (int) duration / 1000, 1);
                }
            } else if (g.isTeamMatch()) {
                if (g.isRated()) {
                    canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_online_team_rated", (int) duration / 1000, 1);
                } else {
                    canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_online_team_unrated", (int) duration / 1000, 1);
                }
            } else if (g.players.length > 2) {
                canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_online_ffa", (int) duration / 1000, 1);
            } else if (g.isRated()) {
                canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_online_rated", (int) duration / 1000, 1);
            } else {
                canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_online_unrated", (int) duration / 1000, 1);
            }
        } else {
            canvas.spookyAnalyticsJSONObject.addRoundsStat("calnenix_default_game_mode", (int) duration / 1000, 1);
        }

        // Unloading comes after the stat has read the game's mode; the game list is then asked to
        // refresh.
        game.unloadAndClose();
        hudController.dispose();
        canvas.currentGamesScene.requestRefresh();
    }

    @Override
    public void update(int gamePlayMsElapsed) {
        super.update(gamePlayMsElapsed);
        if (canvas.keyIsTyped(82)) {
            hudController.refresh();
        }
        this.hudController.markModifiedIfVisible();
        // Kept in a static field so code without this scene can read the frame time.
        CalneNixCanvas.gamePlayMsElapsed = gamePlayMsElapsed;

        // Key states are updated here only when the scene's own tick is off.
        if (!tickEnabled) {
            canvas.keyUpdateStates();
        }
        if (canvas.isExitingApp()) {
            return;
        }
        Game g = this.game;

        if (g.renderingMode.isActive()) {
            this.advanceGameTimer(gamePlayMsElapsed);
            ReplayController replay = g.playback;
            // A ready playback starts from its last step time. Otherwise a requested replay view
            // is opened once: the flag is cleared first, so the next frame doesn't open another.
            if (replay.ready) {
                g.startReplay(replay.lastStepTime, false);
            } else if (g.replayViewRequested) {
                g.replayViewRequested = false;
                SceneView.SceneViewConfig config = new SceneView.SceneViewConfig();
                config.setGame(g);
                MissionLauncher.createSceneFromConfig(config);
            }
        }

        g.tick();
        rootLayer2.update(g.getUnits(), g.board.moveCells);

        this.gestureHelper.update(gamePlayMsElapsed);
        // A new chat message slides in only after the first tick and while the scene is visible;
        // the input state is then reset to NONE.
        if (!isFirstTick() && g.isChatNotification() && isVisible()) {
            inputController.slideInFor(g.getLastChatMessage());
            g.setInputState(InputState.Kind.NONE);
        }
    }

    @Override
    public boolean acceptsChild(Scene child) {
        // Only dialog scenes can be stacked as children.
        return child instanceof DialogScene;
    }

    @Override
    public void refresh() {
        // Syncs at once unless ServerCommand reports command 22 as active.
        if (!ServerCommand.isActive(22)) {
            showDialog();
        }
    }

    public void showPendingDialog() {
        // Sends this turn's actions only for an online game with at least one action, and only
        // when the logged player has flag 256.
        if (game.isOnline() && game.actionsInTurn.size() > 0 && canvas.loggedPlayer.hasFlag(256L)) {
            new SubmitMovesRequest(game, game.actionsInTurn, SubmitMovesRequest.version2).execute();
        }
    }

    public void showDialog() {
        requestDialog(null);
    }

    /** What a crash report tells of the game on screen. */
    public String getDebugInfo() {
        return "game " + game.gameId + ", turn " + game.turn + ", state " + game.state + ", mode " + game.playMode;
    }

    @Override
    public Game getGame() {
        return game;
    }

    @Override
    public void load() {
        super.load();

        GestureHelper helper = gestureHelper;
        // The zoom listener is registered only when the helper has a detector; onFinish removes
        // it.
        if (helper.gestureDetector != null) {
            canvas.addZoomListener(helper.gestureDetector, helper.zoomListener);
        }

        // With no saved camera state, the board starts at the default zoom.
        if (game.cameraState == null) {
            gestureHelper.resetZoom();
        }

        game.onResume();
        this.hudController.refresh();
        setNetworkStatus(game.isOnline() ? "ONLINE" : "OFFLINE");
        // The back key tries, in order: close the chat, else drop the unit selection, else let the
        // button panel take it. Only when none of these applies is the turn saved and the scene
        // removed.
        setBackKeyHandler(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                if (game.inChat) {
                    inputController.slideOut();
                } else if (game.selectedUnitCoord != HexPosition.NONE) {
                    game.clearSelection();
                } else {
                    if (boardRenderer.handleBackPressed()) {
                        return;
                    }
                    game.saveTurn();
                    remove();
                }
            }
        });

        // Local and practice games drop the mission's base map and owner tag references.
        if (game.isLocalOrPractice()) {
            Mission m = game.mission;
            if (m != null) {
                m.baseMap = null;
                m.ownerTag = null;
            }
        }
    }

    /**
     * Decides whether a sync goes ahead: for a finished game with its chat open, or for a game in
     * rendering mode that isn't waiting on the server and isn't in the opponent's turn. Anything
     * else returns without clearing the wait total.
     */
    public void requestDialog(CommandListener listener) {
        if (!canvas.isLoggedIn()) {
            return;
        }

        Game g = this.game;
        if (g.isFinished() && g.inChat) {
            // Allow proceed
        } else if (g.renderingMode.isActive() && !g.waitingForServer && !g.isOpponentTurn()) {
            // Allow proceed
        } else {
            return;
        }

        // && binds tighter than ||. So the sync runs when a ChatScene is on the stack, or when
        // this scene is on the stack, the action panel isn't running, it isn't the first tick, and
        // playback isn't active outside chat.
        if ((SceneManager.isInStackScene(this) && !replayController.isRunning() && !(g.firstTick || g.playback.mode.isActive() && !g.inChat))
                || SceneManager.isInStack(ChatScene.class)) {
            showDialogNow(listener);
        }
    }

    public void showDialogNow(CommandListener listener) {
        // The wait restarts here even when no command is sent, as happens for a game that isn't
        // online or has id 0.
        pendingElapsedMs = 0;
        Game g = this.game;
        if (g.gameId != 0 && g.playMode == Category.ONLINE) {
            ServerCommand command = new GameSyncScene(g);
            // showDialog passes null, so a sync it starts leaves the factors unchanged.
            if (listener != null) {
                command.addListener(listener);
            }
            command.start();
        }
    }

    @Override
    public void render(Graphics g) {
        // Computed before input and drawing: true when this scene is hidden and an overlay scene
        // is current; together with an open chat it shows the extra layer.
        boolean b = !isVisible() && SceneManager.getCurrentSceneStatic() instanceof OverlayScene;
        handleInputEvent(g);
        // The board goes first, so the snow and the scene's widgets are drawn over it, with its
        // units, bases and cursors, which a scene that shows the game in its background turns off.
        rootLayer2.visible = rootLayer2.showOverlay = true;
        rootLayer2.draw(g);
        hudController.render(g);
        // The clip goes back to the full canvas before the widgets are drawn, whatever the board
        // or snow left.
        g.setClip(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight());
        getExtraLayer().setVisible(b && game.inChat);
        super.render(g);
        // The game's overlay is drawn last, above the widgets.
        game.renderOverlay(g);
    }

    @Override
    public void layoutScene() {
        super.layoutScene();
        // The info bar is refreshed only when the orientation changed; the HUD is refreshed on
        // every layout.
        if (isOrientationChanged()) {
            autoPlayController.refresh();
        }
        hudController.refresh();
    }
}
