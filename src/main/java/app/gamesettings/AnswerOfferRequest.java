/*
 * Answers an offer in a game for the logged player. The request carries the game id, that player's
 * number and, only when the offer is accepted, a child of tag 68 set to 1. After the reply, an
 * opened game reads the pending answer from tag 48, copies its status onto the player when it is
 * one of the two states applyAnswer accepts, and then runs a GameSyncScene.
 */
package app.gamesettings;

import app.battle.ControlType;
import app.battle.Game;
import app.battle.GamePlayer;
import app.command.ServerCommand;
import app.session.GameSyncScene;
import protocol.Request;
import protocol.RequestNode;
public class AnswerOfferRequest extends ServerCommand {
    private final Game game;
    private final GamePlayer player;
    private final boolean accepted;

    public AnswerOfferRequest(Game game, boolean accepted) {
        super((byte) 7);
        this.game = game;
        // The player is fixed at construction in a final field, so a later change of logged player
        // does not alter which player the request and the reply handling use.
        this.player = game.getLoggedPlayer();
        this.accepted = accepted;
        this.sceneMode = accepted ? 349 : 350;
    }

    /**
     * Returns null when the reply has no tag 48; otherwise both attributes are read from that tag.
     */
    private PendingAnswer readPendingAnswer() {
        PendingAnswer pendingAnswer = null;
        this.xmlParser.setData(this.responseBody);
        if (this.xmlParser.skipToTag((short) 48)) {
            pendingAnswer = new PendingAnswer();
            pendingAnswer.playerId = Game.GameState.fromIndex(this.xmlParser.getIntAttr((short) 3));
            pendingAnswer.answerStatus = ControlType.fromCode(this.xmlParser.getIntAttr((short) 214));
        }
        return pendingAnswer;
    }

    public static void applyAnswer(GamePlayer gamePlayer, ControlType answerState) {
        // Any other status leaves controlType as it was.
        if (answerState == ControlType.PENDING_ANSWER || answerState == ControlType.REJECTED_PENDING_NOTIFICATION) {
            gamePlayer.controlType = answerState;
        }
    }

    @Override
    protected Request buildRequestPayload() {
        Request xmlRequest = buildRequest(this.commandType);
        RequestNode xmlRequestNode = addRootNode(xmlRequest);
        addLongChild(xmlRequestNode, (short) 13, this.game.gameId);
        addIntChild(xmlRequestNode, (short) 143, this.player.playerNumber);
        if (this.accepted) {
            addIntChild(xmlRequestNode, (short) 68, 1);
        }
        return xmlRequest;
    }

    @Override
    public boolean hasPayload() {
        if (this.game.isOpened()) {
            PendingAnswer pendingAnswer = this.readPendingAnswer();
            if (pendingAnswer != null) {
                AnswerOfferRequest.applyAnswer(this.player, pendingAnswer.answerStatus);
            }
            new GameSyncScene(this.game).execute();
        }
        // Returns true even when the game is not opened or no pending answer was found.
        return true;
    }


    static class PendingAnswer {
        Game.GameState playerId;
        ControlType answerStatus;

        PendingAnswer() {
        }
    }

}
