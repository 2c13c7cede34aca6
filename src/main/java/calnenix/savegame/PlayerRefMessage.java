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

	public PlayerRefMessage(int i_) {
		this(i_, null);
	}

	public PlayerRefMessage(String s_) {
		this(-1, s_);
	}

	private PlayerRefMessage(int i_, String s_) {
		super((byte)41);
		sceneMode = 324;
		playerId = i_;
		playerName = s_;
	}

	@Override
	protected Request buildRequestPayload() {
		Request r_ = buildRequest(commandType);
		RequestNode req_ = addRootNode(r_);

		// An id takes priority and is sent only when above zero, so the name constructor's -1
		// falls through to the name. With neither, the body is sent empty.
		if (playerId > 0) {
			addIntChild(req_, (short) 248, playerId);
		}
		else if (playerName != null) {
			addStringChild(req_, (short) 211, playerName);
		}
		return r_;
	}

	@Override
	public boolean hasPayload() {
		MarkupReader p_ = xmlParser;
		p_.setData(responseBody);
		if (!p_.skipToTagAt((short) 211, 3))
			return false;
		player = PlayerSaveParser.readPlayer(p_);
		// Each tag 239 block after the team is read as objectives for its player; the loop ends
		// only when nextEvent returns 1.
		while (true) {
			int e_ = p_.nextEvent();
			if (p_.matchesTag(e_, (short) 239)) {
				player.player.tournaments = GameLoadRequest.readObjectives(p_, player.player);
				continue;
			}
			if (e_ == 1) {
				break;
			}
		}
		return true;
	}

}
