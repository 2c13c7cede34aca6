/*
 * Sends command type 46 with a GameSetup's id, a team key and a race index. The reply is read for
 * a game data block under tag 61 and a count attribute under tag 15. The results are left in the
 * public mapData and count fields, where callers read them after the command completes.
 */
package app.gamesettings;

import app.battle.CommandType;
import app.command.ServerCommand;
import app.request3.GameLoadRequest;
import protocol.Request;
import protocol.RequestNode;
import ranking.GameSetup;

public class MapRequest extends ServerCommand {
    public final GameSetup map;
    public final int teamKey;
    public final int raceIndex;
    public CommandType mapData;
    public int count;

    public MapRequest(GameSetup gameSetup, int teamKey, int raceIndex) {
        super((byte) 46);
        this.map = gameSetup;
        this.teamKey = teamKey;
        this.raceIndex = raceIndex;
        this.sceneMode = 919;
    }

    @Override
    protected Request buildRequestPayload() {
        Request xmlRequest = buildRequest(this.commandType);
        RequestNode xmlRequestNode = addRootNode(xmlRequest);
        addIntChild(xmlRequestNode, (short) 247, this.map.getId());
        addIntChild(xmlRequestNode, (short) 248, this.teamKey);
        addIntChild(xmlRequestNode, (short) 179, this.raceIndex);
        return xmlRequest;
    }

    @Override
    public boolean hasPayload() {
        this.xmlParser.setData(this.responseBody);
        if (!this.xmlParser.skipToTagAt((short) 6, 2)) {
            return false;
        }
        int event;
        while (true) {
            event = this.xmlParser.next();
            // Each tag 61 replaces mapData with a fresh CommandType, so only the last block is
            // kept; a failed read returns false.
            if (this.xmlParser.matchesTag(event, (short) 61)) {
                this.mapData = new CommandType();
                if (!GameLoadRequest.readGameData(this.xmlParser, this.mapData)) {
                    return false;
                }
                continue;
            }
            if (this.xmlParser.matchesTag(event, (short) 15)) {
                // count falls back to 0 when tag 15 lacks attribute 3.
                this.count = this.xmlParser.getIntAttrOr((short) 3, 0);
                continue;
            }
            // The loop stops at the end of tag 0 or when next returns event 1.
            if (this.xmlParser.isTagEnd(event, (short) 0)) break;
            if (event != 1) continue;
            break;
        }
        return true;
    }
}
