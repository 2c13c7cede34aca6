/*
 * Sends command 43 with a team's member count, name, description, visibility, rank and logo. For
 * each member it sends the player id, plus the race ordinal only where isFirstPosition holds. The
 * reply's team element is parsed and appended to the logged player's team list, so the list gets
 * the server's version rather than the sent object.
 */
package calnenix.savegame;

import java.util.ArrayList;

import app.battle.CommandType;
import app.battle.Team;
import app.command.ServerCommand;
import app.valratro.MarkupReader;

import protocol.RequestNode;
import protocol.Request;
public class PlayerUpdateMessage extends ServerCommand {
	public Team player;

	public PlayerUpdateMessage(Team team) {
		super((byte)43);
		sceneMode = 1045;
		player = team;
	}
	
	private RequestNode writeUnit(app.battle.Team.Member member) {
		RequestNode node = newNode((short) 253);
		setIntParam(node, (short) 5, member.player.id);
		if (member.isFirstPosition())
			setIntParam(node, (short) 179, member.race.ordinal());
		return node;
	}
	
	private RequestNode writeUnits() {
		RequestNode node = newNode((short) 252); //Members
		for (int i = 0; i < player.members.length; ++i ) {
			node.addChild(writeUnit(player.members[i]));
		}
		return node;
	}
	
	private RequestNode writePlayer() {
		RequestNode node = newNode((short) 211);
		Team team = player;
		CommandType profile = team.player;
		int memberCount = team.members.length;
		setIntParam(node, (short) 161, memberCount);
		setStringParam(node, (short) 20, profile.name);
		setStringParam(node, (short) 229, profile.description);
		setIntParam(node, (short) 93, profile.visibility.ordinal());
		setIntParam(node, (short) 230, profile.rank);
		setStringParam(node, (short) 238, profile.logo);
		node.addChild(writeUnits());
		return node;
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		addRootNode(request).addChild(writePlayer());
		return request;
	}

	@Override
	public boolean hasPayload() {
		MarkupReader parser = xmlParser;
		parser.setData(responseBody);
		if (!parser.skipToTagAt((short) 211, 3))
			return false;
		player = PlayerSaveParser.readPlayer(parser);
		
		// The list is rebuilt into a new array, and the parsed team is appended even if a team
		// with the same id is already present.
		ArrayList<Team> teams = Team.toList(canvas.loggedPlayer.teams);
		teams.add(player);
		canvas.loggedPlayer.teams = Team.toArray(teams);
		return true;
	}

}
