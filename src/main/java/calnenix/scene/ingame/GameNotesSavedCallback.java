/*
 * Applies saved notes after the server has answered. The game's notes and the report's label
 * change only on success, so a failed request leaves both as they were.
 */
package calnenix.scene.ingame;

import app.command.CommandListener;
import calnenix.game.ui.Toast;

class GameNotesSavedCallback implements CommandListener {

    final GameNotesCallback callback;
    final String text;

    GameNotesSavedCallback(GameNotesCallback callback, String text) {
        this.callback = callback;
        this.text = text;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            // The chained assignment stores the text on the game and passes that same string to
            // the label.
            String notes = callback.game.notes = text;
            callback.scene.showNotes(notes);
            Toast.show("Game notes updated!");
        }
    }
}
