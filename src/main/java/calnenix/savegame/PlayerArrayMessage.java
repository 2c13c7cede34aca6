/*
 * Sends command 61 carrying an index and a label on its root node. On reply it finds tag 251 and
 * parses every team element under it into players. players keeps its empty array when the reply
 * lacks that tag.
 */
package calnenix.savegame;

import app.battle.Team;
import app.command.ServerCommand;
import app.valratro.MarkupReader;

import protocol.RequestNode;
import protocol.Request;
public class PlayerArrayMessage extends ServerCommand {
	public Team[] players = new Team[0];
	private final int index;
	private final String label;

	public PlayerArrayMessage(int index, String label) {
		super((byte)61);
		this.index = index;
		this.label = label;
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		RequestNode node = addRootNode(request);

		setIntParam(node, (short) 259, index);
		setStringParam(node, (short) 20, label);
		return request;
	}

	@Override
	public boolean hasPayload() {
		MarkupReader parser = xmlParser;
		parser.setData(responseBody);
		if (!parser.skipToTagAt((short) 251, 3))
			return false;
		players = PlayerSaveParser.readPlayers(parser);
		return true;
	}
	
}
