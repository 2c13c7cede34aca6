/*
 * Requests command 77 and fills games from each tag 59 block in the reply through
 * GameLoadRequest.readGames. That method clears the list first, so only the last block's games
 * remain; the method returns true when event 1 arrives.
 */
package app.request3;

import java.util.ArrayList;
import java.util.List;

import app.battle.CommandType;
import app.command.ServerCommand;

public class GameListRequest extends ServerCommand {
	public final List<CommandType> games = new ArrayList<CommandType>();

	public GameListRequest() {
		super((byte)77);
	}

	@Override
	public boolean hasPayload() {
		xmlParser.setData(responseBody);
		if (!xmlParser.skipToTagAt((short) 6, 2)) {
			return false;
		}
		while (true) {
			int nextEvent = xmlParser.nextEvent();
			if (xmlParser.matchesTag(nextEvent, (short) 59)) {
				GameLoadRequest.readGames(xmlParser, games);
				continue;
			}
			if (nextEvent == 1) {
				return true;
			}
		}
	}
}
