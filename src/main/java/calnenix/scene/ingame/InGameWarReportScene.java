/*
 * Shows a scrollable report over the game. In full replay it lists the game info and a panel for
 * each player or team; otherwise it shows the unit details, the team panel, the attack panel and a
 * tappable notes line. Tapping the notes opens the text editor with GameNotesCallback, whose save
 * request leads through GameNotesSavedCallback back to showNotes. initBackground must run before
 * layoutScene, which pads the scroll layer and sizes the notes label.
 */
package calnenix.scene.ingame;

import java.util.List;

import action.ReplayController;
import app.battle.Formation;
import app.battle.Game;
import app.battle.GamePlayer;
import app.input.ClickListener;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;
import editor.TextEditor;
import app.layout.VerticalStack;
import calnenix.menu.GameListScene;
import app.pointer.PointerInputEvent;
import app.seats.BattleInfoBuilder;
import ui.ScrollViewport;
import game.scene.SceneManager;
import app.ui3.HouseBannerHelper;
import app.ui3.UiFactory;
import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.CalneNixCanvas;
import calnenix.scene.game.GameResultScene;

public class InGameWarReportScene extends GameInBackgroundFullscreenScene {

    private ScrollViewport reportLayer;
    private BitmapLabel notesLabel;
    private final TextEditor.Callback notesEditCallback;

    public InGameWarReportScene(Game game) {
        // Uses string 188 as the default title.
        this(game, 188);
    }

    /** The game's details and objectives under the title: the board's Info button opens them under its own. */
    public InGameWarReportScene(Game game, int titleId) {
        super(game);
        this.titleText = getString(titleId);

        // One callback per scene, reused each time the notes editor opens.
        this.notesEditCallback = new GameNotesCallback(this, game);
    }

    private void setupReportControls() {
        // The header button exists only for a finished game, and isTurnTimeUp picks its style. The
        // footer close button is always added.
        if (gameContext.isGameOver()) {
            IconTextButton button;

            // Both button styles close the report, and nothing else: the board has its own End turn button.
            if (gameContext.isTurnTimeUp()) {
                button = app.createEditButton(this, null);
            } else {
                button = app.createCancelButton(this, null);
            }
            headerWidget = button;
            button.setClickListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    remove();
                }
            });
        }

        footerWidget = app.createCloseButton(this);
    }

    @Override
    protected void initBackground() {
        super.initBackground();

        // The title text is taken from textBuilder by toString before showNotes resets the builder
        // below.
        WrappedTextLabel titleLabel = GameResultScene.createTitleLabel(
                textBuilder.reset().appendUnitHeader(gameContext)
                        .toString()
        );

        // Container for all vertical component
        Widget contentPanel = new Widget(new VerticalStack(app.halfLineHeight)
                .align(Alignment.CENTER));

        // Created and filled before the branch, because layoutScene sets the label's width even in
        // full replay, where it is never added.
        this.notesLabel = new BitmapLabel(app.fontWhite, "");
        this.showNotes("");

        Game game = gameContext;
        if (game.playback.mode == ReplayController.ReplayMode.FULL_REPLAY) {

            GameListScene infoPanel = BattleInfoBuilder.createUnitInfo(this, game);

            contentPanel.layoutWeightX = 1.0F;

            contentPanel.addVerticalSpacer(1.0F);
            // The title is attached only for an online game.
            contentPanel.setChildAttached(titleLabel, gameContext.isOnline());
            contentPanel.addChild(infoPanel);
            contentPanel.addVerticalSpacer(1.0F);

            boolean teamMatch = gameContext.isTeamMatch();
            if (!teamMatch) {
                // HP is shown only outside team games.
                boolean showHP = !gameContext.isTeamGame();

                for (int i = 0; i < gameContext.players.length; i++) {
                    contentPanel.addChild(BattleInfoBuilder.createUnitPanel(this, gameContext, i));
                    GamePlayer player = gameContext.players[i];
                    // Every seat gets a unit panel, but a combat panel follows only for a
                    // non-null, active player whose seat isn't CLOSED.
                    if (player != null && player.isActive() && player.seat != GamePlayer.SlotType.CLOSED) {
                        contentPanel.addChild(BattleInfoBuilder.createCombatPanel(this, gameContext, i, null, null, showHP));
                    }
                    // Bit of Space between list
                    if (i == gameContext.players.length - 1) {
                        contentPanel.addChild(app.createBlankSprite());
                    }
                }
            } else {
                int numTeams = gameContext.getTeamCount();
                for (int i = 0; i < numTeams; ) {
                    // The pre-increment numbers teams from 1: with 2 teams the loop reads teams 1
                    // and 2, and passes the same number to the team button and the formations.
                    List<GamePlayer> family = gameContext.getTeamMembers(++i);

                    contentPanel.addChild(app.createBlankSprite());
                    contentPanel.addChild(BattleInfoBuilder.createTeamButton(this, gameContext, i));
                    contentPanel.addChild(BattleInfoBuilder.createUnitListPanel(this, gameContext, family));

                    // Agregar estadisticas del equipo
                    Formation teamA = new Formation(gameContext, i);
                    Formation teamB = new Formation(gameContext, i, true);
                    // Team stats go through the combat panel with player index 0 and the two
                    // formations of team i, the second built with the extra true argument.
                    contentPanel.addChild(BattleInfoBuilder.createCombatPanel(this, gameContext, 0, teamA, teamB, false));
                }
            }

        } else {
            Widget combatPanel = BattleInfoBuilder.createAttackPanel(this, game);
            GameListScene unitInfo = BattleInfoBuilder.createUnitDetails(this, gameContext);
            contentPanel.layoutWeightX = 1.0F;

            contentPanel.addVerticalSpacer(1.0F);
            contentPanel.setChildAttached(titleLabel, gameContext.isOnline());
            contentPanel.addChild(unitInfo);
            contentPanel.addChild(BattleInfoBuilder.createTeamPanel(this, gameContext));
            contentPanel.addVerticalSpacer(1.0F);
            // The attack panel is attached only outside local and practice games.
            contentPanel.setChildAttached(combatPanel, !gameContext.isLocalOrPractice());

            // Add notesLabel input
            gameContext.isOnline();
            notesLabel.padding.set(0.0F, app.spaceWidth, 0.0F, app.spaceWidth);
            notesLabel.setClickListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    // Players with this flag edit the notes in place, starting from the current
                    // notes; others get the notepad from HouseBannerHelper.
                    if (canvas.loggedPlayer.hasFlag(281474976710656L)) {
                        TextEditor textEditor = canvas.getTextEditor();
                        String title = getString(1724);

                        textEditor.show(title, gameContext.notes, 1000,
                                0, notesEditCallback);

                    } else {
                        HouseBannerHelper.openNotepad();
                    }
                }
            });

            // Stored notes replace the empty placeholder set above.
            if (!CalneNixCanvas.isEmpty(gameContext.notes)) {
                showNotes(gameContext.notes);
            }

            contentPanel.addChild(notesLabel);
            contentPanel.addVerticalSpacer(app.getFontHeight());
        }

        // The content sits in a scroll viewport so a long report can scroll inside the background.
        reportLayer = app.createScrollViewport();
        reportLayer.addChild(contentPanel);

        background.addChild(reportLayer);
        setupReportControls();
    }

    /**
     * textBuilder is shared with the title built in initBackground, so reset it before reuse. Empty
     * notes show a placeholder string in a different colour.
     */
    public void showNotes(String response) {
        textBuilder.reset();
        int color = CalneNixCanvas.isEmpty(response)
                ? 9109643
                : 16711935;

        String text = CalneNixCanvas.isEmpty(response) ? getString(1760)
                : response;

        // The colour's high byte is forced to all ones, and the menu symbol follows the text.
        textBuilder.appendColored(text, color | 0xff000000).appendText(app.getMenuSymbol());
        notesLabel.setText(textBuilder.toString());
    }

    @Override
    public void layoutScene() {
        // Side padding is used only in landscape, and the notes label takes the full screen width.
        // Both are set before super.layoutScene so the layout uses them.
        if (SceneManager.getInstance().isLandscape()) {
            reportLayer.padding.set(0.0F, UiFactory.extraOffsetX, 0.0F, UiFactory.extraOffsetX);
        } else {
            reportLayer.padding.set(0.0F, 0.0F, 0.0F, 0.0F);
        }
        this.notesLabel.widthProperty.setFloat(SceneManager.getScreenWidth());
        super.layoutScene();
    }
}
