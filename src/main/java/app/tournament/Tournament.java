/*
 * Holds a tournament entry with its date, name, finishing position, points and championship flag,
 * plus static helpers to filter, group by year, sort and turn entries into display text. Symbols
 * come from three position tables, chosen by the championship flag first and then by team size.
 * getLabel falls back to a localized text plus the number when no symbol exists, and getCleanName
 * rewrites the name for display. TournamentItem reads both getCleanName and getLabel when it
 * builds its menu row.
 */
package app.tournament;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.battle.CommandType;
import app.battle.UnitRace;
import app.chat2.ChatText;
import app.ui3.UiFactory;

import calnenix.CalneNixCanvas;

public class Tournament extends TournamentSummary {

	/**
	 * Shared zero-length array that toArray returns for an empty list, so callers never get null.
	 */
	public static final Tournament[] EMPTY = new Tournament[0];

	private static final int[] MESSAGE_IDS = new int[] { 876, 877, 878, 879 };

	/**
	 * Sorts newest first by negating the ascending comparison: for dates 100 and 200, compare(100,
	 * 200) returns 1, so 200 sorts ahead of 100.
	 */
	public static final Comparator<Tournament> BY_DATE = new Comparator<Tournament>() {

		@Override
		public int compare(Tournament o1, Tournament o2) {
			long date1 = o1.date;
			long date2 = o2.date;
			return -(date1 < date2 ? -1 : date1 == date2 ? 0 : 1);
		}

	};

	/**
	 * Sorts by ascending position, so position 1 comes before position 4.
	 */
	public static final Comparator<Tournament> BY_POSITION = new Comparator<Tournament>() {

		@Override
		public int compare(Tournament o1, Tournament o2) {
			int position1 = o1.position;
			int position2 = o2.position;
			return position1 < position2 ? -1 : position1 == position2 ? 0 : 1;
		}

	};

	/**
	 * Flag 2 is Pattern.CASE_INSENSITIVE, so these patterns also match words such as CHAMPIONSHIP
	 * or Titans.
	 */
	private static final Pattern CHAMPIONSHIP_PATTERN = Pattern.compile("Championship", 2);
	private static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");
	private static final Pattern SAPIENS_PATTERN = Pattern.compile("sapiens", 2);
	private static final Pattern TITANS_PATTERN = Pattern.compile("titans", 2);
	private static final Pattern KHRALEANS_PATTERN = Pattern.compile("khraleans", 2);

	// FIELDS

	public long date;

	public String name;

	public int position;

	public int points;

	public boolean isChampionship;

	public final CommandType game;

	public Tournament(CommandType game) {
		this.game = game;
	}

	/**
	 * Keeps only the entries whose championship and team flags both equal the requested values.
	 * They go into a new list in input order, and the input is left unchanged.
	 */
	public static List<Tournament> filterTournaments(boolean keepChampionships, boolean keepTeams, List<Tournament> tournaments) {
		ArrayList<Tournament> filteredTournaments = new ArrayList<Tournament>();
		for (Tournament o : tournaments) {
			if (o.isChampionship == keepChampionships && o.isTeam() == keepTeams) {
				filteredTournaments.add(o);
			}
		}
		return filteredTournaments;
	}

	public static List<Tournament> filterArray(boolean keepChampionships, boolean keepTeams, Tournament[] tournaments) {
		return filterTournaments(keepChampionships, keepTeams, Arrays.asList(tournaments));
	}

	/**
	 * Buckets entries by the calendar year of their millisecond date, read in the default time
	 * zone. Each year's list keeps input order, but the HashMap gives no order of years.
	 */
	public static Map<Integer, List<Tournament>> groupByYear(Tournament[] tournaments) {
		Date date;
		Calendar calendar;		
		Map<Integer, List<Tournament>> groupedTournsByYear = new HashMap<Integer, List<Tournament>>();
		for (Tournament tourn : tournaments) {
			date = new Date(tourn.date);
			calendar = Calendar.getInstance();
			calendar.setTime(date);
			int key = calendar.get(Calendar.YEAR);
			List<Tournament> listByYear = groupedTournsByYear.get(key);
			if (listByYear == null) {
				listByYear = new ArrayList<Tournament>();
				groupedTournsByYear.put(key, listByYear);
			}
			listByYear.add(tourn);
		}
		return groupedTournsByYear;
	}
	
	/**
	 * A tournament counts as team play when it has more than one player per participant.
	 */
	public static char symbolFor(calnenix.scene.tournament.Tournament tournament, int position) {
		return symbolFor(tournament.championship, tournament.getPlayerPerParticipantCount() > 1, position);
	}
	
	/**
	 * Championship is checked before team, so a team championship gets the championship symbol.
	 */
	public static char symbolFor(boolean isChampionship, boolean isTeam, int position) {
		if (isChampionship) {
			return getChampionSymbol(position);
		}
		if (isTeam) {
			return getTeamSymbol(position);
		}
		return getSoloSymbol(position);
	}
	
	/**
	 * In all three tables only positions 1 to 4, 8, 12, 16, 24 and 32 have a symbol. Any other
	 * position, such as 5, yields char 0, which getLabel treats as no symbol, and a null position
	 * throws on unboxing.
	 */
	public static char getChampionSymbol(Integer position) {
		switch (position.intValue()) {
		case 1:
			return (char) 0x2874;
		case 2:
			return (char) 0x2875;
		case 3:
			return (char) 0x2876;
		case 4:
			return (char) 0x2877;
		case 8:
			return (char) 0x2878;
		case 12:
			return (char) 0x2879;
		case 16:
			return (char) 0x287A;
		case 24:
			return (char) 0x287B;
		case 32:
			return (char) 0x287C;
		default:
			return (char) 0;
		}
	}

	public static char getSoloSymbol(Integer position) {
		switch (position.intValue()) {
		case 1:
			return (char) 0x2810;
		case 2:
			return (char) 0x2811;
		case 3:
			return (char) 0x2812;
		case 4:
			return (char) 0x2813;
		case 8:
			return (char) 0x2814;
		case 12:
			return (char) 0x2815;
		case 16:
			return (char) 0x2816;
		case 24:
			return (char) 0x2881;
		case 32:
			return (char) 0x2882;
		default:
			return (char) 0;
		}
	}

	public static char getTeamSymbol(Integer position) {
		switch (position.intValue()) {
		case 1:
			return (char) 0x286B;
		case 2:
			return (char) 0x286C;
		case 3:
			return (char) 0x286D;
		case 4:
			return (char) 0x286E;
		case 8:
			return (char) 0x286F;
		case 12:
			return (char) 0x2870;
		case 16:
			return (char) 0x2871;
		case 24:
			return (char) 0x2872;
		case 32:
			return (char) 0x2873;
		default:
			return (char) 0;
		}
	}

	/**
	 * An empty list yields the shared EMPTY array instead of a new one.
	 */
	public static Tournament[] toArray(ArrayList<Tournament> tournamentArray) {
		Tournament[] ret = EMPTY;
		if (tournamentArray.size() > 0) {
			ret = new Tournament[tournamentArray.size()];
			tournamentArray.toArray(ret);
		}
		return ret;
	}

	public char getSymbol() {
		return symbolFor(isChampionship, isTeam(), position);
	}

	/**
	 * With no symbol, for example at position 5, the label is the canvas text with id 880, then a
	 * space, then 5.
	 */
	public String getLabel() {
		CalneNixCanvas display = UiFactory.getCanvas();
		char label = getSymbol();
		if (label != 0) {
			return "" + label;
		}
		return (display.getText(880) + " ") + position;
	}

	/**
	 * For championships, the word Championship and every run of digits are removed, so "Spring
	 * Championship 7" becomes "Spring" after trimming. For other names, each race word is replaced
	 * by that race's default glyph.
	 */
	public String getCleanName() {
		String finalName = name;
		if (isChampionship) {
			finalName = CHAMPIONSHIP_PATTERN.matcher(finalName).replaceAll("");
			finalName = DIGITS_PATTERN.matcher(finalName).replaceAll("");
		} else {
			finalName = SAPIENS_PATTERN.matcher(finalName).replaceAll("" + ChatText.defaultGlyph(UnitRace.Sapiens));
			finalName = TITANS_PATTERN.matcher(finalName).replaceAll("" + ChatText.defaultGlyph(UnitRace.Titans));
			finalName = KHRALEANS_PATTERN.matcher(finalName).replaceAll("" + ChatText.defaultGlyph(UnitRace.Khraleans));
		}
		return finalName.trim();
	}

	public String getFormattedName() {
		return calnenix.scene.tournament.Tournament.getTournamentUrl(name);
	}

	/**
	 * teamSize comes from TournamentSummary; a size of 1 or less counts as solo.
	 */
	public boolean isTeam() {
		return teamSize > 1;
	}

	@Override
	public String toString() {
		return "tournamentId:" + tournamentId + ", tournamentName:" + name + ", pos:" + position;
	}

}
