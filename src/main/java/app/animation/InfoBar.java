/*
 * Draws the battle screen's info strip: a status message, the current player's unit icon, a turn
 * countdown and, in full replay, fog and spectate buttons with turn and round counters. activate
 * builds the widgets once through initWidgets and then adds the replay player list and this bar as
 * scene layers. hide undoes that so the next activate builds them again. Each frame, updateFrame
 * drives the countdown blink, the player icon, the replay counters and the status label. Most
 * describe and append helpers write into the shared CalneNixCanvas.sb builder, so each result must
 * be used or copied before another helper runs. InfoBarPanel clips and scrolls the message, and
 * InfoLabel holds a padded label on a nine-patch.
 */
package app.animation;

import static action.ReplayController.ReplayMode.FULL_REPLAY;

import java.util.ArrayList;
import java.util.HashSet;

import anim.AnimPlayer;
import anim.Drawable2;
import anim.Gob;
import anim.MarkupFont;
import anim.NinePatchLayout;
import anim.Vector22;

import app.battle.FeatureFlags;
import app.battle.Game;
import app.config.GameConfig;
import app.battle.GamePlayer;
import app.battle.GamePlayerStats;
import app.battle.CommandType;
import app.battle.Team;
import app.battle.TextUtil;
import app.battle.UnitRace;
import app.battle.WarUnit;
import app.chat2.ChatText;
import app.diagnostics.ObjectPool;
import app.layout.HorizontalStack;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.level2.BattleSettings;
import app.level2.Tile;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.seats.TextBuilder;
import app.ui.MainMenuBar;
import app.ui2.ArmyOverviewScene;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.WrappedTextLabel;
import app.input.ClickListener;
import scene.LabelActor;
import game.scene.SceneManager;
import text.StringUtils;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.SizeUnit;
import ui.widget.TableActor;
import ui.widget.Widget;

import calnenix.CalneNixCanvas;
import calnenix.game.ui.Toast;
import calnenix.game.ui.fow.FOWSelectionDialogScene;
import calnenix.scene.chat.PrivateMessage2;
import calnenix.scene.chat.PrivateMessageCenterScene;

public class InfoBar
extends OverlayPanel {

    /**
     * Singleton factory that supplies the fonts, sprite sheets, menu items and labels used here.
     */
    private final UiFactory        app;
    private final CalneNixCanvas     canvas;
    private final MarkupFont       font;
    private final Game             game;
    /**
     * Reused by formatTurnNumber, appendReplayPlayer and createEventsList; each of them resets it
     * first, so its content is only valid until the next of those calls.
     */
    private final TextBuilder      textBuilder = new TextBuilder();

    /**
     * Holds the current player's unit sprite as its icon; updateHighlight swaps it when the turn
     * position changes.
     */
    private LabelActor             mapScene;
    private InfoBarPanel           messagePanel;
    private InfoLabel              statusLabel;
    private InfoLabel              timerLabel;

    private IconTextButton         spectateButton;
    private IconTextButton         fogButton;
    private InfoLabel              replayTurnLabel;
    private InfoLabel              replayRoundLabel;

    private IconTextButton         messagesButton;

    /**
     * Replay player list that the fog button toggles; it becomes its own scene layer in
     * registerListeners and its y position follows this bar's height.
     */
    private ReplayPlayerList       fowPanel;
    /**
     * Set by activate and cleared by hide; updateInfo does nothing while it is false, and activate
     * builds widgets only while it is false.
     */
    private boolean                widgetsBuilt;
    /**
     * Starts at -1 so the first updateHighlight sees a change and loads the icon.
     */
    private int                    lastTurn                  = -1;
    /**
     * Second of the last countdown toast, so a toast fires once per listed second rather than on
     * every frame of that second.
     */
    private int                    lastCountdownSecond       = 0;

    /**
     * Widgets are not built here; until activate runs, messagePanel is null and the setMessage
     * family does nothing.
     */
    public InfoBar(Game game) {
        this.game = game;
        this.canvas = game.canvas;
        app = UiFactory.getInstance2();
        font = app.fontBold;
        setScene(game.scene);
        setDebugTag("InfoBar");
    }

    /**
     * True only while rendering is on, the game is not a full replay and it is not finished; this
     * decides whether the status label is attached and whether updateStatus works.
     */
    private boolean canSpectate() {
        return game.renderingMode.isEnabled() && game.playback.mode != FULL_REPLAY && !game.isFinished();
    }

    /**
     * The countdown label is attached and updated only during live play with rendering on and an
     * unfinished game.
     */
    private boolean isTimerRunning() {
        return game.playMode.isLive() && game.renderingMode.isEnabled() && !game.isFinished();
    }

    /**
     * Choosing a real player turns spectating on for that player's view; choosing NULL_PLAYER
     * turns it off.
     */
    private void showSpectateDialog() {
        final FOWSelectionDialogScene dialog = new FOWSelectionDialogScene(game, fowPanel);
        dialog.selectionList.selectionChanged.add(new ModelObserver<GamePlayer>() {

            @Override
            public void onChanged(final GamePlayer player) {
                // A null selection is ignored and leaves the dialog open.
                if (player == null) {
                    return;
                }
                String toast;
                if (player != GamePlayer.NULL_PLAYER) {
                    game.playback.spectate(player);
                    game.buildReplayInfo = true;
                    toast = "Now spectating " +
                            ChatText.glyphForName(player.player.description) +
                            ' ' +
                            player.player.displayName;
                } else {
                    game.buildReplayInfo = false;
                    toast = "";
                }
                // The fog of war is refreshed before the icon update and the close, so the
                // board matches the new spectate choice.
                game.visibility.refresh();
                spectateButton.setIconColor(getSpectateIcon());
                dialog.close();
                final String message = toast;
                // The toast is deferred to the next pre-update so it appears after the dialog has
                // closed. It reads buildReplayInfo when it runs, so the empty message from the
                // NULL_PLAYER branch is never shown; the fog-off text appears instead.
                SceneManager.addPreUpdateTask(new Runnable() {
                    @Override
                    public void run() {
                        Toast.show(game.buildReplayInfo ? message : "Fog of War OFF");
                    }
                });
            }


        });
        SceneManager.pushScene(dialog);
    }

    /**
     * An active selected unit takes priority over the tile under the cursor. If there is neither,
     * the current message is left unchanged.
     */
    private void showSelectedUnitInfo() {
        final WarUnit u = game.getSelectedUnit();
        if (u != null && u.isActive()) {
            String position = "(" + u.position.toText() + ") ";
            setMessage(position + describeUnit(u));
        } else if (game.cursor.isValid()) {
            Tile data = game.getTileData(game.cursor);
            if (data == null) {
                // With no tile data under a valid cursor, online games show the round status and
                // offline games show whatever the shared pool builder holds.
                setMessageFromBuilder(game.isOnline() ? getCurrentStatusText() : ObjectPool.sharedBuilder);
            } else {
                String position = "(" + data.position.toText() + ") ";
                // Tiles the spectator cannot see get a fixed text after the coordinates instead of
                // owner details.
                if (game.visibility.isSpectatorVisibleAt(game.cursor)) {
                    setMessage(position + describeEvent(data));
                } else {
                    setMessage(position + getText(187));
                }
            }
        }
    }

    /**
     * Rebuilds the children from scratch on every call. On a screen that is not wider and has a
     * horizontal offset, the bar is 1.75 times the sprite height with content anchored to the far
     * edge, for example 40 becomes 70. Otherwise the bar is the sprite height with centered
     * content, and the side padding grows by extraOffsetX. The child order is icon, message,
     * optional messages button, then either the replay controls or the status and timer labels.
     */
    private void updateLayout() {
        if (!SceneManager.getInstance().isScreenWider() && app.extraOffsetX != 0) {
            float statusHeight = app.guiSheet.getSprite(33).height * 1.75f;
            heightProperty.setValue(statusHeight);
            resetHeightPolicy();

            LayoutBase fill = new HorizontalStack(16);
            fill.padding.set(0, 16, 0, 16);
            fill.verticalAnchor = Alignment.MAX;
            layoutWeightX = 1;
            setLayout(fill);
            detachAllChildren();
            addChild(mapScene);
            addChild(messagePanel);
            // The messages button is attached only for a logged-in player with unread messages;
            // updateFrame compares against this same condition to decide when to call this again.
            setChildAttached(messagesButton, canvas.isLoggedIn() &&
                    canvas.loggedPlayer.unreadCount > 0);

            // Full replay always shows the fog button, the spectate button and both counters, and
            // never the status or timer labels.
            if (game.playback.mode == FULL_REPLAY) {
                addChild(fogButton);
                addChild(spectateButton);
                addChild(replayTurnLabel);
                addChild(replayRoundLabel);
                invalidateParentLayout();
                return;
            }
            setChildAttached(statusLabel, canSpectate());
            setChildAttached(timerLabel, isTimerRunning());
            invalidateParentLayout();
            return;
        }
        float statusHeight = app.guiSheet.getSprite(33).height;
        heightProperty.setValue(statusHeight);
        resetHeightPolicy();

        LayoutBase fill = new HorizontalStack(16);
        fill.padding.set(0, 16 + app.extraOffsetX, 0, 16 + app.extraOffsetX);
        fill.verticalAnchor = Alignment.CENTER;
        layoutWeightX = 1;
        setLayout(fill);
        detachAllChildren();
        addChild(mapScene);
        addChild(messagePanel);
        setChildAttached(messagesButton, canvas.isLoggedIn() &&
                canvas.loggedPlayer.unreadCount > 0);

        if (game.playback.mode == FULL_REPLAY) {
            addChild(fogButton);
            addChild(spectateButton);
            addChild(replayTurnLabel);
            addChild(replayRoundLabel);
        } else {
            setChildAttached(statusLabel, canSpectate());
            setChildAttached(timerLabel, isTimerRunning());
        }
        invalidateParentLayout();
    }

    /**
     * Runs only when positionInTurn changes. createUnitSprite returns null for races outside 1 to
     * 3, and in that case the old icon stays. The parent is laid out first so the message panel's
     * inner height is current before the icon is sized from it.
     */
    private void updateHighlight() {
        if (lastTurn != game.positionInTurn) {
            lastTurn = game.positionInTurn;
            AnimPlayer playPlayer = createUnitSprite(game.getCurrentPlayer().getPlayerIndex());
            Drawable2 sc = mapScene.getIcon();
            if (playPlayer != null && playPlayer != sc) {
                mapScene.setIcon(playPlayer);
                mapScene.getParent().layoutIfNeeded();
                mapScene.sizeToExact(mapScene.getIcon().getMinHeight(),
                        messagePanel.getInnerHeight());
            }
        }
    }

    /**
     * The blink phase flips after every 300 ms of summed frame time, even when the timer is not
     * running, because InfoBarPanel also uses it for persistent messages. blinkCountdown starts at
     * 0, so the first call flips at once.
     */
    private void updateCountdown(int timePassed) {
        if (messagePanel == null) {
            return;
        }

        messagePanel.blinkCountdown -= timePassed;
        if (messagePanel.blinkCountdown <= 0) {
            messagePanel.blinkCountdown = 300;
            messagePanel.blinkOn = !messagePanel.blinkOn;
        }
        if (!isTimerRunning()) {
            return;
        }
        // The click listener is cleared every frame and only set again in the overtime on-phase,
        // so the overtime toast can be tapped only while that text is showing.
        setClickListener(null);

        String timeText = "";
        boolean localTurn = true;
        long timeLeft = game.endTurnTime - System.currentTimeMillis();
        boolean expired = game.isTurnTimeExpired();
        boolean blinkCondition = false;
        if (!expired) {
            if (game.isLocalTurn()) {
                // Whole seconds left. For example, at 120 s localTurn stays true and the time
                // shows steadily. At 58 s it follows blinkOn, so the label hides in the off phase.
                // On an opponent's turn localTurn stays true.
                int ms = ((int) timeLeft) / 1000;
                // the timer blinks when about five minutes or one minute are left
                localTurn = !((ms >= 295 && ms <= 300) || (ms >= 55 && ms <= 60)) || messagePanel.blinkOn;
            }
            if (localTurn) {
                TextUtil.appendTime(CalneNixCanvas.sb, timeLeft, true);
                timeText = CalneNixCanvas.sb.toString();
            }
        } else {
            // Past the deadline the label shows only during the on phase. In the off phase timeText
            // stays empty.
            if (messagePanel.blinkOn) {
                long overtime = Math.abs(System.currentTimeMillis() - game.endTurnTime);
                TextUtil.appendTime(CalneNixCanvas.sb, overtime, true);
                final String overtimeText = CalneNixCanvas.sb.toString();
                if (getActionListener() == null) {
                    setClickListener(new ClickListener() {
                        @Override
                        public void onClick(PointerInputEvent event, Widget widget) {
                            Toast.show("- " + overtimeText);
                        }
                    });
                }
                // In overtime the label shows this fixed markup string; the measured overtime is
                // only shown by the click toast.
                timeText = "\u250e\u00ff\u606000:00:00";
                blinkCondition = true;
            }
        }
        // Past the deadline timeLeft is negative, so this branch runs in overtime too: -5000 ms
        // gives -5. The long is cast to int before dividing, which keeps the figure right only
        // within the int range of milliseconds.
        int ms = ((int) timeLeft) / 1000;
        if (ms < 15) {
            timeText = "\u250e\u00ff\uff00" + timeText + '\u2511';

            // Toasts fire at 10, 5, 3 and 1 seconds, and only on maps with a custom grid. For
            // example, at 10 s the first frame shows the toast and stores 10, and later frames
            // still at 10 are skipped.
            HashSet<Integer> toasts = new HashSet<>();
            toasts.add(10);
            toasts.add(5);
            toasts.add(3);
            toasts.add(1);
            if (ms != lastCountdownSecond && game.getMap().hasCustomGrid()) {
                if (toasts.contains(ms)) {
                    lastCountdownSecond = ms;
                    Toast.showTimed(getText(398) + ' ' + ms, 2000);
                }
                // time is up: the local player may only look
                if (timeLeft < 200 && game.getTurnMode() != BattleSettings.TurnModeValue.VIEW_ONLY) {
                    game.actionController.cancelSelection();
                    game.setTurnMode(BattleSettings.TurnModeValue.VIEW_ONLY);
                    game.refreshState();
                }
            }
            blinkCondition = true;
        }
        // Alpha is 255 for urgent or overtime text, 160 for the normal countdown and 1 during the
        // hidden blink phase.
        timerLabel.label.visibleProperty.set(localTurn);
        timerLabel.label.setText(timeText);
        timerLabel.label.alphaProperty.setAlpha(localTurn
                ? (blinkCondition ? 255 : 160)
                : 1);
    }

    /**
     * Appends the player's handicap with a marker character, and the opponent's handicap only in a
     * two-player game that is not a team match.
     */
    private void appendPlayerVersus(StringBuilder sb, GamePlayer player, GamePlayer attacker) {
        sb.append(player.handicap);
        sb.append('\u281c');
        if (!game.isTeamMatch() && game.players.length == 2) {
            sb.append('\u2004').append("vs").append('\u2004');
            sb.append(attacker.handicap);
            sb.append('\u281c');
        }
    }

    private void appendUnitOwner(Tile tile, StringBuilder sb) {
        sb.append(getText(307)).append(':').append(' ').append(tile.type.name);
    }

    /**
     * Writes funds and team id only when either side has funds above zero; the opponent's pair is
     * added only in a two-player game that is not a team match.
     */
    private void appendCombatStats(StringBuilder sb, GamePlayerStats stats, GamePlayerStats attackerStats) {
        if (stats.getFunds() > 0 || stats.getFunds() > 0 || attackerStats.getFunds() > 0 || attackerStats.getFunds() > 0) {
            sb.append('\u2502').append('\u281b').append('\u2505').append(stats.getFunds());
            sb.append('(').append(stats.getTeamId()).append(')');
            if (!game.isTeamMatch() && game.players.length == 2) {
                sb.append('\u2004').append("vs").append('\u2004');
                sb.append('\u2502').append('\u281b').append('\u2505').append(attackerStats.getFunds());
                sb.append('(').append(attackerStats.getTeamId()).append(')');
                sb.append('\u2002');
            }
        }
    }

    /**
     * The name is always written. Stats are added only online with active playback, for an active
     * player whose stats and whose next player's stats both exist. The next player is the player
     * number plus one, wrapped: with 2 players, player 1 compares with player 0.
     */
    private void appendSpectatorInfo(StringBuilder sb, GamePlayer player) {
        appendPlayerName(sb, player);
        if (!game.isOnline() || !game.playback.mode.isActive()) {
            return;
        }
        GamePlayerStats stats = player.stats;
        GamePlayer attacker = game.getPlayer((player.playerNumber + 1) % game.players.length);
        GamePlayerStats attackerStats = attacker.stats;
        if (player.isActive() && stats != null && attackerStats != null) {
            sb.append('\u2002');
            appendCombatStats(sb, stats, attackerStats);
            appendPlayerVersus(sb, player, attacker);
        }
    }

    /**
     * fowPanel needs the patch height, and every widget must exist before updateLayout attaches
     * them at the end.
     */
    private void initWidgets() {
        NinePatchLayout patch;
        patch = app.guiSheet.getSprite(33).getPatchDefault();
        TableActor background = new TableActor(patch);
        // An alpha of 178 out of 255 leaves the background partly see-through; its width follows
        // the scene's dynamic width.
        background.alphaProperty.setAlpha(178);
        background.widthProperty.bind(game.scene.dynamicWidth);
        setMainOverlay(background);
        policyWidth = SizeRule.FROM_PARENT;
        mapScene = new LabelActor(null);

        NinePatchLayout darkPatch = app.guiSheet.getSprite(51).getPatchDefault();

        messagePanel = new ScrollingInfoBarPanel();
        // Persistent messages do not blink in full replay.
        messagePanel.blinkEnabled = game.playback.mode != FULL_REPLAY;
        timerLabel = new InfoLabel(font, "00:00:00");
        statusLabel = new InfoLabel(font, "");

        // The icon reflects buildReplayInfo when it is created; the dialog callback updates it
        // after each choice.
        LabelActor spectateIcon = new LabelActor(getSpectateIcon());
        spectateIcon.setCenterContent(true);

        fowPanel = new ReplayPlayerList(game, patch.totalHeight);
        fowPanel.yProperty.bind(heightProperty);

        fogButton = app.createMenuItem(game.scene, -1);
        fogButton.setSizeInternal(darkPatch.totalHeight, darkPatch.totalHeight);
        fogButton.setIconColor(app.iconSheet.getSprite(20));
        fogButton.setClickListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                fowPanel.toggleDetails();
                // Stores the panel's new visibility as 1 or 0 in the feature flags after the
                // toggle.
                FeatureFlags.setFeature(fowPanel.visibleProperty.get() ? 1 : 0, (byte) 61);
            }
        });

        spectateButton = app.createMenuItem(game.scene, -1);
        spectateButton.setSizeInternal(darkPatch.totalHeight, darkPatch.totalHeight);
        spectateButton.setIcon(spectateIcon);
        spectateButton.setClickListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                showSpectateDialog();
            }
        });
        replayTurnLabel = new InfoLabel(font, "00");
        replayRoundLabel = new InfoLabel(font, "00");

        messagesButton = app.createMenuItem(game.scene, 26);
        messagesButton.heightProperty.setValue(darkPatch.totalHeight);
        messagesButton.consumesTouch = false;
        messagesButton.setClickListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Does nothing if the message center is already the current scene, so a second one
                // is not stacked.
                if (SceneManager.getCurrentSceneStatic() instanceof PrivateMessageCenterScene) {
                    return;
                }
                logMessage("MESSAGES");
                SceneManager.pushScene(new PrivateMessageCenterScene(PrivateMessage2.Folder.INBOX));
            }
        });
        updateLayout();
    }

    /**
     * Writes " status [detail] (value unit)"; for example, status X, no detail and value 3 give "
     * X (3 <text 319>)". It adds its own leading space, so callers pass no separator.
     */
    private void appendUnitStat(StringBuilder sb, short value, String status, String detail) {
        sb.append(' ');
        sb.append(status);
        if (detail != null) {
            sb.append(' ');
            sb.append(detail);
        }
        sb.append(' ');
        sb.append('(').append(value).append(' ').append(getText(319)).append(')');
    }

    /**
     * Sprite 174 while spectating (buildReplayInfo) and 175 otherwise.
     */
    private Gob getSpectateIcon() {
        return app.iconSheet.getSprite(game.buildReplayInfo ? 174 : 175);
    }

    /**
     * The race comes from the player at positionInTurn and the sprite id from the caller. Only
     * race ordinals 1 to 3 produce an icon; other races return null.
     */
    private AnimPlayer createUnitSprite(int spriteId) {
        int rid = game.getPlayer(game.positionInTurn).race.ordinal();
        ScaledSprite icon = null;
        if (rid >= 1 && rid <= 3) {
            icon = app.createIconAt(canvas.unitResources.getUnitType(rid), spriteId);
            icon.skin = canvas.unitResources.applyShader(icon.getOwner(), UnitRace.values()[rid], spriteId);
        }
        return icon;
    }

    /**
     * False before the widgets exist.
     */
    public boolean isFowDialogVisible() {
        return fowPanel != null && fowPanel.visibleProperty.get();
    }

    /**
     * Builds only once; further calls do nothing until hide clears the flag.
     */
    public void activate() {
        if (!widgetsBuilt) {
            widgetsBuilt = true;
            initWidgets();
            registerListeners();
        }
    }

    /**
     * Leaves widgetsBuilt unchanged, so a later activate will not rebuild the widgets or add the
     * layers again; hide is the call that allows a rebuild.
     */
    public void deactivate() {
        setDragEnabled(false);
        removeFromParent();
        detachAllChildren();
    }

    /**
     * Priority order: end-of-game status for an active player, then playback text, then prompts
     * for the local player's turn.
     */
    public void updateInfo() {
        if (!widgetsBuilt) {
            return;
        }
        if (game.isFinished()) {
            GamePlayer player;
            // Spectators see player 0, an opponent's turn shows the spectated player, and
            // otherwise the logged-in player's status is shown.
            if (game.isSpectatorView()) {
                player = game.getPlayer(0);
            } else if (game.isOpponentTurn()) {
                player = game.getSpectatedPlayer();
            } else {
                player = game.getLoggedPlayer();
            }
            if (player.isActive()) {
                setMessage(describeStatus(player.state, true));
                return;
            }
        }
        // Paused playback shows cursor or unit info. Running playback shows the actor's turn as a
        // persistent message, which blinks unless blinking is disabled.
        if (game.playback.mode.isActive()) {
            if (game.playback.paused) {
                showSelectedUnitInfo();
            } else {
                GamePlayer actor = game.playback.getCurrentActor();
                if (actor.isActive()) {
                    setPersistentMessage(describeTurn(actor.playerNumber));
                }
            }
            return;
        }
        // Action prompts are reached only on a local turn whose current player is not a bot
        // (isCurrentTurnHuman tells a bot's turn).
        if (!game.isLocalTurn() || game.isCurrentTurnHuman()) {
            return;
        }
        // With no actions left and no unsettled units, a single fixed text replaces the action
        // prompts.
        if (!game.hasAnyAction() && !game.hasUnsettledUnits()) {
            setMessage(getText(680));
            return;
        }
        switch (game.actionController.pendingType) {
            case MOVE:
                showLocalizedMessage(359);
                break;
            case TELEPORT:
                showLocalizedMessage(360);
                break;
            case ATTACK:
                showLocalizedMessage(361);
                break;
            case TRANSFORM:
                WarUnit u = game.getSelectedUnit();
                if (u != null) {
                    // Domain ordinals 1 to 3 each have a prompt; any other ordinal leaves the
                    // message unchanged.
                    switch (u.type.domain.ordinal()) {
                        case 1:
                            showLocalizedMessage(362);
                            break;
                        case 2:
                            showLocalizedMessage(364);
                            break;
                        case 3:
                            showLocalizedMessage(363);
                            break;
                    }
                } else {
                    setMessage("");
                }
                break;
            default:
                showSelectedUnitInfo();
                break;
        }
    }

    public void showLocalizedMessage(int string) {
        setMessage(getText(string));
    }

    /**
     * Does nothing before activate. InfoBarPanel.setText clears the persistent flag on every call.
     */
    public void setMessage(String message) {
        if (messagePanel != null) {
            messagePanel.setText(message);
        }
    }

    public void setMessageFromBuilder(StringBuilder sb) {
        setMessage(sb == null ? "" : sb.toString());
    }

    /**
     * The flag is set after setMessage because setText resets it to false.
     */
    public void setPersistentMessage(String message) {
        setMessage(message);
        if (messagePanel != null) messagePanel.persistent = true;
    }

    public void setPersistentMessageFromBuilder(StringBuilder sb) {
        setMessageFromBuilder(sb);
        if (messagePanel != null) messagePanel.persistent = true;
    }

    /**
     * Called every frame from updateFrame; it changes the label only in full replay.
     */
    public void setReplayRound(int round) {
        if (game.playback.mode == FULL_REPLAY) {
            replayRoundLabel.label.setText("" + round);
        }
    }

    public void setReplayTurn(int turn) {
        if (game.playback.mode == FULL_REPLAY) {
            replayTurnLabel.label.setText("" + turn);
        }
    }

    /**
     * Clearing the flag lets the next activate rebuild the widgets and add the layers again.
     * fowPanel is a separate scene layer, so it is removed separately.
     */
    public void hide() {
        if (widgetsBuilt) {
            widgetsBuilt = false;
            deactivate();
            if (fowPanel != null) {
                fowPanel.removeFromParent();
            }
        }
    }

    /**
     * The label is changed only when the text differs, which avoids a layout on every frame. The
     * width is unlocked and zeroed so the label measures itself again for the new text before the
     * layout runs.
     */
    public void updateStatus() {
        if (canSpectate()) {
            final String statusString = formatTurnNumber(false);
            WrappedTextLabel label = statusLabel.label;
            if (!label.getRawText().equals(statusString)) {
                label.unlockWidth();
                label.widthProperty.setValue(0);
                label.setText(statusString);
                label.resetWidthPolicy();
                layoutIfNeeded();
            }
        }
    }

    /**
     * An owner of -1 writes nothing. On an opponent's turn only team matches get a team tag.
     * Otherwise the tag is text 184 for the local player's team position and 183 for any other,
     * wrapped in parentheses unless bracketStyle is 0. Online games then add the name.
     */
    public void appendPlayerTag(StringBuilder sb, int turn) {
        if (turn == -1) {
            return;
        }
        GamePlayer player = game.getPlayer(turn);
        if (game.isOpponentTurn()) {
            if (game.isTeamMatch()) {
                appendReplayPlayer(sb, player);
            }
        } else {
            int toolTip = player.teamPos == game.getLocalPlayer().teamPos ? 184 : 183;
            boolean square = canvas.settings.bracketStyle == 0;
            sb.append(square ? "" : "(").append(getText(toolTip)).append(square ? "" : ")");
        }
        if (game.isOnline()) {
            appendPlayerName(sb, player);
        }
    }

    /**
     * Must run once after initWidgets, which activate guarantees; running it again would add the
     * layers a second time.
     */
    public void registerListeners() {
        game.scene.addLayer(2, fowPanel);
        game.scene.addLayer(3, this);
    }

    /**
     * The first matching state wins, in this order. Only the capture, plague and remaining-actions
     * branches use the separator s; the branches that go through appendUnitStat rely on its own
     * leading space.
     */
    public void appendOrderStatus(StringBuilder sb, WarUnit unit, String s) {
        if (unit.isCapturing()) {
            sb.append(s);
            sb.append(getText(313));
        } else if (unit.isEmpRecharging()) {
            appendUnitStat(sb, (short) unit.empRecharging, getText(318), getText(206));
        } else if (unit.isUvRecharging()) {
            appendUnitStat(sb, (short) unit.uvRecharging, getText(318), getText(207));
        } else if (unit.isEmpAffected()) {
            appendUnitStat(sb, (short) unit.empAffected, getText(315), null);
        } else if (unit.isTeleportCoolingDown()) {
            appendUnitStat(sb, (short) unit.teleportCooldown, getText(316), null);
        } else if (unit.isTeleportRecharging()) {
            appendUnitStat(sb, (short) unit.teleportRecharging, getText(318), null);
        } else if (unit.plagueInfected) {
            sb.append(s);
            sb.append(getText(317));
        } else if (unit.owner == game.getLocalPlayer().playerNumber && game.isLocalTurn()) {
            sb.append(s);
            sb.append(getText(314)).append(':').append(' ').append(unit.getRemainingActions());
        }
    }

    /**
     * Writes veterancy only when the unit has points. The target is the base times 2 once the
     * veteran level exceeds 1, otherwise the base; for example, base 50 at level 3 gives
     * points/100.
     */
    public void appendUnitHealth(StringBuilder sb, WarUnit unit, String statsHeader) {
        if (unit.veteranPoints > 0) {
            sb.append(statsHeader);
            String veteran = getText(1621);
            int level = unit.getVeteranLevel() > 1 ? 2 : 1;
            int vvp = level * unit.getVeterancyBase();
            sb.append(veteran);
            sb.append(':').append(' ');
            sb.append(unit.getVeteranPoints());
            sb.append('/');
            sb.append(vvp);
        }
    }

    /**
     * A player without an account record writes nothing. Online games add a glyph before the
     * display name.
     */
    public void appendPlayerName(StringBuilder sb, GamePlayer player) {
        if (player.player == null) {
            return;
        }
        if (game.isOnline()) {
            sb.append(' ');
            sb.append(ChatText.glyphForName(player.player.description));
        }
        sb.append(' ').append(player.player.displayName);
    }

    /**
     * A space separates this from earlier text only if the builder is not empty. A known team is
     * written as a unit reference through textBuilder; otherwise the numeric team position is
     * written.
     */
    public void appendReplayPlayer(StringBuilder sb, GamePlayer player) {
        Team team = game.getTeamAt(player.teamPos);
        if (sb.length() > 0) sb.append(' ');
        sb.append('(').append(getText(638));
        if (team != null) {
            sb.append(':');
            sb.append(textBuilder.reset().appendUnitRef(team));
        } else {
            sb.append(' ').append(player.teamPos);
        }
        sb.append(")");
    }

    public void refresh() {
        updateLayout();
    }

    /**
     * Returns a copy of the shared builder. Outside full replay, in active playback round 4, this
     * gives "<643> - <319> 4:" plus the name. Full replay writes only the name, plus the team in
     * team matches.
     */
    public String describeTurn(short playerNumber) {
        StringBuilder sb = CalneNixCanvas.sb;
        sb.setLength(0);
        if (game.playback.mode != FULL_REPLAY) {
            sb.append(getText(643));
        }
        GamePlayer p = game.getPlayer(playerNumber);
        if (p.isActive()) {
            if (game.playback.mode != FULL_REPLAY) {
                sb.append(' ').append('-').append(' ').append(getText(319));
                if (game.playback.mode.isActive()) {
                    sb.append(' ').append(game.round);
                }
                sb.append(':');
            }
            appendPlayerName(sb, p);
            if (game.playback.mode == FULL_REPLAY && game.isTeamMatch()) {
                appendReplayPlayer(sb, p);
            }
        }
        return sb.toString();
    }

    /**
     * Order per frame: blink and countdown, player icon, replay counters (the turn label gets
     * game.round and the round label the 0-based round index plus one), then status.
     */
    @Override
    public void updateFrame(int timePassed) {
        super.updateFrame(timePassed);
        updateCountdown(timePassed);
        updateHighlight();
        setReplayTurn(game.round);
        setReplayRound(game.playback.getRoundIndex() + 1);
        updateStatus();
        // added is true when the messages button is attached and the canvas is connected. If it no
        // longer matches whether unread messages exist, for example when it is attached and the
        // unread count drops to 0, the layout is rebuilt.
        boolean added = messagesButton.getParent() != null;
        added = added && !canvas.disconnected;
        MainMenuBar.setUnreadBadge(messagesButton, null);
        // relayout when the messages button should appear or disappear
        if (added != canvas.loggedPlayer.unreadCount > 0) {
            updateLayout();
        }
    }

    /**
     * Below the required flag count, "#" in text 697 becomes the shortfall; for example, 5
     * required and 2 held give 3.
     */
    public String getProtectionText() {
        StringBuilder sb = CalneNixCanvas.sb;
        sb.setLength(0);
        sb.append(getText(696)).append(' ');
        if (game.getLocalPlayer().flags < GameConfig.requiredFlags) {
            String text = getText(697);
            sb.append(StringUtils.replaceAll(text, "#", String.valueOf(GameConfig.requiredFlags - game.getLocalPlayer().flags)));
        } else {
            sb.append(getText(698));
        }
        return sb.toString();
    }

    /**
     * Returns the shared builder itself, not a copy, so callers such as showSelectedUnitInfo
     * concatenate it at once.
     */
    public StringBuilder describeUnit(WarUnit unit) {
        StringBuilder sb = CalneNixCanvas.sb;
        sb.setLength(0);
        appendPlayerTag(sb, unit.owner);
        sb.append(' ');
        sb.append(unit.type.getName());
        if (!unit.name.equals("")) {
            sb.append(' ');
            sb.append(unit.name);
        }
        appendOrderStatus(sb, unit, " ");
        appendUnitHealth(sb, unit, " - ");
        return sb;
    }

    /**
     * Capturable, visible tiles are described by who holds them: the local player's own property
     * on their turn, unowned property when it is not an opponent's turn, or an owner tag with the
     * type name. All other tiles show only their type name.
     */
    public StringBuilder describeEvent(Tile info) {
        StringBuilder sb = CalneNixCanvas.sb;
        sb.setLength(0);
        if (info.type.canCapture && game.visibility.isSpectatorVisibleAt(info.position)) {
            GamePlayer localPlayer = game.getLocalPlayer();
            if (localPlayer.isActive() && info.owner == localPlayer.playerNumber && game.isLocalTurn()) {
                sb.append(getText(186));
            } else if (info.owner == -1 && !game.isOpponentTurn()) {
                sb.append(getText(185));
            } else if (info.owner != -1) {
                appendPlayerTag(sb, info.owner);
                sb.append(' ');
                sb.append(info.type.name);
            } else {
                appendUnitOwner(info, sb);
            }
        } else {
            appendUnitOwner(info, sb);
        }
        return sb;
    }

    /**
     * Requires activate, since statusLabel is built there.
     */
    public Vector22 getStatusPosition() {
        return statusLabel.getAbsolutePosition();
    }

    public String formatTurnNumber(boolean drawFrame) {
        GamePlayer localPlayer = game.getLocalPlayer();
        // Shows the credits of the player in turn on the local player's own turn and the local
        // player's otherwise, capped at 99999 and padded to 4 characters; 250 becomes " 250".
        int counter = Math.min(localPlayer.playerNumber == game.positionInTurn ? game.getCurrentPlayer().handicap : localPlayer.handicap, 99999);
        // textBuilder is shared, so the returned string is copied with toString before any other
        // user resets it; drawFrame adds framing markup around the padded number.
        textBuilder.reset();
        if (drawFrame) textBuilder.append('\u250f').appendWide(-1);
        textBuilder.appendText(MarkupFont.formatPadded(counter, 4, ' '));
        textBuilder.append('\u281c');
        if (drawFrame) textBuilder.append('\u2511');
        return textBuilder.toString();
    }

    /**
     * Returns null for an empty list. One entry uses text 930; more replace "#" in text 931 with
     * the count, so 3 units put "3" there.
     */
    public Widget createEventsList(ArrayList<WarUnit> reachable) {
        if (reachable.size() == 0) {
            return null;
        }
        String header;
        textBuilder.reset();
        textBuilder.append('\u2002');
        textBuilder.appendText(reachable.size() == 1 ? getText(930) : StringUtils.replaceAll(getText(931), "#", "" + reachable.size()));
        textBuilder.append(':').append('\u2002');
        header = textBuilder.toString();

        VerticalStack verticalStack = new VerticalStack(0);
        verticalStack.horizontalAnchor = Alignment.CENTER;
        Widget eventDescription = new Widget(verticalStack);
        eventDescription.setPaddingSides(app.lineHeight, app.spaceWidth, app.lineHeight, app.spaceWidth);

        eventDescription.addChild(app.createLabel(header));
        eventDescription.addChild(new ArmyOverviewScene(game.getLocalPlayer(), reachable));
        return eventDescription;
    }

    /**
     * Returns the shared builder, valid until another helper resets it.
     */
    public StringBuilder buildWaitingText() {
        StringBuilder sb = CalneNixCanvas.sb;
        sb.setLength(0);
        return sb.append(getText(110)).append("... ").append(getText(463));
    }

    /**
     * In full replay with an active spectated player, spectator details replace the status text.
     * Otherwise kind ids 2 to 6 select texts and any other id gives text 666. For id 2 in an
     * unfinished game, "#" becomes difficultyLevel().cost.
     */
    public String describeStatus(final CommandType.PlayerType kind, boolean spectateAllowed) {
        if (game.playback.mode == FULL_REPLAY && spectateAllowed) {
            GamePlayer spectated = game.getSpectatedPlayer();
            if (spectated.isActive()) {
                StringBuilder sb = CalneNixCanvas.sb;
                sb.setLength(0);
                sb.append(getText(646)).append(':');
                appendSpectatorInfo(sb, spectated);
                return sb.toString();
            }
        }
        String result;
        switch (kind.getId()) {
            case 3:
                result = getText(219);
                break;
            case 4:
                result = getText(218);
                break;
            case 5:
                result = getText(215);
                break;
            case 6:
                if (game.isTeamMatch()) {
                    result = getText(220);
                } else {
                    result = getText(216);
                    if (game.playMode.isMultiplayer() && game.difficultyLevel() != GamePlayer.NULL_PLAYER) {
                        result += ' ' + ChatText.glyphForCommand(game.difficultyLevel());
                    }
                }
                break;
            case 2:
                if (game.isTeamMatch()) {
                    if (!game.isFinished()) {
                        int count = game.difficultyLevel().cost;
                        String text = getText(221);
                        result = StringUtils.replaceAll(text, "#", "" + count);
                    } else {
                        result = getText(223);
                    }
                } else {
                    if (!game.isFinished()) {
                        int count = game.difficultyLevel().cost;
                        String text = getText(222);
                        result = StringUtils.replaceAll(text, "#", "" + count);
                    } else {
                        result = getText(217);
                    }
                }
                break;
            default:
                result = getText(666);
                break;
        }
        return result;
    }

    /**
     * Map name, time limit and unit limit, written into the shared builder that is returned.
     */
    public StringBuilder getPlayerSummary() {
        BattleSettings mapSettings = game.getMap();
        StringBuilder sb = CalneNixCanvas.sb;
        sb.setLength(0);
        return sb.append(mapSettings.mapInfo.name)
                .append(' ').append('-').append(' ')
                .append(getText(311)).append(' ')
                .append(mapSettings.timeLimit).append(' ')
                .append('-').append(' ').append(getText(192))
                .append(' ').append(mapSettings.unitLimit);
    }

    /**
     * The colour text index is 414 plus the low three bits of the player index, so the index wraps
     * every 8: index 9 uses 415.
     */
    public String getCurrentTurnText() {
        StringBuilder sb = CalneNixCanvas.sb;
        sb.setLength(0);
        sb.append(getText(413));
        GamePlayer me = game.getLocalPlayer();
        if (me.isActive()) {
            UnitRace race = me.race;
            sb.append(' ');
            int playerIndex = me.getPlayerIndex();
            sb.append(getText((playerIndex & 7) + 414));
            sb.append(' ');
            sb.append(ChatText.glyphForVariant(race, playerIndex));
            sb.append(' ');
            sb.append('(').append(getText(race.idOrTwo())).append(')');
            sb.append('.').append(' ');
            String s = getText(422);
            s = StringUtils.replaceAll(s, "#", String.valueOf(me.handicap));
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returned uncopied in the shared builder; showSelectedUnitInfo passes it straight to
     * setMessageFromBuilder.
     */
    public StringBuilder getCurrentStatusText() {
        StringBuilder sb = CalneNixCanvas.sb;
        sb.setLength(0);
        sb.append(game.initViewports);
        sb.append(' ').append('-').append(' ');
        sb.append(getText(312));
        sb.append(' ').append(game.round).append(' ').append('-').append(' ').append(getText(319)).append(':');
        appendPlayerName(sb, game.getCurrentPlayer());
        return sb;
    }

    public ReplayPlayerList getFowDialog() {
        return fowPanel;
    }

    /**
     * All localized text is looked up by number through the canvas.
     */
    public String getText(int id) {
        return canvas.getText(id);
    }

    /**
     * While the text scrolls, a second copy is drawn one text width plus 160 units to the right,
     * so a new copy follows the old one into view; both copies are clipped to the panel's inner
     * area.
     */
    public static class ScrollingInfoBarPanel
    extends InfoBarPanel {
        @Override
        protected void drawSelf(Graphics g, float parentX, float parentY) {
            super.drawSelf(g, parentX, parentY);
            if (!messageLabel.visibleProperty.get()) {
                return;
            }
            if (!messageLabel.xProperty.isAnimating()) {
                return;
            }
            float prevX = g.getClipX();
            float prevY = g.getClipY();
            float prevWidth = g.getClipWidth();
            float prevHeight = g.getClipHeight();
            float scrollX = getViewX();
            float scrollY = getViewY();
            Vector22 a = getAbsolutePosition();
            g.setClip(a.x, a.y, getInnerWidth(), getInnerHeight());
            // second copy of the scrolling text follows the first one
            messageLabel.drawWithEffects(g,
                    parentX + scrollX + messageLabel.widthProperty.getCurrentValue() + 2 * 80,
                    parentY + scrollY);
            g.setClip(prevX, prevY, prevWidth, prevHeight);
        }
    }

    /**
     * blinkCountdown and blinkOn are advanced by the enclosing InfoBar.updateCountdown, not by
     * this class.
     */
    public static class InfoBarPanel
    extends TableActor {
        private final UiFactory app;
        public final WrappedTextLabel messageLabel;
        private boolean textChanged;
        private int blinkCountdown;
        private boolean blinkOn;
        private boolean blinkEnabled;
        /**
         * Set after a message by setPersistentMessage so that message blinks; any later setText
         * clears it.
         */
        private boolean persistent;
        public InfoBarPanel() {
            super(UiFactory.getInstance2().guiSheet.getSprite(51).getPatchDefault());
            app = UiFactory.getInstance2();
            heightProperty.setValue(model.totalHeight);
            resetHeightPolicy();
            layoutWeightX = 1;

            messageLabel = new WrappedTextLabel(app.fontWhite, "");
            messageLabel.alphaProperty.setAlpha(160);
        }
        /**
         * Only a changed text sets textChanged, which restarts the scroll from the left;
         * persistent is cleared even when the text is the same.
         */
        public void setText(String message) {
            if (message == null) {
                message = "";
            }
            if (!messageLabel.getRawText().equals(message)) {
                textChanged = true;
                messageLabel.setText(message);
            }
            persistent = false;
        }
        @Override
        protected void drawSelf(Graphics g, float parentX, float parentY) {
            super.drawSelf(g, parentX, parentY);
            if (!messageLabel.visibleProperty.get()) {
                return;
            }
            float prevX = g.getClipX();
            float prevY = g.getClipY();
            float prevWidth = g.getClipWidth();
            float prevHeight = g.getClipHeight();
            float scrollX = getViewX();
            float scrollY = getViewY();
            Vector22 a = getAbsolutePosition();
            // The clip keeps the label inside the panel's inner area, and the previous clip is
            // restored afterwards.
            g.setClip(a.x, a.y, getInnerWidth(), getInnerHeight());
            messageLabel.drawWithEffects(g, parentX + scrollX, parentY + scrollY);
            g.setClip(prevX, prevY, prevWidth, prevHeight);
        }
        @Override
        protected void onFrameUpdate(int timePassed) {
            super.onFrameUpdate(timePassed);
            // The text hides only when it is persistent, blinking is enabled and the blink phase
            // is off.
            boolean blink = !persistent || !blinkEnabled || blinkOn;
            messageLabel.visibleProperty.set(blink);
            if (textChanged) {
                textChanged = false;
                // 16.2 rather than 16 marks the text as not yet settled, so the scroll branch
                // first eases it back to 16 over 2 s.
                messageLabel.xProperty.setValue(16.2f);
            }
            float textWidth = messageLabel.widthProperty.getValue();
            // The scroll cycle alternates a 2 s settle to x = 16 with a sweep to -textWidth - 144.
            // The sweep time is (textWidth + 16) * 1000 / 160 ms; for example, a width of 400
            // sweeps to -544 in 2600 ms.
            if (widthProperty.getValue() - 16 < textWidth) {
                // text too wide: scroll it through the panel
                if (!messageLabel.xProperty.isAnimating()) {
                    if (messageLabel.xProperty.getValue() != 16) {
                        messageLabel.xProperty.setValue(16.2f);
                        messageLabel.xProperty.animateTo(16, 2000);
                    } else {
                        float travel = textWidth + messageLabel.xProperty.getValue();
                        messageLabel.xProperty.animateTo(-textWidth - 80 * 2 + 16, (int) (1000L*travel/(80 * 2)));
                    }
                }
            } else {
                messageLabel.xProperty.setValue(16);
            }
            messageLabel.updateFrame(timePassed);
        }
    }

    public static class InfoLabel
    extends OverlayPanel {
        private final UiFactory app;
        public final WrappedTextLabel label;
        /**
         * The iconId argument becomes the label's initial text. The label is right-justified with
         * 16 units of padding on each side, and the panel's height is fixed to the nine-patch
         * height.
         */
        public InfoLabel(MarkupFont font, String iconId) {
            super(new HorizontalStack());
            app = UiFactory.getInstance2();
            NinePatchLayout patch = app.guiSheet.getSprite(51).getPatchDefault();
            label = new WrappedTextLabel(font, "");
            label.padding.set(0, 16, 0, 16);
            label.setText(iconId);
            label.setJustify(Alignment.MAX);
            label.resetWidthPolicy();
            label.setHeightCalculation(SizeUnit.MAXIMUM);
            label.resetHeightPolicy();
            setMainImage(patch);
            heightProperty.setValue(patch.totalHeight);
            resetHeightPolicy();
            addChild(label);
        }
    }
}
