/*
 * Receives the result of a map load started from the result screen. On success it launches the
 * loaded mission at the current game's difficulty, clears nextMapId and removes the result scene.
 * On failure it shows a message and logs the error.
 */
package calnenix.scene.game;

import app.battle.MissionLauncher;
import app.command.CommandListener;
import app.request2.LoadGameRequest;
import app.level2.BattleSettings;
import calnenix.scene.dialog.DialogScene;

class GameLinkConfirmCallback implements CommandListener {
        final LoadGameRequest request;
        final GameMapLinkListener listener;

        GameLinkConfirmCallback(GameMapLinkListener listener, LoadGameRequest r) {
            this.listener = listener;
            this.request = r;
        }

        @Override
        public void onResult(boolean accept) {
            if (accept) {
                final BattleSettings map = request.getGame();
                MissionLauncher.tryLoadMission(listener.scene.game.difficultyLevel, map);
                // Clearing nextMapId makes a later buildResultScreen skip the visit button, which
                // is added only while nextMapId is above zero.
                listener.scene.game.nextMapId = 0;
                listener.resultScene.remove();
            } else {
                DialogScene.showMessage(4);
                System.err.println("DeepLinkNavigator.navigateLink(): error could get map for a game-related notification, doing nothing.");
            }
        }
    }
