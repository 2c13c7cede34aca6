/*
 * Polls the server for news on one game or one chat room with command 22, then applies the reply.
 * buildRequestPayload sends the id and the last sync point. When the reply arrives, hasPayload
 * runs processServerMessages, which walks the XML after tag 6 at depth 2 and routes chat messages,
 * the online player count, logged player fields and game state changes. Game changes are skipped
 * while the game is in full replay playback. Afterwards hasPayload clears chat channels, may show
 * the end summary or a dialog, and passes the game to the current games scene.
 */
package app.session;

import action.ReplayController;
import action.SavedGames;
import app.battle.Game;
import app.battle.MissionLauncher;
import app.battle.ControlType;
import app.chat.ChatRoom;
import app.command.ServerCommand;
import app.gamesettings.AnswerOfferRequest;
import app.input.ClickListener;
import app.network.requests.GameListResponse;
import app.pointer.PointerInputEvent;
import app.request3.GameLoadRequest;
import protocol.Request;
import protocol.RequestNode;
import game.scene.SceneManager;
import calnenix.CalneNixCanvas;
import calnenix.scene.chat.ChatProtocolHelper;
import calnenix.scene.dialog.ConfirmationDialogScene;
import ui.widget.Widget;

public class GameSyncScene extends ServerCommand {
    private final Game game;
    private final ChatRoom chatRoom;

    public GameSyncScene(Game game) {
        this(game, null);
    }

    public GameSyncScene(ChatRoom chatRoom) {
        this(null, chatRoom);
    }

    /**
     * The public constructors set exactly one of game and chatRoom, and the request builder reads
     * chatRoom whenever game is null, so one of them must be non-null.
     */
    private GameSyncScene(Game game, ChatRoom chatRoom) {
        super((byte) 22);
        this.setInteractive(false);
        this.game = game;
        this.chatRoom = chatRoom;
    }


    private boolean processServerMessages() {
        xmlParser.setData(responseBody);
        if (!xmlParser.skipToTagAt((short) 6, 2)) return false;
        // Reset before reading so that only a tag 67 in this reply can set it again; hasPayload
        // reads it afterwards to choose between the end summary and the dialog.
        if (game != null) game.getLoggedPlayerRank = false;
        while (!xmlParser.isDocEnd()) {
            xmlParser.nextEvent();
            if (xmlParser.isCurrentTag((short) 12)) {
                ChatProtocolHelper.readChatMessage(xmlParser, game, chatRoom);
            } else if (xmlParser.isCurrentTag((short) 271)) {
                CalneNixCanvas.onlinePlayerCount = xmlParser.getIntAttr((short) 161);
            } else if (xmlParser.getDepth() == 4 && xmlParser.isPrevTag((short) 271)) {
                GameLoadRequest.readField(xmlParser, canvas.loggedPlayer, xmlParser.getState());
            } else if (game != null && (game.playback == null || game.playback.mode != ReplayController.ReplayMode.FULL_REPLAY)) {
                if (xmlParser.isCurrentTag((short) 48)) {
                    Game.GameState oldState = game.state;
                    game.state = Game.GameState.fromIndex(xmlParser.getIntAttr((short) 49));
                    // turnEnded only latches on: it turns true when the state changes into
                    // FINISHED in this reply and stays true if already set. Another state changing
                    // to FINISHED sets it, and FINISHED staying FINISHED leaves it as it was.
                    game.turnEnded |= (game.state != oldState && game.state == Game.GameState.FINISHED);
                    if (game.turnEnded) game.dirty = false;
                } else if (xmlParser.isCurrentTag((short) 59)) {
                    GameListResponse.readSlotRange(xmlParser, (short) 59, game);
                } else if (xmlParser.isCurrentTag((short) 251)) {
                    GameListResponse.readSlots(xmlParser, (short) 251, game);
                } else if (xmlParser.isCurrentTag((short) 124)) {
                    game.setFlags(xmlParser.nextInt());
                } else if (xmlParser.isCurrentTag((short) 67)) {
                    game.getLoggedPlayerRank = xmlParser.nextInt() != 0;
                } else if (xmlParser.isCurrentTag((short) 10)) {
                    final short newPositionInTurn = (short) xmlParser.getIntAttr((short) 3);
                    // Only a change of position acts. The local turn is checked before the new
                    // position is stored, so the save is deleted for the turn that just passed.
                    // Then dirty follows whether the game is unfinished, and pendingSync is
                    // raised.
                    if (game.positionInTurn != newPositionInTurn) {
                        if (game.isLocalTurn()) SavedGames.deleteSavedGame(game, true);
                        game.positionInTurn = newPositionInTurn;
                        game.dirty = !game.isFinished();
                        game.pendingSync = true;
                    }
                } else if (xmlParser.isCurrentTag((short) 214)) {
                    AnswerOfferRequest.applyAnswer(game.getLoggedPlayer(), ControlType.fromCode(xmlParser.nextInt()));
                } else if (xmlParser.isCurrentTag((short) 186)) {
                    // The value is cut to a byte first, so only its low 8 bits count: 256 reads as
                    // 0 and 255 as -1, and neither marks a skipped turn.
                    short phase = (byte) xmlParser.nextInt();
                    if (phase > 0) {
                        game.turnSkipped = true;
                        game.dirty = !game.isFinished();
                        SavedGames.deleteGame(game);
                    }
                }
            }
        }
        return true;
    }

    @Override
    protected Request buildRequestPayload() {
        final Request request = buildRequest(commandType);
        final RequestNode root = addRootNode(request);
        // When the game's rendering mode is enabled, a node 7 carrying the game id is placed
        // before the payload node.
        if (game != null && game.renderingMode.isEnabled()) {
            RequestNode replayNode = addChildNode(root, (short) 7);
            setLongParam(replayNode, (short) 3, game.gameId);
        }
        final RequestNode payload = addChildNode(root, (short) 8);
        // With no game set, both the id and the tag 9 value come from the chat room: its last
        // message id stands in for the game's last sync time.
        setLongParam(payload, (short) 13, game != null ? game.gameId : chatRoom.gameId);
        setLongParam(payload, (short) 9, game != null ? game.getLastSyncTime() : chatRoom.getLastMessageId());
        return request;
    }

    @Override
    public boolean hasPayload() {
        // A reply without tag 6 at depth 2 counts as no payload, and nothing below runs.
        if (!processServerMessages()) return false;
        ChatProtocolHelper.clearChannels(game, chatRoom);
        if (game != null) {
            if (game.turnEnded) {
                // At turn end, the flag read from tag 67 also requests the next playable game; it
                // is OR'ed in, so an earlier request stays.
                game.nextPlayableGameRequested |= game.getLoggedPlayerRank;
                game.showGameEndSummary();
            } else if (game.getLoggedPlayerRank && !game.anotherGameInTurnAdvised && !game.isLocalTurn() && SceneManager.getCurrentSceneStatic() == game.scene) {
                showConfirmationDialog();
            }
            canvas.currentGamesScene.replaceGame(game);
        }
        return true;
    }

    private void showConfirmationDialog() {
        // Set before showing so that later syncs never show it again; OK closes the dialog and
        // opens the replay scene for this game.
        game.anotherGameInTurnAdvised = true;
        final ConfirmationDialogScene dialog = new ConfirmationDialogScene(
                357,
                632
        );
        dialog.okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget source) {
                dialog.close();
                MissionLauncher.createReplayScene(game);
            }
        });
        SceneManager.pushScene(dialog);
    }
}
