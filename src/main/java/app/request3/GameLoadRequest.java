/*
 * Loads a player's profile. The request names the player by id when the id is positive, otherwise
 * by name, and marks profiles that are not the logged player's. hasPayload reuses the logged
 * player's DailyChallengeState when the ids match and otherwise makes a new one; it then resets
 * its lists and hands the XML to readGameData. readGameData walks events until its starting tag
 * closes and passes each event to readField. readField sets one profile field per known tag and
 * hands nested blocks to readSettings, readObjectives, readGames, readMoves and readEvents.
 */
package app.request3;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import app.battle.CommandType;
import app.battle.DailyChallengeState;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.StatType;
import app.battle.UnitRace;
import app.command.ServerCommand;
import app.json.JsonParser;
import app.json.JsonException;
import app.level2.MapInfo;
import app.request2.CachedResponseRequest;
import app.network.requests.GameListResponse;
import protocol.Request;
import protocol.RequestNode;
import calnenix.savegame.PlayerSaveParser;
import app.session.Visibility;
import app.tournament.Tournament;
import app.ui3.UiFactory;
import app.util2.KeySet;
import app.valratro.MarkupReader;
import json.JsonArray;
import json.JsonObject;
import calnenix.CalneNixCanvas;

public class GameLoadRequest extends ServerCommand {
	/**
	 * Set by hasPayload to the profile it filled; null before a reply is parsed.
	 */
	public DailyChallengeState player;
	public final int playerId;
	private final String playerName;
	/**
	 * True when playerId differs from the logged player's id at construction time; it adds tag 17
	 * to the request.
	 */
	public final boolean isForeign;

	/**
	 * Looks the player up by id alone, with no name to fall back on.
	 */
	public GameLoadRequest(int i) {
		this(i, null);
	}

	public GameLoadRequest(int playerId, String playerName) {
		super((byte) 15);
		sceneMode = 324;
		this.playerId = playerId;
		this.playerName = playerName;
		isForeign = canvas.loggedPlayer.id != playerId;
	}

	/**
	 * Calls readHeader on each map with the same owner; it is used only for the owned-unit block.
	 */
	private static void applyToAll(MapInfo[] maps, CommandType owner) {
		for (MapInfo map : maps) {
			map.readHeader(owner);
		}
	}

	/**
	 * Reads tag 61 records until the element that was current on entry closes. It returns true at
	 * that close and false if the document ends first. A record is added to the list on its
	 * closing tag; with a null list, records are parsed and dropped.
	 */
	public static boolean readGames(MarkupReader xmlParser, List<CommandType> list) {
		if (list != null) {
			list.clear();
		}
		CommandType gameCommand = null;
		// Tag of the element the parser sits on at entry; its closing tag ends the loop.
		short closeTagId = xmlParser.getTagId();
		int depth = -1;
		while (!xmlParser.isDocEnd()) {
			xmlParser.nextEvent();
			if (xmlParser.isCurrentTag((short) 61)) {
				// Child fields count only at one level below the record, so deeper tags with the
				// same ids are skipped; online and visibility come from the record's own
				// attributes, with visibility defaulting to NO_ONE.
				depth = xmlParser.getDepth();
				depth++;
				gameCommand = new CommandType();
				gameCommand.online = xmlParser.getIntAttr((short) 124) != 0;
				gameCommand.visibility = Visibility.fromIndex(xmlParser.getIntAttrOr((short) 93, Visibility.NO_ONE.ordinal()));
			} else if (xmlParser.isCloseTag((short) 61)) {
				if (list != null) {
					list.add(gameCommand);
				}
			} else if (xmlParser.getDepth() == depth && xmlParser.isCurrentTag((short) 3)) {
				gameCommand.id = xmlParser.nextInt();
			} else if (xmlParser.getDepth() == depth && xmlParser.isCurrentTag((short) 20)) {
				gameCommand.name = xmlParser.nextText();

			} else if (xmlParser.getDepth() == depth && xmlParser.isCurrentTag((short) 229)) {
				gameCommand.description = xmlParser.nextText();
			} else if (xmlParser.getDepth() == depth && xmlParser.isCurrentTag((short) 265)) {
				gameCommand.mask = xmlParser.nextLong();
			} else if (xmlParser.getDepth() == depth && xmlParser.isCurrentTag((short) 55)) {
				gameCommand.score = xmlParser.nextInt();
			} else if (!xmlParser.isCloseTag(closeTagId)) {
			} else {
				return true;
			}
		}
		return false;
	}

	private static MapInfo[] readEvents(MarkupReader xmlParser) {
		return MapInfo.toArray(CachedResponseRequest.parseEntries(xmlParser));
	}

	/**
	 * Returns true only if, when the starting element closes, the target has a name, a score above
	 * zero and isComplete holds. readField is tried on each event first, so the close check
	 * applies only to events it did not handle. Example: a fully read profile with score 0 returns
	 * false.
	 */
	public static boolean readGameData(MarkupReader xmlParser, CommandType target) {
		short tagId = xmlParser.getTagId();
		while (!xmlParser.isDocEnd()) {
			xmlParser.nextEvent();
			if (!readField(xmlParser, target, xmlParser.getState()) && xmlParser.isCloseTag(tagId)) {
				return target.name != null && target.score > 0 && target.isComplete();
			}
		}
		return false;
	}

	// Reads one profile field from the current element; returns false if the element is not a known field.
	public static boolean readField(MarkupReader xmlParser, CommandType target, int state) {
		// Starts as handled; only the final else branch clears it.
		boolean handled = true;
		if (xmlParser.matchesTag(state, (short) 20)) {
			target.name = xmlParser.nextText();
		} else if (xmlParser.matchesTag(state, (short) 3)) {
			target.id = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 55)) {
			target.score = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 93)) {
			target.visibility = Visibility.fromIndex(xmlParser.nextInt());
		} else if (xmlParser.matchesTag(state, (short) 265)) {
			long nextLong = xmlParser.nextLong();
			// The record's flags: the mask that hasFlag and the staff checks read. revisionChanged
			// is recomputed only when the flags differ, so unchanged flags keep the previous mark.
			if (target.mask != nextLong) {
				target.mask = nextLong;
				boolean isLoggedPlayer = false;
				// revisionChanged becomes true only for the logged player's own object; any other
				// record gets false.
				if (target == UiFactory.getCanvas().loggedPlayer) {
					isLoggedPlayer = true;
				}
				target.revisionChanged = isLoggedPlayer;
			}
		} else if (xmlParser.matchesTag(state, (short) 7)) {
			target.iconId = (short) xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 274)) {
			target.frameId = (short) xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 238)) {
			readSettings(xmlParser, target);
		} else if (xmlParser.matchesTag(state, (short) 384)) {
			xmlParser.next();
			target.notes = xmlParser.getText();
		} else if (xmlParser.matchesTag(state, (short) 100)) {
			target.wins = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 81)) {
			target.losses = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 157)) {
			target.draws = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 266)) {
			target.abandoned = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 268)) {
			target.timeouts = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 267)) {
			target.resigned = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 159)) {
			target.coins = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 151)) {
			target.gems = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 156)) {
			target.clanName = xmlParser.nextText();
		} else if (xmlParser.matchesTag(state, (short) 378)) {
			// createdAt and joinDate end up holding the same millisecond value.
			target.createdAt = new Date(xmlParser.nextLong());
			target.joinDate = target.createdAt.getTime();
		} else if (xmlParser.matchesTag(state, (short) 386) && target instanceof DailyChallengeState) {
			((DailyChallengeState) target).lastLogin = xmlParser.nextLong();
		} else if (xmlParser.matchesTag(state, (short) 419) && target instanceof DailyChallengeState) {
			((DailyChallengeState) target).freeUndoCount = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 425) && target instanceof DailyChallengeState) {
			((DailyChallengeState) target).unreadCount = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 189)) {
			target.experience = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 339)) {
			target.rank = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 243)) {
			target.tournamentWins = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 89)) {
			target.level = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 227)) {
			target.maxGames = xmlParser.nextInt();
			// maxPlayableGames starts equal to maxGames.
			target.maxPlayableGames = target.maxGames;
		} else if (xmlParser.matchesTag(state, (short) 225)) {
			target.maxArchivedGames = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 226)) {
			target.maxFinishedGames = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 244)) {
			target.archivedGameCount = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 228)) {
			target.activeGames = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 249)) {
			target.achievementCount = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 250)) {
			target.achievementTotal = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 80)) {
			target.reputation = xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 47)) {
			// Here the race comes from attribute 3 of tag 47, not from the element's text.
			target.race = UnitRace.fromCode(xmlParser.getIntAttr((short) 3));
		} else if (xmlParser.matchesTag(state, (short) 229)) {
			target.description = xmlParser.nextText();
		} else if (xmlParser.matchesTag(state, (short) 294)) {
			target.clanTag = xmlParser.nextText();
		} else if (xmlParser.matchesTag(state, (short) 296)) {
			target.clanRole = (byte) xmlParser.nextInt();
		} else if (xmlParser.matchesTag(state, (short) 251)) {
			target.teams = PlayerSaveParser.readPlayers(xmlParser);
		} else if (xmlParser.matchesTag(state, (short) 239)) {
			target.tournaments = readObjectives(xmlParser, target);
		} else if (xmlParser.matchesTag(state, (short) 346)) {
			// teamIds is replaced rather than merged: it is cleared first, then filled from
			// KeySet.parseIds, so a tag with no text leaves it empty.
			target.teamIds.clear();
			String teamIdsText = xmlParser.nextText();
			if (teamIdsText != null) {
				for (int teamId : KeySet.parseIds(teamIdsText)) {
					target.teamIds.add(teamId);
				}
			}
		} else if (xmlParser.matchesTag(state, (short) 142)) {
			// Both unit blocks are parsed whatever the target is, but only a DailyChallengeState
			// keeps them, and only the owned units get readHeader.
			MapInfo[] maps = readEvents(xmlParser);
			if (target instanceof DailyChallengeState) {
				((DailyChallengeState) target).ownedUnits = maps;
				applyToAll(maps, target);
			}
		} else if (xmlParser.matchesTag(state, (short) 257)) {
			MapInfo[] maps = readEvents(xmlParser);
			if (target instanceof DailyChallengeState) {
				((DailyChallengeState) target).presetUnits = maps;
			}
		} else if (xmlParser.matchesTag(state, (short) 316)) {
			// With any other kind of target the list is null, so the games are read and thrown
			// away.
			readGames(xmlParser, target instanceof DailyChallengeState ? ((DailyChallengeState) target).emptyList : null);
		} else if (xmlParser.matchesTag(state, (short) 317)) {
			readMoves(xmlParser, target);
		} else if (xmlParser.matchesTag(state, (short) 17)) {
			// Team results come from attributes 86, 94 and 138 on tag 17, as in the game-list
			// reply.
			target.teamWins = xmlParser.getIntAttr((short) 86);
			target.teamDraws = xmlParser.getIntAttr((short) 94);
			target.teamLosses = xmlParser.getIntAttr((short) 138);
		} else if (xmlParser.matchesTag(state, (short) 360)) {
			target.premium = xmlParser.nextBoolean();
		} else if (xmlParser.matchesTag(state, (short) 423)) {
			target.locale = xmlParser.nextText();
		} else if (xmlParser.matchesTag(state, (short) 424)) {
			target.palettes = xmlParser.nextLong();
		} else if (xmlParser.isCurrentTag((short) 415)) {
			String statsText = xmlParser.readText();
			try {
				// Only JsonException is caught; a parse failure is printed and the field still
				// counts as handled.
				JsonObject json = (JsonObject) new JsonParser().parseText(statsText);
				if (json != null) {
					// Only scalar values are copied into the logged player's stats
					Iterator it = json.keySet().iterator();
					while (it.hasNext()) {
						String key = (String) it.next();
						Object value = json.get(key);
						if (!(value instanceof JsonObject) && !(value instanceof JsonArray)) {
							// Values go into the logged player's stats whatever target is being
							// read.
							UiFactory.getCanvas().loggedPlayer.loadStats().put(key, value);
						}
					}
				}
			} catch (JsonException e) {
				e.printStackTrace();
			}
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Fills the DailyChallengeState's pendingList from the block, or reads and drops it for any
	 * other target. For the logged player's own profile, each pending game gets a ready GamePlayer
	 * in slot 0 that points at this profile.
	 */
	private static void readMoves(MarkupReader xmlParser, CommandType cmd) {
		List<Game> pendingList = null;
		if (cmd instanceof DailyChallengeState) {
			DailyChallengeState player = (DailyChallengeState) cmd;
			pendingList = player.pendingList;
		}
		readItems(xmlParser, pendingList);
		if (pendingList != null && cmd.id == UiFactory.getCanvas().loggedPlayer.id) {
			for (Game game : pendingList) {
				GamePlayer gamePlayer = new GamePlayer(game, 0);
				gamePlayer.player = cmd;
				gamePlayer.ready = true;
				game.players[0] = gamePlayer;
			}
		}
	}

	/**
	 * Reads each tag 175 game through GameListResponse.readGame until the element current on entry
	 * closes; a null list discards them.
	 */
	private static void readItems(MarkupReader xmlParser, List<Game> list) {
		short closeTagId;

		closeTagId = xmlParser.getTagId();

		while (!xmlParser.isDocEnd()) {
			xmlParser.nextEvent();
			if (xmlParser.isCurrentTag((short) 175)) {
				Game game = GameListResponse.readGame(xmlParser, (short) 175);
				if (list != null) {
					list.add(game);
				}
			} else if (xmlParser.isCloseTag(closeTagId)) {
				break;
			}
		}
	}

	private static void readSettings(MarkupReader xmlParser, CommandType target) {
		String motto = xmlParser.getStringAttr((short) 113);
		// A missing attribute 113 keeps the current logo.
		if (motto == null) {
			motto = target.logo;
		}
		target.logo = motto;
		// Here visibility is read without the NO_ONE fallback that readGames uses.
		target.visibility = Visibility.fromIndex(xmlParser.getIntAttr((short) 93));
		// The color index falls back to 1 when attribute 233 is missing.
		target.colorIndex = (short) xmlParser.getIntAttrOr((short) 233, 1);
		target.countryId = (short) xmlParser.getIntAttr((short) 230);
		target.badgeId = (short) xmlParser.getIntAttr((short) 273);
		target.emblemId = (short) xmlParser.getIntAttr((short) 272);
		target.setPresetA(xmlParser.getIntAttr((short) 275));
		target.setPresetB(xmlParser.getIntAttr((short) 276));
		target.value1 = xmlParser.getIntAttr((short) 292);
		target.value2 = xmlParser.getIntAttr((short) 277);
		target.value3 = xmlParser.getIntAttr((short) 278);
		target.value4 = xmlParser.getIntAttr((short) 365);
		target.settingIndex = xmlParser.getIntAttr((short) 366);
		// A negative index leaves the canvas settings untouched; 0 and above are passed on as a
		// byte.
		if (target.settingIndex >= 0) {
			UiFactory.getCanvas().settings.setValue((byte) target.settingIndex);
		}
		target.value6 = xmlParser.getIntAttr((short) 326);
		target.value5 = xmlParser.getIntAttr((short) 324);
		target.longValue = xmlParser.getLongAttr((short) 337);
		if (target instanceof DailyChallengeState) {
			// 337 is the end of the player's premium (isSubscribed, the profile's time left); 0 for none.
			((DailyChallengeState) target).expiryDate = target.longValue > 0 ? new Date(target.longValue) : null;
		}
		target.value7 = xmlParser.getIntAttr((short) 327);
		int onlineCount = xmlParser.getIntAttr((short) 331);
		// The shared online count is updated only for positive values, so 0 keeps the last known
		// count.
		if (onlineCount > 0) {
			CalneNixCanvas.onlinePlayerCount = onlineCount;
		}
	}

	/**
	 * One Tournament per element 240 until the starting element closes. isChampionship depends only on
	 * whether attribute 243 is present.
	 */
	public static Tournament[] readObjectives(MarkupReader xmlParser, CommandType command) {
		ArrayList<Tournament> tournaments = new ArrayList<Tournament>();
		short tagId = xmlParser.getTagId();
		while (!xmlParser.isDocEnd()) {
			int event = xmlParser.nextEvent();
			if (xmlParser.matchesTag(event, (short) 240)) {
				Tournament tournament = new Tournament(command);
				tournament.name = xmlParser.getStringAttr((short) 20);
				tournament.tournamentId = xmlParser.getIntAttr((short) 3);
				tournament.date = xmlParser.getLongAttr((short) 2);
				tournament.points = xmlParser.getIntAttr((short) 143);
				tournament.position = xmlParser.getIntAttr((short) 241);
				tournament.isChampionship = xmlParser.hasAttr((short) 243);
				tournament.teamSize = xmlParser.getIntAttr((short) 259);
				tournaments.add(tournament);
			} else if (xmlParser.isTagEnd(event, tagId)) {
				break;
			}
		}
		return Tournament.toArray(tournaments);
	}

	/**
	 * Splits a comma-separated list into statValues, one slot per StatType, and a null string
	 * leaves statValues as they were. Items past the StatType count are ignored, and an item that
	 * Long.parseLong rejects leaves its slot at 0. Example: with three stat types, "5,x,7,9" gives
	 * 5, 0, 7.
	 */
	private static void parseTimes(CommandType command, String timesString) {
		if (timesString == null) {
			return;
		}
		command.statValues = new long[StatType.values().length];
		String[] split = timesString.split(",");
		for (int i = 0; i < Math.min(command.statValues.length, split.length); i += 1) {
			try {
				command.statValues[i] = Long.parseLong(split[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode body = addRootNode(request);
        // A positive id takes precedence; with an id of 0 or less the name is sent instead, and
        // with no name neither is sent.
        int id = playerId;
        if (id > 0) {
            addIntChild(body, (short) 5, id);
        } else {
            String name = playerName;
            if (name != null) {
                addStringChild(body, (short) 82, name);
            }
        }
        // Tag 17 is added only when the profile is not the logged player's.
        if (isForeign) {
            addBooleanChild(body, (short) 17, true);
        }
        return request;
    }

    @Override
	public boolean hasPayload() {
		xmlParser.setData(responseBody);
		if (!xmlParser.skipToTagAt((short) 6, 2)) {
			return false;
		}
		// When the logged player is the one requested, that object is updated in place, so its
		// fields change as the reply is read; any other id gets a new object.
		DailyChallengeState profile = canvas.loggedPlayer;
		if (profile.id != playerId) {
			profile = new DailyChallengeState();
		}
		player = profile;

		// Attribute 343 is read from the tag 6 element before readGameData moves past it.
		parseTimes(profile, xmlParser.getStringAttr((short) 343));
		// The id is set to playerId here, but a tag 3 in the body can still overwrite it through
		// readField.
		profile.id = playerId;
		// Fresh lists are set before parsing, so readGames and readMoves fill new lists rather
		// than ones that other code may still hold.
		profile.emptyList = new ArrayList<>();
		player.pendingList = new ArrayList<>();
		if (!readGameData(xmlParser, player)) {
			return false;
		} else {
			return true;
		}
	}
}
