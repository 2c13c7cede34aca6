/*
 * Builds and runs the screen for setting up a custom online game from an OnlineGameSettings
 * object. The widgets write straight into gameConfig, and their callbacks either rebuild the
 * option and player panels or just refresh labels. The layout is built once, on the first onShow,
 * and buildLayout creates widgets in an order that later builders rely on. The create button
 * validates the name, sends a GameSyncRequest, and on success closes the screen. openGame is the
 * static entry point: it first loads the chosen map, then opens the screen.
 */
package calnenix.scene.game;

import app.gamesettings.GameSyncRequest;
import app.gamesettings.OnlineGameSettings;

import app.maps.RaceLock;

import app.pointer.PointerInputEvent;

import app.request2.LoadGameRequest;

import app.scene.setup.FactionSelectScene;
import app.scene.setup.PlayerSeatScene;
import app.scene.setup.PlayerSetupScene;
import app.scene.setup.ScoreRequirementScene;
import app.scene.setup.TeamSelectScene;
import app.scene.setup.TurnTimeScene;

import anim.Size;

import java.util.ArrayList;

import app.layout.SizeRule;
import app.layout.VerticalStack;

import ui.event.PointerListener;

import ui.widget.Alignment;
import ui.widget.Widget;

import app.widget.Button;
import app.widget.Callback;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.ModelObserver;
import app.widget.WrappedTextLabel;

import calnenix.game.ui.Toast;
import calnenix.scene.PositionedFullscreenScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.SelectTeamTypeDialogScene;

import app.chat2.ChatText;
import app.chat2.MapDetailsScene;
import app.chat2.SelectionListener;

import app.battle.Game;
import app.battle.UnitRace;
import app.battle.GamePlayer;
import app.battle.Category;
import app.battle.CommandType;
import app.battle.Team;

import app.level2.BattleSettings;
import app.level2.LevelRegistry;

import app.command.CommandListener;

import app.seats.TextBuilder;
import app.seats.TextEntryScene;

import game.scene.Scene;
import game.scene.SceneManager;

public class CreateCustomOnlineGameScene extends PositionedFullscreenScene {
    /**
     * The seat widgets made by buildSlotPanel; refreshPlayersPanel clears this list along with the
     * panel, and refreshSlots walks it to update labels.
     */
    private final ArrayList<PlayerSeatScene> slotListeners = new ArrayList<>(8);
    /**
     * Holds every TeamSelectScene in the players panel, including the single FRIEND one, so
     * refreshSlots can refresh all of them.
     */
    private final ArrayList<TeamSelectScene> enemyListeners = new ArrayList<>(2);
    private final OnlineGameSettings gameConfig;
    /**
     * Its text field holds the game name: refreshMapPreview fills it from the selected map, and
     * submitGame reads it back into gameConfig.name.
     */
    private TextEntryScene mapPreview;
    private IconTextButton teamTypeToggle;
    /**
     * Bound to gameConfig.quickGame through buildRankedToggle.
     */
    private IconTextButton mapToggle;
    /**
     * Bound to gameConfig.timerEnabled through buildFogToggle.
     */
    private IconTextButton fogToggle;
    private FactionSelectScene hostController;
    private TurnTimeScene playerSlots;
    private ScoreRequirementScene timeLimitPanel;
    private PlayerSetupScene variantSelector;
    private Widget mainPanel;
    private Widget playersPanel;
    private Widget optionsPanel;
    private MapDetailsScene mapView;
    private IconTextButton createButton;
    private Widget controlsPanel;
    private WrappedTextLabel titleLabel;
    /**
     * Stops refreshPlayersPanel from starting again while it is already rebuilding the panel.
     */
    private boolean isRefreshing;

    public CreateCustomOnlineGameScene(OnlineGameSettings settings) {
        gameConfig = settings;
    }

    private WrappedTextLabel buildTitleLabel() {
        titleLabel = app.createLabel(buildTitleText());
        return titleLabel;
    }

    /**
     * The order matters: refreshMainPanel needs mapView, every toggle, controlsPanel and
     * mainPanel, and refreshPlayersPanel needs variantSelector. buildTitleText also reads
     * variantSelector, so buildVariantSelector must run before both refresh calls.
     */
    private void buildLayout() {
        initMapPreview();
        buildMainPanel();
        buildMapView();
        initPlayerSlots();
        initTimeLimitPanel();
        buildTeamToggle();
        buildRankedToggle();
        buildFogToggle();
        buildPlayersPanel();
        // In quick games, a change here limits the race selector to gameConfig.races.
        hostController = new FactionSelectScene(this, gameConfig, new Callback() {
            @Override
            public void invoke() {
                if (gameConfig.quickGame) {
                    variantSelector.setRaces(gameConfig.races);
                }
            }
        });
        controlsPanel = new Widget(new VerticalStack().setAlignment(Alignment.CENTER));
        controlsPanel.policyWidth = SizeRule.FROM_PARENT;
        controlsPanel.layoutWeightX = 1.0f;
        controlsPanel.addChild(app.createLabel(app.getText(253)));
        controlsPanel.addVerticalSpacer(app.halfLineHeight);
        controlsPanel.addChild(hostController);
        mainPanel = new Widget(new VerticalStack().setAlignment(Alignment.CENTER));
        createButton = app.createSizedButton(this, getString(270), new PointerListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                submitGame();
            }
        });
        app.setBlueToGreen(createButton, true);
        buildVariantSelector();
        refreshMainPanel();
        refreshPlayersPanel();
        backdrop.addChild(mainPanel);
        viewport.setPopupText(getString(128));
        viewport.addChild(backdrop);
        addLayer(0, viewport);
        addLayer(2, app.createTitleBar());
        Button backButton = createDefaultTransition();
        // With unsaved changes, the back button saves and leaves at once. Otherwise it asks for
        // confirmation first, through confirmCreate.
        backButton.setClickListener(new PointerListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                if (gameConfig.modified) {
                    gameConfig.save();
                    close();
                } else {
                    confirmCreate();
                }
            }
        });
        addLayer(2, backButton);
    }

    private void buildMapView() {
        mapView = new MapDetailsScene(this, Category.DEFAULT);
        mapView.setSelectionListener(new SelectionListener() {
            @Override
            public void onSelect(BattleSettings selected) {
                // This comparison is made before the variant is replaced. The name field is then
                // reset only when the map itself changes, so a typed name survives picking another
                // variant of the same map.
                boolean differentMap = gameConfig.variant.mapInfo.serverId != selected.mapInfo.serverId;
                gameConfig.variant = selected;
                // A new variant brings its own race locks, so the race options and level are
                // reset, and both panels are rebuilt to match.
                variantSelector.setRaceOptions(gameConfig.variant.raceLocks);
                variantSelector.setLevel(0);
                syncPlayers();
                if (differentMap) {
                    refreshMapPreview();
                }
                refreshMainPanel();
                refreshPlayersPanel();
                invalidateLayout();
            }
        });
        mapView.layoutWeightY = 0.0f;
        mapView.setBrowseVisible(true);
        mapView.setPreviewVisible(true);
        mapView.setFavoriteVisible(true);
        mapView.setObjectiveVisible(true);
        mapView.setCurrentMap(gameConfig.variant);
        syncPlayers();
        // The map sprite is rendered at 640 by 480, and its size becomes the minimum size of the
        // map view's layout.
        Size size = mapView.renderMapSprite(640, 480);
        mapView.getLayout().minWidthLimit = size.width;
        mapView.getLayout().minHeightLimit = size.height;
    }

    private void initMapPreview() {
        mapPreview = new TextEntryScene();
        refreshMapPreview();
    }

    private void buildMainPanel() {
        optionsPanel = new Widget();
        optionsPanel.setLayout(new VerticalStack(app.halfLineHeight).setAlignment(Alignment.MIN));
    }

    private void buildPlayersPanel() {
        playersPanel = new Widget(new VerticalStack(app.halfLineHeight));
    }

    /**
     * Collects the non-host seats, from 1 to playerCount minus 1, for one group. Seat 0 is left
     * out, because the title label and race selector stand for it. Without teams (phase 0 or
     * less), every such seat goes into the one panel. With teams, only seats whose
     * Team.mapPriority for the current phase equals seatIndex are included. Each seat is
     * registered in slotListeners, so its label updates on refreshSlots.
     */
    private Widget buildSlotPanel(int seatIndex) {
        Widget panel = new Widget(new VerticalStack(app.halfLineHeight));
        panel.policyWidth = SizeRule.FROM_PARENT;
        for (int i = 1; i < gameConfig.variant.playerCount; i++) {
            if (gameConfig.phase <= 0 || seatIndex == Team.mapPriority(i, gameConfig.phase)) {
                PlayerSeatScene seat = new PlayerSeatScene(this, gameConfig, i, new Callback() {
                    @Override
                    public void invoke() {
                        refreshSlots();
                    }
                });
                panel.addChild(seat);
                panel.addChild(app.getSpacer());
                slotListeners.add(seat);
            }
        }
        return panel;
    }

    private void buildRankedToggle() {
        String label = "\u2802 " + getString(624);
        mapToggle = app.createLabelButton(this, label);
        mapToggle.setSelected(gameConfig.quickGame);
        mapToggle.setSelectionListener(new ItemCallback() {
            @Override
            public void invoke(Button button, boolean checked) {
                // Quick game only turns on when the settings allow swapping, so checking the box
                // can leave it off.
                gameConfig.quickGame = gameConfig.allowsSwap() && checked;
                if (gameConfig.quickGame) {
                    // A turn time that quick games do not allow is replaced by 1440, and the
                    // turn-time panel is redrawn to show it.
                    if (!gameConfig.isTurnTimeAllowed(gameConfig.timeLimit)) {
                        gameConfig.timeLimit = 1440;
                        playerSlots.refreshValue();
                    }
                    variantSelector.setRaces(gameConfig.races);
                } else {
                    variantSelector.setRaces(UnitRace.PLAYABLE);
                }
                // Rebuilt because refreshPlayersPanel turns bot and closed seats into open ones in
                // quick team games.
                refreshPlayersPanel();
            }
        });
    }

    private void initTimeLimitPanel() {
        timeLimitPanel = new ScoreRequirementScene(this, gameConfig);
    }

    private void buildTeamToggle() {
        teamTypeToggle = app.createLabelButton(this, getString(637));
        teamTypeToggle.setSelected(gameConfig.phase > 0);
        teamTypeToggle.setSelectionListener(new ItemCallback() {
            @Override
            public void invoke(Button button, boolean checked) {
                // Turning teams on first asks for the team type. applyTeams runs from
                // onCloseAction, after SelectTeamTypeDialogScene has set teamsEnabled. Turning
                // teams off clears teamsEnabled directly.
                if (checked) {
                    Scene dialog = new SelectTeamTypeDialogScene(gameConfig);
                    dialog.onCloseAction = new Runnable() {
                        @Override
                        public void run() {
                            applyTeams(checked);
                        }
                    };
                    SceneManager.show(dialog);
                } else {
                    gameConfig.teamsEnabled = false;
                    applyTeams(checked);
                }
            }

            // Takes the team count from the selected map, at least one while teams are on
            void applyTeams(boolean enabled) {
                BattleSettings selected = mapView.getCurrentMap();
                int teamCount;
                if (selected != null) {
                    teamCount = mapView.getCurrentMap().getTeamFormat();
                } else {
                    teamCount = 0;
                }
                // The phase is nonzero only for four-player settings with the toggle on. A map
                // team format of 2 gives phase 2, a format of 0 gives 1, and turning the toggle
                // off gives 0.
                gameConfig.setPhase(gameConfig.hasFourPlayers() && enabled ? (teamCount > 0 ? teamCount : 1) : 0);
                refreshPlayersPanel();
            }
        });
    }

    private void initPlayerSlots() {
        playerSlots = new TurnTimeScene(this, gameConfig);
    }

    /**
     * Loads the map first, then opens the scene with fresh settings owned by owner, using the
     * loaded game as the variant. If loading fails, nothing opens.
     */
    public static void openGame(BattleSettings map, final CommandType owner) {
        final LoadGameRequest request = new LoadGameRequest(map.mapInfo);
        request.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    final OnlineGameSettings settings = new OnlineGameSettings(false);
                    settings.setLocalPlayer(owner);
                    settings.variant = request.getGame();
                    SceneManager.show(new CreateCustomOnlineGameScene(settings));
                }
            }
        });
        request.execute();
    }

    /**
     * Receives the settings state returned by the sync, not gameConfig. Saved settings keep every
     * other seat as OPEN.
     */
    private void showCreatedMessage(OnlineGameSettings settings) {
        Toast.show(getString(281));
        if (settings.modified) {
            settings.setOtherSeats(GamePlayer.SlotType.OPEN);
            settings.save();
        }
    }

    /**
     * Builds the label for seat 0: " #1 ", then text 173 (localized when teams are on and no race
     * is picked), then the glyph of a locked race at the selector's level, or else the chosen team
     * race's name.
     */
    private String buildTitleText() {
        RaceLock team = firstPlayerSlot();
        TextBuilder builder = new TextBuilder();
        builder.appendText(" #1 ");
        if (gameConfig.teamsEnabled && gameConfig.race == UnitRace.Invalid) {
            builder.appendText(app.getLocalizedText(173));
        } else {
            builder.appendText(app.getText(173));
        }
        if (team.locked) {
            builder.appendText(" ");
            builder.append(ChatText.glyphForVariant(team.race, variantSelector.getLevel()));
        } else if (gameConfig.teamsEnabled && gameConfig.race != UnitRace.Invalid) {
            builder.appendText(" ");
            builder.appendText(gameConfig.race.getName());
        }
        return builder.toString();
    }

    /**
     * Seat 0's race lock; it decides whether seat 0 shows a fixed race glyph or the race selector.
     */
    private RaceLock firstPlayerSlot() {
        return gameConfig.variant.raceLocks.locks[0];
    }

    private void confirmCreate() {
        // Confirming closes this scene as well as the dialog; cancelling leaves the setup screen
        // open.
        final ConfirmationDialogScene dialog = new ConfirmationDialogScene(162, 818);
        dialog.okButton.setClickListener(new PointerListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                close();
                dialog.close();
            }
        });
        SceneManager.show(dialog);
    }

    private void refreshMapPreview() {
        // Overwrites whatever name was typed, so callers only use it when the map changes or on
        // first build.
        mapPreview.textField.setText(LevelRegistry.uniqueSaveName(gameConfig.variant));
    }

    /**
     * Updates labels in place without rebuilding widgets, for seat and team changes. It needs
     * titleLabel, which refreshPlayersPanel creates.
     */
    private void refreshSlots() {
        for (PlayerSeatScene seat : slotListeners) {
            seat.refreshLabel();
        }
        for (TeamSelectScene team : enemyListeners) {
            team.refreshLabel();
        }
        titleLabel.setText(buildTitleText());
    }

    private void refreshPlayersPanel() {
        if (isRefreshing) {
            return;
        }
        isRefreshing = true;
        // Quick team games have no bot or closed seats: both become open before the seats are
        // drawn.
        if (gameConfig.quickGame && gameConfig.phase > 0) {
            gameConfig.replaceSeatState(GamePlayer.SlotType.BOT, GamePlayer.SlotType.OPEN);
            gameConfig.replaceSeatState(GamePlayer.SlotType.CLOSED, GamePlayer.SlotType.OPEN);
        }
        playersPanel.clearChildren();
        slotListeners.clear();
        enemyListeners.clear();
        playersPanel.policyWidth = SizeRule.FROM_PARENT;
        if (gameConfig.phase > 0) {
            TeamSelectScene friendSelect = new TeamSelectScene(this, gameConfig, Team.Relation.FRIEND, new Callback() {
                @Override
                public void invoke() {
                    refreshSlots();
                }
            });
            playersPanel.addChild(friendSelect);
            enemyListeners.add(friendSelect);
        } else {
            playersPanel.addChild(app.createLabel(" " + app.getText(383)));
        }
        playersPanel.addChild(app.getSpacer());
        playersPanel.addChild(buildTitleLabel());
        // The race selector for seat 0 is shown only when its race is not locked and teams are
        // off.
        if (!firstPlayerSlot().locked && !gameConfig.teamsEnabled) {
            playersPanel.addChild(variantSelector);
        }
        playersPanel.addChild(app.getSpacer());
        // Phase 1 gives 2 seat groups, phase 2 gives 3, and phase 3 stays at 3. Group 0 sits under
        // the FRIEND selector, and each later group gets an ENEMY selector above it. Group i
        // collects the seats whose priority is i plus 1.
        int teamCount = gameConfig.phase;
        if (teamCount > 0) {
            if (teamCount < 3) {
                teamCount++;
            }
            for (int i = 0; i < teamCount; i++) {
                if (i > 0) {
                    playersPanel.addVerticalSpacer(1.0f);
                    TeamSelectScene enemySelect = new TeamSelectScene(this, gameConfig, Team.Relation.ENEMY, new Callback() {
                        @Override
                        public void invoke() {
                            refreshSlots();
                        }
                    });
                    enemyListeners.add(enemySelect);
                    playersPanel.addChild(enemySelect);
                    playersPanel.addChild(app.getSpacer());
                }
                playersPanel.addChild(buildSlotPanel(1 + i));
            }
        } else {
            playersPanel.addChild(buildSlotPanel(1));
        }
        if (mainPanel != null) {
            mainPanel.invalidateLayout();
        }
        isRefreshing = false;
    }

    /**
     * Rebuilds mainPanel from scratch, in a fixed order. The team toggle appears only for
     * four-player settings; otherwise it is deselected. The quick-game toggle and controlsPanel
     * appear only for maps of type MAP.
     */
    private void refreshMainPanel() {
        optionsPanel.clearChildren();
        BattleSettings.MapType def = mapView.getCurrentMap().getMapType();
        if (gameConfig.hasFourPlayers()) {
            teamTypeToggle.layoutIfNeeded();
            teamTypeToggle.policyWidth = SizeRule.FROM_CHILDREN;
            // The label is the half player count, then text 637, then a space.
            teamTypeToggle.setText(textBuilder.reset().appendInt(gameConfig.variant.getHalfPlayerCount()).appendLocalText(637).append(' ').toString());
            optionsPanel.addChild(teamTypeToggle);
        } else {
            teamTypeToggle.setSelected(false);
        }
        BattleSettings.MapType scenario = BattleSettings.MapType.MAP;
        if (def == scenario) {
            optionsPanel.addChild(mapToggle);
            mapToggle.getIcon().setVisible(gameConfig.allowsSwap());
            // When swapping is not allowed, the quick-game toggle hides its icon and is
            // deselected.
            if (!gameConfig.allowsSwap()) {
                mapToggle.setSelected(gameConfig.allowsSwap());
            }
        }
        optionsPanel.addChild(fogToggle);
        mainPanel.clearChildren();
        mainPanel.policyWidth = SizeRule.FROM_PARENT;
        mainPanel.layoutWeightX = 1.0f;
        mainPanel.addVerticalSpacer(app.halfLineHeight);
        mainPanel.addChild(mapPreview);
        mainPanel.addVerticalSpacer(app.halfLineHeight);
        mainPanel.addChild(mapView);
        mainPanel.addVerticalSpacer(app.halfLineHeight);
        mainPanel.addChild(playerSlots);
        mainPanel.addChild(optionsPanel);
        // controlsPanel is added only when this check is false for the current seat count.
        boolean hasPlayerOptions = gameConfig.variant.raceLocks.isLocked(gameConfig.seats.length);
        if (def == scenario && !hasPlayerOptions) {
            mainPanel.addVerticalSpacer(app.halfLineHeight);
            mainPanel.addChild(controlsPanel);
            mainPanel.addVerticalSpacer(app.halfLineHeight);
        }
        mainPanel.addChild(timeLimitPanel);
        mainPanel.addVerticalSpacer(app.halfLineHeight);
        mainPanel.addChild(playersPanel);
        mainPanel.addVerticalSpacer(app.lineHeight);
        mainPanel.addChild(createButton);
        mainPanel.addVerticalSpacer(app.getFontHeight());
    }

    private void buildFogToggle() {
        fogToggle = app.createLabelButton(this, "\u280a " + getString(182));
        fogToggle.setSelected(gameConfig.timerEnabled);
        fogToggle.setSelectionListener(new ItemCallback() {
            @Override
            public void invoke(Button button, boolean checked) {
                gameConfig.timerEnabled = checked;
            }
        });
    }

    private void submitGame() {
        // An empty name shows message 81 and sends nothing. Changed settings are saved before the
        // request. If the sync fails, the screen stays open.
        gameConfig.name = mapPreview.textField.getText();
        if (gameConfig.name.length() <= 0) {
            DialogScene.showMessage(81);
            return;
        }
        if (gameConfig.modified) {
            gameConfig.save();
        }
        final GameSyncRequest sync = new GameSyncRequest(gameConfig);
        sync.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // On success, the current-games list is asked to refresh before the
                    // confirmation toast.
                    close();
                    canvas.currentGamesScene.requestRefresh();
                    showCreatedMessage(sync.syncState);
                }
            }
        });
        sync.execute();
    }

    private void buildVariantSelector() {
        variantSelector = new PlayerSetupScene(this, UnitRace.PLAYABLE);
        variantSelector.setMode(Category.DEFAULT);
        variantSelector.setActive(true);
        variantSelector.setRaceOptions(gameConfig.variant.raceLocks);
        variantSelector.setLevel(0);
        variantSelector.setRace(gameConfig.race);
        variantSelector.rebuildIconGrid();
        variantSelector.addRaceListener(new ModelObserver<UnitRace>() {
            @Override
            public void onChanged(UnitRace selection) {
                // Race choices are written straight into gameConfig; no panel is rebuilt.
                gameConfig.race = selection;
            }
        });
    }

    public void syncPlayers() {
        // Puts the logged-in player into seat 0 of the map view's game and resets the first two
        // players. A game with no players is left alone.
        Game game = mapView.mapView;
        if (game.players.length > 0) {
            game.players[0].player = canvas.loggedPlayer;
            for (int i = 0; i < 2; i++) {
                game.reset(game.getPlayer(i), i);
            }
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // The layout is built after super.onShow, on the first show; a return keeps it, with the
        // name typed and the choices made, which their callbacks refresh.
        if (mainPanel == null) {
            buildLayout();
        }
    }
}
