/*
 * Receives the text from the notes editor opened by the war report and, unless the edit was
 * cancelled, sends it to the server as a CampaignActionRequest for this game.
 * GameNotesSavedCallback applies the text once the server confirms.
 */
package calnenix.scene.ingame;

import app.battle.Game;
import app.command.ServerCommand;
import editor.TextEditor;
import app.request3.CampaignActionRequest;
import app.ui3.HouseBannerHelper;

// Save Notes Callback
class GameNotesCallback implements TextEditor.Callback {

    final InGameWarReportScene scene;
    final Game game;

    GameNotesCallback(InGameWarReportScene scene, Game game) {
        this.scene = scene;
        this.game = game;
    }

    @Override
    public void onTextEntered(boolean cancelled, String notes) {
        // A cancelled edit sends nothing and leaves the stored notes unchanged.
        if (!cancelled) {
            ServerCommand command = new CampaignActionRequest(HouseBannerHelper.GroupType.GAME,
                    game.gameId, notes);
            (command).addListener(new GameNotesSavedCallback(this, notes));
            command.execute();
        }
    }
}
