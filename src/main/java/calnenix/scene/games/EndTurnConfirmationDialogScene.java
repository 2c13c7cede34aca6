/*
 * Builds the end-turn confirmation. The constructor picks the title and text, copies the text to
 * the HUD, and works out which warning applies. setupButtons builds the list of trained units and
 * wires the OK and cancel buttons. attachImage adds that list and then either a hint row or an
 * offer row. OK logs analytics for the kind of game, locks the turn to view-only, and submits or
 * commits. Cancel returns to taking actions.
 */
package calnenix.scene.games;

import anim.NinePatchLayout;
import app.battle.Game;
import app.battle.HintSettings;
import app.battle.WarUnit;
import app.levels.CampaignManager;
import app.render.AppInstance;
import app.render.GameApplication;
import scene.LabelActor;
import app.ui.WarningType;
import app.pointer.PointerInputEvent;
import app.layout.HorizontalStack;
import app.layout.VerticalStack;
import app.input.ClickListener;
import app.request.CommitRequest;
import app.level2.BattleSettings;
import app.animation.ShaderType;
import ui.widget.Alignment;
import ui.widget.Widget;
import app.ui3.UiFactory;
import app.widget.IconTextButton;

import java.util.ArrayList;
import java.util.Arrays;

import calnenix.game.ui.Toast;
import calnenix.scene.dialog.MoreButtonsDialogScene;

public class EndTurnConfirmationDialogScene extends MoreButtonsDialogScene {
    private final Game game;
    /**
     * Computed once in the constructor; NONE means the hint row is never built.
     */
    private final WarningType hintProvider;

    private Widget hintPanel;
    /** The units trained this turn, shown under the message; null shows none. */
    private Widget unitPanel;

    public EndTurnConfirmationDialogScene(Game game) {
        // The default ids go to the parent, but title and text are replaced below, so the
        // alternate strings win when a next playable game was requested.
        super(231, 398);
        String line1 = getString(231);
        String line2 = getString(398);
        if (game.nextPlayableGameRequested) {
            line1 = getString(406);
            line2 = getString(632) + "\n\n" + getString(398);
        }
        title = line1;
        text = line2;
        game.hud.setMessage(line2);
        this.game = game;
        this.hintProvider = WarningType.determineWarning(game);
    }

    @Override
    public void attachImage() {
        super.attachImage();
        if (unitPanel != null) {
            dialogPanel.getContent().addChild(unitPanel);
        }
        // The offer row needs all four at once: not spectating, online, not finished, and the turn
        // can be ended.
        boolean offerAd = !game.spectating && game.isOnline() && !game.isFinished() && game.canEndTurn();
        boolean premium = canvas.loggedPlayer.isPremium();

        // The hint row takes precedence; the offer row is only considered when this condition
        // fails.
        if (hintProvider != WarningType.NONE && GameApplication.isEmulator()) {
            hintPanel = new Widget(new HorizontalStack().setFill(true));
            LabelActor hintImageW = new LabelActor(app.iconSheet.getFrame(104));
            hintPanel.setPaddingSides(0, app.spaceWidth, 0, app.spaceWidth);

            Widget hintLabels = new Widget(new VerticalStack().setAlignment(Alignment.CENTER));
            Widget labelWidget = app.createLabel("A hint is available!");
            hintLabels.addChild(labelWidget);

            IconTextButton showButton = app.createPlainButton("Show", new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget actor) {
                    // The dialog closes before the toast, whose duration durationFor derives from
                    // the hint text for the current player's race.
                    remove();
                    String hint = hintProvider.getMessage(app, game.getCurrentPlayer().race);
                    Toast.showFor(hint, Toast.durationFor(hint));
                }
            });

            app.applyShader(showButton, ShaderType.GREEN_DESATURATION, true);

            dialogPanel.getContent().addChild(app.createBlankSprite());
            hintPanel.addChild(hintImageW);
            hintPanel.addHorizontalSpacer(app.spaceWidth);
            hintPanel.addChild(hintLabels);
            hintPanel.addHorizontalSpacer(app.spaceWidth);
            hintPanel.addChild(showButton);

            dialogPanel.getContent().addChild(hintPanel);
        } else
            if (offerAd) {
                // Closes the dialog and starts the simulation instead of ending the turn through
                // OK.
                final ClickListener clickAction = new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget actor) {
                        remove();
                        game.showSimulationStart();
                    }
                };
                NinePatchLayout animationLayout = app.guiSheet.getSpriteDef(146).build();

                final IconTextButton adButton = new IconTextButton(animationLayout, app.baseFont,
                        app.getString(1767));
                Arrays.fill(adButton.anchor.columnOrder, 0);
                adButton.setPaddingSides(0, app.spaceWidth, 0, app.spaceWidth);

                // h starts from HINT_PUZZLE_ALL and is replaced by hintOverride when the stored
                // game count is 0; with a count of 3 it stays HINT_PUZZLE_ALL.
                boolean h = HintSettings.HINT_PUZZLE_ALL;
                boolean isFirstLoss = AppInstance.getInstance().getSettings().getGameCount() == 0;
                h = isFirstLoss ? HintSettings.hintOverride : h;

                // Non-short-circuit OR: hint is true if h is true or the player holds that
                // permission.
                boolean hint = h | canvas.loggedPlayer.hasPermission(562949953421312L);
                // Premium decides first: a premium player always gets 158. Otherwise a hint gives
                // 1406, and no hint gives 357.
                String endTurn = getString(premium ? 158 : (hint ? 1406 : 357));
                IconTextButton endTurnAnchor = app.createPlainButton(endTurn, clickAction);
                app.applyShader(endTurnAnchor, ShaderType.GREEN_DESATURATION, true);

                // With a hint, a blue-to-green shader and a fade alpha of 160 are added on top of
                // the green desaturation.
                if (hint) {
                    app.applyShader(endTurnAnchor, ShaderType.BLUE_TO_GREEN, true);
                    app.setFadeAlpha(endTurnAnchor, 160, true);
                }

                dialogPanel.getContent().addVerticalSpacer(app.lineHeight);
                dialogPanel.getContent().addChild(app.createBlankSprite());
                adButton.setIconColor(app.iconSheet.getFrame(426));
                adButton.addHorizontalSpacer(app.spaceWidth);
                adButton.addFiller();
                adButton.addChild(endTurnAnchor);
                dialogPanel.getContent().addChild(adButton);

            }
    }

    @Override
    protected void setupButtons() {
        // In the tutorial's mission 0 the unit list is left out entirely.
        boolean suppressCharacters = game.isTutorialGame() && CampaignManager.missionIndex == 0;
        final ArrayList<WarUnit> trainedUnits = game.getDisplayedActions();
        boolean noUnits = trainedUnits.size() == 0;

        // Set before the parent setup runs; attachImage adds it only when it is non-null.
        unitPanel = suppressCharacters ? null : game.hud.createEventsList(trainedUnits);

        super.setupButtons();
        UiFactory.getInstance().setBlueToGreen(okButton, true);
        okButton.setText("  OK    ");
        cancelButton.setText(getString(161));

        okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget actor) {
                // The checks run in order and exactly one branch fires. Each branch sends its own
                // tracking value and then a GAME_TYPE event.
                if (game.isOnline()) {
                    game.scene.sendEvent("END_TURN", game.isTeamMatch() ? "teamMatch" : "players", game.getMap().getMapName());
                    game.scene.sendEvent("END_TURN", "GAME_TYPE", "Online");
                } else if (game.isTutorialGame()) {
                    game.scene.sendTracking("END_TURN", "mission", CampaignManager.missionIndex);
                    game.scene.sendEvent("END_TURN", "GAME_TYPE", "Campaign");
                } else if (game.isCustomMission()) {
                    game.scene.sendTracking("END_TURN", "mission", game.getMap().mapInfo.localId);
                    game.scene.sendEvent("END_TURN", "GAME_TYPE", "CustomMission");
                } else if (game.isVsBot()) {
                    game.scene.sendTracking("END_TURN", "vsBot", game.round);
                    game.scene.sendEvent("END_TURN", "GAME_TYPE", "OfflineVsBot");
                } else {
                    game.scene.sendTracking("END_TURN", "vsFriend", game.round);
                    game.scene.sendEvent("END_TURN", "GAME_TYPE", "OfflineVsFriend");
                }

                remove();
                // View-only is set before submitting, so no more actions can be taken. An online
                // game, or one with no pending build, calls submitTurn. An offline game with a
                // pending build uses a CommitRequest.
                game.setTurnMode(BattleSettings.TurnModeValue.VIEW_ONLY);
                if (game.isOnline() || !game.hasPendingBuild())
                    game.submitTurn();
                else
                    new CommitRequest(game).execute();

                game.hud.refresh();
            }
        });
        cancelButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget actor) {
                remove();
                // Restores action mode; if the cursor is not valid, the next unit is selected so
                // there is a current selection.
                game.setTurnMode(BattleSettings.TurnModeValue.TAKE_ACTION);
                if (!game.cursor.isValid())
                    game.selectNextUnit();
                game.hud.refresh();
            }
        });

        // Cancel is disabled only in a tutorial with no trained units in round 1 or 2 (round - 1
        // is 0 or 1). For example, round 2 with no units is disabled, while round 3 is enabled.
        // Otherwise it is enabled explicitly.
        if (noUnits && game.isTutorialGame() && game.round - 1 >= 0 && game.round - 1 < 2) {
            cancelButton.enabledProperty.set(false);
        } else {
            cancelButton.enabledProperty.set(true);
        }

    }

}
