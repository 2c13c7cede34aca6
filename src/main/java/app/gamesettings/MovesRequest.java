/*
 * Sends the actions of a turn, built from a copy of the action list, as command type 9 or a type
 * chosen by a subclass, with the game id, the round and a move list. On any reply, the locally
 * saved game is deleted. For an opened game, readMovesResponse then applies the server's flags,
 * slot data and active player to the Game, after which the local selection, highlights, markers
 * and cursor are cleared and units and players are updated. handleFailure puts an opened game back
 * into TAKE_ACTION mode and shows the error unless the session expired or the game ended.
 */
package app.gamesettings;

import java.util.ArrayList;
import java.util.List;

import action.Action;
import action.SavedGames;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.ControlType;
import app.command.ServerCommand;
import app.level2.BattleSettings;
import app.network.requests.GameListResponse;
import protocol.Request;
import protocol.RequestNode;
import calnenix.scene.dialog.DialogScene;

public class MovesRequest
        extends ServerCommand {
    /**
     * The byte-only constructor leaves game and actions null, so a subclass must assign both
     * before the payload is built.
     */
    protected Game game;
    protected List<Action> actions;

    public MovesRequest(byte b) {
        super(b);
    }

    /**
     * Every move sends its index, its type ordinal and its from position. The to position is sent
     * only for MOVE, TELEPORT, ATTACK and TRANSFORM. Nonzero damage values are sent only for
     * ATTACK, and the unit id only for BUILD.
     */
    private RequestNode buildMoveInfo(Action action, int id) {
        RequestNode xmlRequestNode = newNode((short) 194);
        addIntChild(xmlRequestNode, (short) 111, id);
        addIntChild(xmlRequestNode, (short) 3, action.type.ordinal());
        this.addCostInfo(this.addChildNode(xmlRequestNode, (short) 164), action.from);
        if (action.type == Action.ActionType.MOVE || action.type == Action.ActionType.TELEPORT || action.type == Action.ActionType.ATTACK || action.type == Action.ActionType.TRANSFORM) {
            this.addCostInfo(this.addChildNode(xmlRequestNode, (short) 116), action.to);
        }
        if (action.type == Action.ActionType.ATTACK) {
            if (action.damageToAttacker != 0) {
                addIntChild(xmlRequestNode, (short) 71, action.damageToAttacker);
            }
            if (action.damageToDefender != 0) {
                addIntChild(xmlRequestNode, (short) 132, action.damageToDefender);
            }
        }
        if (action.type == Action.ActionType.BUILD) {
            addIntChild(xmlRequestNode, (short) 152, action.unitId);
        }
        return xmlRequestNode;
    }

    /**
     * Column and row are always sent; the under flag only when true, as 1.
     */
    private void addCostInfo(RequestNode xmlRequestNode, HexPosition hexPosition) {
        addIntChild(xmlRequestNode, (short) 23, hexPosition.column);
        addIntChild(xmlRequestNode, (short) 24, hexPosition.row);
        if (hexPosition.under) {
            addIntChild(xmlRequestNode, (short) 25, 1);
        }
    }

    @Override
    protected Request buildRequestPayload() {
        Request xmlRequest = buildRequest(this.commandType);
        RequestNode xmlRequestNode = addRootNode(xmlRequest);
        addLongChild(xmlRequestNode, (short) 13, this.game.gameId);
        addIntChild(xmlRequestNode, (short) 63, this.game.round);
        xmlRequestNode.addChild(this.buildMoveList());
        return xmlRequest;
    }

    /**
     * Index i becomes tag 111 of each move, so the ids run from 0 to size-1 in list order; an
     * empty list gives an empty tag 148 node.
     */
    protected RequestNode buildMoveList() {
        RequestNode xmlRequestNode = newNode((short) 148);
        int n = this.actions.size();
        for (int i = 0; i < n; ++i) {
            xmlRequestNode.addChild(this.buildMoveInfo(this.actions.get(i), i));
        }
        return xmlRequestNode;
    }

    public boolean readMovesResponse() {
        // pendingSync is cleared first, so a reply that fails skipToTagAt leaves it false and the
        // active player untouched.
        this.game.pendingSync = false;
        short activePlayer = 0;
        this.xmlParser.setData(this.responseBody);
        if (!this.xmlParser.skipToTagAt((short) 6, 2)) {
            return false;
        }
        // This is reset before the scan, so it ends true only when tag 67 says so.
        this.game.getLoggedPlayerRank = false;
        while (!this.xmlParser.isDocEnd()) {
            this.xmlParser.next();
            if (this.xmlParser.isCurrentTag((short) 67)) {
                this.game.getLoggedPlayerRank = this.xmlParser.nextBoolean();
                continue;
            }
            if (this.xmlParser.isCurrentTag((short) 57)) {
                activePlayer = (short) this.xmlParser.nextInt();
                continue;
            }
            if (this.xmlParser.isCurrentTag((short) 194)) {
                // The server's index of the game's last step, as ReplayLoadScene reads it (tag 194).
                this.game.playback.lastStepTime = this.xmlParser.nextInt();
                continue;
            }
            if (this.xmlParser.isCurrentTag((short) 214)) {
                this.game.getLoggedPlayer().controlType = ControlType.fromCode(this.xmlParser.nextInt());
                continue;
            }
            if (this.xmlParser.isCurrentTag((short) 18)) {
                this.game.finished = this.xmlParser.nextBoolean();
                continue;
            }
            if (this.xmlParser.isCurrentTag((short) 342)) {
                this.game.turnDeadline = (short) this.xmlParser.nextInt();
                continue;
            }
            if (this.xmlParser.isCurrentTag((short) 59)) {
                GameListResponse.readSlotRange(this.xmlParser, (short) 59, this.game);
                continue;
            }
            if (!this.xmlParser.isCurrentTag((short) 251)) continue;
            GameListResponse.readSlots(this.xmlParser, (short) 251, this.game);
        }
        // For a finished game, the active player is left as it was and pendingSync stays false.
        if (!this.game.finished) {
            // A turn that comes to the logged player's seat, back to it (the others closed or out) or
            // after a bot's turn that this device played, is read from the server: its round.
            this.game.pendingSync = activePlayer == this.game.getLoggedPlayer().playerNumber;
            this.game.setActivePlayer(activePlayer);
        }
        return true;
    }

    @Override
    public void handleFailure() {
        if (this.isCancelled()) {
            return;
        }
        if (this.game.isOpened()) {
            this.game.setTurnMode(BattleSettings.TurnModeValue.TAKE_ACTION);
            this.game.findFirstBot = false;
            String errMsg = this.getErrorMessage();
            // The turn mode is reset before this check, so an expired session or an ended game
            // still returns to TAKE_ACTION; only the dialog is skipped.
            if (canvas.sessionExpired || this.gameEnded) {
                return;
            }
            DialogScene.showMessage(errMsg);
        }
    }

    @Override
    public boolean hasPayload() {
        SavedGames.deleteSavedGame(this.game, true);
        if (!this.game.isOpened()) {
            // A game that is not opened only gets its list entry updated; the reply is not read.
            canvas.currentGamesScene.updateGame(this.game);
            return true;
        }
        boolean responseRead = this.readMovesResponse();
        // The update and the local cleanup run even when readMovesResponse returned false; that
        // result is only passed back at the end.
        canvas.currentGamesScene.updateGame(this.game);
        this.game.actionsInTurn.clear();
        this.game.highlights.clear();
        this.game.resetSelection();
        this.game.markers.clear();
        this.game.setCursor(HexPosition.NONE);
        this.game.updateUnits();
        this.game.updatePlayers();
        this.game.findFirstBot = false;
        this.game.waitingForServer = false;
        canvas.currentGamesScene.requestRefresh();
        return responseRead;
    }

    public MovesRequest(Game game, ArrayList<Action> actions) {
        super((byte) 9);
        this.sceneMode = 398;
        this.game = game;
        // The actions are copied into a new list, so later changes to the caller's list do not
        // alter what is sent.
        this.actions = new ArrayList<Action>(actions);
    }
}
