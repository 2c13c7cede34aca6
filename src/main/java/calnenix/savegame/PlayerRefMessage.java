/*
 * Requests one team (command 41) by a positive player id or, failing that, by name. It then parses
 * the reply's team element and any tag-239 tournament elements that follow it.
 */
package calnenix.savegame;

import app.battle.Team;
import app.command.ServerCommand;
import app.request3.GameLoadRequest;
import app.valratro.MarkupReader;

import protocol.RequestNode;
import protocol.Request;
public class PlayerRefMessage extends ServerCommand {

	private final int playerId;
	private final String playerName;
	public Team player;

	public PlayerRefMessage(int playerId) {
		this(playerId, null);
	}

	public PlayerRefMessage(String playerName) {
		this(-1, playerName);
	}

	private PlayerRefMessage(int playerId, String playerName) {
		super((byte)41);
		sceneMode = 324;
		this.playerId = playerId;
		this.playerName = playerName;
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		RequestNode root = addRootNode(request);

		// An id of 0 or less with a null name sends only the root node. The name constructor
		// passes -1 so the name branch is taken.
		if (playerId > 0) {
			addIntChild(root, (short) 248, playerId);
		}
		else if (playerName != null) {
			addStringChild(root, (short) 211, playerName);
		}
		return request;
	}

	@Override
	public boolean hasPayload() {
		MarkupReader parser = xmlParser;
		parser.setData(responseBody);
		if (!parser.skipToTagAt((short) 211, 3))
			return false;
		player = PlayerSaveParser.readPlayer(parser);
		// Scanning stops on event 1; each tag 239 met before that overwrites tournaments, so the
		// last one wins.
		while (true) {
			int event = parser.nextEvent();
			if (parser.matchesTag(event, (short) 239)) {
				player.player.tournaments = GameLoadRequest.readObjectives(parser, player.player);
				continue;
			}
			if (event == 1) {
				break;
			}
		}
		return true;
	}

}
