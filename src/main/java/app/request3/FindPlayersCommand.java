/*
 * Sends a text query and reads the reply either as a single exact match, stored in exactMatch, or
 * as a list appended to foundPlayers; the list is looked for only when no exact match is found.
 */
package app.request3;

import java.util.ArrayList;
import java.util.List;

import app.battle.CommandType;
import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
public class FindPlayersCommand extends ServerCommand {
    private final String query;
    public List<CommandType> foundPlayers = new ArrayList<CommandType>();
    public CommandType exactMatch;

    public FindPlayersCommand(String query) {
        super((byte) 75);
        this.query = query;
        this.sceneMode = 402;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode rootNode = addRootNode(request);
        addStringChild(rootNode, (short) 20, query);
        return request;
    }


    @Override
    public boolean hasPayload() {
        xmlParser.setData(responseBody);
        if (xmlParser.skipToTagAt((short) 347, 3)) {
            exactMatch = new CommandType();
            GameLoadRequest.readGameData(xmlParser, exactMatch);
        } else {
            // Resets the parser to the start of the body before the second search.
            xmlParser.setData(responseBody);
            if (xmlParser.skipToTagAt((short) 59, 3)) {
                GameLoadRequest.readGames(xmlParser, foundPlayers);
            }
        }
        // Returns true even when neither tag is present, leaving exactMatch null and foundPlayers
        // as it was.
        return true;
    }
}
