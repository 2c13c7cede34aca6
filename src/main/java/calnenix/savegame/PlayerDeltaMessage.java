/*
 * Sends command 44 with a full snapshot of one team: its profile fields and, for each member,
 * position, player id, seat ordinal and race ordinal. The reply's team element replaces player.
 * The logged player's team list is then updated: the team is removed if localHasLeft. Otherwise
 * the first local team with the same player id copies the parsed data.
 */
package calnenix.savegame;

import java.util.ArrayList;

import app.battle.CommandType;
import app.battle.Team;
import app.command.ServerCommand;
import app.valratro.MarkupReader;

import protocol.RequestNode;
import protocol.Request;
public class PlayerDeltaMessage extends ServerCommand {
	public Team player;

	public PlayerDeltaMessage(Team team) {
		super((byte)44);
		sceneMode = 1045;
		player = team;
	}
	
	private RequestNode writeUnit(app.battle.Team.Member member) {
		RequestNode node = newNode((short) 253);
		setIntParam(node, (short) 143, member.position);
		setIntParam(node, (short) 5, member.player.id);
		setIntParam(node, (short) 49, member.seat.getOrdinal());
		setIntParam(node, (short) 179, member.race.ordinal());
		return node;
	}
	
	private RequestNode writeUnits() {
		RequestNode node = newNode((short) 252); //Members
		// Each member entry is dereferenced, so members must hold no null slots.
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
		setIntParam(node, (short) 3, profile.id);
		setIntParam(node, (short) 161, memberCount);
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
		
		if (player.localHasLeft()) {
			ArrayList<Team> teams = Team.toList(canvas.loggedPlayer.teams);
			teams.remove(player);
			canvas.loggedPlayer.teams = Team.toArray(teams);
		}
		else {
			Team[] teams = canvas.loggedPlayer.teams;
			// A null local list is left untouched, and a parsed team with no local match is not
			// added.
			if (teams != null) {
				for (int i = 0; i < teams.length; ++i ) {
					Team local = teams[i];
					if (local.player.id == player.player.id) {
						local.copyFrom(player);
						break;
					}
				}
			}
		}
		return true;
	}

}
