/*
 * Shows a scene for creating a random online game from a chosen game setup, with either a team or
 * an optional race as the extra parameter. onShow builds the widget tree via attachContent. The
 * header row anchors whichever of the team panel or random panel fits the current setup, and
 * applySetup swaps them. setSetup is the GameSetupHolder entry point: team setups go through a
 * team dialog first, loading player data via PlayerSaveParser once if needed, while other setups
 * apply at once. createGame turns the toggle, race and team into a MapRequest, and on success
 * closes the scene and shows a result dialog.
 */
package calnenix.scene.game;

import anim.Margin;

import app.background.BackgroundType;

import app.battle.Category;
import app.battle.CommandType;
import app.battle.Team;
import app.battle.UnitRace;

import app.command.CommandListener;
import app.command.ServerCommand;

import app.gamesettings.MapRequest;

import app.input.ClickListener;

import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;

import app.scene.setup.PlayerSetupScene;

import app.pointer.PointerInputEvent;

import ranking.GameSetup;
import ranking.GameSetupHolder;

import calnenix.savegame.PlayerSaveParser;

import game.scene.SceneManager;

import text.StringUtils;

import ui.widget.Alignment;
import ui.widget.Widget;

import app.ui3.UiFactory;

import app.widget.BitmapLabel;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.ModelObserver;
import app.widget.WrappedTextLabel;

import calnenix.scene.BackgroundFullscreenScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.leaderboard.SelectLeaderboardMenuDialogScene;
import calnenix.scene.player.PlayerAccountScene;
import calnenix.scene.team.TeamBasedActionDialogScene;

public class CreateRandomOnlineGameScene
        extends BackgroundFullscreenScene
        implements GameSetupHolder {

    private WrappedTextLabel headerLabel;
    private IconTextButton leaderboardButton; // selector do leaderboard a usar como parâmetro de geração aleatória
    private BitmapLabel hintLabel;

    private IconTextButton randomToggle;

    private PlayerSetupScene setupScene;

    private IconTextButton accountButton;
    private IconTextButton actionButton;

    /**
     * Becomes true only after a PlayerSaveParser run succeeds, so later team setups open the
     * dialog without loading again; a failed load leaves it false and the next team setup retries.
     */
    private boolean leaderboardLoaded;
    /**
     * Set from the team dialog; for team setups its player id becomes the MapRequest slot in
     * createGame.
     */
    private Team selectedTeam; // equipa a usar como parâmetro de geração aleatória

    private GameSetup setup = GameSetup.DEFAULT; // a confiuração de jogo a usar como parâmetro de geração aleatória de um mapa

    private IconTextButton teamButton; // selector da equipa a usar como parâmetro de geração aleatória

    private Widget teamPanel;
    private Widget randomPanel;
    private Widget headerRow; // wrapper do pair label/button do Header (LB)
    private Widget contentPanel;

    public CreateRandomOnlineGameScene() {
        super();
        backgroundType = BackgroundType.Fight2vs2;
    }

    /**
     * Needs buildMainPanel to have run, since it touches leaderboardButton and the panels. The
     * setup, button icon and label, and the visible panel all change together here.
     */
    private void applySetup(GameSetup newSetup) {
        setup = newSetup;
        leaderboardButton.setIconColor(app.iconSheet.getColor(newSetup.getIconId()));
        leaderboardButton.setText(getString(newSetup.getNameKey()));
        setTeamPanelVisible(newSetup.isTeamGame());
    }

    private Widget buildMainPanel() {
        headerLabel = app.createLabel(app.getLocalizedText(913));
        leaderboardButton = app.createIconTextButton(setup.getIconId(), getString(setup.getNameKey()), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget button) {
                // The leaderboard dialog receives this scene, which implements GameSetupHolder.
                SceneManager.show(new SelectLeaderboardMenuDialogScene(CreateRandomOnlineGameScene.this,
                        449, true));
            }
        });
        // Both panels are built up front even though only one is attached; keeping the references
        // lets setTeamPanelVisible reinsert either one later.
        teamPanel = buildTeamPanel();
        randomPanel = buildRandomPanel();

        accountButton = app.createPlainButton(getString(1328), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget button) {
                PlayerAccountScene.open();
            }
        });

        actionButton = app.createSizedButton(this, getString(271).toUpperCase(), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget button) {
                createGame();
            }
        });
        app.setBlueToGreen(actionButton, true);
        hintLabel = app.createTextBlock(getString(656));

        // The header row is the anchor for insertChildAfter, so whichever panel is shown always
        // sits directly below it.
        headerRow = new Widget(new HorizontalStack(app.spaceWidth).withAlignment(Alignment.CENTER));
        headerRow.addChild(headerLabel);
        headerRow.addChild(leaderboardButton);

        contentPanel = new Widget();
        VerticalStack layout = new VerticalStack();
        layout.align(Alignment.CENTER);
        contentPanel.setLayout(layout.withStretch(false));
        Widget root = contentPanel;
        root.policyWidth = SizeRule.FROM_PARENT;
        root.addVerticalSpacer(app.halfLineHeight);
        root.addChild(headerRow);

        // Picks the panel for the setup held at build time; later setup changes swap panels
        // through applySetup.
        root.addChild(setup.isTeamGame() ? teamPanel : randomPanel);
        root.addVerticalSpacer(app.halfLineHeight);

        root.addChild(accountButton);
        root.addVerticalSpacer(app.lineHeight);

        root.addChild(actionButton);
        root.addVerticalSpacer(app.lineHeight);

        root.addChild(hintLabel);
        root.addVerticalSpacer(app.getFontHeight());

        return root;
    }

    /**
     * Padding is set by updateLayout before the backdrop enters the viewport; runs from onShow.
     */
    private void attachContent() {
        Widget mainPanel = buildMainPanel();
        backdrop.addChild(mainPanel);

        updateLayout();

        viewport.setPopupText(getString(655));
        viewport.addChild(backdrop);

        addNode(viewport);
        addNode(createDefaultTransition());
    }

    private Widget buildRandomPanel() {
        randomToggle = app.createLabelButton(this, getString(777));
        // Starting selected means the race is random, so setupScene is not attached below and the
        // check on the toggle skips it.
        randomToggle.setSelected(true);
        randomToggle.setSelectionListener(new ItemCallback() {
            @Override
            public void invoke(Button item, boolean selected) {
                // Deselecting the toggle attaches the race picker inside randomPanel and selecting
                // removes it; the content panel is then laid out again because its size changes.
                if (!selected) {
                    randomPanel.addChild(setupScene);
                } else {
                    setupScene.removeFromParent();
                }
                contentPanel.layoutIfNeeded();
            }
        });
        setupScene = new PlayerSetupScene(this, UnitRace.PLAYABLE);
        // Mode and random mode are set before rebuildIconGrid so the grid is built with them.
        setupScene.setMode(Category.MULTIPLAYER);
        setupScene.setRandomMode(true);
        setupScene.rebuildIconGrid();

        Widget panel = new Widget(new VerticalStack());
        panel.policyWidth = SizeRule.FROM_PARENT;
        panel.addChild(randomToggle);
        if (!randomToggle.isSelected()) {
            panel.addChild(setupScene);
        }

        return panel;
    }

    private Widget buildTeamPanel() {
        WrappedTextLabel teamLabel = app.createLabel(app.getLocalizedText(638));
        teamButton = app.createLinkButton(this, "", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget button) {
                // Passes the current setup, so picking a team applies the same setup again and
                // refreshes the button.
                openTeamDialog(setup);
            }
        });

        Widget panel = new Widget(new HorizontalStack(app.spaceWidth)
                .withAlignment(Alignment.CENTER));
        panel.addChild(teamLabel);
        panel.addChild(teamButton);

        return panel;
    }

    /**
     * With an error, the player text built from it replaces '#' in string 933 for custom maps or
     * 932 otherwise, plus 936 when it has a warning. Without an error, mapId 0 gives 934, 1 gives
     * 935 and anything else "?", each followed by 937; for example, mapId 1 yields getString(935)
     * + " " + getString(937). The current games list is refreshed in both cases.
     */
    private void showCreateResult(CommandType error, int mapId) {
        String resultTitle = getString(357);
        String resultText;
        if (error != null) {
            textBuilder.reset();
            textBuilder.appendPlayerIcon(error).appendPlayerPlain(error);
            textBuilder.appendValueParen(error, true);
            int typeKey = setup.isCustomMap() ? 933 : 932;
            resultText = StringUtils.replaceCharWithString(getString(typeKey), '#', textBuilder.toString());
            if (error.hasWarning()) {
                resultText += ' ' + getString(936);
            }
        } else {
            resultText = (mapId == 0 ? getString(934) : mapId == 1 ? getString(935) : "?") + ' ' + getString(937);
        }
        SceneManager.show(new DialogScene(resultTitle, resultText));
        canvas.currentGamesScene.requestRefresh();
    }

    /**
     * The dialog lists teams matching the setup's team filter and closes on any selection. A null
     * selection clears selectedTeam but leaves the button text and the setup unchanged.
     */
    private void openTeamDialog(final GameSetup newSetup) {
        final TeamBasedActionDialogScene dialog =
                new TeamBasedActionDialogScene(newSetup.getTeamFilter(), 154);
        dialog.setSelectionListener(new ModelObserver<Team>() {
            @Override
            public void onChanged(Team item) {
                dialog.close();
                selectedTeam = item;
                if (selectedTeam != null) {
                    teamButton.setText(textBuilder.reset().appendUnitRef(selectedTeam).toString());
                    applySetup(newSetup);
                }
            }
        });
        SceneManager.show(dialog);
    }

    private void setRandomPanelVisible(boolean visible) {
        if (visible) {
            contentPanel.insertChildAfter(randomPanel, headerRow);
        } else {
            randomPanel.removeFromParent();
        }
    }

    /**
     * The random panel always gets the opposite visibility, so exactly one of the two panels
     * follows the header.
     */
    private void setTeamPanelVisible(boolean visible) {
        setRandomPanelVisible(!visible);
        if (visible) {
            contentPanel.insertChildAfter(teamPanel, headerRow);
        } else {
            teamPanel.removeFromParent();
        }
    }

    private void updateLayout() {
        float extra = 0;
        if (SceneManager.getInstance().isScreenWider()) {
            UiFactory.getInstance2();
            extra = UiFactory.extraOffsetX;
        }
        // The border layout padding is applied first, then its left and right sides are
        // overridden. Left becomes 20 + extra and right 20 + 2 × extra; with extra 10 that gives
        // 30 and 40, and on screens that are not wider both are 20.
        backdrop.setPadding(app.getBorderLayout());
        Margin padding = backdrop.padding;
        padding.right = (padding.left = 20.0F + extra) + extra;
    }

    public void createGame() {
        // A selected toggle sends UnitRace.Invalid's ordinal as the race; otherwise the race
        // picked in setupScene is sent.
        final UnitRace race = randomToggle.isSelected() ? UnitRace.Invalid : setupScene.getRace();
        int slot = 0;
        // Non-team setups keep slot 0.
        if (setup.isTeamGame()) { // if it's a team game
            slot = selectedTeam.player.id;
        }
        final MapRequest request = new MapRequest(setup, slot, race.ordinal());
        request.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                // On failure nothing happens and the scene stays open.
                if (success) {
                    CreateRandomOnlineGameScene.this.close();
                    showCreateResult(request.mapData, request.count);
                }
            }
        });
        request.execute();
    }

    @Override
    public GameSetup getSetup() {
        return setup;
    }

    @Override
    public void setSetup(final GameSetup newSetup) {
        // Reference comparison, so passing the same setup instance does nothing.
        if (setup == newSetup) {
            return;
        }
        // Team setups are applied only once the dialog returns a non-null team, so until then the
        // current setup and panels stay as they are.
        if (newSetup.isTeamGame()) {
            if (leaderboardLoaded) {
                openTeamDialog(newSetup);
            } else {
                // If this load fails the flag stays false and no team dialog opens.
                ServerCommand cmd = new PlayerSaveParser();
                cmd.addListener(new CommandListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            leaderboardLoaded = true;
                            openTeamDialog(newSetup);
                        }
                    }
                });
                cmd.execute();
            }
            return;
        }
        applySetup(newSetup);
    }

    // ---------------------------------------------------------------
    // Scene life-cycle
    // ---------------------------------------------------------------
    @Override
    public void onShow() {
        super.onShow();
        attachContent();
    }

    @Override
    public void layoutScene() {
        // Padding is recomputed before the base layout runs, so a change in screen width takes
        // effect.
        updateLayout();
        super.layoutScene();
    }

}
