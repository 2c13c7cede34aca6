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

	public PlayerUpdateMessage(Team p_) {
		super((byte)43);
		sceneMode = 1045;
		player = p_;
	}
	
	private RequestNode writeUnit(app.battle.Team.Member u_) {
		RequestNode n_ = newNode((short) 253);
		setIntParam(n_, (short) 5, u_.player.id);
		// Race is written only for a member whose isFirstPosition() holds; every other member
		// carries just its player id.
		if (u_.isFirstPosition())
			setIntParam(n_, (short) 179, u_.race.ordinal());
		return n_;
	}
	
	private RequestNode writeUnits() {
		RequestNode n_ = newNode((short) 252); //Members
		for (int i = 0; i < player.members.length; ++i ) {
			n_.addChild(writeUnit(player.members[i]));
		}
		return n_;
	}
	
	private RequestNode writePlayer() {
		RequestNode n_ = newNode((short) 211);
		Team pl_ = player;
		CommandType gp_ = pl_.player;
		int units_ = pl_.members.length;
		setIntParam(n_, (short) 161, units_);
		setStringParam(n_, (short) 20, gp_.name);
		setStringParam(n_, (short) 229, gp_.description);
		setIntParam(n_, (short) 93, gp_.visibility.ordinal());
		setIntParam(n_, (short) 230, gp_.rank);
		setStringParam(n_, (short) 238, gp_.logo);
		n_.addChild(writeUnits());
		return n_;
	}

	@Override
	protected Request buildRequestPayload() {
		Request r_ = buildRequest(commandType);
		addRootNode(r_).addChild(writePlayer());
		return r_;
	}

	@Override
	public boolean hasPayload() {
		MarkupReader p_ = xmlParser;
		p_.setData(responseBody);
		// If tag 211 is not found at depth 3, nothing is parsed and the logged player's teams stay
		// unchanged.
		if (!p_.skipToTagAt((short) 211, 3))
			return false;
		player = PlayerSaveParser.readPlayer(p_);
		
		// The team read back is appended to the logged player's teams; the array is rebuilt
		// through a list because a Java array cannot grow.
		ArrayList<Team> players_ = Team.toList(canvas.loggedPlayer.teams);
		players_.add(player);
		canvas.loggedPlayer.teams = Team.toArray(players_);
		return true;
	}

}
