/*
 * Parses team data from server replies. readPlayers collects each tag-211 element until its
 * enclosing tag closes or the document ends. readPlayerBody reads a team's state and member count,
 * then requires a PLAYER element followed by a MEMBERS element, whose entries readUnits fills in.
 * A missing element throws RuntimeException. hasPayload stores the parsed teams on the logged
 * player.
 */
package calnenix.savegame;

import java.util.ArrayList;

import app.battle.Team;
import app.battle.UnitRace;
import app.command.ServerCommand;
import app.request3.GameLoadRequest;
import app.valratro.MarkupReader;

public class PlayerSaveParser extends ServerCommand {

	public PlayerSaveParser() {
		super((byte)42);
	}

	public static Team readPlayer(MarkupReader parser) {
		Team team = new Team();
		readPlayerBody(parser, team);
		return team;
	}
	
	/**
	 * Members are created from a running index 0, 1, 2... in document order and stored by
	 * member.position, which must lie within the count read from attribute 161 in readPlayerBody.
	 */
	private static void readUnits(MarkupReader parser, Team team) {
		Team.Member[] members = team.members;
		short tag = parser.getTagId();
		int nextIndex = 0;
		do {
			int event = parser.nextEvent();
			if (parser.matchesTag(event, (short) 253)) {
				// With a member count of 2, positions 0 and 1 are filled; a third member entry
				// throws ArrayIndexOutOfBoundsException.
				Team.Member member = new Team.Member(nextIndex++);
				members[member.position] = member;
				member.race = UnitRace.fromCode(parser.getIntAttr((short) 179));
				member.seat = Team.Seat.VALUES[parser.getIntAttr((short) 49)];
				if (parser.matchesTag(parser.nextEvent(), (short) 61))
					GameLoadRequest.readGameData(parser, member.player);
				else
					throw new RuntimeException("missing required element PLAYER");
				continue;
			}
			// Ends at the closing tag that was current on entry, or on event 1; other events are
			// skipped.
			if (parser.isTagEnd(event, tag) || event == 1) {
				break;
			}
		} while (true);
	}
	
	public static Team[] readPlayers(MarkupReader parser) {
		ArrayList<Team> teams = new ArrayList<Team>();
		short tag = parser.getTagId();
		do {
			if (parser.isDocEnd())
				break;
			parser.nextEvent();
			if (parser.isCurrentTag((short) 211)) {
				teams.add(readPlayer(parser));
				continue;
			}
			if (parser.isCloseTag(tag)) {
				break;
			}
		} while (true);
		return Team.toArray(teams);
	}

	public static void readPlayerBody(MarkupReader parser, Team team) {
		team.state = Team.TeamState.VALUES[parser.getIntAttr((short) 49)];
		// State and member count come from attributes of the current tag before advancing, so the
		// parser must sit on the team element.
		team.members = new Team.Member[parser.getIntAttr((short) 161)];
		if (parser.matchesTag(parser.nextEvent(), (short) 61))
			GameLoadRequest.readGameData(parser, team.player);
		else
			throw new RuntimeException("missing required element PLAYER");
		if (parser.matchesTag(parser.nextEvent(), (short) 252))
			readUnits(parser, team);
		else
			throw new RuntimeException("missing required element MEMBERS");
	}

	@Override
	public boolean hasPayload() {
		MarkupReader parser = xmlParser;
		parser.setData(responseBody);
		if (!parser.skipToTagAt((short) 251, 3))
			return false;
		canvas.loggedPlayer.teams = readPlayers(parser);
		return true;
	}

}
