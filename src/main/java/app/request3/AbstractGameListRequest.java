/*
 * Base for server commands that fetch one page of a game list and parse the XML reply into
 * CommandType entries. buildRequestPayload sends the page number and the player limit, and sends
 * the rated and team flags only when the GameSetup has them set. When the reply arrives,
 * hasPayload runs readGameList over responseBody and stores the result in games. Parsing also sets
 * gameCount, and as a side effect it writes the logged player's level on the shared canvas.
 */
package app.request3;

import java.util.ArrayList;

import app.battle.CommandType;
import app.battle.UnitRace;
import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
import app.session.Visibility;
import ranking.GameSetup;

public abstract class AbstractGameListRequest extends ServerCommand {
	/**
	 * Null until hasPayload runs, and null again after a reply that readGameList rejects.
	 */
	public ArrayList<CommandType> games;
	/**
	 * Set from the text of tag 66 while parsing; it keeps its previous value if the reply has no
	 * such tag.
	 */
	public int gameCount;
	public final GameSetup requestOptions;
	public final int pageNumber;

	/**
	 * Returns null when skipToTagAt does not reach tag 6, or when event 1 arrives before tag 6
	 * closes; otherwise it returns the entries in reply order.
	 */
	private ArrayList<CommandType> readGameList() {
		xmlParser.setData(responseBody);
		if (!xmlParser.skipToTagAt((short) 6, 2)) {
			return null;
		}
		ArrayList<CommandType> entries = new ArrayList<>();
		int done = 0;
		CommandType entry = null;
		while (done == 0) {
			int nextEvent = xmlParser.nextEvent();
			if (xmlParser.matchesTag(nextEvent, (short) 61)) {
				entry = new CommandType();
				entry.id = xmlParser.getIntAttr((short) 3);
				entry.name = xmlParser.getStringAttr((short) 20);
				entry.score = xmlParser.getIntAttr((short) 55);
				entry.description = xmlParser.getStringAttr((short) 229);
				entry.mask = xmlParser.getLongAttr((short) 265);
				entry.wins = xmlParser.getIntAttr((short) 86);
				entry.losses = xmlParser.getIntAttr((short) 138);
				entry.draws = xmlParser.getIntAttr((short) 94);
				entry.level = xmlParser.getIntAttr((short) 89);
				entry.online = xmlParser.getIntAttr((short) 124) != 0;
				entry.visibility = Visibility.fromIndex(xmlParser.getIntAttrOr((short) 93, Visibility.NO_ONE.ordinal()));
				entry.invited = xmlParser.getIntAttr((short) 204) != 0;
				// A count above 1 marks the entry as multi-race and sizes races for it; the tag
				// 193 block below then fills races in order.
				int raceCount = xmlParser.getIntAttr((short) 259);
				if (raceCount > 1) {
					entry.multiRace = true;
					entry.races = new UnitRace[raceCount];
				}
				entries.add(entry);
			} else if (xmlParser.matchesTag(nextEvent, (short) 17)) {
				// Tags 17, 47 and 193 add data to the most recent tag 61 entry, so in the reply
				// they come after that entry's tag.
				entry.teamWins = xmlParser.getIntAttr((short) 86);
				entry.teamDraws = xmlParser.getIntAttr((short) 94);
				entry.teamLosses = xmlParser.getIntAttr((short) 138);
			} else if (xmlParser.matchesTag(nextEvent, (short) 178)) {
				xmlParser.next();
				canvas.loggedPlayer.level = xmlParser.getIntValue();
			} else if (xmlParser.matchesTag(nextEvent, (short) 74)) {
				xmlParser.next();
				this.gameCount = xmlParser.getIntValue();
			} else if (xmlParser.matchesTag(nextEvent, (short) 47)) {
				entry.race = UnitRace.fromCode(xmlParser.getIntAttr((short) 179));
			} else if (xmlParser.matchesTag(nextEvent, (short) 193)) {
				int raceIndex = 0;
				while (true) {
					int raceEvent = xmlParser.nextEvent();
					if (xmlParser.matchesTag(raceEvent, (short) 47)) {
						xmlParser.next();
						int next = raceIndex + 1;
						entry.races[raceIndex] = UnitRace.fromCode(xmlParser.getIntValue());
						raceIndex = next;
					} else if (xmlParser.isTagEnd(raceEvent, (short) 193) || raceEvent == 1) {
						break;
					}
				}
			} else if (xmlParser.isTagEnd(nextEvent, (short) 6)) {
				done = 1;
			} else if (nextEvent == 1) {
				return null;
			}
		}
		return entries;
	}

	public AbstractGameListRequest(byte commandType, GameSetup gameSetup, int pageNumber) {
		super(commandType);
		this.requestOptions = gameSetup;
		this.pageNumber = pageNumber;
	}

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode body = addRootNode(request);
        // The rated and team flags are sent only when true; for false no child is added at all.
        addIntChild(body, (short) 110, pageNumber);
        if (requestOptions.isRated()) {
            addIntChild(body, (short) 207, 1);
        }
        if (requestOptions.isTeamGame()) {
            addIntChild(body, (short) 17, 1);
        }
        addIntChild(body, (short) 247, requestOptions.getMaxPlayers());
        return request;
    }

	@Override
	public boolean hasPayload() {
		ArrayList<CommandType> readGameList = readGameList();
		this.games = readGameList;
		return readGameList != null;
	}
}
