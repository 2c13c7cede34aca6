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

	public static Team readPlayer(MarkupReader p_) {
		Team t_ = new Team();
		readPlayerBody(p_, t_);
		return t_;
	}
	
	/**
	 * Members are created from a running index 0, 1, 2... in document order and stored by
	 * u_.position, which must lie within the count read from attribute 161 in readPlayerBody.
	 */
	private static void readUnits(MarkupReader p_, Team t_) {
		Team.Member[] members_ = t_.members;
		// The enclosing tag is remembered so the loop stops at its end tag, or at event 1.
		short tag_ = p_.getTagId();
		int id_ = 0;
		do {
			int e_ = p_.nextEvent();
			if (p_.matchesTag(e_, (short) 253)) {
				Team.Member u_ = new Team.Member(id_++);
				members_[u_.position] = u_;
				u_.race = UnitRace.fromCode(p_.getIntAttr((short) 179));
				// The seat code from attribute 49 indexes Seat.VALUES directly, so an out-of-range
				// code throws.
				u_.seat = Team.Seat.VALUES[p_.getIntAttr((short) 49)];
				if (p_.matchesTag(p_.nextEvent(), (short) 61))
					GameLoadRequest.readGameData(p_, u_.player);
				else
					throw new RuntimeException("missing required element PLAYER");
				continue;
			}
			if (p_.isTagEnd(e_, tag_) || e_ == 1) {
				break;
			}
		} while (true);
	}
	
	public static Team[] readPlayers(MarkupReader p_) {
		ArrayList<Team> list_ = new ArrayList<Team>();
		short tag_ = p_.getTagId();
		do {
			// The end of the document is checked before advancing, so a truncated list returns the
			// teams read so far.
			if (p_.isDocEnd())
				break;
			p_.nextEvent();
			if (p_.isCurrentTag((short) 211)) {
				list_.add(readPlayer(p_));
				continue;
			}
			if (p_.isCloseTag(tag_)) {
				break;
			}
		} while (true);
		return Team.toArray(list_);
	}

	public static void readPlayerBody(MarkupReader p_, Team t_) {
		// Attributes 49 and 161 are read before nextEvent moves past the start tag. Elements 61
		// and 252 must follow in that order, or a RuntimeException is thrown.
		t_.state = Team.TeamState.VALUES[p_.getIntAttr((short) 49)];
		t_.members = new Team.Member[p_.getIntAttr((short) 161)];
		if (p_.matchesTag(p_.nextEvent(), (short) 61))
			GameLoadRequest.readGameData(p_, t_.player);
		else
			throw new RuntimeException("missing required element PLAYER");
		if (p_.matchesTag(p_.nextEvent(), (short) 252))
			readUnits(p_, t_);
		else
			throw new RuntimeException("missing required element MEMBERS");
	}

	@Override
	public boolean hasPayload() {
		MarkupReader p_ = xmlParser;
		p_.setData(responseBody);
		if (!p_.skipToTagAt((short) 251, 3))
			return false;
		canvas.loggedPlayer.teams = readPlayers(p_);
		return true;
	}

}
