/*
 * Shows a dialog of actions for one finished game and, through static methods, loads and opens
 * that game's replay. The constructor works out the enabled flags from the logged player's seat in
 * the game. createMenu later attaches only the buttons whose flag holds, so the flags must be
 * settled before onInit builds the menu. Most buttons close the dialog first and then open a
 * confirmation dialog, send a server request or open the text editor. Replays go through
 * loadAndOpenReplay and then startReplayGame, whose loading-scene listener either shows the replay
 * or falls back to the current games list.
 */
package calnenix.scene.games;

import action.ReplayController;
import anim.Gob;
import app.battle.TextUtil;

import app.battle.Availability;
import app.battle.Category;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.MissionLauncher;
import app.battle.CommandType;

import app.widget.IconTextButton;

import app.request3.CampaignActionRequest;

import app.chat.ChatRoom;

import app.command.CommandListener;
import app.command.ServerCommand;

import app.gamesettings.LeaveGameRequest;

import editor.TextEditor;

import app.layout.VerticalStack;

import app.level2.BattleSettings;

import app.input.ClickListener;

import app.chat.net.RewardAdPacket;

import app.render.AppInstance;
import app.render.Graphics;


import app.pointer.PointerInputEvent;

import app.replay.ReplayLoadScene;
import app.replay.SceneView;

import app.request2.FlagSettingRequest;
import app.request2.LoadGameRequest;

import game.scene.Scene;
import game.scene.SceneManager;

import app.ui3.Language;
import app.ui3.HouseBannerHelper;
import app.ui3.UiFactory;

import ui.widget.Alignment;
import ui.widget.Renderer;
import ui.widget.Widget;

import java.util.Iterator;
import java.util.List;

import calnenix.CalneNixCanvas;
import calnenix.game.ui.ReplayNavigator;
import calnenix.game.ui.LinkAction;
import calnenix.game.ui.Toast;
import calnenix.scene.chat.ChatProtocolHelper;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.ingame.InGameScene;

public class FinishedGameInteractionDialogScene extends DialogScene {
    public IconTextButton abandonButton;
    public IconTextButton titleLabel;
    private IconTextButton replayButton;
    private IconTextButton deleteButton;
    private IconTextButton renameButton;
    public IconTextButton shareButton;
    public IconTextButton featureButton;
    public IconTextButton unfeatureButton;
    public IconTextButton removeButton;
    private IconTextButton infoPanel;
    private IconTextButton deleteGameButton;
    public IconTextButton analysisButton;
    public boolean abandonEnabled;
    public boolean replayEnabled;
    public boolean infoEnabled;
    /**
     * Picks the branch of textEditorCallback: true sends the entered text as the replay's new
     * name, false sends it down the chat packet path. Each button sets it just before opening the
     * editor, because the callback reads it only when the text comes back.
     */
    private boolean renameMode;
    final Game game;
    public boolean removeEnabled;
    public boolean analysisEnabled;
    public boolean deleteEnabled;
    public boolean shareEnabled;
    public final boolean renameEnabled;
    public boolean deleteGameEnabled;
    private final TextEditor.Callback textEditorCallback;

    public FinishedGameInteractionDialogScene(Game game) {
        this.renameMode = true;
        // One callback serves every editor this dialog opens. It is built before this.game is
        // assigned, which works because it reads game only when text is entered.
        this.textEditorCallback = new TextEditor.Callback() {
            @Override
            public void onTextEntered(boolean cancelled, String text) {
                // A cancelled edit does nothing in either mode.
                if (!cancelled) {
                    if (FinishedGameInteractionDialogScene.this.renameMode) {
                        CampaignActionRequest renameCampaignRequest = new CampaignActionRequest(HouseBannerHelper.GroupType.REPLAY, FinishedGameInteractionDialogScene.this.game.gameId, text);
                        renameCampaignRequest.addListener(new CommandListener() {
                            @Override
                            public void onResult(boolean result) {
                                // Only on server success does the local game take the new name and
                                // the dialog get removed; on failure the old name stays and no
                                // toast is shown.
                                if (result) {
                                    FinishedGameInteractionDialogScene.this.game.replayName = text;
                                    SceneManager.removeOptionalScene(FinishedGameInteractionDialogScene.class);
                                    Toast.show("Replay renamed!");
                                }
                            }
                        });
                        renameCampaignRequest.execute();
                    } else {
                        ChatRoom room = new ChatRoom();
                        room.reset(-145, Language.toChatCode((byte) 16));
                        // Only the sanitized text goes into the private message, which is tagged
                        // with the logged player's id.
                        String message = TextUtil.sanitize(text);
                        PrivateMessage msg = new PrivateMessage(FinishedGameInteractionDialogScene.this.canvas.loggedPlayer.id, message);
                        RewardAdPacket packet = new RewardAdPacket(room, msg);
                        packet.execute();
                    }
                }
            }
        };
        this.game = game;
        GamePlayer player = game.getLoggedPlayer();
        // When the logged player has no seat in the game, NULL_PLAYER is returned, which turns off
        // remove, analysis and rename.
        boolean isLoggedIn = !player.equals(GamePlayer.NULL_PLAYER);
        this.removeEnabled = isLoggedIn && player.ready;
        this.analysisEnabled = isLoggedIn && player.availability.equals(Availability.AVAILABLE);
        // This call must come before the assignments below: it sets deleteEnabled, shareEnabled
        // and deleteGameEnabled to defaults that the next lines replace, so moving it later would
        // undo those rules. It also reads analysisEnabled, which is already set at this point.
        updateButtonStates(true);
        // Delete and remove exclude each other: a ready player gets remove, and any other player
        // gets delete.
        this.deleteEnabled = !this.removeEnabled;
        this.shareEnabled = game.saveGame;
        this.renameEnabled = isLoggedIn;
        // Example: an archived game, or one whose player is AVAILABLE for analysis, gets no
        // delete-game button; only a game that is neither keeps it.
        this.deleteGameEnabled = (game.archived || this.analysisEnabled) ? false : true;
        // This runs before onInit, so the text may only be stored here and shown once the label
        // exists.
        fillInfoText();
    }

    /**
     * Asks for confirmation, then clears the game's flag on the server. On success the logged
     * player is marked not ready and the game is dropped from the logged player's game list.
     */
    private void removeGameFromList() {
        final ConfirmationDialogScene removeConfirmationDialog = new ConfirmationDialogScene(1339, 1340);
        removeConfirmationDialog.okButton.setClickListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                removeConfirmationDialog.close();
                ServerCommand request = new FlagSettingRequest(FinishedGameInteractionDialogScene.this.game.gameId, false);
                request.addListener(new CommandListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            // Mirrors the server change locally; ShareReplayCallback sets the same
                            // field back to true.
                            FinishedGameInteractionDialogScene.this.game.getLoggedPlayer().ready = false;
                            List<Game> games = FinishedGameInteractionDialogScene.this.canvas.loggedPlayer.games;
                            Iterator<Game> iterator = games.iterator();
                            while (iterator.hasNext()) {
                                Game listedGame = iterator.next();
                                // Games are matched by gameId, not by object identity, and only
                                // the first match is removed.
                                if (listedGame.gameId == FinishedGameInteractionDialogScene.this.game.gameId) {
                                    games.remove(listedGame);
                                    // Returning right after games.remove is required: advancing
                                    // this iterator after the list was changed outside it would
                                    // throw ConcurrentModificationException with the standard
                                    // java.util lists.
                                    return;
                                }
                            }
                        }
                    }
                });
                request.execute();
            }
        });
        SceneManager.show(removeConfirmationDialog);
    }

    /**
     * Asks with strings 1271 and 1558; leaveGame runs only from the OK button.
     */
    private void confirmLeaveGame() {
        String title = getString(1271);
        String message = getString(1558);
        final ConfirmationDialogScene confirmationDialog = new ConfirmationDialogScene(title, message);
        confirmationDialog.okButton.setClickListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                confirmationDialog.close();
                FinishedGameInteractionDialogScene.this.leaveGame();
            }
        });
        SceneManager.show(confirmationDialog);
    }

    /**
     * The unpublish flag becomes ShareReplayConfirmListener's shareOnConfirm, so with true the
     * replay link is copied after the server accepts the flag change. Both callers in this class
     * pass true.
     */
    private void confirmDeleteGame(boolean unpublish) {
        String msg = getString(1253);
        String confirm = getString(1255);
        ConfirmationDialogScene subScene = new ConfirmationDialogScene(msg, confirm);
        subScene.okButton.setClickListener(new ShareReplayConfirmListener(this, subScene, unpublish));
        SceneManager.show(subScene);
    }

    /** Creates the buttons and the menu that holds them; onInit adds it to the panel. */
    public Widget createButtons() {
        // The title button only shows an information message. onInit sets its font after this
        // method has created it.
        this.titleLabel = this.app.createButton(this, 104, "", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                DialogScene.showMessage(1271, 1272);
            }
        });
        this.abandonButton = this.app.createActionButton(this, 98, getString(1278), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                // The dialog closes before the confirmation opens, so cancelling the confirmation
                // leaves neither dialog on screen.
                FinishedGameInteractionDialogScene.this.close();
                FinishedGameInteractionDialogScene.this.confirmLeaveGame();
            }
        });
        this.app.setBlueToGreen(this.abandonButton, true);
        // Animates the alpha from 192 to 255 and sets the animation to repeat with a count of -1.
        this.abandonButton.alphaProperty.createInterpolation(192, 255, 1000).setRepeat(-1, 0);
        this.replayButton = this.app.createActionButton(this, 39, getString(642), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                FinishedGameInteractionDialogScene.this.close();
                FinishedGameInteractionDialogScene.openReplay(FinishedGameInteractionDialogScene.this.game);
            }
        });
        this.renameButton = this.app.createActionButton(this, 424, getString(1722), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                // Players with this flag edit the current name in the text editor; all other
                // players get HouseBannerHelper.openNotepad instead.
                if (FinishedGameInteractionDialogScene.this.canvas.loggedPlayer.hasFlag(281474976710656L)) {
                    TextEditor editor = FinishedGameInteractionDialogScene.this.canvas.getTextEditor();
                    // renameMode must be true before open so the shared callback renames rather
                    // than sending a chat packet; the feature buttons set it to false.
                    FinishedGameInteractionDialogScene.this.renameMode = true;
                    editor.open(FinishedGameInteractionDialogScene.this.getString(1722), FinishedGameInteractionDialogScene.this.game.replayName, 1000, 0, FinishedGameInteractionDialogScene.this.textEditorCallback);
                    return;
                }
                HouseBannerHelper.openNotepad();
            }
        });
        // Without the flag, the button gets icon 35 drawn at its bottom-right corner, pushed 8
        // units past the right and bottom edges, since x is the button width minus the icon width
        // plus 8.
        if (!this.canvas.loggedPlayer.hasFlag(281474976710656L)) {
            this.renameButton.postDrawHook = new Renderer() {
                @Override
                public void render(Graphics g, float offsetX, float offsetY) {
                    Gob gob = FinishedGameInteractionDialogScene.this.app.iconSheet.getIcon(35);
                    gob.draw(g, offsetX + FinishedGameInteractionDialogScene.this.renameButton.getWidth() - gob.getWidth() + 8.0F, offsetY + FinishedGameInteractionDialogScene.this.renameButton.getHeight() - gob.getHeight() + 8.0F, 0);
                }
            };
        }
        this.deleteButton = this.app.createActionButton(this, 25, getString(1253), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                FinishedGameInteractionDialogScene.this.close();
                FinishedGameInteractionDialogScene.this.confirmDeleteGame(true);
            }
        });
        this.shareButton = this.app.createActionButton(this, 66, getString(1254), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                FinishedGameInteractionDialogScene.this.close();
                // A saved game is shared at once and a toast is shown. An unsaved game first goes
                // through confirmDeleteGame, whose OK sets the flag and then shares.
                if (FinishedGameInteractionDialogScene.this.game.saveGame) {
                    FinishedGameInteractionDialogScene.this.shareReplay();
                    Toast.show(FinishedGameInteractionDialogScene.this.getString(1294));
                    return;
                }
                FinishedGameInteractionDialogScene.this.confirmDeleteGame(true);
            }
        });
        this.featureButton = this.app.createActionButton(this, 417, getString(1253), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                FinishedGameInteractionDialogScene.this.close();
                TextEditor editor = FinishedGameInteractionDialogScene.this.canvas.getTextEditor();
                // false routes the edited text to the chat packet branch of textEditorCallback.
                // The prefilled text holds the game id, so game 42 gives "/feature replay 42".
                FinishedGameInteractionDialogScene.this.renameMode = false;
                editor.open("Feature replay on CalnenixTV", "/feature replay " + FinishedGameInteractionDialogScene.this.game.gameId, 1000, 0, FinishedGameInteractionDialogScene.this.textEditorCallback);
            }
        });
        this.unfeatureButton = this.app.createActionButton(this, 417, getString(1339), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                FinishedGameInteractionDialogScene.this.close();
                TextEditor editor = FinishedGameInteractionDialogScene.this.canvas.getTextEditor();
                FinishedGameInteractionDialogScene.this.renameMode = false;
                // Same path as the feature button, with prefilled text such as "/remove replay 42
                // from featured" for game 42.
                editor.open("Remove featured replay", "/remove replay " + FinishedGameInteractionDialogScene.this.game.gameId + " from featured", 1000, 0, FinishedGameInteractionDialogScene.this.textEditorCallback);
            }
        });
        this.removeButton = this.app.createActionButton(this, 75, getString(1339), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                FinishedGameInteractionDialogScene.this.close();
                FinishedGameInteractionDialogScene.this.removeGameFromList();
            }
        });
        this.infoPanel = this.app.createArchiveButton(this, this.game);
        this.deleteGameButton = this.app.createActionButton(this, 86, getString(242), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                // Unlike the other buttons, this one leaves the dialog open and stacks
                // DeleteGameConfirmationDialogScene over it, passing this dialog along.
                FinishedGameInteractionDialogScene.this.openDeleteGameDialog();
            }
        });
        this.analysisButton = this.app.createActionButton(this, 33, getString(1345), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                FinishedGameInteractionDialogScene.this.close();
                final SceneView scene = MissionLauncher.createSceneFromGame(FinishedGameInteractionDialogScene.this.game);
                // The scene is made non-interactive. Only a successful result shows an end-of-game
                // summary, and it is for the scene's own game, not for this dialog's game.
                scene.options.interactive = false;
                scene.addListener(new CommandListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            Game replay = scene.game;
                            replay.showGameEndSummary();
                        }
                    }
                });
            }
        });
        this.app.setBlueToGreen(this.analysisButton, true);
        // createMenu must run last, since it reads every button field set above.
        return createMenu();
    }

    /**
     * Builds a fresh FINISHED Game with main's id, links it back to main through replayGame,
     * configures it from the loaded settings and starts the replay. The returned loading scene
     * reports success or failure to the listener below.
     */
    private static ReplayLoadScene startReplayGame(final Game main, BattleSettings settings, boolean closeInGame, ReplayController.ReplayMode showReplayReport, final boolean replayIsFeatured) {
        final Game game = new Game(main.gameId, Category.FINISHED);
        game.replayGame = main;
        game.featured = replayIsFeatured;
        game.applySettings(settings);
        // Fog comes from the original game's map and is set after applySettings, so it is the last
        // write to fogEnabled here.
        game.fogEnabled = main.getMap().mapInfo.fogEnabled;
        game.playback.mode = ReplayController.ReplayMode.FULL_REPLAY;
        game.initViewports();
        ChatProtocolHelper.sendSwitchNotifications(game);
        game.setReportMode(showReplayReport);
        final ReplayLoadScene loadingScene = game.startReplay(-1L, false);
        loadingScene.addListener(new CommandListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    // On success, an open InGameScene is removed only when closeInGame is set.
                    if (closeInGame) {
                        Scene currentGame = SceneManager.findScene(InGameScene.class);
                        if (currentGame != null) {
                            SceneManager.removeScene(currentGame);
                        }
                    }
                    // The game is marked as a replay that is not live before showGame runs.
                    game.isReplay = true;
                    game.live = false;
                    game.showGame();
                    if (main.isPlaying() && main.playback != null) {
                        // A game that goes on shows the others' last turn and what followed: the turns before it are played at once,
                        // after this frame has made the replay's scene and its info bar, which a build refreshes.
                        SceneManager.post(() -> {
                            game.playback.jumpTo(game.playback.lastTurnOfOthers(main.getLoggedPlayer().playerNumber));
                            game.playback.start();
                        });
                    }
                    return;
                }
                // On failure the player is sent to the current games list unless that scene is
                // already open. Message 1192 appears only when the load was not cancelled.
                CalneNixCanvas canvas = UiFactory.getCanvas();
                if (SceneManager.findScene(CurrentGamesScene.class) == null) {
                    canvas.goToCurrentGames();
                }
                if (!loadingScene.isCancelled()) {
                    DialogScene.showMessage(1192);
                }
            }
        });
        return loadingScene;
    }

    public static void openReplay(Game game) {
        // Plain open: no InGameScene removal and no replay report.
        openReplayWithFlag(game, false);
    }

    public static void openReplayWithFlag(Game game, boolean replayIsFeatured) {
        loadAndOpenReplay(game, replayIsFeatured, ReplayController.ReplayMode.OFF);
    }

    /**
     * The replayIsFeatured argument fills startReplayGame's closeInGame slot, and the new game's
     * featured flag is copied from game.featured. So openReplayForced differs from openReplay by
     * removing an open InGameScene once loading succeeds.
     */
    public static void loadAndOpenReplay(final Game game, final boolean replayIsFeatured, final ReplayController.ReplayMode showReplayReport) {
        final LoadGameRequest loadGameRequest = new LoadGameRequest(game.getMap().mapInfo);
        loadGameRequest.setCheckExpiry(true);
        loadGameRequest.addListener(new CommandListener() {
            @Override
            public void onResult(boolean result) {
                // A failed load ends silently; no fallback is shown from here.
                if (result) {
                    BattleSettings settings = loadGameRequest.getGame();
                    FinishedGameInteractionDialogScene.startReplayGame(game, settings, replayIsFeatured, showReplayReport, game.featured);
                }
            }
        });
        loadGameRequest.execute();
    }

    public static void openReplayForced(Game game) {
        openReplayWithFlag(game, true);
    }

    private void fillInfoText() {
        this.textBuilder.reset();
        this.textBuilder.appendUnitHeader(this.game);
        this.textBuilder.appendMapName(this.game.getMap().getMapName(), true);
        this.textBuilder.appendDescription(this.game.getDescription());
        this.textBuilder.appendStartTime(this.game.startTime, true);
        this.textBuilder.appendEndTime(this.game.endTime, true);
        this.textBuilder.appendChar('\u2006');
        // A null replayName adds nothing after the U+2006 six-per-em space.
        this.textBuilder.appendText(this.game.replayName == null ? "" : this.game.replayName);
        this.text = this.textBuilder.toString();
        // The constructor calls this before onInit, when there may be no label yet; this.text
        // keeps the result either way.
        if (this.messageLabel != null) {
            this.messageLabel.setText(this.text);
        }
    }

    private void openDeleteGameDialog() {
        SceneManager.show(new DeleteGameConfirmationDialogScene(this.game, this));
    }

    /**
     * Each button is attached only when its flag holds, so the flags set by the constructor and
     * updateButtonStates decide what appears.
     */
    private Widget createMenu() {
        Widget menu = new Widget();
        menu.setChildAttached(this.analysisButton, this.analysisEnabled);
        menu.setChildAttached(this.abandonButton, this.abandonEnabled);
        menu.setChildAttached(this.replayButton, this.replayEnabled);
        menu.setChildAttached(this.deleteButton, this.deleteEnabled);
        menu.setChildAttached(this.shareButton, this.shareEnabled);
        boolean attachFeatureButton = true;
        Widget widget = this.featureButton;
        // The feature button is hidden when the game is already featured and the navigator filter
        // is FEATURED_BY_MOD, or when the logged player lacks flag 1L. Example: a featured game
        // viewed under another filter, by a player with flag 1L, still shows it.
        if (this.game.featured && ReplayNavigator.filter == ReplayNavigator.GameFilter.FEATURED_BY_MOD) {
            attachFeatureButton = false;
        } else if (!this.canvas.loggedPlayer.hasFlag(1L)) {
            attachFeatureButton = false;
        }
        menu.setChildAttached(widget, attachFeatureButton);
        menu.setChildAttached(this.removeButton, this.removeEnabled);
        menu.setChildAttached(this.infoPanel, this.infoEnabled);
        menu.setChildAttached(this.deleteGameButton, this.deleteGameEnabled);
        // Rename needs both a seat in the game and the 281474976710656L flag, the same flag that
        // the rename click handler and the corner icon test.
        menu.setChildAttached(this.renameButton, this.renameEnabled && this.canvas.loggedPlayer.hasFlag(281474976710656L));
        // Buttons stack vertically, centred and stretched, with a gap of three quarters of a line
        // height.
        menu.setLayout(new VerticalStack(this.app.lineHeight * 0.75F).setAlignment(Alignment.CENTER).setStretch(true));
        return menu;
    }

    public void shareReplay() {
        // Only copies the encoded replay link; callers show the toast.
        AppInstance.getInstance().getClipboard().copyToClipboard(LinkAction.forReplay(this.game).encode());
    }

    public void leaveGame() {
        ServerCommand request = new LeaveGameRequest(this.game);
        request.addListener(new CommandListener() {
            @Override
            public void onResult(boolean result) {
                // On success the abandon button is detached and the player goes to the current
                // games list; a failure leaves everything as it was.
                if (result) {
                    FinishedGameInteractionDialogScene.this.abandonButton.removeFromParent();
                    FinishedGameInteractionDialogScene.this.canvas.goToCurrentGames();
                }
            }
        });
        request.execute();
    }

    @Override
    protected void onInit() {
        // The menu's own buttons close the dialog.
        this.showOkButton = false;
        // showOkButton is set before super.onInit runs, so it is already false during the base
        // class's setup.
        super.onInit();
        this.dialogPanel.getContent().addChild(createButtons());
        // The font can only be set after createButtons, which is what creates titleLabel.
        this.titleLabel.setFont(this.app.fontWhite);
    }

    /**
     * With false, every flag set here turns off. With true, replay, delete, share and info turn
     * on, while abandon and delete-game follow the rules below. The flags take effect only when
     * createMenu reads them.
     */
    public void updateButtonStates(boolean seenForTheFirstTime) {
        GamePlayer player = this.game.getLoggedPlayer();
        // isPlayer holds only for an ending state: defeated, victorious, surrendered or timed out.
        boolean isPlayer = player.state == CommandType.PlayerType.DEFEATED || player.state == CommandType.PlayerType.VICTORIOUS || player.state == CommandType.PlayerType.SURRENDERED || player.state == CommandType.PlayerType.TIMED_OUT;
        // Example: true, a FINISHED game that allows leaving, and a seated player in SURRENDERED
        // together enable abandon; a player in any other state does not get it.
        this.abandonEnabled = seenForTheFirstTime && this.game.category == Category.FINISHED && player != GamePlayer.NULL_PLAYER && this.game.allowsLeaving && isPlayer;
        this.replayEnabled = seenForTheFirstTime;
        this.deleteEnabled = seenForTheFirstTime;
        this.shareEnabled = seenForTheFirstTime;
        this.infoEnabled = seenForTheFirstTime;
        // This reads analysisEnabled, so that flag must be set before this call, as the
        // constructor does.
        this.deleteGameEnabled = (!seenForTheFirstTime || this.analysisEnabled) ? false : true;
    }
}
