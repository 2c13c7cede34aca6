/*
 * Builds the in-game pause menu, choosing which buttons appear from the game's play mode and
 * state, and wires each button to close the menu and then start an action: a confirmation dialog,
 * a server request, a scene change or a call on the game. initBackground picks the layout:
 * networked play modes get a fixed set from addBasicButtons, while other modes get a menu bar, the
 * state-dependent set from addGameButtons and a header button. Most click handlers call remove()
 * first, so the menu is gone before the next dialog or action takes over. The methods share
 * gameContext, canvas.loggedPlayer and canvas.settings, and update relabels the messages button
 * whenever that button was created.
 */
package calnenix.scene.ingame;

import app.battle.Game;
import app.battle.ControlType;
import app.battle.DailyChallengeState;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.widget.IconTextButton;
import app.gamesettings.AnswerOfferRequest;
import app.gamesettings.GameRestartRequest;
import app.gamesettings.NotifyGameRequest;
import app.gamesettings.SubmitMovesRequest;
import app.input.ClickListener;
import app.level2.BattleSettings;
import app.pointer.PointerInputEvent;
import game.scene.SceneManager;
import app.ui.MainMenuBar;
import ui.widget.Widget;

import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.games.DailyChallengeSolutionDialogScene;
import calnenix.scene.games.DeleteGameConfirmationDialogScene;
import calnenix.scene.games.FinishedGameInteractionDialogScene;
import calnenix.scene.menu.shared.SettingsScene;

/**
 * In-game options menu
 */
public class InGamePauseMenuScene extends GameInBackgroundFullscreenMenuScene {

    /**
     * Set only by addInboxButton; while it is null, update skips the label refresh.
     */
    private IconTextButton messagesButton;

    /**
     * Created only for non-networked play modes in initBackground, where it is added to the
     * background at priority 0.
     */
    private MainMenuBar menuBar;

    public InGamePauseMenuScene(Game game) {
        super(game);
        titleText = getString(243);
    }

    /**
     * The replay button starts disabled and is enabled only when the logged player has a non-empty
     * replay link for this map's server id. If the solution is unpaid, a click opens a solution
     * dialog, and the button is tinted and highlighted. Otherwise a click resets the solution and
     * the highlight is cleared. With an empty link the button stays disabled with no listener.
     */
    private void addDailyChallengeButton() {
        final BattleSettings settings = gameContext.getMap();
        // No listener is passed here because the action is chosen below, from the link and payment
        // state.
        IconTextButton replayButton = createMenuButton(102, 1679, null);
        replayButton.enabledProperty.setValue(false);
        if (canvas.loggedPlayer.getReplayLink(settings.mapInfo.serverId).length() > 0) {
            replayButton.enabledProperty.setValue(true);
            if (!canvas.loggedPlayer.isSolutionPaid()) {
                // The dialog is built once, when the menu is built, and the same instance is shown
                // on every click.
                final DailyChallengeSolutionDialogScene dialog = new DailyChallengeSolutionDialogScene(gameContext, this);
                replayButton.setActionListener(new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget widget) {
                        SceneManager.showScene(dialog);
                    }
                });
                replayButton.setIconColor(app.iconSheet.getIcon(418));
                app.setHighlighted(replayButton, true);
            } else {
                replayButton.setActionListener(new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget widget) {
                        canvas.loggedPlayer.resetSolution();
                    }
                });
                app.setHighlighted(replayButton, false);
            }
        }
    }

    /**
     * Both delete entries track DELETE_GAME. This one opens a dedicated dialog with the game scene
     * as its parent, while addDeleteGameConfirmButton goes through showQuitConfirmation.
     */
    private void addDeleteGameDialogButton() {
        createMenuButton(86, 242, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                trackEvent("DELETE_GAME");
                remove();
                SceneManager.showScene(new DeleteGameConfirmationDialogScene(gameContext, gameContext.scene));
            }
        });
    }

    private void addDeleteGameConfirmButton() {
        createButtonWithText(86, getString(163), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                trackEvent("DELETE_GAME");
                remove();
                showQuitConfirmation();
            }
        });
    }

    /**
     * When the game is online and skipping is allowed, the label is string 231 plus a fixed suffix
     * and nextPlayableGameRequested becomes true. In every other case the flag becomes false. Both
     * branches then request the next game, and the flag is set before requestNextGame runs, so
     * that call sees the value chosen here.
     */
    private void addToggleFlagButton() {
        if (gameContext.isOnline() && gameContext.canSkip) {
            createButtonWithText(106, getString(231) + " & >>", new ClickListener() {
                @Override
                public void onClick(PointerInputEvent evt, Widget caller) {
                    remove();
                    gameContext.nextPlayableGameRequested = true;
                    gameContext.requestNextGame();
                }
            });
        } else {
            createMenuButton(105, 231, new ClickListener() {
                @Override
                public void onClick(PointerInputEvent evt, Widget caller) {
                    remove();
                    gameContext.nextPlayableGameRequested = false;
                    gameContext.requestNextGame();
                }
            });
        }
    }

    private void addMainMenuButton() {
        // Networked and local gives 809, networked and not local gives 228, and not networked
        // gives 229. For example, a networked mode with localMode false gets text 228 and, from
        // the next line, icon 101.
        int menuTextIdx = gameContext.playMode.isNetworked() ? gameContext.localMode ? 809 : 228 : 229;
        createMenuButton(gameContext.localMode ? 46 : 101, menuTextIdx, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                remove();
                showMainMenuConfirmation();
            }
        });
    }

    /**
     * Closes the menu and advances the game through continueToNext, the same call the restart
     * dialog's OK button makes.
     */
    private void addExportGameButton() {
        createMenuButton(70, 406, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                remove();
                gameContext.continueToNext();
            }
        });
    }

    /**
     * Both variants use icon 52. When countActivePlayers is set, the click opens showPeaceDialog;
     * otherwise it opens showOfferPeaceDialog with text 227.
     */
    private void addPeaceButton() {
        if (gameContext.countActivePlayers) {
            createMenuButton(52, 1357, new ClickListener() {
                @Override
                public void onClick(PointerInputEvent evt, Widget caller) {
                    remove();
                    showPeaceDialog();
                }
            });
        } else {
            createMenuButton(52, 227, new ClickListener() {
                @Override
                public void onClick(PointerInputEvent evt, Widget caller) {
                    remove();
                    showOfferPeaceDialog();
                }
            });
        }
    }

    private void addRestartButton() {
        createMenuButton(78, 230, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                remove();
                showRestartDialog();
            }
        });
    }

    /**
     * Same icon and text as addRestartButton, but the dialog it opens restarts through server
     * requests instead of continueToNext.
     */
    private void addRestartScenarioButton() {
        createMenuButton(78, 230, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                remove();
                showRestartScenarioDialog();
            }
        });
    }

    private void addSkipTurnButton() {
        createMenuButton(41, 1756, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                remove();
                gameContext.skipTurn();
            }
        });
    }

    /**
     * The action needs permission bit 256L, and without it the login screen is shown. Online,
     * findFirstBot stays true while the SubmitMovesRequest is pending and is cleared in the result
     * listener before the stats dialog gets the request's result. Offline, the stats dialog is
     * shown with false at once.
     */
    private void addPlayerActionButton() {
        IconTextButton button = createMenuButton(44, 1755, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                remove();
                if (canvas.loggedPlayer.hasPermission(256L)) {
                    if (gameContext.isOnline()) {
                        gameContext.findFirstBot = true;
                        ServerCommand confirmActions = new SubmitMovesRequest(gameContext, gameContext.actionsInTurn, SubmitMovesRequest.total);
                        // The listener is registered before execute() so the callback is in place
                        // when the request runs.
                        confirmActions.addListener(new CommandListener() {
                            @Override
                            public void onResult(boolean result) {
                                gameContext.findFirstBot = false;
                                gameContext.showStatsDialog(result);
                            }
                        });
                        confirmActions.execute();
                    } else {
                        gameContext.showStatsDialog(false);
                    }
                } else {
                    app.showLoginScreen();
                }
            }
        });
        // Appends a fixed two-character suffix to the label that createMenuButton set.
        button.setText(button.getText() + "\u2004\u2887");
    }

    private void addSettingsButton() {
        createButtonWithText(90, getString(462), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                trackEvent("SETTINGS");
                remove();
                SceneManager.showScene(new SettingsScene(gameContext));
            }
        });
    }

    /**
     * isLocalTurn chooses icon 51 and text 700 when true, and icon 75 and text 389 otherwise.
     * Either variant opens the kick dialog.
     */
    private void addEndTurnButton() {
        boolean isOnTurn = gameContext.isLocalTurn();
        createMenuButton(isOnTurn ? 51 : 75,
                isOnTurn ? 700 : 389,
                new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent evt, Widget caller) {
                        remove();
                        gameContext.showKickDialog();
                    }
                });
    }

    private void addSurrenderButton() {
        createMenuButton(53, 248, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                remove();
                showSurrenderDialog();
            }
        });
    }

    private void addInboxButton() {
        // The reference is kept so that update can rewrite this button's label and enabled state
        // later.
        messagesButton = createMenuButton(77, 1123, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                remove();
                // Stops the scene's running animations and takes back the actions of the turn.
                gameContext.scene.animations.stop();
                gameContext.actionController.undoAllActions();
            }
        });
    }

    /**
     * Called only from initBackground for networked play modes, and the buttons are created in
     * this call order. Unlike addGameButtons, this set does not depend on the game state.
     */
    private void addBasicButtons() {
        addToggleFlagButton();
        addInboxButton();
        addSettingsButton();
        addRestartButton();
        addDeleteGameConfirmButton();
        addMainMenuButton();
    }

    /**
     * Not playing gives only the delete-dialog entry. Playing gives the inbox, or else export
     * (when canSkip) and end-turn (when the game is over). It then adds either the scenario
     * entries or peace, and always surrender. The online extras follow, and the main-menu button
     * comes last in every case.
     */
    private void addGameButtons() {
        // Show different buttons depending on the game state
        if (!gameContext.playerPlaying) {
            addDeleteGameDialogButton();
        } else {
            if (gameContext.showsInbox()) {
                addInboxButton();
            } else {
                if (gameContext.canSkip) {
                    addExportGameButton();
                }
                if (gameContext.isGameOver()) {
                    addEndTurnButton();
                }
            }
            if (gameContext.getMap().isScripted()) {
                // The daily challenge entry is only added when the map is today's challenge.
                if (gameContext.getMap().mapInfo.serverId == canvas.loggedPlayer.firstUnitId()) {
                    addDailyChallengeButton();
                }
                addRestartScenarioButton();
            } else {
                addPeaceButton();
            }
            addSurrenderButton();
        }

        if (gameContext.isOnline()) {
            // The submit entry appears only when this turn has recorded actions, since it sends
            // them in actionsInTurn.
            if (gameContext.actionsInTurn.size() > 0) {
                addPlayerActionButton();
            }
            if (gameContext.hasFinished()) {
                addSkipTurnButton();
            }
            // createButtons() runs before shareButton is read. Only the share button goes into this menu,
            // and the dialog itself is not shown here.
            if (!gameContext.buildReplayInfo && !gameContext.rated) {
                final FinishedGameInteractionDialogScene scene = new FinishedGameInteractionDialogScene(gameContext);
                scene.createButtons();
                addMenuButton(scene.shareButton);
            }
        }
        addMainMenuButton();
    }

    /**
     * OK suppresses saving before the delete, and the dialog and game scene are removed after it.
     * No cancel listener is set here.
     */
    private void showQuitConfirmation() {
        // Bring up a confirmation dialog
        final ConfirmationDialogScene confirmationDialog = new ConfirmationDialogScene(
                242, 237);

        confirmationDialog.okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                // Deletes the locally stored game, then closes both the dialog and the game scene,
                // which saves no more.
                gameContext.suppressSave = true;
                // The stored game to delete is picked by play mode and local flag.
                canvas.localGamePersister.deleteGame(gameContext.playMode, gameContext.localMode);

                confirmationDialog.remove();
                gameContext.scene.remove();
            }
        });

        SceneManager.showScene(confirmationDialog);
    }

    /**
     * Both buttons send an answer, because setPeace executes an AnswerOfferRequest either way. OK
     * tracks ACCEPT_PEACE and answers true, and cancel answers false without tracking.
     */
    private void showPeaceDialog() {
        // Bring up a confirmation dialog
        final ConfirmationDialogScene confirmationDialog = new ConfirmationDialogScene(
                162, 653);
        confirmationDialog.okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                trackEvent("ACCEPT_PEACE");
                confirmationDialog.remove();
                setPeace(true);
            }
        });

        confirmationDialog.cancelButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                confirmationDialog.remove();
                setPeace(false);
            }
        });

        SceneManager.showScene(confirmationDialog);
    }

    /**
     * The counter is decremented and saved when the dialog is shown, not when it is confirmed. For
     * example, with remaining at 2, the next two exits each show the dialog (2→1, 1→0), and later
     * exits skip it and leave at once.
     */
    private void showMainMenuConfirmation() {
        // The notice is only shown while the counter in the settings lasts
        if (canvas.settings.remaining > 0) {
            // Networked modes use string 233 and others use 234; string 1204 is added on a second
            // line.
            final String msg = (gameContext.playMode.isNetworked()) ?
                    getString(233)
                            : getString(234);
            String infoMsg = msg + "\n" + getString(1204);

            final ConfirmationDialogScene dialog = new ConfirmationDialogScene(getString(114), infoMsg);
            dialog.okButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent evt, Widget caller) {
                    // The tracked event name follows the same networked test as the message text.
                    trackEvent(gameContext.playMode.isNetworked() ? "MAIN_MENU" : "MAIN_LOBBY");
                    dialog.remove();
                    exitGameScene();
                }
            });

            SceneManager.showScene(dialog);
            canvas.settings.remaining--;
            canvas.settings.save();
        } else {
            exitGameScene();
        }
    }

    /**
     * On OK, countActivePlayers is cleared before the offer is sent as an AnswerOfferRequest with
     * true. No cancel listener is set.
     */
    private void showOfferPeaceDialog() {
        // Bring up a confirmation dialog
        final ConfirmationDialogScene peaceDialog = new ConfirmationDialogScene(
                162, 227);
        peaceDialog.okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                trackEvent("OFFER_PEACE");
                peaceDialog.remove();
                gameContext.countActivePlayers = false;
                new AnswerOfferRequest(gameContext, true).execute();
            }
        });
        SceneManager.showScene(peaceDialog);
    }

    private void showSurrenderDialog() {
        // Show a dialog to confirm the surrender
        final ConfirmationDialogScene dialog = new ConfirmationDialogScene(248, 236);
        dialog.okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                trackEvent("SURRENDER");
                dialog.remove();
                gameContext.surrender();
            }
        });
        SceneManager.showScene(dialog);
    }

    /**
     * The tracking tag depends on the game kind. A tutorial sends "mission" with the mission id, a
     * bot game sends "vsBot" with the round, and anything else sends "vsFriend" with the round.
     * After tracking, the game advances with continueToNext.
     */
    private void showRestartDialog() {
        // Show a dialog to confirm the restart
        final ConfirmationDialogScene dialog = new ConfirmationDialogScene(230, 238);
        dialog.okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                dialog.remove();
                if (gameContext.isTutorialGame()) {
                    sendTracking("RESTART", "mission", gameContext.mission.id);
                } else if(gameContext.isVsBot()) {
                    sendTracking("RESTART", "vsBot", gameContext.round);
                } else {
                    sendTracking("RESTART", "vsFriend", gameContext.round);
                }
                gameContext.continueToNext();
            }
        });
        SceneManager.showScene(dialog);
    }

    /**
     * The game is held in a final local so the nested listeners can use it. The flow runs in
     * order: GameRestartRequest, then on success the state is set to FINISHED and
     * NotifyGameRequest runs, then on its success a new game starts on the same map. A false
     * result at either step ends the flow with no new game.
     */
    private void showRestartScenarioDialog() {
        final Game game = gameContext;
        // Show a dialog to confirm the restart
        final ConfirmationDialogScene dialog = new ConfirmationDialogScene(230, 238);
        dialog.okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                dialog.remove();
                sendTracking("RESTART", "scenario", game.gameId);
                ServerCommand request = new GameRestartRequest(game.getLoggedPlayer());
                request.addListener(new CommandListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            game.state = Game.GameState.FINISHED;

                            ServerCommand notifyGameRequest = new NotifyGameRequest(game);
                            notifyGameRequest.addListener(new CommandListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        Game.startGame(game.getMap());
                                    }
                                }
                            });
                            notifyGameRequest.execute();
                        }
                    }
                });
                request.execute();
            }
        });
        SceneManager.showScene(dialog);
    }

    /**
     * Whatever the answer, the logged player's control type is set to NONE and countActivePlayers
     * is cleared after the request is sent.
     */
    private void setPeace(boolean accepted) {
        new AnswerOfferRequest(gameContext, accepted).execute();
        gameContext.getLoggedPlayer().controlType = ControlType.NONE;
        gameContext.countActivePlayers = false;
    }

    /**
     * Saves the turn before removing this menu and the game scene, unlike the quit path, which
     * suppresses saving.
     */
    public void exitGameScene() {
        gameContext.saveTurn();

        remove();
        gameContext.scene.remove();
    }

    /**
     * Rebuilds the messages label on each update from the trimmed string 1123. Subscribed players
     * get a fixed suffix. Otherwise a positive unread count is appended, so 3 unread gives the
     * label, a spacer and "(3)". The button is enabled only while isOnTurn holds, and the parent
     * layout is invalidated because the label width can change.
     */
    @Override
    public void update(int delta) {
        super.update(delta);
        if (messagesButton != null) {
            // The logged player is read through its DailyChallengeState type, which supplies both
            // the subscription flag and the unread count.
            DailyChallengeState daily = canvas.loggedPlayer;
            String text = getString(1123).trim();
            if (daily.isSubscribed()) {
                text += "\u2004\u281f";
            } else if (daily.unreadCount > 0) {
                text += "\u2004(" + daily.unreadCount + ")";
            }
            messagesButton.setText(text);
            messagesButton.enabledProperty.setValue(gameContext.isOnTurn());
            messagesButton.invalidateParentLayout();
        }
    }

    @Override
    protected void initBackground() {
        super.initBackground();
        if (gameContext.playMode.isNetworked()) {
            addBasicButtons();
            // Networked modes get no header button.
            headerWidget = null;
        } else {
            menuBar = new MainMenuBar(this);
            // Cleared first so the menu bar goes on top, over the menu's buttons.
            background.clearChildren();
            background.addChildWithPriority(0, menuBar);
            background.addChild(menuPanel);
            addGameButtons();
            // The turn position is captured when the menu is built so the header's callback can
            // tell whether the turn has moved on since then.
            final short s = gameContext.positionInTurn;
            headerWidget = app.createMenuButton(this, new ClickListener() {
                @Override
                public void onClick(PointerInputEvent evt, Widget caller) {
                    // After a successful dialog, the menu closes if the position changed or the
                    // logged player's number equals the captured position. For example, with s = 2
                    // and the position still 2, a logged player numbered 1 keeps the menu open,
                    // while a position of 3 closes it.
                    gameContext.scene.requestDialog(new CommandListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // Close when the turn moved on or it is the logged player's turn
                                if( s != gameContext.positionInTurn
                                        || gameContext.getLoggedPlayer().playerNumber == s) {
                                    remove();
                                }
                            }
                        }
                    });
                }
            });
        }
        // Both layouts get the close button as the footer.
        footerWidget = app.createCloseButton(this);
    }
}
