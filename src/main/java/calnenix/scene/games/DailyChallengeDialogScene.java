/*
 * Shows a daily challenge as a dialog with a map preview of the given BattleSettings. Its first
 * button closes the dialog and either points the current games list at a matching game already in
 * play, asking that list to open it within 5 seconds, or starts a new challenge game. Premium
 * players can also tap the title to open the challenge calendar, and the preview size follows the
 * screen orientation.
 */
package calnenix.scene.games;

import app.battle.Game;
import app.battle.Category;
import app.chat2.MapDetailsScene;
import app.input.ClickListener;
import app.level2.BattleSettings;
import app.pointer.PointerInputEvent;
import app.request2.DatedItemsRequest;
import scene.LabelActor;
import game.scene.SceneManager;
import ui.widget.Widget;

import calnenix.maps.editor.scene.SPCCalendarScene;
import calnenix.scene.dialog.MoreButtonsDialogScene;

public class DailyChallengeDialogScene extends MoreButtonsDialogScene {

    private MapDetailsScene challengePanel;
    private BattleSettings challenge;

    DailyChallengeDialogScene(final String title, final String message, final BattleSettings challenge) {
        super(title, message);
        this.challenge = challenge;

        // Runs after super, so the base dialog exists when the preview is added to its content.
        initChallenge();
    }

    private void initChallenge() {
        challengePanel = new MapDetailsScene(this, Category.DEFAULT);
        challengePanel.setCurrentMap(this.challenge);
        challengePanel.setPreviewChallengeVisible(true);
        addToContent(challengePanel);
    }

    @Override
    protected void layoutButtons() {
        super.layoutButtons();
        // The first button takes the place of the OK button, which is hidden.
        showFirstButton = true;
        showOkButton = false;
        firstButton.setClickListener(new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent event, final Widget widget) {
                close();
                int gameId = -1;
                if (canvas != null && canvas.currentGamesScene != null) {
                    // This looks for the first playing game on the challenge's map that the player
                    // plays alone, as Game.startChallenge asks it. Ids of 0 or below count as not found.
                    found:
                    for (final Game game : canvas.currentGamesScene.getAllGames()) {
                        if (game.state == Game.GameState.PLAYING && game.getMap().mapInfo.serverId == challenge.mapInfo.serverId
                                && game.countHumanPlayers() == 1) {
                            gameId = game.gameId;
                            break found;
                        }
                    }
                }
                if (gameId > 0) {
                    // The 5000 ms deadline and the refresh let CurrentGamesScene open the game in
                    // notifyTurnStarted if it is listed as playing before the deadline passes.
                    canvas.currentGamesScene.setTargetGame(gameId, System.currentTimeMillis() + 5000);
                    canvas.currentGamesScene.requestRefresh();
                } else {
                    Game.startChallenge(DailyChallengeDialogScene.this.challenge);
                }
            }
        });
        if (canvas.loggedPlayer.hasPremium()) {
            titleLabel.setClickListener(new ClickListener() {
                @Override
                public void onClick(final PointerInputEvent event, final Widget widget) {
                    close();
                    SPCCalendarScene.startSchedule(new DatedItemsRequest());
                }
            });
            titleLabel.setIcon(new LabelActor(app.iconSheet.getGob(87)));
        }
    }

    @Override
    public void relayout() {
        // The preview is 500 by 500 on taller screens and 300 by 300 otherwise, set before the
        // base layout runs so that layout uses the new size.
        if (SceneManager.getInstance().isScreenTaller()) {
            challengePanel.setSizeInternal(500.0f, 500.0f);
        } else {
            challengePanel.setSizeInternal(300.0f, 300.0f);
        }
        super.relayout();
    }

}
