/*
 * Sends command type 1, describing a game to create from the request's own OnlineGameSettings
 * object, which is built from the caller's one. The request carries the name, the server map id,
 * the time limit, optional flags and counts, the race list and the chosen race. It then sends
 * either an encoded team string or per-seat slot info. The reply is scanned for tag 13 to fill
 * gameId.
 */
package app.gamesettings;

import app.battle.GamePlayer;
import app.command.ServerCommand;
import app.level2.LevelRegistry;
import app.level2.MapInfo;
import app.battle.UnitRace;
import app.render.Encodable;
import protocol.Request;
import protocol.RequestNode;
public class GameSyncRequest
        extends ServerCommand {
    public final OnlineGameSettings syncState;
    /**
     * Starts at 0 and keeps that value if the reply has no tag 13.
     */
    public int gameId;

    public GameSyncRequest(OnlineGameSettings syncState) {
        super((byte) 1);
        this.gameId = 0;
        this.sceneMode = 340;
        this.syncState = new OnlineGameSettings(syncState);
    }

    private RequestNode buildPlayerInfo(OnlineGameSettings.PlayerSeat playerSeat) {
        RequestNode xmlRequestNode = newNode((short) 61);
        // A seat holding a player is always sent as OCCUPIED, whatever its seatState says; an
        // empty seat sends its own state.
        Encodable slotType = playerSeat.player != null ? GamePlayer.SlotType.OCCUPIED : playerSeat.seatState;
        addIntChild(xmlRequestNode, (short) 131, slotType.getCode());
        if (slotType == GamePlayer.SlotType.OCCUPIED) {
            // The player id is sent only for occupied seats, with 0 as the fallback passed to
            // getPlayerIdOrDefault.
            addIntChild(xmlRequestNode, (short) 5, playerSeat.getPlayerIdOrDefault(0));
        }
        return xmlRequestNode;
    }

    private RequestNode buildPlayerInfos() {
        RequestNode xmlRequestNode = newNode((short) 59);
        // seat 0 is not sent
        int n = 1;
        // With playerCount 4 this sends seats 1, 2 and 3; with playerCount 1 or less, the tag 59
        // node has no children.
        while (n < this.syncState.variant.playerCount) {
            xmlRequestNode.addChild(this.buildPlayerInfo(this.syncState.seats[n]));
            ++n;
        }
        return xmlRequestNode;
    }

    private RequestNode buildStatusList() {
        RequestNode xmlRequestNode = newNode((short) 193);
        UnitRace[] arrunitRace = this.syncState.races;
        for (UnitRace unitRace : arrunitRace) {
            addIntChild(xmlRequestNode, (short) 179, unitRace.ordinal());
        }
        return xmlRequestNode;
    }

    private RequestNode buildTimerInfo() {
        RequestNode xmlRequestNode = newNode((short) 251);
        addStringChild(xmlRequestNode, (short) 248, this.syncState.encodeTeams());
        return xmlRequestNode;
    }

    private int findMapId() {
        // When serverId is -1, the map is looked up by name in LevelRegistry; if that lookup finds
        // nothing, -1 is sent.
        int mapId = this.syncState.variant.mapInfo.serverId;
        if (mapId == -1) {
            MapInfo mapInfo = LevelRegistry.findByName(this.syncState.variant.mapInfo.name);
            if (mapInfo != null) {
                mapId = mapInfo.serverId;
            }
        }
        return mapId;
    }

    @Override
    protected Request buildRequestPayload() {
        Request gameSyncRequest = buildRequest(this.commandType);
        RequestNode gameSyncRequestNode = addRootNode(gameSyncRequest);
        addStringChild(gameSyncRequestNode, (short) 20, this.syncState.name);
        addIntChild(gameSyncRequestNode, (short) 79, this.findMapId());
        addIntChild(gameSyncRequestNode, (short) 140, this.syncState.timeLimit);
        // Tags 206 and 56 are sent, with 0, only when their setting is off; tags 211, 232 and 233
        // are sent only when their value is above 0.
        if (!this.syncState.quickGame) {
            addIntChild(gameSyncRequestNode, (short) 206, 0);
        }
        if (!this.syncState.timerEnabled) {
            addIntChild(gameSyncRequestNode, (short) 56, 0);
        }
        if (this.syncState.phase > 0) {
            addIntChild(gameSyncRequestNode, (short) 211, this.syncState.phase);
        }
        gameSyncRequestNode.addChild(this.buildStatusList());
        addIntChild(gameSyncRequestNode, (short) 174, this.syncState.race.ordinal());
        if (this.syncState.turnCount > 0) {
            addIntChild(gameSyncRequestNode, (short) 232, this.syncState.turnCount);
        }
        if (this.syncState.moveCount > 0) {
            addIntChild(gameSyncRequestNode, (short) 233, this.syncState.moveCount);
        }
        // Teams and seat slots exclude each other: with any team set, only the encoded team string
        // is sent and the seat info is left out.
        if (this.syncState.hasAnyTeam()) {
            gameSyncRequestNode.addChild(this.buildTimerInfo());
        } else {
            gameSyncRequestNode.addChild(this.buildPlayerInfos());
        }
        return gameSyncRequest;
    }

    @Override
    public boolean hasPayload() {
        this.xmlParser.setData(this.responseBody);
        if (!this.xmlParser.skipToTagAt((short) 6, 2)) {
            return false;
        }
        // Every element up to the end of the document is visited, so if tag 13 appears more than
        // once, the last value wins.
        while (!this.xmlParser.isDocEnd()) {
            this.xmlParser.next();
            if (!this.xmlParser.isCurrentTag((short) 13)) continue;
            this.gameId = this.xmlParser.nextInt();
        }
        return true;
    }
}
