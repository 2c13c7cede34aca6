package app.replay;

import java.util.ArrayList;

import app.battle.Game;
import app.level2.MapInfo;
import app.network.requests.GameListResponse;
import calnenix.game.ui.LinkAction;
import calnenix.game.ui.ReplayNavigator;
import protocol.Request;
import protocol.RequestNode;

/**
 * Asks the server for finished games to watch, by filter, player count and team size (-1 for any),
 * and adds a replay link of each to the ReplayNavigator.
 */
public class ReplayListRequest extends GameListResponse {

    public ArrayList<Game> games;
    private final ReplayNavigator.GameFilter filter;
    private final int playerCount;
    private final int teamSize;

    public ReplayListRequest(ReplayNavigator.GameFilter filter, int playerCount, int teamSize) {
        super((byte) 16);
        this.filter = filter;
        this.playerCount = playerCount;
        this.teamSize = teamSize;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode root = addRootNode(request);
        addIntChild(root, (short) 64, filter.ordinal()); /* Filter */
        addIntChild(root, (short) 161, playerCount); /* Player count */
        addIntChild(root, (short) 259, teamSize); /* Team size */
        return request;
    }

    @Override
    public boolean hasPayload() {
        games = readGameList();
        if (games == null) {
            return false;
        }
        for (Game game : games) {
            // A link holds text fields, which a game of the list may lack.
            game.description = game.description != null ? game.description : game.title != null ? game.title : "";
            MapInfo map = game.getMap().mapInfo;
            map.name = map.name != null ? map.name : "";
            ReplayNavigator.addLink(LinkAction.forReplay(game).encode());
        }
        return true;
    }
}
