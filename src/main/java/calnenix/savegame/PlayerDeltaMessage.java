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

	public PlayerDeltaMessage(Team p_) {
		super((byte)44);
		sceneMode = 1045;
		player = p_;
	}
	
	private RequestNode writeUnit(app.battle.Team.Member u_) {
		RequestNode n_ = newNode((short) 253);
		// Unlike PlayerUpdateMessage, every member carries its position and seat code, and race is
		// always written.
		setIntParam(n_, (short) 143, u_.position);
		setIntParam(n_, (short) 5, u_.player.id);
		setIntParam(n_, (short) 49, u_.seat.getOrdinal());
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
		// The team is identified by player id in attribute 3; no name is sent.
		setIntParam(n_, (short) 3, gp_.id);
		setIntParam(n_, (short) 161, units_);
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
		if (!p_.skipToTagAt((short) 211, 3))
			return false;
		player = PlayerSaveParser.readPlayer(p_);
		
		// A team whose local player has left is dropped from the list through List.remove(Object).
		if (player.localHasLeft()) {
			ArrayList<Team> players_ = Team.toList(canvas.loggedPlayer.teams);
			players_.remove(player);
			canvas.loggedPlayer.teams = Team.toArray(players_);
		}
		else {
			// Otherwise the first local team with the same player id is updated in place. If teams
			// is null or no id matches, nothing changes.
			Team[] players_ = canvas.loggedPlayer.teams;
			if (players_ != null) {
				for (int i = 0; i < players_.length; ++i ) {
					Team local_ = players_[i];
					if (local_.player.id == player.player.id) {
						local_.copyFrom(player);
						break;
					}
				}
			}
		}
		return true;
	}

}
