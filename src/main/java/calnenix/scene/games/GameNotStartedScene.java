/*
 * Shows a game that has not started yet, with a status line, the map board, game details, seat
 * lists per slot and a button panel, and keeps them in step with the server. onShow builds the
 * layout once and calls reloadGame, which reloads through the chat panel and then reapplies the
 * chosen team, the tentative seat, the slot lists and the buttons. updateOverlay drives a timer
 * that repeats this reload once its counter passes 10000. Each seat list calls back into
 * updateButtons and the slot labels whenever it refreshes. A tentative local seat is marked by
 * joinedLocally, so clearPendingState can undo it on a new pick or on unload, and a successful
 * join clears that mark first.
 */
package calnenix.scene.games;

import app.gamesettings.AcceptRequest;
import app.gamesettings.GameRestartRequest;
import app.gamesettings.ResignRequest;

import app.request2.LoadGameRequest;

import anim.Size;

import calnenix.savegame.PlayerSaveParser;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.InputState;
import app.battle.Team;

import app.layout.Gap;
import app.layout.SizeRule;
import app.layout.VerticalStack;

import ui.widget.Alignment;
import ui.widget.Widget;

import app.animation.GameButtonPanel;
import app.animation.GameChatPanel;

import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.ModelObserver;

import app.ui3.UiFactory;

import game.scene.SceneManager;

import calnenix.CalneNixCanvas;
import calnenix.game.ui.Toast;
import calnenix.scene.BackgroundFullscreenScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.team.TeamBasedActionDialogScene;

import app.maps.RaceLock;

import app.command.CommandListener;
import app.command.ServerCommand;

import app.seats.PlayerList;
import app.seats.SeatListScene;

import app.pointer.PointerInputEvent;

import calnenix.menu.GameListScene;
import calnenix.menu.MenuBuilder;

import app.input.ClickListener;

import app.chat2.MapDetailsScene;

public final class GameNotStartedScene
extends BackgroundFullscreenScene {

    private final Game game;
    /**
     * Spacers that updateButtons adds around the button panel; bottomSpacer is attached only
     * during team setup.
     */
    private Gap topSpacer, bottomSpacer;
    private Widget contentPanel;
    /**
     * Team picked in the selection dialog; reloadGame writes it back into initPlayers[1] when a
     * reload leaves that entry null.
     */
    private Team selectedTeam;
    /**
     * Chat panel from createChatPanel; reloadGame also sends its reload through this panel.
     */
    private GameChatPanel playerList;

    private Widget buttonPanel;
    /**
     * Created in createButtons and attached or detached only by the setChildAttached calls in
     * updateButtons.
     */
    private IconTextButton startButton, joinButton, leaveButton, deleteButton, playButton;
    private BitmapLabel headerLabel;
    /**
     * Bottom controls from createChatPanel; updateButtons puts either readyPanel or waitingPanel
     * on layer 2, and updateOverlay hides all three while the chat is visible or the canvas is
     * disconnected.
     */
    private IconTextButton readyPanel, waitingPanel, backButton;

    /**
     * Set once the PlayerSaveParser command in onStartClicked succeeds; later start clicks go
     * straight to team selection.
     */
    private boolean teamConfirmed;
    /**
     * Sums the values passed to tickTimer; above 10000 an auto refresh runs, and reloadGame sets
     * it back to zero.
     */
    private int elapsedMillis;

    /**
     * In team matches there is one label per slot, with slot i at index i-1; otherwise a single
     * player-count label sits at index 0. slotWidgets holds the matching seat lists in the same
     * order.
     */
    private ArrayList<BitmapLabel> slotLabels = new ArrayList();
    private ArrayList<SeatListScene> slotWidgets =  new ArrayList();
    


    public GameNotStartedScene(Game game) {
        this.game = game;
        // Pre-seats the local player before any layout exists, because the layout waits for
        // onShow.
        autoSelectSlot();
    }



    private void addGameDetails(Widget corner) {
        GameListScene gd = new GameListScene();
        MenuBuilder mb = gd.getItemMenu();
        corner.addChild(gd);
        
        // Shows humans over non-eliminated players; for example, 3 humans of 4 gives "3/4".
        if (game.isTeamMatch()) {
            mb.addLocalizedItem(269, (int) game.countHumanPlayers() + "/" + (int) game.countNonEliminated());
        }
        if (!CalneNixCanvas.isEmpty(game.dateCreated)) {
            mb.addLocalizedItem(690, game.dateCreated);
        }
        // The race line appears only when availableRaces does not hold exactly three entries, and
        // a host gets a longer label with a bracketed extra string.
        if (game.availableRaces.length != 3) {
            String labelRaces = (isHosting()?
                getString(252) + " ("+getString(1011)+")"
                : getString(253) );
            
            mb.addItem(app.appendColon(labelRaces),
                textBuilder.reset().appendStateList(game.availableRaces).toString());
        }
        if (game.isTeamMatch()) {
            String teams = game.getTeamLabel() + " Vs " + game.getTeamLabel();
            int teamMatch = game.teamMatch;
            // Beyond two teams the text is fixed: teamMatch 3 gives "2 vs 2 vs 2" and any higher
            // value gives the four-team text. Otherwise the team label is repeated on either side
            // of "Vs".
            mb.addLocalizedItem(637, teamMatch > 2
                ? (teamMatch == 3 ? "2 vs 2 vs 2" : "2 vs 2 vs 2 vs 2")
                : teams);
        }
    }

    /**
     * Adds one labelled seat list per slot in team matches, or a single count label and seat list
     * otherwise.
     */
    private void addPlayerSlots(Widget corner) {
        corner.addVerticalSpacer(app.halfLineHeight * 2);


        if (game.isTeamMatch()) {
            for (int i = 1; i <= game.getSlotCount(); ++i) {
                
                BitmapLabel labelTile = new BitmapLabel(app.baseFont, "");
                // The label must be in slotLabels before updateSlotLabel(i) runs, because that
                // method looks it up at index i-1.
                slotLabels.add(labelTile);
                labelTile.padding.bottom = app.halfLineHeight / 2;

                if (i > 1) {
                    // Every slot after the first gets extra top padding.
                    labelTile.padding.top = app.halfLineHeight * 2;
                }
                corner.addChild(updateSlotLabel(i));
                corner.addChild(createSlotWidget(i));
            }
        } else {
            String text = buildPlayerCountText();
            BitmapLabel labelTile = app.createTextBlock(text);
            slotLabels.add(labelTile);
            corner.addChild(labelTile);
            corner.addVerticalSpacer(app.halfLineHeight / 2);
            // refreshSlotWidget maps index 0 to slotWidgets entry 0 through Math.max, and with no
            // team match it lists every player.
            corner.addChild(createSlotWidget(0));
        }
    }

    
    private void addStatusLine(Widget corner) {
        // Joins the rated arrow, the title, the ranked on/off mark and the turn time limit, which
        // is narrowed to short for appendShortValue.
        final String labelInfo = textBuilder.reset()
            .appendArrow(game.rated, true).appendText(game.title).appendChar(' ')
            .appendOnOff(game.isRanked(), true).appendChar(' ')
            .appendShortValue((short) game.turnTimeLimit, true, false)
            .toString();
        
        corner.addVerticalSpacer(app.halfLineHeight);
        corner.addChild( app.createLabel(labelInfo) );
        corner.addVerticalSpacer(app.halfLineHeight);
    }
    
    private void addBoard(Widget corner) {
        final MapDetailsScene widget = new MapDetailsScene(this, this.game);

        widget.padding.top = 0;
        widget.showBorder = false;
        widget.setAdvancedMode(true);
        widget.setObjectiveVisible(true);
        widget.setFavoriteVisible(true);
        widget.setCurrentMap(this.game.getMap());
        
        // The map sprite is rendered at 640 by 480, and the returned size becomes the board's
        // minimum layout width and height.
        Size size = widget.renderMapSprite(640, 480);
        widget.getLayout().minWidthLimit = size.width;
        widget.getLayout().minHeightLimit = size.height;
        
        corner.addChild(widget);
    }
    

    /**
     * Acts only for the host. With fewer humans than non-eliminated players (for example 2 of 4),
     * a rated game only shows message 755 and an unrated one asks first. When the counts match,
     * openLeaveDialog sends its AcceptRequest directly.
     */
    private void onPlayClicked() {
        if (game.isHosting()) {
            if ( game.countHumanPlayers() < game.countNonEliminated() ) {
                if (game.rated) {
                    DialogScene.showMessage(755);
                }
                else {
                    showLeaveConfirmation();
                }
            }
            else {
                openLeaveDialog();
            }
        }
    }


    /**
     * dt is whatever updateOverlay passes, so the 10000 threshold is in those units. While the
     * counter stays above it, each tick calls onAutoRefresh again until a reload zeroes it.
     */
    private void tickTimer(int dt) {
        if ( !this.canvas.isLoggedIn() ) {
            return;
        }

        elapsedMillis += dt;
        if (elapsedMillis > TimeUnit.SECONDS.toMillis(10)) {
            onAutoRefresh();
        }
    }


    /**
     * Creates every button and the empty vertical panel without placing any button in it;
     * updateButtons attaches them later. The leave label uses the same ids as the confirmation in
     * onLeaveClicked.
     */
    private Widget createButtons() {
        final UiFactory ui = this.app;


        headerLabel = ui.createTextBlock( ui.getMessageText(76) );
        headerLabel = ui.styleTextBlock(headerLabel);

        this.bottomSpacer = new Gap(0, ui.halfLineHeight);
        this.topSpacer = new Gap(0, ui.getFontHeight());

        this.startButton = app.createSizedButton(this, getString(1017).toUpperCase(), new ClickListener() {

            @Override
            public void onClick(PointerInputEvent pointerEvent, Widget component) {
                onStartClicked();
            }

        });
        this.joinButton = app.createSizedButton(
            this, getString(267).toUpperCase(), new ClickListener() {

            @Override
            public void onClick(PointerInputEvent pointerEvent, Widget component) {
                onJoinClicked();
            }

        });
        app.setBlueToGreen(this.joinButton, true);

        this.leaveButton = app.createSizedButton(
            this, getString(isTeamGame()? 268 : 894).toUpperCase(), new ClickListener() {

            @Override
            public void onClick(PointerInputEvent pointerEvent, Widget component) {
                onLeaveClicked();
            }

        });

        this.playButton = app.createSizedButton(
            this, getString(271), new ClickListener() {

            @Override
            public void onClick(PointerInputEvent pointerEvent, Widget component) {
                onPlayClicked();
            }

        });
        app.setBlueToGreen(this.playButton, true);

        this.deleteButton = app.createSizedButton(
            this, getString(163), new ClickListener() {

            @Override
            public void onClick(PointerInputEvent pointerEvent, Widget component) {
                onDeleteClicked();
            }

        });


        VerticalStack vs = new VerticalStack(ui.halfLineHeight);
        vs.childrenForcedToMaxWidth = true;
        this.buttonPanel = new Widget(vs);
        this.buttonPanel.padding.top = ui.halfLineHeight;
        return buttonPanel;
    }


    private void buildLayout() {
        {
            Widget corner = this.contentPanel = new Widget(
                new VerticalStack().setHorizontalAnchor(Alignment.CENTER));

            contentPanel.policyWidth = SizeRule.FROM_PARENT;
            contentPanel.layoutWeightX = 1;

            // addStatusLine gets corner, which is the same widget as contentPanel.
            addStatusLine(corner);
            addBoard(contentPanel);
            addGameDetails(contentPanel);
            addPlayerSlots(contentPanel);

            // These two calls must come before the addLayer and updateButtons calls below, which
            // use backButton, buttonPanel, readyPanel and waitingPanel. Seat refreshes during
            // addPlayerSlots still find buttonPanel null.
            createButtons();
            createChatPanel();

            backdrop.addChild( this.contentPanel );
        }
        this.viewport.setPopupText(getString(
            isTeamGame()? 130 : 249));

        this.viewport.addChild( backdrop );
        addLayer(0, this.viewport);
        addLayer(2, this.backButton);
        updateButtons();
    }


    /**
     * Each seat list refreshes the buttons and labels after its own refreshSeat, and sends a pick
     * of an active row to onSlotSelected.
     */
    private SeatListScene createSlotWidget(int index) {
        final SeatListScene slotWidget = new SeatListScene(this, this.game) {

            @Override
            public void refreshSeat() {
                super.refreshSeat();
                GameNotStartedScene.this.updateButtons();

                if (GameNotStartedScene.this.game.isTeamMatch()) {
                    // In team matches labels 1 to slotLabels.size() are all rebuilt; otherwise the
                    // single count label is retyped.
                    for (int i = 1; i <= GameNotStartedScene.this.slotLabels.size(); i++) {
                        GameNotStartedScene.this.updateSlotLabel(i);
                    }
                } else if (GameNotStartedScene.this.slotLabels.size() == 1) {
                    GameNotStartedScene.this.slotLabels.get(0).setText(
                        GameNotStartedScene.this.buildPlayerCountText());
                }
            }

        };

        final PlayerList slotPlayers = slotWidget.getPlayerList();
        slotPlayers.addObserver(new ModelObserver<GamePlayer>() {

            @Override
            public void onChanged(GamePlayer slot) {
                if (slot != null && slot.isActive()) {
                    onSlotSelected(slot);
                    // The list selection is reset to none right after the pick is handled.
                    slotPlayers.setSelectedIndex(-1);
                }
            }

        });

        slotWidgets.add(slotWidget);
        // Must follow the add: refreshSlotWidget reads slotWidgets at index-1, and since slots are
        // created in order 1, 2 and so on, that is the widget just added.
        refreshSlotWidget(index);
        return slotWidget;
    }


    /**
     * tileId is 1-based; the label is drawn highlighted when tileId equals the game's current team
     * index, for example tileId 2 with current index 2.
     */
    private BitmapLabel updateSlotLabel(int tileId) {
        BitmapLabel slotWidget = slotLabels.get(tileId-1);

        textBuilder.reset();
        textBuilder.appendTile(game, tileId, game.getCurrentTeamIndex() == tileId);
        slotWidget.setTextAndWidth(textBuilder.toString(), 0);

        return slotWidget;
    }


    /**
     * Builds the chat panel and the three bottom controls; the back control closes the scene.
     */
    private void createChatPanel() {
        this.playerList = new GameChatPanel(this.game, this);
        this.playerList.openChatPanel();

        this.waitingPanel = createDefaultTransition();
        this.readyPanel = GameButtonPanel.createAdvanceButton(this, this.playerList, 0);

        this.backButton = createTransitionFor(new ClickListener() {

            @Override
            public void onClick(PointerInputEvent pointerEvent, Widget component) {
                close();
            }

        });
    }

    /**
     * Sends a GameRestartRequest for the logged player. On success this scene closes and the
     * current-games scene swaps in the game; on failure a fresh copy of this scene replaces this
     * one.
     */
    private void startGame() {
        final GameRestartRequest request = new GameRestartRequest(game.getLoggedPlayer());
        
        
        request.addListener(new CommandListener() {

            @Override
            public void onResult(boolean success) {
                if (success) {
                    close();
                    canvas.currentGamesScene.replaceGame(game);
                }
                else {
                    reopenScene();
                }
            }
            
        });
        request.execute();
    }

    /**
     * Loads the game from its map info before anything is shown, and pushes nothing on failure. On
     * success the loaded game goes to setCurrentTeam and the UI is refreshed before the scene is
     * pushed.
     */
    public static void openScene(final Game game) {
        final LoadGameRequest request = new LoadGameRequest(game.getMap().mapInfo);
        
        request.addListener(new CommandListener() {

            @Override
            public void onResult(boolean success) {
                if (!success) {
                    return;
                }


                game.setCurrentTeam( request.getGame() );
                game.refreshUi();
                SceneManager.pushScene( new GameNotStartedScene(game) );
            }

        });
        request.execute();
    }

    

    private void reloadGame() {
        // The counter is zeroed before the request, so the next automatic reload is timed from the
        // request rather than from its reply.
        elapsedMillis = 0;

        CommandListener listener = new CommandListener() {

            @Override
            public void onResult(boolean success) {
                if (success) {
                    // If the reload leaves initPlayers[1] empty while a team is still selected
                    // locally, the selection is written back before the seats are recomputed.
                    if (game.initPlayers != null && game.initPlayers[1] == null && selectedTeam != null) {
                            setSelectedTeam(selectedTeam);
                    }
                    // Seat pre-selection, slot lists and buttons are redone in this order; a
                    // failed reload leaves the scene unchanged.
                    autoSelectSlot();
                    refreshSlots();
                    updateButtons();
                }
            }

        };

        this.playerList.openChatThen(listener);
    }

    /**
     * Returns the first non-null team in initPlayers that has a local member, or null when the
     * array is null or no team matches.
     */
    private Team findSelectedTeam() {
        if (game.initPlayers != null) {
            for (Team team : game.initPlayers) {
                if (team == null) {
                    continue;
                }

                if (team.isLocalMember()) {
                    return team;
                }
            }
        }

        return null;
    }


    private boolean isTeamGame() {
        return game.isTeamSetup();
    }


    private boolean isHosting() {
        return game.isHosting();
    }


    /**
     * Automatic and tap-to-take seating apply only to a player who is not hosting, in an online
     * game without team setup.
     */
    private boolean canAutoAssign() {
        return !game.isHosting() && !game.isLocalOnly() && !game.isTeamSetup();
    }


    /**
     * Puts the local player into the first bot seat that findFirstBot reports (-1 means none),
     * unless the user is the owner.
     */
    private void autoSelectSlot() {
        if (!canAutoAssign()) {
            return;
        }

        short firstBot = game.findFirstBot();
        if (firstBot == -1) {
            return;
        }

        if (game.isOwner()) {
            return;
        }

        assignPlayerToSlot(game.players[firstBot]);
    }


    /**
     * Takes an open, empty, active seat for the logged player only locally, with no server
     * request, and only while the logged player is not active and is not the owner. joinedLocally
     * marks the seat as tentative for clearPendingState. If the map locks a race for that player
     * number, the seat gets that race.
     */
    private void assignPlayerToSlot(GamePlayer slot) {
        if (slot == null || !slot.isActive() || game.getLoggedPlayer().isActive()) {
            return;
        }
        if (slot.player != null || slot.seat != GamePlayer.SlotType.OPEN) {
            return;
        }
        if (game.isOwner()) {
            return;
        }

        slot.joinedLocally = true;
        slot.seat = GamePlayer.SlotType.OCCUPIED;
        slot.player = canvas.loggedPlayer;

        RaceLock lockState = game.getMap().raceLocks.locks[slot.playerNumber];
        if (lockState.locked) {
            slot.race = lockState.race;
        }
    }


    private boolean hasSelectedTeam() {
        return findSelectedTeam() != null;
    }


    /**
     * Undoes only a seat that is active, occupied and marked joinedLocally, which is what
     * assignPlayerToSlot leaves; seats filled any other way are kept.
     */
    private void clearPendingState() {
        GamePlayer localPlayer = game.getLoggedPlayer();
        if (!localPlayer.isActive()) {
            return;
        }
        if (localPlayer.seat != GamePlayer.SlotType.OCCUPIED) {
            return;
        }
        if (!localPlayer.joinedLocally) {
            return;
        }

        localPlayer.joinedLocally = false;
        localPlayer.seat = GamePlayer.SlotType.OPEN;
        localPlayer.player = null;
    }

    /**
     * Same human over non-eliminated count as in addGameDetails, prefixed with an en space.
     */
    private String buildPlayerCountText() {
        // The label is drawn at half alpha and the count at the restored alpha.
        return textBuilder.reset().appendChar('\u2002').appendHeavy()
            .appendText(app.getLocalizedText(269)).appendChar(' ')
            .appendBarEnd().appendText( (int) game.countHumanPlayers() + "/" + (int) game.countNonEliminated())
            .toString();
    }

    /**
     * Codes 33 and 68 reload the game and 36 closes the scene. Any other code only shows its
     * message, and only when showDialog is true.
     */
    private void showJoinError(boolean showDialog, int errorCode) {
        if (showDialog) {
            DialogScene.showMessage(errorCode);
        }

        switch (errorCode) {
            case 33:
            case 68:
                reloadGame();
                break;

            case 36:
                close();
                break;
        }
    }


    /**
     * Handles local user click on the leave game button
     */
    private void onLeaveClicked() {
        int messageId = ( isTeamGame() ? 268 : 894 );

        ConfirmationDialogScene dialog = new ConfirmationDialogScene(162, messageId);
        dialog.okButton.setActionListener(new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget component) {
                // Confirming closes the dialog and then runs startGame, which sends a
                // GameRestartRequest.
                dialog.close();
                startGame();
            }

        });
        SceneManager.pushScene(dialog);
    }


    private void onDeleteClicked() {
        SceneManager.pushScene( new DeleteGameConfirmationDialogScene(game, this) );
    }


    /**
     * Asks before openLeaveDialog sends its AcceptRequest; onPlayClicked uses this for unrated
     * games with fewer humans than players.
     */
    private void showLeaveConfirmation() {
        ConfirmationDialogScene dialog = new ConfirmationDialogScene(272, 239);

        dialog.okButton.setActionListener(new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget component) {
                dialog.close();
                openLeaveDialog();
            }

        });
        SceneManager.pushScene(dialog);
    }


    /**
     * Each refreshSeat already calls updateButtons; the final call still runs when slotWidgets is
     * empty.
     */
    private void refreshSlots() {
        for (SeatListScene slot : slotWidgets) {
            slot.refreshSeat();
        }
        updateButtons();
    }


    /**
     * The dialog gets half the non-eliminated count (4 gives 2) and the team array. After a pick,
     * labels and seat lists for slots 2 through slotLabels.size() are rebuilt; with 3 labels, i =
     * 1 and 2 refresh slots 2 and 3.
     */
    private void showTeamSelection() {
        TeamBasedActionDialogScene dialog = new TeamBasedActionDialogScene(
            game.countNonEliminated() / 2, 154, game.initPlayers);
        
        dialog.setSelectionListener(new ModelObserver<Team>() {

            @Override
            public void onChanged(Team value) {
                dialog.close();
                setSelectedTeam(value);

                if (slotLabels.size() > 0) {
                    for (int i = 1; i < slotLabels.size(); i++) {
                        updateSlotLabel(i+1);
                        refreshSlotWidget(i+1);
                    }
                }
            }

        });
        SceneManager.pushScene(dialog);
    }



    /**
     * The first click runs a PlayerSaveParser command and opens team selection only if it
     * succeeds. Once teamConfirmed is set, clicks open the selection directly, and a failed
     * command leaves the flag false so the next click retries.
     */
    private void onStartClicked() {
        if ( this.teamConfirmed ) {
            showTeamSelection();
        } else {
            ServerCommand command = new PlayerSaveParser();
            command.addListener(new CommandListener() {

                @Override
                public void onResult(boolean success) {
                    if (success) {
                        teamConfirmed = true;
                        showTeamSelection();
                    }
                }

            });

            command.execute();
        }
    }

    /**
     * No reload runs while logged out or disconnected, and then elapsedMillis is not reset either.
     */
    private void onAutoRefresh() {
        if (!canvas.isLoggedIn()) {
            return;
        }

        if ( !canvas.disconnected ) {
            reloadGame();
        }
    }



    /**
     * Writes the team into initPlayers[1], so that array must be non-null with at least two
     * entries; the join button is enabled only when a team is given.
     */
    private void setSelectedTeam(Team team) {
        game.initPlayers[1] = team;
        selectedTeam = team;

        this.joinButton.enabledProperty.setValue(team != null);

        int teamRelativeId = 0;
        // In team matches only seats with teamPos 2 are filled, and teamRelativeId counts only
        // those, so members are taken in order: seats with teamPos 1,2,1,2 give the second seat
        // members[0] and the fourth members[1]. Otherwise every seat is used and members needs one
        // entry per seat. A null team empties the seats.
        for (GamePlayer slot : game.players) {
            if (game.isTeamMatch() && slot.teamPos != 2) {
                continue;
            }

            if (team == null) {
                slot.seat = GamePlayer.SlotType.OPEN;
                slot.race = null;
                slot.player = null;
            } else {
                Team.Member teamMember = team.members[teamRelativeId];
                slot.seat = GamePlayer.SlotType.OCCUPIED;
                slot.race = teamMember.race;
                slot.player = teamMember.player;
            }

            teamRelativeId++;
        }
    }


    /**
     * Sends an AcceptRequest for this game and closes the scene only if it succeeds.
     */
    private void openLeaveDialog() {
        ServerCommand command = new AcceptRequest(game);

        command.addListener(new CommandListener() {

            @Override
            public void onResult(boolean success) {
                if (success) {
                    close();
                }
            }

        });
        command.execute();
    }

    /**
     * Any tentative seat is released before the new pick is tried; when canAutoAssign is false,
     * the pick only releases it.
     */
    private void onSlotSelected(GamePlayer slot) {
        clearPendingState();

        if ( canAutoAssign() ) {
            assignPlayerToSlot(slot);
            refreshSlots();
        }
    }


    private void updateButtons() {
        // Returns until createButtons has built the panel, which covers seat refreshes that run
        // during addPlayerSlots.
        if (buttonPanel == null) {
            return;
        }

        // The three modes exclude each other. Hosting shows play and delete; a non-team joiner
        // sees join, plus start when they are the owner without a team; team setup shows the
        // header and spacer. Leave appears outside hosting for local-only or team-setup games.
        boolean isActiveGame = isHosting();
        boolean isBeforeGame = !isHosting() && !isTeamGame();
        boolean isTeamSetup = !isHosting() && isTeamGame();
        boolean isOwnerSetup = isBeforeGame && game.isOwner();
        boolean hasTeam = hasSelectedTeam();


        buttonPanel.setChildAttached(playButton, isActiveGame);
        buttonPanel.setChildAttached(deleteButton, isActiveGame);
        buttonPanel.setChildAttached(startButton, isOwnerSetup && !hasTeam);
        buttonPanel.setChildAttached(joinButton, isBeforeGame);
        buttonPanel.setChildAttached(leaveButton, !isActiveGame && (game.isLocalOnly() || game.isTeamSetup()));

        playButton.enabledProperty.setValue(game.canEndTurn());
        // The owner can join only after picking a team; anyone else can join a non-team game that
        // is not full.
        if (isOwnerSetup) {
            joinButton.enabledProperty.setValue(hasTeam);
        }
        else {
            joinButton.enabledProperty.setValue(isBeforeGame && !game.isFull());
        }

        contentPanel.setChildAttached(headerLabel, isTeamSetup);
        contentPanel.setChildAttached(bottomSpacer, isTeamSetup);
        contentPanel.addChild(buttonPanel);
        contentPanel.addChild(topSpacer);

        // Online non-team games show waitingPanel on layer 2; team or local-only games show
        // readyPanel.
        if (!isTeamGame() && !game.isLocalOnly()) {
            this.readyPanel.removeFromParent();
            this.addLayer(2, this.waitingPanel);
        } else {
            this.addLayer(2, this.readyPanel);
            this.waitingPanel.removeFromParent();
        }
    }


    /**
     * Rebuilds one seat list from game.players: in team matches only players whose teamPos equals
     * index, otherwise all of them. Index 0 and index 1 both map to slotWidgets entry 0.
     */
    private void refreshSlotWidget(int index) {
        SeatListScene widget = slotWidgets.get( Math.max(0, index-1) );
        PlayerList playerList = widget.getPlayerList();

        playerList.items.clear();
        for (GamePlayer player : game.players) {
            if (game.isTeamMatch() && player.teamPos != index) {
                continue;
            }

            playerList.addPlayer(player);
        }

        // The parent is laid out again only once the widget has been added to one.
        if (widget.getParent() != null) {
            widget.getParent().layoutIfNeeded();
        }
    }


    @Override
    public void unload() {
        super.unload();
        // A tentative seat taken in this scene is given back when the scene unloads.
        clearPendingState();
    }

    @Override
    public void updateOverlay(int framesElapsed) {
        super.updateOverlay(framesElapsed);

        tickTimer(framesElapsed);

        if (isActive()) {
            if (game.isChatNotification() && this.playerList.visibleProperty.getValue()) {
                this.playerList.slideInFor(game.getLastChatMessage());
                game.setInputState(InputState.Kind.NONE);
            }
        }

        this.playerList.updateFrame(framesElapsed);

        boolean isMinimal = !canvas.disconnected && !this.playerList.visibleProperty.getValue();
        this.waitingPanel.visibleProperty.setValue(isMinimal);
        this.readyPanel.visibleProperty.setValue(isMinimal);
        this.backButton.visibleProperty.setValue(isMinimal);
    }


    /**
     * An inactive local player gets a message and the follow-up from showJoinError: 36 while
     * playing, 33 when full, 68 otherwise. Otherwise a ResignRequest is sent, carrying
     * selectedTeam only for the owner.
     */
    public void onJoinClicked() {
        final GamePlayer localPlayer = game.getLoggedPlayer();

        if (!localPlayer.isActive()) {
            int errorCode = (game.state == Game.GameState.PLAYING ? 36
                : game.isFull() ? 33
                : 68);

            showJoinError(true, errorCode);
            return;
        }

        final ResignRequest command = new ResignRequest(localPlayer,
            game.isOwner() ? selectedTeam : null);

        command.addListener(new CommandListener() {

            @Override
            public void onResult(boolean success) {
                if (success) {
                    // joinedLocally is cleared first so that clearPendingState, which unload runs,
                    // no longer treats this seat as tentative and reopens it.
                    game.getLoggedPlayer().joinedLocally = false;
                    close();
                    Toast.show( getString(285) );
                    canvas.currentGamesScene.reloadPending = true;
                    canvas.refreshScene();
                }
                else {
                    // A failure hands the command's error code to showJoinError without a dialog.
                    showJoinError(false, command.getErrorCode());
                }
            }

        });
        command.execute();
    }


    /**
     * Swaps in a new instance, whose layout, timer and seats start fresh through onShow.
     */
    public void reopenScene() {
        this.close();
        SceneManager.pushScene(new GameNotStartedScene(this.game));
    }


    public Game getGame() {
        return this.game;
    }


    @Override
    public void onShow() {
        super.onShow();

        // The layout is built on the first show, once the show has made the backdrop, rather
        // than in the constructor, and a reload follows straight away; a return keeps it.
        if (contentPanel == null) {
            buildLayout();
            reloadGame();
        }
    }

    @Override
    public void layoutScene() {
        super.layoutScene();
    }

}
