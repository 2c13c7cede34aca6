/*
 * Holds one tournament's settings, state, rounds and winners, and converts it to and from
 * JsonObject maps whose keys are fixed by fromMap and toMap. fromMap fills the fields one key at a
 * time, then adds rounds only for STARTED or ENDED tournaments and winners only for ENDED ones,
 * delegating nested objects to userFromMap and roundFromMap. toMap writes the same keys back with
 * the same state checks, through userToMap and roundToMap. Tournament enums travel as ordinals, so
 * the constant order in TournamentType, DrawOrder and TournamentState is part of that format. The
 * other methods are accessors and derived queries such as the fee tag, the relevant date and the
 * access checks.
 */
package calnenix.scene.tournament;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.battle.CommandType;
import app.battle.PlayerUtils;
import app.battle.Team;
import app.battle.UnitRace;
import app.config.GameConfig;
import app.diagnostics.TypedMapReader;
import app.json.JsonParser;
import app.ui3.Country;
import app.util2.DateUtil;
import json.JsonArray;
import json.JsonObject;
import text.StringUtils;

public class Tournament implements TournamentEntry {
	public String name;
	public TournamentState state = TournamentState.UNDER_PLANNING;
	public TournamentType type = TournamentType.OLYMPIC;
	public DrawOrder drawOrder = DrawOrder.BY_SCORE_DESC;
	public Date registrationStartDate;
	public Date startDate;
	public boolean mirrored;
	public boolean rated;
	public boolean official;
	public boolean joined;
	public boolean fow;
	public boolean championship;
	public boolean privacy;
	public String maps;
	public int maxParticipant;
	/**
	 * Transient, so Java serialization skips it; toMap writes the count passed in as its argument
	 * rather than this field.
	 */
	public transient int registeredParticipant;
	public int participantNumber;
	public int playerPerParticipant;
	public int turnTimeInMin;
	public int firstTurnTimeInMin;
	public int daysPerRound;
	public CommandType organizer;
	public CommandType observer;
	public int minRank;
	public int maxRank;
	/**
	 * Starts at 1; fromMap raises it to the last round that is PLAYING or CLOSED, and
	 * getRelevantDate looks that number up with getRound.
	 */
	public int currentRound = 1;
	public int roundCount;
	public int forumPage;
	public int races;
	public String imageUrl;
	public String prizeUrl;
	public String story;
	/**
	 * fromMap appends rounds in array order and numbers them 1..n with setRound, and getRound
	 * searches by that number rather than by list position.
	 */
	public ArrayList<TournamentRound> rounds = new ArrayList<TournamentRound>();
	public ArrayList<CommandType> winners = new ArrayList<CommandType>(4);
	public String normalizedName;
	public int tournamentId;

	public static String getTournamentUrl(String nameParameter) {
		// The name is normalized first, so "Spring Cup" produces the query "?tournament=springcup"
		// after the configured base URL.
		return GameConfig.getTournamentUrl() + "?tournament=" + normalizeName(nameParameter);
	}

	/**
	 * Only the space character is removed, not tabs or other whitespace; a null name throws
	 * NullPointerException at toLowerCase.
	 */
	public static String normalizeName(String name) {
		String lowerCase = name.toLowerCase();
		return StringUtils.replaceAll(lowerCase, " ", "");
	}

	public static Date parseDate(String dateParameter) {
		return DateUtil.parseDate(dateParameter);
	}

	/**
	 * Any unexpected value from TypedMapReader propagates as the declared Exception; nothing is
	 * caught here.
	 */
	public static Tournament fromMap(JsonObject map) throws Exception {
		Tournament tournament = new Tournament();
		tournament.tournamentId = TypedMapReader.getInt(map, "id");
		tournament.name = TypedMapReader.getString(map, "name");
		// Enums are restored by ordinal, so a number outside the constant range throws
		// ArrayIndexOutOfBoundsException.
		tournament.state = TournamentState.values()[TypedMapReader.getInt(map, "state")];
		tournament.type = TournamentType.values()[TypedMapReader.getInt(map, "type")];
		tournament.drawOrder = DrawOrder.values()[TypedMapReader.getInt(map, "draw_order")];
		tournament.mirrored = TypedMapReader.getBoolean(map, "mirrored");
		tournament.rated = TypedMapReader.getBoolean(map, "rated");
		tournament.privacy = TypedMapReader.getBoolean(map, "privacy");
		tournament.official = TypedMapReader.getBoolean(map, "official");
		tournament.normalizedName = TypedMapReader.getString(map, "normalized_name");
		tournament.organizer = userFromMap(TypedMapReader.getMap(map, "organizer"));
		tournament.observer = userFromMap(TypedMapReader.getMap(map, "observer"));
		tournament.startDate = parseDate(TypedMapReader.getString(map, "start_date"));
		tournament.registrationStartDate = parseDate(TypedMapReader.getString(map, "registration_start_date"));
		tournament.maxParticipant = TypedMapReader.getInt(map, "max_participant");
		tournament.registeredParticipant = TypedMapReader.getInt(map, "registered_participant");
		tournament.participantNumber = TypedMapReader.getInt(map, "participant_number");
		tournament.playerPerParticipant = TypedMapReader.getInt(map, "player_per_participant");
		tournament.turnTimeInMin = TypedMapReader.getInt(map, "turn_time");
		tournament.firstTurnTimeInMin = TypedMapReader.getInt(map, "first_turn_time");
		tournament.daysPerRound = TypedMapReader.getInt(map, "days_per_round");
		tournament.minRank = TypedMapReader.getInt(map, "min_rank");
		tournament.maxRank = TypedMapReader.getInt(map, "max_rank");
		tournament.races = TypedMapReader.getInt(map, "races");
		tournament.forumPage = TypedMapReader.getInt(map, "forum_page");
		tournament.imageUrl = TypedMapReader.getString(map, "image_url");
		tournament.prizeUrl = TypedMapReader.getString(map, "prize_url");
		tournament.fow = TypedMapReader.getBoolean(map, "fow");
		tournament.story = TypedMapReader.getString(map, "story");
		tournament.maps = TypedMapReader.getString(map, "maps");
		tournament.championship = TypedMapReader.getBoolean(map, "championship");
		// Rounds and winners are present in the map only for these states, matching what toMap
		// writes.
		TournamentState state = tournament.getState();
		if (state == TournamentState.STARTED || state == TournamentState.ENDED) {
			JsonArray rounds = TypedMapReader.getList(map, "rounds");
			// Round numbers are 1-based while the array is 0-based. With states CLOSED, PLAYING
			// and then any other state, currentRound ends at 2; if no round matches it stays 1.
			for (int i = 1; i <= rounds.size(); i++) {
				JsonObject roundMap = TypedMapReader.getMapAt(rounds, i - 1);
				TournamentRound round = roundFromMap(roundMap);
				round.setTournament(tournament);
				round.setRound(i);
				tournament.rounds.add(round);
				TournamentRound.RoundState roundState = round.state;
				if (roundState == TournamentRound.RoundState.PLAYING || roundState == TournamentRound.RoundState.CLOSED) {
					tournament.currentRound = i;
				}
			}
		}
		if (state == TournamentState.ENDED) {
			JsonArray winners = TypedMapReader.getList(map, "winners");
			for (int i = 0; i < winners.size(); i++) {
				JsonObject winnerMap = TypedMapReader.getMapAt(winners, i);
				CommandType winner = userFromMap(winnerMap);
				// isTeam reads playerPerParticipant, which was filled above, so the winners must
				// be read after that key.
				winner.team = tournament.isTeam();
				winner.position = TypedMapReader.getInt(winnerMap, "pos");
				tournament.winners.add(winner);
			}
		}
		return tournament;
	}

	/**
	 * A null map gives a null user, which lets a missing organizer or observer stay null. A
	 * missing country is replaced by the fixed code "UW" and kept in description.
	 */
	public static CommandType userFromMap(JsonObject map) throws Exception {
		CommandType user = null;
		if (map != null) {
			user = new CommandType();
			user.id = TypedMapReader.getInt(map, "id");
			user.name = TypedMapReader.getString(map, "name");
			String country = TypedMapReader.getString(map, "country");
			if (country == null) {
				country = "UW";
			}
			user.description = country;
		}
		return user;
	}

	private static TournamentRound roundFromMap(JsonObject roundMap) throws Exception {
		TournamentRound round = new TournamentRound();
		// Round states are stored by name, not ordinal; an unknown name throws
		// IllegalArgumentException from valueOf.
		round.state = TournamentRound.RoundState.valueOf(TypedMapReader.getString(roundMap, "state"));
		round.participants = TypedMapReader.getInt(roundMap, "participants");
		round.promoted = TypedMapReader.getInt(roundMap, "promoted_participants");
		// The JSON keys groupCount1/2 map to colsA/colsB and groupSize1/2 map to rowsA/rowsB.
		round.colsA = TypedMapReader.getInt(roundMap, "groupCount1");
		round.colsB = TypedMapReader.getInt(roundMap, "groupCount2");
		round.rowsA = TypedMapReader.getInt(roundMap, "groupSize1");
		round.rowsB = TypedMapReader.getInt(roundMap, "groupSize2");
		round.mapId = TypedMapReader.getInt(roundMap, "map");
		round.label = TypedMapReader.getString(roundMap, "map_name");
		round.endDate = parseDate(TypedMapReader.getString(roundMap, "end_date"));
		return round;
	}

	/**
	 * A null gameMap yields null. For a map with p3name but no p4name, size is 3, and keys p1..p3
	 * for name and race are read.
	 */
	public static Team gameFromMap(CommandType commandType, JsonObject gameMap) throws Exception {
		Team game = null;
		if (gameMap != null) {
			game = new Team();
			game.player.setUser(commandType);
			// The number of players follows from the highest "pN" entry present.
			int size = 2;
			if (gameMap.containsKey("p4name")) {
				size = 4;
			} else if (gameMap.containsKey("p3name")) {
				size = 3;
			}
			game.setSize(size);
			for (int i = 1; i <= size; i++) {
				CommandType u = new CommandType();
				u.name = TypedMapReader.getString(gameMap, "p" + i + "name");
				Team.Member pp = game.members[i - 1];
				// Race is decoded by ordinal, so a value outside UnitRace's range throws
				// ArrayIndexOutOfBoundsException.
				pp.race = UnitRace.values()[TypedMapReader.getInt(gameMap, "p" + i + "race")];
				pp.player = u;
				pp.seat = Team.Seat.CONFIRMED;
			}
		}
		return game;
	}

	private JsonObject roundToMap(TournamentRound round) {
		JsonObject map = new JsonObject();
		// State is written by name so that roundFromMap can restore it with valueOf.
		map.put("state", round.getState().toString());
		map.put("participants", round.getIndex());
		map.put("playing_participants", round.getPlayingCount());
		map.put("promoted_participants", round.getPromoted());
		map.put("groupCount1", round.getColsA());
		map.put("groupCount2", round.getColsB());
		map.put("groupSize1", round.getRowsA());
		map.put("groupSize2", round.getRowsB());
		map.put("end_date", formatDate(round.endDate));
		map.put("map", round.getSize());
		map.put("map_name", round.getLabel());
		return map;
	}

	/**
	 * A new formatter is built per call, so no SimpleDateFormat instance is shared between
	 * callers. Only the day is kept, in the default time zone, and the time of day is dropped.
	 */
	private String formatDate(Date d) {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
		return dt.format(d.getTime());
	}

	/**
	 * Returns null for a null user. The country key is left out when description is null, and
	 * userFromMap then restores "UW".
	 */
	private JsonObject userToMap(CommandType user) {
		JsonObject map = null;
		if (user != null) {
			map = new JsonObject();
			map.put("id", user.id);
			map.put("name", user.name);
			if (user.description != null) {
				map.put("country", user.description);
			}
		}
		return map;
	}

	public ArrayList<TournamentRound> getRounds() {
		return this.rounds;
	}

	public TournamentState getState() {
		return this.state;
	}

	public String getStory() {
		return this.story;
	}

	public int getPlayerPerParticipantCount() {
		return this.playerPerParticipant;
	}

	// Reads the fee from a "#FEE <amount> <gameMode>" tag in the story.
	public int getFee(String gameMode) {
		int fee = 0;
		// The contains check skips compiling a pattern for stories without any fee tag.
		if (getStory() != null && getStory().contains("#FEE")) {
			// gameMode is placed into the regex as written, so metacharacters in it act as pattern
			// syntax. For a story containing "#FEE 50 ranked", getFee("ranked") returns 50. Only
			// the first match is used, and a zero amount leaves the fee at 0.
			Pattern p = Pattern.compile("#FEE (\\d+) " + gameMode);
			Matcher matcher = p.matcher(getStory());
			if (matcher.find()) {
				// Digits beyond int range make parseInt throw NumberFormatException.
				int temp = Integer.parseInt(matcher.group(1));
				if (temp > 0) {
					fee = temp;
				}
			}
		}
		return fee;
	}

	public int getTurnTime() {
		return this.turnTimeInMin;
	}

	public TournamentType getType() {
		return this.type;
	}

	public String getUrl() {
		return getTournamentUrl(this.normalizedName);
	}

	public boolean hasStarted() {
		return getState() == TournamentState.STARTED || getState() == TournamentState.ENDED;
	}

	public boolean isChampionship() {
		return this.championship;
	}

	public boolean isFow() {
		return this.fow;
	}

	public boolean isMirrored() {
		return this.mirrored;
	}

	public boolean isOfficial() {
		return this.official;
	}

	public boolean isNotEnded() {
		return this.state != TournamentState.ENDED;
	}

	public boolean isPrivacy() {
		return this.privacy;
	}

	public boolean isRated() {
		return this.rated;
	}

	/**
	 * Reads the roundCount field, which is separate from getRoundCount's list size; fromMap does
	 * not set it.
	 */
	public boolean hasRounds() {
		return this.roundCount > 0;
	}

	/**
	 * Two or more players per participant makes this a team tournament, and fromMap copies that
	 * flag onto each winner.
	 */
	public boolean isTeam() {
		return getPlayerPerParticipant() > 1;
	}

	public void setDaysPerRound(int daysPerRound) {
		this.daysPerRound = daysPerRound;
	}

	/**
	 * Depends only on the user's flags, not on this tournament; any one of the three flags is
	 * enough.
	 */
	public boolean isVisibleTo(CommandType user) {
		return user.hasFlag(2) || user.hasFlag(17592186044416L) || user.hasFlag(65536);
	}

	/**
	 * Visibility is required first. Past that, either of the first two flags grants access, and
	 * otherwise the user's key must equal the observer's or organizer's key. A user holding only
	 * flag 65536 is visible but can manage only as observer or organizer.
	 */
	public boolean canManage(CommandType user) {
		return isVisibleTo(user) && (user.hasFlag(2) || user.hasFlag(17592186044416L)
				|| (getObserver() != null && user.getKey().equals(getObserver().getKey()))
				|| (getOrganizer() != null && user.getKey().equals(getOrganizer().getKey())));
	}

	public void setDrawOrder(DrawOrder drawOrder) {
		this.drawOrder = drawOrder;
	}

	public void setType(TournamentType type) {
		this.type = type;
	}

	public void setFirstTurnTime(int firstTurnTimeInMin) {
		this.firstTurnTimeInMin = firstTurnTimeInMin;
	}

	public int getDaysPerRound() {
		return this.daysPerRound;
	}

	public void setForumPage(int forumPage) {
		this.forumPage = forumPage;
	}

	public DrawOrder getDrawOrder() {
		return this.drawOrder;
	}

	public void setMaps(String maps) {
		this.maps = maps;
	}

	public int getFirstTurnTime() {
		return this.firstTurnTimeInMin;
	}

	public void setMaxParticipant(int maxParticipant) {
		this.maxParticipant = maxParticipant;
	}

	public int getForumPage() {
		return this.forumPage;
	}

	public void setMaxRank(int maxRank) {
		this.maxRank = maxRank;
	}

	public Integer getTournamentId() {
		return this.tournamentId;
	}

	public void setMinRank(int minRank) {
		this.minRank = minRank;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setTurnTime(int turnTimeInMin) {
		this.turnTimeInMin = turnTimeInMin;
	}

	/**
	 * Written and read as ordinals by toMap and fromMap, so reordering constants changes the
	 * meaning of stored data.
	 */
	public enum TournamentType {
		OLYMPIC, ROUND_ROBIN
	}

	public enum DrawOrder {
		BY_SCORE_DESC, AT_RANDOM

	}

	/**
	 * Also serialized by ordinal; adding or moving a constant shifts every later value.
	 */
	public enum TournamentState {
		UNDER_PLANNING(254, false)
		, ANNOUNCED(996, true)
		, OPEN_FOR_REGISTRATION(997, true)
		, CLOSED_FOR_REGISTRATION(998, true)
		, STARTED(999, true)
		, CANCELLED(-1, false)
		, ENDED(1000, true);
		/** The text id of the state's name; -1 for none. */
		public final int textId;
		/**
		 * UNDER_PLANNING and CANCELLED are the two states set to false.
		 */
		public final boolean visibleInList;

		private TournamentState(int textId, boolean visibleInList) {
			this.textId = textId;
			this.visibleInList = visibleInList;
		}

	}

	/**
	 * When rounds exist, one id per round comes from getSize, the same value roundToMap writes
	 * under "map". Otherwise maps is parsed as a JSON array of numbers, so "[3,7]" gives 3 and 7.
	 * A null or empty string gives an empty list, and non-array or non-numeric content throws
	 * ClassCastException.
	 */
	public ArrayList<Integer> getParticipantIds() throws Exception {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (getRoundCount() > 0) {
			for (TournamentRound round : getRounds()) {
				ids.add(round.getSize());
			}
		} else {
			String mapsJson = getMaps();
			if (mapsJson != null && mapsJson.length() > 0) {
				JsonParser parser = new JsonParser();
				JsonArray array = (JsonArray) parser.parseText(mapsJson);
				for (Object id : array) {
					ids.add(((Number) id).intValue());
				}
			}
		}
		return ids;
	}

	public String getMaps() {
		return this.maps;
	}

	/**
	 * Writes 0 registered participants and this tournament's own winners.
	 */
	public JsonObject toMapDefault() {
		return toMap(0, this.winners);
	}

	public int getMaxParticipant() {
		return this.maxParticipant;
	}

	/**
	 * Rounds are written only for started or ended tournaments, looked up by number from 1 to
	 * getRoundCount, and the given winners only for ended ones.
	 */
	public JsonObject toMap(int registeredParticipant, List<CommandType> list) {
		JsonObject map = new JsonObject();
		map.put("id", getTournamentId());
		map.put("name", getName());
		map.put("state", getState().ordinal());
		map.put("type", getType().ordinal());
		map.put("mirrored", isMirrored());
		map.put("rated", isRated());
		map.put("privacy", isPrivacy());
		map.put("official", isOfficial());
		map.put("normalized_name", getNormalizedName());
		map.put("organizer", userToMap(getOrganizer()));
		map.put("observer", userToMap(getObserver()));
		map.put("draw_order", getDrawOrder().ordinal());
		map.put("start_date", formatDate(this.startDate));
		map.put("registration_start_date", formatDate(this.registrationStartDate));
		map.put("max_participant", getMaxParticipant());
		// Taken from the argument, not the transient field.
		map.put("registered_participant", registeredParticipant);
		map.put("participant_number", getParticipantNumber());
		map.put("player_per_participant", getPlayerPerParticipant());
		map.put("turn_time", getTurnTime());
		map.put("first_turn_time", getFirstTurnTime());
		map.put("days_per_round", getDaysPerRound());
		map.put("min_rank", getMinRank());
		map.put("max_rank", getMaxRank());
		map.put("races", getRaces());
		map.put("forum_page", getForumPage());
		map.put("image_url", getImageUrl());
		map.put("prize_url", getPrizeUrl());
		map.put("fow", isFow());
		map.put("story", getStory());
		map.put("maps", getMaps());
		map.put("championship", isChampionship());
		if (getState() == TournamentState.STARTED || getState() == TournamentState.ENDED) {
			JsonArray rounds = new JsonArray();
			// Relies on every round from 1 to getRoundCount carrying its number, as fromMap sets
			// with setRound.
			for (int i = 1; i <= getRoundCount(); i++) {
				TournamentRound round = getRound(i);
				JsonObject roundMap = roundToMap(round);
				rounds.add(roundMap);
			}
			map.put("rounds", rounds);
		}
		if (getState() == TournamentState.ENDED) {
			JsonArray winners = new JsonArray();
			for (CommandType winner : list) {
				JsonObject winnerMap = userToMap(winner);
				// fromMap reads "pos" back into position for each winner.
				winnerMap.put("pos", winner.position);
				winners.add(winnerMap);
			}
			map.put("winners", winners);
		}
		return map;
	}

	public int getMaxRank() {
		return this.maxRank;
	}

	public int getMinRank() {
		return this.minRank;
	}

	public String getName() {
		return this.name;
	}

	public String getNormalizedName() {
		return this.normalizedName;
	}

	public CommandType getObserver() {
		return this.observer;
	}

	/**
	 * ANNOUNCED gives the registration start, STARTED gives the end of the current round, and
	 * ENDED gives the last round's end, or startDate when there are no rounds. Every other state
	 * gives startDate.
	 */
	public Date getRelevantDate() {
		Date date;
		switch (this.state) {
		case ANNOUNCED:
			date = this.registrationStartDate;
			break;
		case STARTED:
			date = getRound(this.currentRound).endDate;
			break;
		case ENDED:
			ArrayList<TournamentRound> rounds = getRounds();
			if (rounds.size() > 0) {
				TournamentRound round = rounds.get(rounds.size() - 1);
				date = round.endDate;
			} else {
				date = this.startDate;
			}
			break;
		default:
			date = this.startDate;
			break;
		}
		return date;
	}

	public CommandType getOrganizer() {
		return this.organizer;
	}

	/**
	 * Rounds, winners, story and people are left out, so the output stays one line.
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("Tournament");
		sb.append("{id=").append(this.tournamentId);
		sb.append(", normalizedName='").append(this.normalizedName).append('\'');
		sb.append(", state=").append(getState());
		sb.append(", type=").append(getType());
		sb.append(", drawOrder=").append(getDrawOrder());
		sb.append(", registrationStartDate=").append(this.registrationStartDate);
		sb.append(", startDate=").append(this.startDate);
		sb.append(", mirrored=").append(this.mirrored);
		sb.append(", official=").append(this.official);
		sb.append(", fow=").append(this.fow);
		sb.append(", championship=").append(this.championship);
		sb.append(", maps=").append(this.maps);
		sb.append(", maxParticipant=").append(this.maxParticipant);
		sb.append(", participantNumber=").append(this.participantNumber);
		sb.append(", playerPerParticipant=").append(this.playerPerParticipant);
		sb.append(", turnTimeInMin=").append(this.turnTimeInMin);
		sb.append(", firstTurnTimeInMin=").append(this.firstTurnTimeInMin);
		sb.append(", daysPerRound=").append(this.daysPerRound);
		sb.append('}');
		return sb.toString();
	}

	public int getParticipantNumber() {
		return this.participantNumber;
	}

	public int getPlayerPerParticipant() {
		return this.playerPerParticipant;
	}

	public String getPrizeUrl() {
		return this.prizeUrl;
	}

	public int getRaces() {
		return this.races;
	}

	/**
	 * This is a linear scan by round number. With duplicate numbers the last match wins, and no
	 * match returns null.
	 */
	public TournamentRound getRound(int index) {
		TournamentRound tournamentRound = null;
		for (TournamentRound round : getRounds()) {
			if (round.getRound() == index) {
				tournamentRound = round;
			}
		}
		return tournamentRound;
	}

	/**
	 * Returns 0 if the list was set to null.
	 */
	public int getRoundCount() {
		ArrayList<TournamentRound> rounds = this.rounds;
		return rounds == null ? 0 : rounds.size();
	}
}
