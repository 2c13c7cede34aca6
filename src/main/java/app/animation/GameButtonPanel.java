/*
 * Builds and drives the in-game button overlay for one Game: a drag-capable touch panel over the
 * map, a container of icon buttons, and a bottom-aligned vertical menu holding the replay control
 * bar and, when the game has one, a page navigator, plus a build panel and a turn graph. show()
 * creates all of it once through initPanels and then attach() puts it onto the scene's nodes and
 * layers. The button container uses LayoutUpdater, so each layout pass calls updateButtons, which
 * recomputes every button's visibility, icon, alpha and position from the game's current state.
 * Click handlers call back into the Game, SceneManager, the canvas workflow and the logged player.
 * The savedAlpha field links the pulse highlight to its later restore, and hide()/dispose() take
 * everything down again.
 */
package app.animation;

import app.ai.GameSettings;
import app.ai.Mission;
import app.battle.BattleState;
import app.battle.Category;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.battle.MissionLauncher;
import app.battle.PlaybackSpeed;
import app.battle.WarUnit;
import app.binding.BooleanProperty;
import app.binding.IntProperty;
import app.chat.ChatControls;
import app.input.ClickListener;
import app.layout.DefaultLayout;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.level2.BattleSettings;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.request.ReleaseRequest;
import app.seats.TurnGraphScene;
import editor.TextEditor;
import app.ui3.UiFactory;
import app.widget.ArrowIcon;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import action.ReplayController;
import anim.GobSet;
import anim.NinePatchSprite;
import game.scene.Scene;
import game.scene.SceneManager;
import scene.LabelActor;
import ui.widget.Alignment;
import ui.widget.BlankWidget;
import ui.widget.SelectionListener;
import ui.widget.Widget;
import calnenix.GameView;
import calnenix.CalneNixCanvas;
import calnenix.game.ui.Toast;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.HouseBannerDialogScene;
import calnenix.scene.games.DailyChallengeSolutionDialogScene;
import calnenix.scene.games.UndoTurnConfirmationDialogScene;
import calnenix.scene.ingame.InGamePauseMenuScene;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.ingame.InGameWarReportScene;

public class GameButtonPanel {
    private IconTextButton workflowButton;
    private IconTextButton exitButton;
    private IconTextButton pauseButton;
    private Widget menuPanel;
    /**
     * Undo steps still owed; the undo button's selection listener lowers it, and updateButtons
     * keeps the undo button hidden until it is back to zero.
     */
    public int pendingUndos;
    private TurnGraphScene hintOverlay;
    private ReplayControlBar actionBar;
    private BuildPanel infoPanel;
    private PageNavigator secondaryBar;
    /**
     * Set by show() and cleared by dispose(); updateButtons does nothing while it is false,
     * because the widgets it reads do not exist before initPanels runs.
     */
    private boolean initialized;
    public Widget mapTouchPanel;
    private Widget buttonContainer;
    private IconTextButton undoButton;
    private IconTextButton resignButton;
    private IconTextButton undoSubscribeButton;
    private IconTextButton moveModeOffButton;
    private IconTextButton moveModeOnButton;
    private IconTextButton broadcastButton;
    private IconTextButton noteButton;
    /**
     * Alpha captured when a pulse starts. Zero means no pulse needs undoing, which pulseButton and
     * restoreButtons both check. One field serves every pulsed button, so the last pulse decides
     * the value written back.
     */
    private int savedAlpha;
    private IconTextButton hideButton;
    private IconTextButton dismissButton;
    private IconTextButton nextTurnButton;
    private IconTextButton zoomButton;
    private IconTextButton dailyChallengeButton;
    private IconTextButton skipButton;
    private IconTextButton reportButton;
    /**
     * When true at the moment the broadcast button toggles, the game's transmission is ended and a
     * toast shown; each toggle resets it to false.
     */
    private boolean broadcastPending = false;
    private final Game scene;
    private final UiFactory uiFactory;
    private final CalneNixCanvas canvas;
    private final GameView resources;
    private final GobSet assetLibrary;

    /**
     * Only caches the factory, canvas, resources and icon sheet; no widget is built here, which is
     * left to show(). settingsApplied becomes true only when the canvas has settings and they are
     * enabled; a null settings object gives false.
     */
    public GameButtonPanel(Game game) {
        this.scene = game;
        this.uiFactory = UiFactory.getInstance2();
        this.canvas = this.uiFactory.canvas;
        this.resources = this.canvas.resources;
        this.assetLibrary = this.uiFactory.iconSheet;
        GameSettings settings = this.canvas.settings;
        game.settingsApplied = settings != null && settings.enabled;
    }

    private IconTextButton createHideButton() {
        // Left-aligned via Alignment.MIN; a click only disables the game window.
        IconTextButton button = this.uiFactory.createIconLabelButton(this.scene.scene, this.assetLibrary.getAnim(33), localize(357), null);
        this.uiFactory.setPositionState(this.scene.scene, button, Alignment.MIN);
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                GameButtonPanel.this.scene.window.setEnabled(false);
            }
        });
        return button;
    }

    private IconTextButton createPauseButton() {
        // Each click pushes a new pause-menu scene parented to the game's scene.
        return this.uiFactory.createAccountButton(this.scene.scene, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                SceneManager.pushScene(new InGamePauseMenuScene(GameButtonPanel.this.scene).setParent(GameButtonPanel.this.scene.scene));
            }
        });
    }

    private IconTextButton createResignButton() {
        IconTextButton button = this.uiFactory.createAnimButton(this.scene.scene, assetLibrary.getAnim(42), localize(643), null);
        // The y position follows the auto-play controller's height through the binding, and
        // layoutBottomButtons reads that y to stack the subscribe button below it.
        button.yProperty.bind(this.scene.scene.autoPlayController.heightProperty);
        button.alignXToPointer = true;
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Resigning is routed through the game's back-press handling rather than a
                // separate call.
                GameButtonPanel.this.scene.onBackPressed();
            }
        });
        return button;
    }

    private IconTextButton createSkipButton() {
        // Built with an empty label. initPanels and updateButtons decide when it shows, and
        // layoutTopButtons moves it during full replays.
        IconTextButton button = this.uiFactory.createAnimButton(this.scene.scene, assetLibrary.getAnim(165), "", null);
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                GameButtonPanel.this.scene.showSimulationStart();
            }
        });
        return button;
    }

    private IconTextButton createExitButton() {
        IconTextButton button = this.uiFactory.createIconLabelButton(this.scene.scene, assetLibrary.getAnim(28), "", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // The scene is closed first. A replay game whose playback is not a full replay is
                // then flagged and turned into a new scene, so leaving such a replay reopens its
                // game.
                GameButtonPanel.this.scene.scene.close();
                if (GameButtonPanel.this.scene.replayGame != null && GameButtonPanel.this.scene.replayGame.playback.mode != ReplayController.ReplayMode.FULL_REPLAY) {
                    GameButtonPanel.this.scene.replayGame.replayRequested = true;
                    MissionLauncher.createSceneFromGame(GameButtonPanel.this.scene.replayGame);
                }
            }
        });
        this.uiFactory.setPositionState(this.scene.scene, button, Alignment.MAX);
        return button;
    }

    private IconTextButton createNextTurnButton() {
        IconTextButton button = this.uiFactory.createIconLabelButton(this.scene.scene, assetLibrary.getAnim(49), localize(454), null);
        this.uiFactory.setPositionState(this.scene.scene, button, Alignment.MIN);
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // When the current turn is human, steps are applied one after another until the
                // game is finished or a non-human turn comes up. Otherwise a single step is taken
                // and applyStep is not called.
                if (GameButtonPanel.this.scene.isCurrentTurnHuman()) {
                    // keep stepping until the game ends or the turn changes hands
                    while (true) {
                        GameButtonPanel.this.scene.playback.step();
                        GameButtonPanel.this.scene.applyStep();
                        if (GameButtonPanel.this.scene.isFinished() || !GameButtonPanel.this.scene.isCurrentTurnHuman()) {
                            return;
                        }
                    }
                } else {
                    GameButtonPanel.this.scene.playback.step();
                }
            }
        });
        return button;
    }

    private String localize(int id) {
        return this.uiFactory.getText(id);
    }

    private Widget createMapTouchPanel(Game game) {
        // The panel takes the scene's dynamic width and height through bindings, so it tracks
        // resizes without updates from this class. Dragging is enabled on the widget while its
        // drag handler starts disabled and is tied to the game. attach() puts the panel on layer
        // 1, below the buttons on layer 3.
        Widget panel = new BlankWidget();
        panel.setDebugTag("MapTouch+Drag&Drop");
        panel.setScene(game.scene);
        panel.widthProperty.bind(game.scene.dynamicWidth);
        panel.heightProperty.bind(game.scene.dynamicHeight);
        panel.setDragEnabled(true);
        panel.getDragHandler().setEnabled(false);
        panel.getDragHandler().setGame(game);
        return panel;
    }

    private IconTextButton createUndoButton() {
        IconTextButton button = this.uiFactory.createAnimButton(this.scene.scene, assetLibrary.getAnim(153), localize(630), null);
        button.yProperty.bind(this.scene.scene.autoPlayController.heightProperty);
        button.alignXToPointer = true;
        // Owner callback: the index received is subtracted from pendingUndos but never takes it
        // below zero. From 3, index 2 leaves 1; index 5 leaves 3 - min(3,5) = 0, and reaching zero
        // requests an alpha interpolation on the button from 0 to 255 over 500.
        button.owner = new SelectionListener() {
            @Override
            public void onSelect(Widget widget, int index) {
                GameButtonPanel panel = GameButtonPanel.this;
                int remaining = panel.pendingUndos;
                if (remaining > 0) {
                    panel.pendingUndos = remaining - Math.min(remaining, index);
                    if (GameButtonPanel.this.pendingUndos == 0) {
                        button.alphaProperty.createInterpolation(0, 255, 500);
                    }
                }
            }
        };
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // An undo the window allows, for a player without that account flag, gets a toast
                // and the window's dialog. Every other case, including a flagged player, goes to
                // confirmUndo and its confirmation scene.
                if (GameButtonPanel.this.canUndoNow(false) && !GameButtonPanel.this.canvas.loggedPlayer.hasFlag(70368744177664L)) {
                    Toast.show(GameButtonPanel.this.localize(630));
                    GameButtonPanel.this.scene.window.openDialog();
                } else {
                    GameButtonPanel.this.confirmUndo();
                }
            }
        });
        return button;
    }

    private IconTextButton createUndoSubscribeButton() {
        IconTextButton button = this.uiFactory.createAnimButton(this.scene.scene, assetLibrary.getAnim(150), localize(630), null);
        button.alignXToPointer = true;
        button.yProperty.bind(this.scene.scene.autoPlayController.heightProperty);
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Players carrying the flag get the subscription dialog. Everyone else has their
                // "UndoStepButtonPressed" counter raised and saved, then sees the subscription
                // house banner; updateButtons hides this button once that counter reaches 3 for a
                // player without the flag.
                if (GameButtonPanel.this.canvas.loggedPlayer.hasFlag(70368744177664L)) {
                    Toast.show(GameButtonPanel.this.localize(630));
                    GameButtonPanel.this.scene.window.openSubscriptionDialog();
                } else {
                    int count = GameButtonPanel.this.canvas.loggedPlayer.getCounter("UndoStepButtonPressed", 0);
                    GameButtonPanel.this.canvas.loggedPlayer.getVariables().put("UndoStepButtonPressed", count + 1);
                    GameButtonPanel.this.canvas.loggedPlayer.save();
                    GameButtonPanel.this.uiFactory.showHouseBanner(HouseBannerDialogScene.BannerType.SUBSCRIPTION);
                }
            }
        });
        return button;
    }

    private IconTextButton createReportButton() {
        // Despite its name, this value picks the icon animation (20 for local or practice games,
        // 21 otherwise). The label text always comes from 188.
        int textId = this.scene.isLocalOrPractice() ? 20 : 21;
        IconTextButton button = this.uiFactory.createIconLabelButton(this.scene.scene, assetLibrary.getAnim(textId), localize(188), null);
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                SceneManager.pushScene(new InGameWarReportScene(GameButtonPanel.this.scene).setParent(GameButtonPanel.this.scene.scene));
            }
        });
        return button;
    }

    /**
     * There are three outcomes, keyed on whether the logged player holds a replay link for this
     * map's server id. With a link, a badge is shown: an unsubscribed player's click clears the
     * blue-to-green tint and opens the solution dialog, and a subscribed player's click refreshes
     * the subscription. Without a link, a click only shows a message dialog.
     */
    private IconTextButton createDailyChallengeButton(float offset) {
        final DailyChallengeSolutionDialogScene dialog;
        IconTextButton button = this.uiFactory.createIconLabelButton(this.scene.scene, assetLibrary.getAnim(157), localize(1679), null);
        this.uiFactory.alignToPosition(this.scene.scene, button, offset);
        BattleSettings map = this.scene.getMap();
        if (this.canvas.loggedPlayer.getReplayLink(map.mapInfo.serverId).length() > 0) {
            button.badgeVisibleProperty.setBoolean(true);
            if (!this.canvas.loggedPlayer.isSubscribed()) {
                // The dialog is built once here and the same instance is pushed on every click.
                dialog = new DailyChallengeSolutionDialogScene(this.scene, null);
                button.setActionListener(new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget widget) {
                        GameButtonPanel.this.uiFactory.setBlueToGreen(button, false);
                        SceneManager.pushScene(dialog);
                    }
                });
                this.uiFactory.setBlueToGreen(button, true);
            } else {
                button.setActionListener(new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget widget) {
                        GameButtonPanel.this.canvas.loggedPlayer.refreshSubscription();
                    }
                });
                this.uiFactory.setBlueToGreen(button, false);
            }
        } else {
            button.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    DialogScene.showMessage(1679, 1714);
                }
            });
            this.uiFactory.setBlueToGreen(button, false);
        }
        return button;
    }

    /**
     * The one-line predicates from here to isBusy each forward to a single Game query.
     * updateButtons and the click handlers combine them, so changing one changes every visibility
     * rule that uses it.
     */
    private boolean isIdle() {
        return this.scene.inChat;
    }

    private boolean isPlayingBack() {
        return this.scene.isInputEnabled();
    }

    private boolean canActNow() {
        // True only on a local turn, and then when the game is online or isFreeToAct allows it.
        return this.scene.isLocalTurn() && (isMyTurn() || isFreeToAct());
    }

    private boolean isFreeToAct() {
        // A non-human current turn counts as free. In a tutorial game, though, a mission with an
        // ownerTag or a baseMap set turns that back to false.
        boolean free = !this.scene.isCurrentTurnHuman();
        if (free && this.scene.isTutorialGame()) {
            Mission mission = this.scene.mission;
            HexPosition ownerTag = mission.ownerTag;
            WarUnit baseMap = mission.baseMap;
            if (ownerTag != null || baseMap != null) {
                return false;
            }
        }
        return free;
    }

    private boolean isTurnOver() {
        return this.scene.isFinished();
    }

    private boolean isMyTurn() {
        return this.scene.isOnline();
    }

    private boolean canUndo() {
        return this.scene.isPlaying();
    }

    private boolean isSpectating() {
        return this.scene.isSpectator();
    }

    private boolean isBusy() {
        return this.scene.renderingMode.isActive();
    }

    private boolean canSkipTurn() {
        // The blocking checks come first, so busy, playing back, spectating, chat open or not
        // online all give false before anything else is looked at.
        if (isBusy() || isPlayingBack() || isSpectating() || this.scene.isChatOpen() || !isMyTurn()) {
            return false;
        }
        // A finished game may always skip, whatever the player's turn position.
        if (this.scene.isFinished()) {
            return true;
        }
        GamePlayer player = this.scene.getLoggedPlayer();
        if (player != null && player.isActive()) {
            Game game = this.scene;
            // An active logged player whose own turn position equals the game's positionInTurn
            // cannot skip. A null or inactive player falls through to true.
            if (game.positionInTurn == game.getTurnPosition(player.playerNumber)) {
                return false;
            }
        }
        return true;
    }

    private boolean canUndoNow(boolean flag) {
        // Both the window and the current play mode must allow the undo; the flag is passed
        // through to the window unchanged.
        return this.scene.window.canUndo(flag) && !this.scene.playMode.disallowsUndo();
    }

    private void scaleButton(IconTextButton button, float scale) {
        // Only forwards the value to alignToPosition on the game's scene, the same call the
        // daily-challenge button uses for its offset.
        this.uiFactory.alignToPosition(this.scene.scene, button, scale);
    }

    private void layoutBottomButtons() {
        // Fallback top edge, used when there is no game or HUD: the offset of gui sheet entry 33
        // plus a 4-unit gap. When a HUD exists its height plus 4 replaces it.
        float top = this.uiFactory.guiSheet.getGob(33).offsetY + 4.0f;
        Game game = this.scene;
        if (game != null) {
            Widget hud = game.hud;
            if (hud != null) {
                top = hud.heightProperty.getFloat() + 4.0f;
            }
        }
        // Stacks downward with 4-unit gaps, skipping hidden buttons. With a HUD 80 high, a visible
        // resign button at y 84 and 60 high gives y1 = 148; with undo hidden, y2 stays 148 and the
        // subscribe button is placed there.
        float y1 = this.resignButton.visibleProperty.getBoolean() ? this.resignButton.yProperty.getFloat() + this.resignButton.heightProperty.getFloat() + 4.0f : top;
        float y2 = this.undoButton.visibleProperty.getBoolean() ? this.undoButton.yProperty.getFloat() + this.undoButton.heightProperty.getFloat() + 4.0f : y1;
        this.undoSubscribeButton.yProperty.setFloat(y2);
    }

    private void layoutTopButtons() {
        // Same starting edge as layoutBottomButtons: the HUD height plus 4 when a HUD exists,
        // otherwise the gui sheet offset plus 4.
        float top = this.uiFactory.guiSheet.getGob(33).offsetY + 4.0f;
        Game game = this.scene;
        if (game != null) {
            Widget hud = game.hud;
            if (hud != null) {
                top = hud.heightProperty.getFloat() + 4.0f;
            }
        }
        // Each visible move-mode button pushes the running top down by its height plus 4. The off
        // button is only measured, never moved here, while the on button is placed at the running
        // top first.
        if (this.moveModeOffButton.visibleProperty.getBoolean()) {
            top = this.moveModeOffButton.yProperty.getFloat() + this.moveModeOffButton.heightProperty.getFloat() + 4.0f;
        }
        if (this.moveModeOnButton.visibleProperty.getBoolean()) {
            this.moveModeOnButton.yProperty.setFloat(top);
            top += this.moveModeOnButton.heightProperty.getFloat() + 4.0f;
        }
        if (this.broadcastButton.visibleProperty.getBoolean()) {
            this.broadcastButton.yProperty.setFloat(top);
        }
        if (this.noteButton.visibleProperty.getBoolean()) {
            // The note button sits below the broadcast slot, using the broadcast button's final
            // height whether or not that button is visible.
            this.noteButton.yProperty.setFloat(top + this.broadcastButton.heightProperty.getFinalFloat());
        }
        // During a full replay the visible skip button is pinned to the left edge just under the
        // HUD. When turn time has expired it is also pushed below the fog-of-war dialog's final
        // height, overriding the y that updateButtons set.
        if (game != null && game.playback.mode == ReplayController.ReplayMode.FULL_REPLAY) {
            Widget skip = this.skipButton;
            if (skip != null && skip.visibleProperty.getBoolean() && this.scene.hud != null) {
                skip.anchorX = Alignment.MIN;
                skip.xProperty.setFloat(0.0f);
                if (this.scene.isTurnTimeExpired()) {
                    this.skipButton.yProperty.setFloat(this.scene.hud.heightProperty.getFloat() + this.scene.hud.getFowDialog().heightProperty.getFinalFloat());
                } else {
                    this.skipButton.yProperty.setFloat(this.scene.hud.heightProperty.getFloat());
                }
            }
        }
    }

    private IconTextButton registerButton(IconTextButton button) {
        registerPanel(button);
        return button;
    }

    private Widget registerPanel(Widget panel) {
        // Each button is marked unloaded and has the layoutFlags bit of value 4 cleared, all other
        // bits kept, before joining the container. Registration order becomes child order, which
        // setPanelsVisible walks.
        panel.setLoaded(false);
        panel.layoutFlags &= -5;
        this.buttonContainer.addChild(panel);
        return panel;
    }

    private void highlightTurnButtons() {
        // The on button is pulsed when it is visible on a map that is not scripted; in every other
        // case the off button is pulsed, visible or not.
        if (this.moveModeOnButton.visibleProperty.getBoolean() && !this.scene.getMap().isScripted()) {
            pulseButton(this.moveModeOnButton);
        } else {
            pulseButton(this.moveModeOffButton);
        }
    }

    /**
     * Acts only when the button's icon is a LabelActor showing a NinePatchSprite; any other icon
     * is ignored. With no replay active it starts the highlight once, since a running alpha
     * animation blocks a restart. When a replay is active it undoes a highlight that savedAlpha
     * still records.
     */
    private void pulseButton(IconTextButton button) {
        boolean notPlaying = !this.scene.replayIsActive();
        Widget widget = button.getIcon();
        if (widget instanceof LabelActor) {
            LabelActor label = (LabelActor) widget;
            if (label.getImage() instanceof NinePatchSprite) {
                NinePatchSprite sprite = (NinePatchSprite) label.getImage();
                IntProperty alpha = button.alphaProperty;
                if (notPlaying) {
                    if (!alpha.isAnimating()) {
                        this.savedAlpha = button.alphaProperty.getInt();
                        button.shader = this.canvas.getCachedShader(ShaderType.BLUE_TO_GREEN);
                        // The alpha animates from 75 back up to the saved value over 750. The icon
                        // is first reset to its sprite size and then grows to 105% over the same
                        // 750, so a 40 by 40 sprite ends at 42 by 42.
                        alpha.createInterpolation(75, this.savedAlpha, 750).start();
                        label.needsRelayout = true;
                        label.widthProperty.setFloat(sprite.width);
                        label.heightProperty.setFloat(sprite.height);
                        label.widthProperty.animateTo(sprite.width * 1.05f, 750).start();
                        label.heightProperty.animateTo(sprite.height * 1.05f, 750).start();
                        if (this.scene.playMode == Category.TUTORIAL) {
                            Mission mission = this.scene.mission;
                            // Only the first tutorial mission (index 0) gets the green end-turn
                            // arrow, and an existing arrow is never replaced.
                            if (mission != null && mission.index == 0 && button.arrowIcon == null) {
                                button.arrowIcon = new ArrowIcon("END_TURN_GREEN_ARROW");
                            }
                        }
                        // The renderer is refreshed only for local play modes, or for local or
                        // practice games after round 1. Every path returns here, so the restore
                        // code below runs only while a replay is active.
                        if (this.scene.playMode.isLocal() || (this.scene.isLocalOrPractice() && this.scene.round > 1)) {
                            AppInstance.getInstance().getRenderer().refresh();
                            return;
                        }
                        return;
                    }
                    return;
                }
                int saved = this.savedAlpha;
                // Restore runs only when a pulse stored a non-zero alpha. It clears the shader,
                // puts back alpha and icon size, sets the tint, and zeroes savedAlpha so a second
                // call does nothing.
                if (saved != 0) {
                    button.shader = null;
                    alpha.setInt(saved);
                    label.widthProperty.setFloat(sprite.width);
                    label.heightProperty.setFloat(sprite.height);
                    label.tint = 16777215;
                    this.savedAlpha = 0;
                }
            }
        }
    }

    private void restoreButtons() {
        // Both move-mode buttons get the single saved alpha back. savedAlpha is zeroed only
        // afterwards, because restoreButton reads it.
        if (this.savedAlpha != 0) {
            restoreButton(this.moveModeOnButton);
            restoreButton(this.moveModeOffButton);
            this.savedAlpha = 0;
        }
    }

    private void restoreButton(IconTextButton button) {
        Widget widget = button.getIcon();
        if (widget instanceof LabelActor) {
            LabelActor label = (LabelActor) widget;
            if (label.getImage() instanceof NinePatchSprite) {
                NinePatchSprite sprite = (NinePatchSprite) label.getImage();
                IntProperty alpha = button.alphaProperty;
                button.shader = null;
                alpha.setInt(this.savedAlpha);
                label.widthProperty.setFloat(sprite.width);
                label.heightProperty.setFloat(sprite.height);
                label.tint = 16777215;
            }
        }
    }

    /**
     * Static so the zoom button can build it from a scene and a chat panel alone. A full replay
     * gets the animated button style and every other mode the icon-label style, and a click slides
     * the chat panel in. A single ChatControls instance serves as both the button's owner and its
     * post-draw hook.
     */
    public static IconTextButton createAdvanceButton(Scene scene, GameChatPanel chat, float offset) {
        UiFactory factory = UiFactory.getInstance2();
        Game game = chat.gameState;
        ReplayController replay;
        IconTextButton button;
        if (game != null && (replay = game.playback) != null && replay.mode == ReplayController.ReplayMode.FULL_REPLAY) {
            button = factory.createAnimButton(scene, factory.iconSheet.getAnim(13), factory.getText(122), null);
        } else {
            button = factory.createIconLabelButton(scene, factory.iconSheet.getAnim(13), factory.getText(122), null);
        }
        factory.alignToPosition(scene, button, offset);
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                chat.slideIn();
            }
        });
        ChatControls chatControls = new ChatControls(button, chat.gameState);
        button.owner = chatControls;
        button.postDrawHook = chatControls;
        return button;
    }

    private void initPanels() {
        this.mapTouchPanel = createMapTouchPanel(this.scene);
        // The container must exist before any registerButton call, since registerPanel adds to it.
        // Its LayoutUpdater makes each layout pass rerun updateButtons.
        Widget container = new Widget(new LayoutUpdater());
        this.buttonContainer = container;
        container.touchEnabled = false;
        container.setDebugTag("GameButtons");
        this.resignButton = registerButton(createResignButton());
        this.undoButton = registerButton(createUndoButton());
        this.undoSubscribeButton = registerButton(createUndoSubscribeButton());
        this.moveModeOffButton = registerButton(createMoveModeOffButton());
        this.moveModeOnButton = registerButton(createMoveModeOnButton());
        this.broadcastButton = registerButton(createBroadcastButton());
        this.noteButton = registerButton(createNoteButton());
        this.hideButton = registerButton(createHideButton());
        this.dismissButton = registerButton(createDismissButton());
        this.nextTurnButton = registerButton(createNextTurnButton());
        this.zoomButton = registerButton(createZoomButton());
        this.dailyChallengeButton = registerButton(createDailyChallengeButton(0.25f));
        this.skipButton = registerButton(createSkipButton());
        // Hidden first, so the check below is the only way this button becomes visible.
        this.dailyChallengeButton.visibleProperty.setBoolean(false);
        boolean hasMap = this.scene.getMap().isScripted();
        boolean enabledFlag = true;
        // The button is shown only for a scripted map whose mapId is today's challenge's (getTeam).
        // Otherwise the hidden setting above stands.
        if (hasMap && this.scene.getMap().mapInfo.serverId == this.canvas.loggedPlayer.getTeam()) {
            this.dailyChallengeButton.visibleProperty.setBoolean(true);
        }
        this.scene.isTutorialGame();
        BooleanProperty enabled = this.skipButton.visibleProperty;
        Game game = this.scene;
        // The skip button starts hidden in simulations, in offline games and on scripted maps.
        // Otherwise it takes enabledFlag, which is always true here.
        enabled.setBoolean(game.simulation || !game.isOnline() || this.scene.getMap().isScripted() ? false : enabledFlag);
        this.reportButton = registerButton(createReportButton());
        this.workflowButton = registerButton(createWorkflowButton());
        this.pauseButton = registerButton(createPauseButton());
        this.exitButton = registerButton(createExitButton());
        // Width comes from the parent and height from the children; updateButtons uses that height
        // to pin the stack to the bottom of the screen.
        Widget stack = new Widget(new VerticalStack());
        this.menuPanel = stack;
        stack.touchEnabled = false;
        stack.policyWidth = SizeRule.FROM_PARENT;
        stack.policyHeight = SizeRule.FROM_CHILDREN;
        this.infoPanel = new BuildPanel(this.scene);
        this.infoPanel.touchEnabled = false;
        this.actionBar = new ReplayControlBar(this.scene);
        // The page navigator exists only when the game asks for a secondary bar and is added
        // before the action bar. Otherwise the field is null, which updateButtons and hide() check
        // before using it.
        if (this.scene.hasSecondaryBar) {
            PageNavigator navigator = this.secondaryBar = new PageNavigator(this.scene);
            this.menuPanel.addChild(navigator);
        } else {
            this.secondaryBar = null;
        }
        this.menuPanel.addChild(this.actionBar);
        // The turn graph joins the button container last and is not registered, so it keeps its
        // default load and layout flags.
        TurnGraphScene graph = new TurnGraphScene(this.scene);
        this.hintOverlay = graph;
        this.buttonContainer.addChild(graph);
    }

    private IconTextButton createDismissButton() {
        // The click handler is empty, and updateButtons sets this button hidden on every pass.
        IconTextButton button = this.uiFactory.createIconLabelButton(this.scene.scene, assetLibrary.getAnim(26), localize(614), null);
        this.uiFactory.setPositionState(this.scene.scene, button, Alignment.MIN);
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
            }
        });
        return button;
    }

    private IconTextButton createWorkflowButton() {
        IconTextButton button;
        Game game = this.scene;
        ReplayController replay = game.playback;
        // A full replay gets the animated icon style and other modes the icon-label style; both
        // are right-aligned via Alignment.MAX.
        if (replay != null && replay.mode == ReplayController.ReplayMode.FULL_REPLAY) {
            UiFactory factory = this.uiFactory;
            button = factory.createAnimIconButton(game.scene, factory.iconSheet.getAnim(28), this.uiFactory.getText(155), null);
        } else {
            UiFactory factory = this.uiFactory;
            button = factory.createIconLabelButton(game.scene, factory.iconSheet.getAnim(28), this.uiFactory.getText(155), null);
        }
        this.uiFactory.setPositionState(this.scene.scene, button, Alignment.MAX);
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                ConfirmationDialogScene dialog;
                // Checked in order: a finished game with an active logged player starts the
                // workflow, and a busy game stops it. A full replay instead asks for confirmation,
                // and only the OK button closes the dialog and stops the workflow. In any other
                // state a click does nothing.
                if (GameButtonPanel.this.isTurnOver() && GameButtonPanel.this.scene.getLoggedPlayer().isActive()) {
                    GameButtonPanel.this.canvas.workflow.start(GameButtonPanel.this.scene);
                } else if (GameButtonPanel.this.isBusy()) {
                    GameButtonPanel.this.canvas.workflow.stop(GameButtonPanel.this.scene);
                } else if (GameButtonPanel.this.scene.playback != null && GameButtonPanel.this.scene.playback.mode == ReplayController.ReplayMode.FULL_REPLAY) {
                    String title = GameButtonPanel.this.localize(234);
                    dialog = new ConfirmationDialogScene(GameButtonPanel.this.localize(114), title);
                    dialog.okButton.setActionListener(new ClickListener() {
                        @Override
                        public void onClick(PointerInputEvent innerEvent, Widget innerWidget) {
                            dialog.close();
                            GameButtonPanel.this.canvas.workflow.stop(GameButtonPanel.this.scene);
                        }
                    });
                    SceneManager.pushScene(dialog);
                }
            }
        });
        button.setHotKey(8);
        return button;
    }

    private IconTextButton createZoomButton() {
        Game game = this.scene;
        return createAdvanceButton(game.scene, game.chatPanel, 0.25f);
    }

    private IconTextButton createBroadcastButton() {
        IconTextButton button = this.uiFactory.createAnimIconButton(this.scene.scene, assetLibrary.getAnim(156), localize(927), null);
        // Toggle button: each change flips uiInput.toggled whatever the new checked state is.
        // updateButtons shows the note button only while that flag is set.
        button.setToggleMode(true);
        button.alignXToPointer = true;
        button.yProperty.bind(this.scene.scene.autoPlayController.heightProperty);
        button.setSelectionListener(new ItemCallback() {
            @Override
            public void invoke(Button source, boolean checked) {
                GameButtonPanel.this.scene.uiInput.toggled = !GameButtonPanel.this.scene.uiInput.toggled;
                if (GameButtonPanel.this.broadcastPending) {
                    GameButtonPanel.this.scene.transmissionActive = false;
                    Toast.showFor("End transmission.", 150);
                }
                GameButtonPanel.this.broadcastPending = false;
            }
        });
        return button;
    }

    private IconTextButton createMoveModeOnButton() {
        IconTextButton button = this.uiFactory.createAnimIconButton(this.scene.scene, assetLibrary.getAnim(37), localize(231), null);
        button.yProperty.bind(this.scene.scene.autoPlayController.heightProperty);
        button.alignXToPointer = true;
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Copies endTurnPending into nextPlayableGameRequested before applying the turn
                // state. updateButtons shows this button only while endTurnPending holds, whereas
                // the off button always clears the request.
                GameButtonPanel.this.scene.nextPlayableGameRequested = GameButtonPanel.this.scene.endTurnPending;
                GameButtonPanel.this.scene.applyTurnState();
            }
        });
        return button;
    }

    private IconTextButton createMoveModeOffButton() {
        IconTextButton button = this.uiFactory.createAnimIconButton(this.scene.scene, assetLibrary.getAnim(36), localize(231), null);
        button.yProperty.bind(this.scene.scene.autoPlayController.heightProperty);
        button.alignXToPointer = true;
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                GameButtonPanel.this.scene.nextPlayableGameRequested = false;
                GameButtonPanel.this.scene.applyTurnState();
            }
        });
        return button;
    }

    private IconTextButton createNoteButton() {
        IconTextButton button = this.uiFactory.createAnimIconButton(this.scene.scene, assetLibrary.getAnim(154), localize(927), null);
        button.alignXToPointer = true;
        button.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // A replay game, when present, supplies the chat panel and team check in place of
                // the game itself.
                Game game = GameButtonPanel.this.scene;
                if (GameButtonPanel.this.scene.replayGame != null) {
                    game = GameButtonPanel.this.scene.replayGame;
                }
                TextEditor textEditor = GameButtonPanel.this.canvas.getTextEditor();
                String title = GameButtonPanel.this.localize(705);
                // When the cursor is on a hex, "#hex" plus its code and ": " is appended after the
                // current draft text; otherwise the draft is used as is.
                String hexSuffix = GameButtonPanel.this.scene.cursor != HexPosition.NONE ? "#hex" + GameButtonPanel.this.scene.cursor.toCode() + ": " : "";
                // Team matches switch the chat panel to team mode before the editor opens, so the
                // note goes to the team.
                if (game.isTeamMatch()) {
                    game.chatPanel.forceTeamMode();
                }
                textEditor.open(title, game.chatPanel.getDraftText() + hexSuffix, 1000, 0, game.chatPanel.textListener);
            }
        });
        return button;
    }

    /**
     * Returns the hide button, not dismissButton.
     */
    public Widget getDismissButton() {
        return this.hideButton;
    }

    public Widget getUndoButton() {
        return this.undoButton;
    }

    /**
     * Pulses the report button, sharing savedAlpha with the move-mode highlight.
     */
    public void pulseNoteButton() {
        pulseButton(this.reportButton);
    }

    public void pulseUndoButton() {
        pulseButton(this.undoButton);
    }

    /**
     * Runs only once per initialization: initPanels must build the widgets before attach adds them
     * to the scene. After dispose() clears the flag, a later call builds everything again.
     */
    public void show() {
        if (!this.initialized) {
            this.initialized = true;
            initPanels();
            attach(this.scene.scene);
        }
    }

    public void onReplayFrame() {
        ReplayController replay = this.scene.playback;
        // In a full replay that can still step and is not paused, the control bar is told to skip
        // to the end; the null check covers calls made before show().
        if (replay.mode == ReplayController.ReplayMode.FULL_REPLAY && replay.canStep() && !this.scene.playback.paused) {
            ReplayControlBar bar = actionBar;
            if (bar != null) {
                bar.skipToEnd();
            }
        }
    }

    public boolean handleBackPressed() {
        // While the replay action bar is visible, back presses act as the next-turn button and are
        // consumed; otherwise the caller handles the back press.
        if (this.actionBar.visibleProperty.getBoolean()) {
            this.nextTurnButton.fireAction(PointerInputEvent.DEFAULT);
            return true;
        }
        return false;
    }

    public void hide() {
        // Detaches every piece that show() added and disables map dragging. It does not reset
        // initialized, which dispose() does.
        this.actionBar.removeFromParent();
        Widget secondary = this.secondaryBar;
        if (secondary != null) {
            secondary.removeFromParent();
        }
        this.infoPanel.removeFromParent();
        this.mapTouchPanel.setDragEnabled(false);
        this.mapTouchPanel.removeFromParent();
        this.buttonContainer.removeFromParent();
        this.buttonContainer.detachAllChildren();
    }

    public void updateButtons() {
        // Nothing exists to update before show() has run initPanels.
        if (!this.initialized) {
            return;
        }
        // The container's visibility follows the scene's isVisible(), despite the variable's name.
        boolean paused = this.scene.scene.isVisible();
        boolean flag = false;
        if (!paused) {
            this.buttonContainer.visibleProperty.setBoolean(false);
        } else {
            this.buttonContainer.visibleProperty.setBoolean(true);
            // A fade starts only when the HUD-hidden state disagrees with the container's alpha
            // side of 200, and never during a running fade. HUD hidden at alpha 255 gives true XOR
            // false, so the panels fade to 150; HUD shown at alpha 150 gives false XOR true, so
            // they fade back to 255.
            if (!this.buttonContainer.alphaProperty.isAnimating() && this.scene.hudHidden ^ this.buttonContainer.alphaProperty.getInt() < 200) {
                setPanelsVisible(!this.scene.hudHidden);
            }
        }
        // Both panels are bottom-aligned: screen height minus own height minus the extra offset. A
        // 720-high screen, a 100-high menu and a zero offset give y = 620.
        this.menuPanel.yProperty.setFloat(SceneManager.getScreenHeight() - this.menuPanel.heightProperty.getFloat() - UiFactory.extraOffsetY);
        this.infoPanel.yProperty.setFloat(SceneManager.getScreenHeight() - this.infoPanel.heightProperty.getFloat() - UiFactory.extraOffsetY);
        scaleButton(this.reportButton, 0.75f);
        // Shown when not playing back, not idle, and either busy or finished; a full replay that
        // is not idle forces it visible afterwards.
        this.workflowButton.visibleProperty.setBoolean(!isPlayingBack() && (isBusy() || isTurnOver()) && !isIdle());
        ReplayController.ReplayMode currentMode = this.scene.playback.mode;
        ReplayController.ReplayMode fullReplay = ReplayController.ReplayMode.FULL_REPLAY;
        if (currentMode == fullReplay && !isIdle()) {
            this.workflowButton.visibleProperty.setBoolean(true);
        }
        this.dismissButton.visibleProperty.setBoolean(false);
        int turnActive;
        // turnActive covers idle controls when not busy, not playing back, not idle and with
        // buttons enabled. turnActiveNotSpectator adds not spectating, and turnCanOverlay covers a
        // busy game that is awaiting input.
        if (!isBusy() && !isPlayingBack() && !isIdle() && this.scene.buttonsVisible) {
            turnActive = 1;
        } else {
            turnActive = 0;
        }
        int turnActiveNotSpectator;
        if (turnActive != 0 && !isSpectating()) {
            turnActiveNotSpectator = 1;
        } else {
            turnActiveNotSpectator = 0;
        }
        int turnCanOverlay;
        if (isBusy() && this.scene.isAwaitingInput() && !isPlayingBack() && !isSpectating() && this.scene.buttonsVisible) {
            turnCanOverlay = 1;
        } else {
            turnCanOverlay = 0;
        }
        this.pauseButton.visibleProperty.setBoolean(turnActiveNotSpectator != 0 && canUndo() && !this.scene.simulation);
        if (this.pauseButton.visibleProperty.getBoolean()) {
            scaleButton(this.pauseButton, 1.0f);
        }
        // Equals 1 only when input is enabled and replay is off; that case keeps the skip button
        // hidden below.
        int replayOff = this.scene.isInputEnabled() && this.scene.playback.mode == ReplayController.ReplayMode.OFF ? 1 : 0;
        BooleanProperty visibleProp = this.skipButton.visibleProperty;
        boolean skipVisible;
        if (!isSpectating() && !isIdle() && this.scene.isNetworkPlay() && !isBusy() && !this.scene.simulation && this.scene.isOnline() && !this.scene.getMap().isScripted() && replayOff == 0) {
            skipVisible = true;
        } else {
            skipVisible = false;
        }
        visibleProp.setBoolean(skipVisible);
        if (this.skipButton.visibleProperty.getBoolean()) {
            // Overwritten in layoutTopButtons during full replays.
            this.skipButton.yProperty.setFloat(this.scene.hud.heightProperty.getFloat());
        }
        // The exit button appears only in simulations; pause, above, is the non-simulation
        // counterpart under the same turn and undo conditions.
        this.exitButton.visibleProperty.setBoolean(this.scene.simulation && turnActiveNotSpectator != 0 && canUndo());
        this.hideButton.visibleProperty.setBoolean(turnActiveNotSpectator != 0 && canUndo() || ((isBusy() || isTurnOver()) && !isPlayingBack() && !isIdle()));
        if (this.hideButton.visibleProperty.getBoolean()) {
            scaleButton(this.hideButton, 0.0f);
        }
        boolean hasLoggedFlag = this.canvas.loggedPlayer.hasFlag(70368744177664L);
        // Icon 153 when an undo is allowed now and the player lacks the flag, otherwise 38,
        // matching the branch the undo click handler takes.
        this.undoButton.getIconView().setSprite(this.uiFactory.iconSheet.getAnim(canUndoNow(false) && !hasLoggedFlag ? 153 : 38));
        Game game = this.scene;
        Mission mission = game.mission;
        // With no mission the index reads as 0. A tutorial game with mission index 0 or 1
        // therefore hides undo, while index 2 or any non-tutorial game allows it.
        byte mode = mission != null ? mission.index : (byte) 0;
        boolean showHelp = !game.isTutorialGame() || mode < 0 || mode > 1;
        this.undoButton.visibleProperty.setBoolean(showHelp && this.pendingUndos == 0 && (canUndoNow(false) || this.scene.hasUnsettledUnits()) && turnActive != 0 && canUndo());
        // Static flag raised on every full pass of this method.
        BattleState.buttonsUpdated = true;
        // True once a player without the flag has pressed the subscribe button 3 times. After the
        // third press (counter 0→1→2→3) the subscribe button stops showing; flagged players keep
        // seeing it.
        boolean showUndo = !hasLoggedFlag && this.canvas.loggedPlayer.getCounter("UndoStepButtonPressed", 0) >= 3;
        if (!this.scene.isLocalOrPractice() && !showUndo && this.undoButton.visibleProperty.getBoolean()) {
            this.undoSubscribeButton.visibleProperty.setBoolean(true);
        } else {
            this.undoSubscribeButton.visibleProperty.setBoolean(false);
        }
        // The very first position of round 1 outside a full replay; it hides the action bar via
        // showCancel below.
        boolean singleStep = game.round == 1 && game.positionInTurn == 0 && game.playback.mode != fullReplay;
        boolean showUndoState;
        if (game.isInputEnabled()) {
            showUndoState = game.playback.mode == ReplayController.ReplayMode.OFF || (game.canReplay() && this.scene.playback.mode != fullReplay);
        } else {
            showUndoState = false;
        }
        // Any action already taken this turn hides the resign button, as does a visible undo
        // button.
        boolean hasPendingUndos = !this.scene.actionsInTurn.isEmpty();
        this.resignButton.visibleProperty.setBoolean(canSkipTurn() && !this.undoButton.visibleProperty.getBoolean() && !hasPendingUndos);
        // Alpha 1 while the hide button is hidden, 255 otherwise, so it is faded out rather than
        // removed.
        if (this.dailyChallengeButton.visibleProperty.getBoolean()) {
            if (!this.hideButton.visibleProperty.getBoolean()) {
                this.dailyChallengeButton.alphaProperty.setInt(1);
            } else {
                this.dailyChallengeButton.alphaProperty.setInt(255);
            }
        }
        this.nextTurnButton.visibleProperty.setBoolean(!isBusy() && !isIdle() && showUndoState);
        int showAlt = this.scene.isLocalOrPractice() && this.scene.mission.hasPlayers() && this.canvas.loggedPlayer.isModerator() ? 1 : 0;
        // Shown for active turns or busy overlays when online or for moderators in local/practice
        // games with players, but never together with the daily challenge button, which takes its
        // place.
        this.zoomButton.visibleProperty.setBoolean((turnActiveNotSpectator != 0 || (turnCanOverlay != 0 && !isIdle())) && (isMyTurn() || showAlt != 0) && !this.dailyChallengeButton.visibleProperty.getBoolean());
        if (this.zoomButton.visibleProperty.getBoolean()) {
            scaleButton(this.zoomButton, 0.25f);
        }
        boolean showCancel = this.scene.isInputEnabled() && !isIdle() && !showUndoState && !singleStep;
        boolean showSimulation = this.scene.isInputEnabled() && !isIdle() && this.secondaryBar != null;
        // The info panel is shown when the logged player holds the turn and more actions are
        // queued than taken. Its own previous visibility also keeps it up while the other
        // conditions hold, until BuildPanel.firstRun is set.
        boolean showSome = !isIdle() && !this.scene.isInputEnabled() && this.scene.getLoggedPlayer().playerNumber == this.scene.positionInTurn && !this.scene.scene.inputController.visibleProperty.getBoolean() && (this.scene.queuedActions.size() > this.scene.actionsInTurn.size() || this.infoPanel.visibleProperty.getBoolean()) && !BuildPanel.firstRun;
        this.actionBar.visibleProperty.setBoolean(showCancel);
        if (this.secondaryBar != null) {
            this.secondaryBar.visibleProperty.setBoolean(showSimulation);
        }
        this.infoPanel.visibleProperty.setBoolean(showSome);
        // The menu stack is visible when either of its children is.
        this.menuPanel.visibleProperty.setBoolean(showCancel || showSimulation);
        // In full replays with replay controls, the zoom button is forced visible at the left
        // edge, its bottom aligned to the menu panel's top.
        if (this.scene.hasReplayControls() && this.scene.playback.mode == fullReplay && !isSpectating() && !isIdle() && this.scene.buttonsVisible) {
            this.zoomButton.visibleProperty.setBoolean(true);
            this.zoomButton.xProperty.setFloat(0.0f);
            Widget w = this.zoomButton;
            w.anchorY = Alignment.MAX;
            w.yProperty.setFloat(this.menuPanel.yProperty.getFloat());
        }
        if (this.workflowButton.visibleProperty.getBoolean() && this.scene.playback.mode == fullReplay) {
            this.workflowButton.yProperty.setFloat(this.menuPanel.yProperty.getFloat());
            this.workflowButton.anchorY = Alignment.MAX;
        }
        // On screens that are not wider, spectators are dropped from turnActive; only the
        // broadcast check below reads it afterwards.
        if (!SceneManager.getInstance().isScreenWider()) {
            turnActive = turnActiveNotSpectator;
        }
        this.reportButton.visibleProperty.setBoolean(turnActiveNotSpectator != 0 && canUndo());
        this.broadcastButton.visibleProperty.setBoolean((turnActive != 0 || (turnCanOverlay != 0 && !isIdle())) && !isTurnOver() && ((this.scene.isTeamMatch() && !this.scene.isTutorialGame()) || this.canvas.settings.showCoordinates || this.scene.countHumanPlayers() > 1));
        this.noteButton.visibleProperty.setBoolean(this.scene.uiInput.toggled && this.canvas.loggedPlayer.hasFlag(70368744177664L));
        // Move-mode buttons appear only when the player can act now; the on button also needs a
        // pending end turn. The highlight is refreshed each pass, or the saved alpha restored when
        // they are hidden.
        if (turnActive != 0 && canUndo() && canActNow()) {
            this.moveModeOffButton.visibleProperty.setBoolean(true);
            if (this.scene.endTurnPending) {
                this.moveModeOnButton.visibleProperty.setBoolean(true);
            } else {
                this.moveModeOnButton.visibleProperty.setBoolean(false);
            }
            highlightTurnButtons();
        } else {
            this.moveModeOffButton.visibleProperty.setBoolean(false);
            this.moveModeOnButton.visibleProperty.setBoolean(false);
            restoreButtons();
        }
        BooleanProperty overlayVisible = this.hintOverlay.visibleProperty;
        ReplayController replay = this.scene.playback;
        // The turn graph shows only while a full replay runs a round and the panel is not idle;
        // flag is never changed from false.
        overlayVisible.setBoolean(replay.mode == fullReplay && replay.isRunningRound() && !isIdle() ? true : flag);
        // Layout runs last because both layout methods read the visibility just set.
        layoutTopButtons();
        layoutBottomButtons();
    }

    public void confirmUndo() {
        showUndoDialog(true);
    }

    public void showUndoDialog(boolean confirm) {
        // true pushes the confirmation scene; false sends the release request at once without
        // asking.
        if (confirm) {
            SceneManager.pushScene(new UndoTurnConfirmationDialogScene(this.scene, null));
        } else {
            new ReleaseRequest(this.scene).execute();
        }
    }

    public void dispose() {
        // Only hides when show() actually built the widgets, and clears the flag so a later show()
        // rebuilds them.
        if (this.initialized) {
            this.initialized = false;
            hide();
        }
    }

    public void attach(InGameScene target) {
        target.addNode(this.menuPanel);
        target.addNode(this.infoPanel);
        ReplayController replay = this.scene.playback;
        // Non-full replays get speed label 62 at rate 1.0; full replays get 60 at the controller's
        // maximum speed.
        if (replay.mode != ReplayController.ReplayMode.FULL_REPLAY) {
            replay.speedLabel = PlaybackSpeed.create((byte) 62, 1.0f);
        } else {
            replay.speedLabel = PlaybackSpeed.create((byte) 60, ReplayController.maxSpeed);
        }
        // The map touch panel goes on layer 1 and the buttons on layer 3, keeping buttons above
        // the map input.
        this.scene.scene.addLayer(1, this.mapTouchPanel);
        this.scene.scene.addLayer(3, this.buttonContainer);
    }

    public void setPanelsVisible(boolean visible) {
        // Null children are skipped. Touch follows visibility, so faded panels ignore input.
        for (int index = 0; index < this.buttonContainer.children.size(); index++) {
            Widget panel = this.buttonContainer.getChild(index);
            if (panel != null) {
                panel.touchEnabled = visible;
            }
        }
        // Fades from the current alpha to 255 or 150 over 300; the 200 threshold in updateButtons
        // sits between these targets.
        this.buttonContainer.alphaProperty.createInterpolationFromCurrent(visible ? 255 : 150, 300);
    }

    class LayoutUpdater extends DefaultLayout {
        @Override
        public void layout(Widget widget) {
            // Advances the frame, then refreshes every button before the default layout runs, so
            // layout sees the new visibility and positions.
            widget.updateFrame(1);
            GameButtonPanel.this.updateButtons();
            super.layout(widget);
        }
    }
}
