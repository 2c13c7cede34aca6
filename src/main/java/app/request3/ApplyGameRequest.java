/*
 * Applies for a listed game: it sends the game's id under tag 130 as command 28. On a reply it
 * drops that game from the player's challenges, shows text 1208 as a toast and refreshes the
 * scene.
 */
package app.request3;

import app.battle.CommandType;
import app.battle.DailyChallengeState;
import app.command.ServerCommand;
import protocol.Request;
import calnenix.game.ui.Toast;

public class ApplyGameRequest extends ServerCommand {
    private final DailyChallengeState player;
    public final CommandType command;

    public ApplyGameRequest(CommandType command) {
        super((byte) 28);
        sceneMode = 346;
        // The player is captured when the request is built, and hasPayload later updates that
        // object.
        player = canvas.loggedPlayer;
        this.command = command;
    }

    @Override
    protected Request buildRequestPayload() {
        Request req = buildRequest(commandType);
        addIntChild(addRootNode(req), (short) 130, this.command.id);
        return req;
    }

    @Override
    public boolean hasPayload() {
        this.player.removeChallenge(this.command);
        Toast.show(getText(1208));
        canvas.refreshScene();
        return true;
    }
}
