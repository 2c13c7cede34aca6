/*
 * Sends command type 2 with the game id. After the reply it removes the game's local data: its
 * saved game, its chat notifications, the saved chat rooms of types 63, 64 and 65, and its entry
 * in the current games scene, which is then refreshed.
 */
package app.gamesettings;

import app.battle.Game;
import app.chat.ChatRoom;
import app.command.ServerCommand;
import app.render.AppInstance;
import action.SavedGames;
import protocol.Request;
import protocol.RequestNode;
import app.storage.SaveStorage;

public class NotifyGameRequest
        extends ServerCommand {
    public final Game game;
    public final boolean notified;

    public NotifyGameRequest(Game game) {
        super((byte) 2);
        this.sceneMode = 342;
        this.game = game;
        // notified is false only when the game is still waiting for players and isCreator holds;
        // in that case tag 208 is left out of the request.
        this.notified = !game.isWaitingForPlayers() || !game.isCreator();
    }

    @Override
    protected Request buildRequestPayload() {
        Request xmlRequest = buildRequest(this.commandType);
        RequestNode xmlRequestNode = addRootNode(xmlRequest);
        addLongChild(xmlRequestNode, (short) 13, this.game.gameId);
        if (this.notified) {
            addIntChild(xmlRequestNode, (short) 208, 1);
        }
        return xmlRequest;
    }

    @Override
    public boolean hasPayload() {
        SavedGames.deleteSavedGame(this.game, true);
        canvas.chatNotificationHelper.clearGame(this.game.gameId);
        SaveStorage saveStorage = AppInstance.getInstance().getStorage();
        ChatRoom.deleteSaved(saveStorage, this.game.gameId, (byte) 63);
        ChatRoom.deleteSaved(saveStorage, this.game.gameId, (byte) 64);
        ChatRoom.deleteSaved(saveStorage, this.game.gameId, (byte) 65);
        canvas.currentGamesScene.removeGame(this.game);
        canvas.currentGamesScene.requestRefresh();
        return true;
    }
}
