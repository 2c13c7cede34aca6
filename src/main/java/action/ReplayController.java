/*
 * Drives playback of a recorded list of actions on the game board. actionIndex marks the next
 * action, and each step (stepOnce) closes the previous action in advance and then starts the next
 * one in replayAction; their animators sit per cell in the effects pool and are ticked by tick.
 * The mode sets the direction: FULL_REPLAY replays a finished game from a reloaded map and records
 * per-round scores, BACKWARD reverts every action, and FORWARD plays newly queued ones. Jumps and
 * fast-forwards run inside runSilently with sound and vibration off, finishing effects with the
 * largest tick after each step, while update drives timed playback one step per call.
 */
package action;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import app.battle.CellListPool;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.battle.PlaybackSpeed;
import app.battle.WarUnit;
import app.diagnostics.ObjectPool;
import app.level2.BattleSettings;
import app.sound.StatDisplayEffect;
import app.ui3.UiFactory;
import game.scene.SceneManager;
import calnenix.GameView;
import calnenix.CalneNixCanvas;
import calnenix.game.ui.ReplayNavigator;
import calnenix.game.ui.Toast;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.games.ReplayGamesScene;

public class ReplayController {
    /**
     * Used as a step's condition, it always reports false, so replayAction starts the action with
     * the action's own canAutoExecute as the only flag; used as a loop condition in runUntil, it
     * would end the loop at once.
     */
    public static final StopCondition NEVER_STOP = new StopCondition() {
        @Override
        public boolean shouldStop() {
            return false;
        }
    };

    public static float maxSpeed = 2.0f;

    /**
     * Of these, update reads only paused; start clears paused and ready, and togglePause and
     * updatePauseState set paused.
     */
    public boolean paused, stepping, ready, skipping;

    public long lastTickTime;

    /**
     * True while runSilently runs its work. runUntil clears it for the step that reaches its
     * target, stepOnce shows pending chat messages only while it is false, and isAnimatedType
     * returns false while it is set.
     */
    public boolean suspended;

    /**
     * Set by runSilently for its duration and then restored to its earlier value, so nested calls
     * keep the outer value; centerCursorOnAction does nothing while the game's playback has it
     * set.
     */
    public boolean running;

    /**
     * With OFF, hasMoreSteps, isFinished and update ignore the action list, and isAutoConfirmed
     * only follows the settings.
     */
    public ReplayMode mode = ReplayMode.OFF;

    public float speed = 1.0f;

    public boolean enabled;

    /**
     * Set when an action could not be started; exitReplay then removes the game scene instead of
     * returning through the workflow.
     */
    private boolean failed;

    /**
     * actionIndex is the index of the next action to play, from 0 to actions.size(). turnIndex
     * counts the actions that needed no execution since the last change of player in turn, and
     * advance resets it to 0 at each such change.
     */
    private int turnIndex, actionIndex;

    private GamePlayer currentPlayer;

    private final Game game;

    private final CalneNixCanvas canvas;

    private final GameView resources;

    /**
     * Running animators, stored by hex cell; an action whose animator is here keeps it as
     * pendingTask until removeEffect.
     */
    private final CellListPool<ActionAnimator> effects;

    private ArrayList<Action> actions = new ArrayList<Action>();

    /**
     * One row per round, at index round - 1, with one score per seat; recordScores fills it and
     * restartReplay empties it.
     */
    public ArrayList<ArrayList<Integer>> scoresPerRound = new ArrayList<ArrayList<Integer>>();

    /** The same list as scoresPerRound. */
    public final ArrayList<ArrayList<Integer>> scores = scoresPerRound;

    /** Whether playback has been started and not stopped. */
    public boolean active;

    /** Whether actions are played without their animations. */
    public boolean instant;

    /** The time (or round) of the last step that was shown; -1 for none. */
    public long lastStepTime = -1;

    public PlaybackSpeed speedLabel;

    /**
     * Nesting count of beginBatch calls; update plays nothing while it is above zero.
     */
    private int batchDepth;

    /**
     * Countdown before moving on to the next replay once a full replay has finished; tick runs it.
     */
    private int countdownMs = 0;
    private long countdownStart = 0;

    public ReplayController(Game game) {
        enabled = true;

        this.game = game;

        // The canvas comes from the UI factory's shared instance, not from the game.
        canvas = UiFactory.getInstance2().canvas;
        resources = canvas.resources;

        effects = new CellListPool<ActionAnimator>(game);
        effects.setEnabled(true);
    }

    /**
     * Closes the previous action and picks the next one, moving actionIndex forward by one in
     * every case, even when it returns null. A previous action that is not yet finalized is
     * finalized here, with a stack trace in debug mode. A next action whose acting unit id cannot
     * be captured is dropped and null is returned, so the step plays nothing.
     */
    private Action advance() {
        Action lastAction = previousAction();
        Action currentAction = actionAt(actionIndex);

        if (lastAction != null && lastAction.getState() != Action.ActionState.FINALIZED) {
            if (SceneManager.debugMode) {
                new Exception("Action is not finalized: " + lastAction.toString()).printStackTrace();
            }

            lastAction.finalizeAction(game);
        }

        if (currentAction != null && !currentAction.captureUnitId(game)) {
            currentAction = null;
        }

        // The previous action is marked skipped when the seat changes or, if it had an acting unit
        // (uid 0 or more), when the acting unit changes; && binds tighter than ||, so the uid test
        // needs both of its parts. A previous turn-change action is left alone.
        if (lastAction != null && currentAction != null) {
            int actingUid = currentAction.actingUnitUid;

            if (lastAction.type != Action.ActionType.REPLAY_FORWARD_PLAYER_IN_TURN_CHANGED) {
                if (lastAction.position != currentAction.position || lastAction.actingUnitUid >= 0 &&
                        lastAction.actingUnitUid != actingUid) {
                    lastAction.markSkipped(game);
                }
                // Each action that needs no execution adds one to turnIndex; countRemainingTurns
                // counts ahead in the same way.
                if (lastAction.needsNoExecution()) {
                    turnIndex++;
                }
            }
        }

        // A change of player in turn starts the count again.
        if (currentAction != null && currentAction.type == Action.ActionType.REPLAY_FORWARD_PLAYER_IN_TURN_CHANGED) {
            turnIndex = 0;
        }

        game.hud.updateInfo();

        actionIndex++;

        return currentAction;
    }

    /**
     * Starts one action; in a full replay the action is first cancelled if it is invalid for the
     * board as it stands. An action that starts without a pending task is finished at once and its
     * scores recorded. One with a pending animator is recorded when that animator is taken off
     * through addAnimator.
     */
    private void replayAction(Action action, StopCondition stopCondition) {
        if (mode == ReplayMode.FULL_REPLAY) {
            action.cancelIfInvalid(game);
        }

        // The flag is true when the stop condition reports true for this step or the action can
        // execute by itself; NEVER_STOP leaves only the second.
        boolean started = action.startWithListener(game, stopCondition.shouldStop() || action.canAutoExecute(game));

        if (started) {
            if (!action.hasPendingTask()) {
                action.finalizeAction(game);

                recordScores();
            }
        } else {
            // The failure is remembered so exitReplay removes the scene, and closing the dialog
            // leaves the replay.
            failed = true;
            // something bad happen!
            DialogScene.createMessage("Due to an error, it is not possible to replay this game. We are working " +
                    "on fixing this issue. Please watch another replay.").onClose = new Runnable() {
                @Override
                public void run() {
                    exitReplay();
                }
            };
        }
    }

    /** Adds each player's score, the value of its units by their health, to the round's row of the graph. */
    private void recordScores() { 
        // Adds empty rows until there is one per round, so the row at round - 1 exists: in round 3
        // with one row, two rows are added.
        while (game.round > scoresPerRound.size()) {
            scoresPerRound.add(new ArrayList<Integer>());
        }

        int turn = game.round - 1;

        // Scores are only taken during a full replay; other modes leave the graph as it is.
        if (game.playback.mode == ReplayMode.FULL_REPLAY) {
            for (int i = 0; i < game.players.length; i++) {
                // Pads the row with zeros so it has at least one entry per seat index.
                if (i + 1 > scoresPerRound.get(turn).size()) {
                    scoresPerRound.get(turn).add(0);
                }

                GamePlayer player = game.players[i];

                if (player != null) {
                    // The score starts from the handicap, which refreshPlayers sets from the
                    // board's time limit. It adds value times health over ten for each of the
                    // player's units, in integer arithmetic: a unit of value 1000 at health 7 adds
                    // 700, and at health 10 it adds 1000.
                    int score = player.handicap;
                    for (WarUnit u : game.getUnits().snapshot()) {
                        if (u.owner == player.playerNumber) {
                            score += (u.type.getValue() * u.health) / 10;
                        }
                    }

                    scoresPerRound.get(turn).set(player.playerNumber, score);
                }
            }
        }
    }

    /**
     * Resets every active player's handicap and stats at the start of a full replay, then pays the
     * current player's income.
     */
    private void refreshPlayers() {
        for (GamePlayer player : game.players) {
            if (player.isActive()) {
                player.handicap = game.map.board.timeLimit;
                player.stats.initialize();
            }
        }
        // The first seat's turn starts as the others' do, with its income.
        game.payIncome(game.getCurrentPlayer());
    }

    /**
     * Starts stats only for active players whose stats have not been started, so a second call
     * does not restart them.
     */
    private void startPlayerStats() {
        for (GamePlayer player : game.players) {
            if (player.isActive() && !player.stats.isStarted()) {
                player.stats.start();
            }
        }
    }

    /**
     * Takes every effect off through removeEffect, so actions drop their pending-task links; the
     * snapshot list goes back to the shared list pool.
     */
    private void flushEffects() {
        List<ActionAnimator> list = effects.snapshot();
        for (ActionAnimator effect : list) {
            removeEffect(effect);
        }
        ObjectPool.listPool.release(list);
    }

    /**
     * Stop the current replay.
     */
    private void abortReplay() {
        // Playback is turned off before the dialog appears; closing the dialog shows the surrender
        // screen.
        mode = ReplayMode.OFF;
        DialogScene
                .createMessage(game.translate(74))
                .onClose =
                new Runnable() {
                    @Override
                    public void run() {
                        game.showSurrender();
                    }
                };
    }

    /**
     * Plays steps while stopCondition reports true, ticking with the largest delta after each step
     * so effects end before the next one. The first tick finishes effects already running, since
     * stepOnce plays nothing while skippable effects remain.
     */
    public void runUntil(final StopCondition stopCondition) {
        tick(Integer.MAX_VALUE);
        // The wrapper given to each step is the negation: it is true only for the step after which
        // the outer condition no longer holds, which is the step that reaches the target. For that
        // step suspended is cleared, so its chat messages are shown. Example: jumpTo(3) from index
        // 0 plays three steps; after the third advance actionIndex is 3, the wrapper returns true,
        // and then the loop ends.
        final StopCondition stopInTurn = new StopCondition() {
            @Override
            public boolean shouldStop() {
                boolean halt = !stopCondition.shouldStop();
                if (halt) {
                    suspended = false;
                }
                return halt;
            }
        };
        // stepOnce returns false once nothing is left, which ends the loop even if the target was
        // never reached.
        while (stopCondition.shouldStop() && stepOnce(stopInTurn)) {
            if (stopCondition.shouldStop()) {
                tick(Integer.MAX_VALUE);
            }
        }
    }

    public void resetActions() {
        for (Action action : actions) {
            action.reset();
        }
    }

    public void clearAll() {
        // Effects go first so their actions lose their pending-task links before the list is
        // emptied.
        flushEffects();
        actions.clear();
        actionIndex = 0;
    }

    private Action actionAt(int index) {
        return index >= 0 && index < actions.size() ? actions.get(index) : null;
    }

    /**
     * Clears the action's pendingTask only when it points to this animator, so a later animator of
     * the same action stays attached.
     */
    public void removeEffect(ActionAnimator effect) {
        effects.remove(effect);
        if (effect.action != null && effect.action.pendingTask == effect) {
            effect.action.pendingTask = null;
        }
    }

    private Action previousAction() {
        return actionAt(actionIndex - 1);
    }

    /**
     * Returns the current (next to be replayed) action.
     */
    private Action currentAction() {
        return actionAt(actionIndex);
    }

    public void resetBoard() {
        game.map.clearTransient();
        game.visibility.refresh();
    }

    /**
     * Brings the board back to the start: reloads the map at round 1 and resets every action and
     * effect, then setMode(FULL_REPLAY) sets actionIndex to 0 and refreshes the players.
     */
    public void restartReplay() {
        scoresPerRound.clear();

        game.reloadMap();
        game.round = 1;
        game.state = Game.GameState.PLAYING;
        game.cursor = HexPosition.NONE;

        game.map.clearTransient();
        resetActions();
        flushEffects();
        setMode(ReplayMode.FULL_REPLAY);
    }

    public void stopPlayerStats() {
        for (GamePlayer player : game.players) {
            if (player.isActive()) {
                player.stats.stop();
            }
        }
    }

    /**
     * Returns true iff there are no more actions to replay.
     */
    public boolean isAtEnd() {
        return actionIndex == actions.size();
    }

    public void unpause() {
        paused = false;
    }

    /**
     * Returns true if there are skippable effects in the effects queue.
     */
    private boolean hasSkippableEffects() {
        boolean skippableEffectsPending = false;
        for (int i = 0; i < effects.size(); i++) {
            if (effects.getAt(i).isSkippable()) {
                skippableEffectsPending = true;
                break;
            }
        }
        return skippableEffectsPending;
    }

    /**
     * Reverts actions from last to first, stopping at the first one that cannot be reverted and
     * returning false; an empty list returns true. Visibility is refreshed before and after, and
     * pending input is dropped.
     */
    public boolean undoActions() {
        game.visibility.refresh();

        int len = actions.size();
        boolean success = true;
        for (int i = len - 1; i >= 0; i--) {
            success = actions.get(i).revert(game);
            if (!success) {
                break;
            }
        }
        game.uiInput.flushInput();
        game.visibility.refresh();
        return success;
    }

    public void setCurrentPlayer(GamePlayer playerNumber) {
        this.currentPlayer = playerNumber;
    }

    /**
     * Moves and teleports follow the autoConfirmMoves setting and other types follow
     * autoConfirmOthers; any active playback mode confirms everything.
     */
    public boolean isAutoConfirmed(Action.ActionType actionType) {
        boolean isMove = actionType == Action.ActionType.MOVE || actionType == Action.ActionType.TELEPORT;

        boolean fastMove = isMove && canvas.settings.autoConfirmMoves;

        boolean fastEtc = !isMove && canvas.settings.autoConfirmOthers;

        return fastMove || fastEtc || mode != ReplayMode.OFF;
    }

    public boolean isNormalSpeed() {
        return speed <= 1.0f;
    }

    public boolean isFinished() {
        // Needs an active mode, no actions left and no skippable effects; effects that cannot be
        // skipped do not count.
        return mode != ReplayMode.OFF && isAtEnd() && !hasSkippableEffects();
    }

    public boolean hasMoreSteps() {
        // Skippable effects alone count as more steps, even with playback off.
        return (mode != ReplayMode.OFF && actionIndex < actions.size()) || hasSkippableEffects();
    }

    public boolean isIdle() {
        return !hasMoreSteps();
    }

    public void pause() {
        paused = true;
    }

    public void centerCursorOnAction() {
        if (game.playback.running) {
            return;
        }

        // Centers only when no cursor is set, and then on the unit acting in the next action.
        if (!game.cursor.isValid()) {
            Action curr = currentAction();

            if (curr != null) {
                WarUnit actingPiece = curr.getActingUnit(game);
                if (actingPiece != null) {
                    game.centerOn(actingPiece.position);
                }
            }
        }
    }

    /**
     * Plays at most one action and returns whether there was more to do before it ran. While
     * skippable effects remain it plays nothing but still returns true, so callers tick effects
     * between calls. The cursor is cleared, and on the first action of a replay the game's status
     * text is shown for twice its usual time.
     */
    public boolean stepOnce(StopCondition stopCondition) {
        boolean moreSteps = hasMoreSteps();
        if (moreSteps && !hasSkippableEffects()) {
            Action nextAction;

            game.cursor = HexPosition.NONE;

            if (actionIndex == 0) {
                if (game.replayEnabled) {
                    Toast.show(game.statusText, Toast.durationFor(game.statusText) * 2, HexPosition.NONE, true);
                }
            }

            // advance returns null when there was no action or its unit could not be captured; the
            // index moves on either way.
            nextAction = advance();
            if (nextAction != null) {
                replayAction(nextAction, stopCondition);

                if (!suspended) {
                    showPendingMessages();
                }
            }
        }
        return moreSteps;
    }

    /**
     * Shows each room message whose tag, matched by the pattern, has group 2 equal to actionIndex,
     * with the tag taken out of the text. advance has already moved the index, so a tag of 4 is
     * shown right after the action at index 3 starts.
     */
    public void showPendingMessages() {
        for (PrivateMessage item : game.publicRoom.messages) {
            // messages tagged with an action index are shown when the replay reaches that action
            Matcher matcher = PrivateMessage.REPLACEMENT_PATTERN.matcher(item.text);
            if (matcher.find()) {
                int start = Integer.valueOf(matcher.group(2));
                if (actionIndex == start) {
                    String text = item.text.replace(matcher.group(), "");
                    Toast.show(item.flags.senderName + ": " + text, Toast.durationFor(text), HexPosition.NONE, true);
                }
            }
        }
    }

    /**
     * Switches to the given mode and resets the replay position.
     */
    public void setMode(ReplayMode newMode) {
        // Going backward first undoes every action; if any revert fails, abortReplay turns
        // playback off and nothing else changes. Stats are started only when the mode was not
        // already backward.
        if (newMode == ReplayMode.BACKWARD) {
            if (mode != ReplayMode.BACKWARD) {
                startPlayerStats();
            }
            boolean success = undoActions();
            if (!success) {
                abortReplay();
                return;
            }
        }

        mode = newMode;

        game.map.clearTransient();

        // Every mode change starts again at the first action with a zero turn count.
        actionIndex = 0;
        turnIndex = 0;

        if (newMode == ReplayMode.FULL_REPLAY && !actions.isEmpty()) {
            // In a full replay the seat in turn is taken from the first action.
            game.positionInTurn = actions.get(0).position;
        }

        game.setTurnMode(BattleSettings.TurnModeValue.VIEW_ONLY);
        centerCursorOnAction();

        // A full replay also starts stats, resets the players' handicaps and pays income, and in
        // team matches applies unit effects.
        if (newMode == ReplayMode.FULL_REPLAY) {
            startPlayerStats();
            refreshPlayers();
            if (game.isTeamMatch()) {
                game.applyUnitEffects();
            }
        }
    }

    public void togglePause() {
        if (paused)
            unpause();
        else
            pause();
    }

    public void tick(int delta) {
        // Once a full replay of a finished game has played out, and the game is the one the
        // navigator is on, a 5000 ms countdown runs over successive ticks, measured by the clock
        // and not by delta; at zero the navigator moves to the next replay. Example: with ticks
        // 2000 ms apart, the count goes 5000, 3000, 1000, -1000 and moves on at the third tick
        // after the start.
        if (mode == ReplayMode.FULL_REPLAY && game.state == Game.GameState.FINISHED && isFinished()) {
            if (game.replayEnabled && game.gameId == ReplayNavigator.currentGameId) {
                if (countdownMs <= 0) {
                    countdownMs = 5000;
                    countdownStart = System.currentTimeMillis();
                } else {
                    long now = System.currentTimeMillis();
                    long elapsed = now - countdownStart;
                    // The start is reset each time, so each tick subtracts only the time since the
                    // previous one.
                    countdownStart = System.currentTimeMillis();
                    countdownMs -= elapsed;
                    if (countdownMs <= 0) {
                        ReplayNavigator.navigate(1);
                    }
                }
            }
        }

        List<ActionAnimator> list = effects.snapshot();
        for (ActionAnimator effect : list) {
            effect.tick(delta);
        }
        // The snapshot list goes back to the shared list pool after use.
        ObjectPool.listPool.release(list);
    }

    public void addActions(ArrayList<Action> history) {
        actions.addAll(history);
    }

    public void addEffect(ActionAnimator effect) {
        // Effects that are finished or waiting are finished at once and never queued.
        if (effect.isFinished() || effect.shouldWait()) {
            effect.finish();
        } else {
            // A stat display on a cell that already shows one is merged into it: +3 and then +2 on
            // the same cell show one effect of 5, and the new effect is dropped.
            if (effect instanceof StatDisplayEffect) {
                StatDisplayEffect statEffect = (StatDisplayEffect) effect;
                ActionAnimator animatorOnCell = effects.get(effect.coord);
                if (animatorOnCell instanceof StatDisplayEffect) {
                    StatDisplayEffect existingStatEffect = (StatDisplayEffect) animatorOnCell;
                    existingStatEffect.amount += statEffect.amount;
                } else {
                    effects.put(effect.coord, effect);
                }
            } else {
                effects.put(effect.coord, effect);
            }
        }
    }

    public interface StopCondition {
        public boolean shouldStop();
    }

    /**
     * Runs work with vibration and sound off and suspended set, then refreshes visibility and
     * restores both settings to their earlier values.
     */
    public void runSilently(Runnable runnable) {
        boolean vibrating = canvas.vibrationIsEnabled();
        boolean sfxEnabled = canvas.resources.sound.soundPlayer.isSoundEnabled();

        canvas.vibrationSetEnabled(false);
        canvas.resources.sound.soundPlayer.setSoundEnabled(false);
        suspended = true;

        boolean wasRunning = this.running;

        try {
            this.running = true;
            runnable.run();
        } finally {
            this.running = wasRunning;
        }
        game.visibility.refresh();
        suspended = false;
        canvas.vibrationSetEnabled(vibrating);
        canvas.resources.sound.soundPlayer.setSoundEnabled(sfxEnabled);
    }

    public enum ReplayMode {
        OFF,
        FORWARD,
        BACKWARD,
        FULL_REPLAY;

        public boolean isActive() {
            return this != OFF;
        }
    }

    public void exitReplay() {
        // Stats stop only for a full replay, matching where setMode started them.
        if (mode == ReplayMode.FULL_REPLAY) {
            stopPlayerStats();
        }
        // The replay list scene is used when it is on the stack. Otherwise the game scene is
        // removed on the opponent's turn or after a failure, and in other cases the workflow is
        // returned from.
        if (SceneManager.isInStack(ReplayGamesScene.class)) {
            SceneManager.popUntil(ReplayGamesScene.class);
        } else if (game.isOpponentTurn() || failed) {
            game.scene.remove();
        } else {
            game.canvas.workflow.returnFrom(game);
        }
    }

    /**
     * Replays actions while stopCondition holds.
     */
    public void playUntil(final StopCondition stopCondition) {
        // Transient board marks are cleared first, and the cursor is centered once the silent run
        // ends.
        resetBoard();
        runSilently(new Runnable() {
            @Override
            public void run() {
                runUntil(stopCondition);
            }
        });
        centerCursorOnAction();
    }

    /**
     * Plays an entire game to its conclusion.
     */
    public void playToEnd() {
        // Each step that plays is followed by a tick with the largest delta, so every effect
        // completes during the silent run.
        runSilently(new Runnable() {
            @Override
            public void run() {
                tick(Integer.MAX_VALUE);
                while (stepOnce(NEVER_STOP)) {
                    tick(Integer.MAX_VALUE);
                }
            }
        });
    }

    /**
     * Starts from turnIndex and adds one for each coming action that needs no execution, stopping
     * at the next change of player in turn or at the end of the list.
     */
    public int countRemainingTurns() {
        int count = turnIndex;
        for (int index = actionIndex; index < actions.size(); index++) {
            Action action = actionAt(index);
            if (action == null || action.type == Action.ActionType.REPLAY_FORWARD_PLAYER_IN_TURN_CHANGED) {
                break;
            }
            if (action.needsNoExecution()) {
                count++;
            }
        }
        return count;
    }

    public void clearAllEffects() {
        // Finishing an effect can leave skippable effects behind, so the loop repeats until none
        // remain.
        do {
            List<ActionAnimator> list = effects.snapshot();
            for (ActionAnimator animator : list) {
                animator.finish();
            }
            ObjectPool.listPool.release(list);
        } while (hasSkippableEffects());
    }

    public int getTurnIndex() {
        return turnIndex;
    }

    public int getActionIndex() {
        return actionIndex;
    }

    public ActionAnimator getEffectAt(HexPosition cursorPosition) {
        return effects.get(cursorPosition);
    }

    public CellListPool<ActionAnimator> getEffects() {
        return effects;
    }

    public GamePlayer getLocalPlayer() {
        if (currentPlayer == null) {
            currentPlayer = game.getLocalPlayer();
        }
        return currentPlayer;
    }

    /**
     * Forward and full replay use the game's current player. Backward uses the player at the seat
     * of the last played action, or the null player if there is none, and OFF gives the null
     * player.
     */
    public GamePlayer getActingPlayer() {
        GamePlayer actingPlayer = GamePlayer.NULL_PLAYER;
        switch (mode) {
            case FULL_REPLAY:
            case FORWARD:
                actingPlayer = game.getCurrentPlayer();
                break;
            case BACKWARD: {
                Action action = previousAction();
                actingPlayer = action != null ? game.getPlayer(action.position) : GamePlayer.NULL_PLAYER;
            }
            break;
            default:
                break;
        }
        return actingPlayer;
    }

    /**
     * Targets from 0 to actions.size() are accepted and others are ignored. Going back restarts
     * from the first action and replays up to the target: at index 5, jumpTo(2) restarts and plays
     * two actions. A target equal to the current index plays nothing.
     */
    public void jumpTo(final int target) {
        if (target < 0 || target > actions.size()) {
            return;
        }
        StopCondition stopCondition = new StopCondition() {
            @Override
            public boolean shouldStop() {
                return actionIndex != target;
            }
        };
        if (target < actionIndex) {
            restartReplay();
        }
        playUntil(stopCondition);
    }

    public boolean hasEffects() {
        return !effects.isEmpty();
    }

    /** Starts playing the actions from where playback stands. */
    public void start() {
        active = true;
        paused = false;
        ready = false;
    }

    /** Stops playing; the position is kept. */
    public void stop() {
        active = false;
    }

    /** Actions added between beginBatch and endBatch are one batch; playback waits for its end. */
    public void beginBatch() {
        batchDepth++;
    }

    public void endBatch() {
        // Unmatched endBatch calls leave the depth at zero.
        if (batchDepth > 0) {
            batchDepth--;
        }
    }

    /** Where the last turn played by a seat other than the given one begins: after the turn's change to it, or at the start. */
    public int lastTurnOfOthers(int seat) {
        // The last action is not checked. Example: actions [A, change to seat 1, B, C] with seat 0
        // give 2, the index of B.
        for (int i = actions.size() - 2; i >= 0; i--) {
            if (actions.get(i).type == Action.ActionType.REPLAY_FORWARD_PLAYER_IN_TURN_CHANGED && actions.get(i).position != seat) {
                return i + 1;
            }
        }
        return 0;
    }

    /** Queues actions to be played, and starts playing them forward if playback is off. */
    public void playActions(ArrayList<Action> list) {
        addActions(list);
        // A mode that is already set is kept, so queued actions join the playback in progress.
        if (mode == ReplayMode.OFF) {
            mode = ReplayMode.FORWARD;
        }
        start();
    }

    /** Plays the next step at once: running effects are finished first. */
    public void step() {
        clearAllEffects();
        stepOnce(NEVER_STOP);
    }

    public void skipStep() {
        step();
    }

    /** Finishes the effects that are still running. */
    public void finish() {
        clearAllEffects();
    }

    public void restart() {
        restartReplay();
    }

    public void switchMode(ReplayMode newMode) {
        setMode(newMode);
    }

    /** Advances playback by the time that has passed: effects run, then the next step starts. */
    public void update(int delta) {
        tick(delta);
        // Plays at most one step per call, and only when playback is started, unpaused and outside
        // a batch, with no skippable effect running and actions left.
        if (active && !paused && batchDepth == 0 && !hasSkippableEffects() && mode != ReplayMode.OFF && !isAtEnd()) {
            stepOnce(NEVER_STOP);
        }
    }

    /** Pauses playback that has reached the end. */
    public void updatePauseState() {
        if (mode != ReplayMode.OFF && isAtEnd()) {
            paused = true;
        }
    }

    public boolean isRunning() {
        return active;
    }

    public boolean isActive() {
        return mode.isActive();
    }

    public boolean isComplete() {
        return isFinished();
    }

    public boolean canStep() {
        return hasMoreSteps() && !hasSkippableEffects();
    }

    /** Whether rounds are being run through at once (runSilently), not played on the board. */
    public boolean isRunningRound() {
        return running && mode != ReplayMode.OFF;
    }

    public boolean isPlayingBack() {
        return active && mode.isActive();
    }

    /** Whether effects are running or a batch is being added. */
    public boolean isBusy() {
        return hasEffects() || batchDepth > 0;
    }

    /** Whether actions are waiting to be played. */
    public boolean hasPendingOrder() {
        return mode != ReplayMode.OFF && active && !isAtEnd();
    }

    public boolean allowsAction(Action.ActionType actionType) {
        return isAutoConfirmed(actionType);
    }

    /** Whether actions of the type are shown with their animation now. */
    public boolean isAnimatedType(Action.ActionType actionType) {
        return !suspended && !instant && actionType != Action.ActionType.NONE;
    }

    public void add(ActionAnimator effect) {
        ActionAnimator running = effects.get(effect.coord);
        addEffect(effect);
        // An effect on the cell of an action's running animator plays beside it instead of replacing it.
        if (running != null && running.action != null && !running.isFinished() && !effects.contains(running)) {
            effects.add(running);
        }
    }

    /** Takes an animator that has finished off the running effects. */
    public void addAnimator(ActionAnimator effect) {
        // Read before removeEffect, which clears the pendingTask link this test uses.
        boolean actionDone = effect.action != null && effect.action.pendingTask == effect;
        removeEffect(effect);
        // An action that played with its animation ends here, and the graph takes its scores now.
        if (actionDone) {
            recordScores();
        }
    }

    /** Shows the game as the player sees it. */
    public void spectate(GamePlayer player) {
        setCurrentPlayer(player);
    }

    public GamePlayer getCurrentActor() {
        return getActingPlayer();
    }

    public GamePlayer getCurrentPlayer() {
        return getLocalPlayer();
    }

    public GamePlayer getPerspective() {
        return getLocalPlayer();
    }

    public int getStepIndex() {
        return actionIndex;
    }

    public int getLastStepIndex() {
        return actions.size();
    }

    /** The actions queued since the list was last cleared: a bot's turn, as its planner played them. */
    public ArrayList<Action> getActions() {
        return actions;
    }

    public int getRoundIndex() {
        return game.round - 1;
    }

    public long getId() {
        return game.gameId;
    }

    /** Goes one action back; says whether there was one. */
    public boolean stepBack() {
        // At the first action there is nothing to go back to; otherwise the replay restarts and
        // plays up to one action fewer.
        if (actionIndex <= 0) {
            return false;
        }
        jumpTo(actionIndex - 1);
        return true;
    }

    /** Goes one action forward, finishing running effects first when asked; says whether there was one. */
    public boolean stepForward(boolean finishEffects) {
        if (finishEffects) {
            clearAllEffects();
        }
        return stepOnce(NEVER_STOP);
    }
}
