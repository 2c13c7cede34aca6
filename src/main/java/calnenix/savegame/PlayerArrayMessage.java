package calnenix.savegame;

import app.battle.Team;
import app.command.ServerCommand;
import app.valratro.MarkupReader;

import protocol.RequestNode;
import protocol.Request;
public class PlayerArrayMessage extends ServerCommand {
	/**
	 * Starts as an empty array, so callers see no teams rather than null when the response lacks
	 * tag 251.
	 */
	public Team[] players = new Team[0];
	private final int index;
	private final String label;

	public PlayerArrayMessage(int i_, String s_) {
		super((byte)61);
		index = i_;
		label = s_;
	}

	@Override
	protected Request buildRequestPayload() {
		Request r_ = buildRequest(commandType);
		RequestNode n_ = addRootNode(r_);

		setIntParam(n_, (short) 259, index);
		setStringParam(n_, (short) 20, label);
		return r_;
	}

	@Override
	public boolean hasPayload() {
		MarkupReader p_ = xmlParser;
		p_.setData(responseBody);
		// Without tag 251 at depth 3 the empty array is kept.
		if (!p_.skipToTagAt((short) 251, 3))
			return false;
		players = PlayerSaveParser.readPlayers(p_);
		return true;
	}
	
}
