/*
 * Holds the settings of the player's map list filter (player count, size, rating, map type, theme,
 * minimum author rank and sort order) and saves them as version-3 ints in storage slot 23 through
 * BinarySerializer. configure validates and stores the values, clamps the sort index and then
 * applies the SCENARIO overrides. readFields and copyFrom skip those checks. The class also
 * defines the MapInfo comparators, and getOrderComparator picks one by orderComparatorIndex from
 * orderComparators. textFilter is never serialized, yet equals and hashCode include it.
 */
package app.maps;

import java.util.Comparator;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.util2.IntMath;
import app.render.AppInstance;
import app.storage.SaveStorage;

public class MapFilter extends BinarySerializer {

	public int playerNumber;
	public BattleSettings.CardKind size;
	public int rating;
	public BattleSettings.MapType mapType;
	public int theme;
	public int minimumAuthorRank;
	public int orderComparatorIndex;

	/**
	 * Transient and absent from writeFields, so it is not saved; copyFrom copies it by hand.
	 */
	public transient String textFilter = "";

	public MapFilter() {
		// Defaults: two players, size XS, rating 0, MAP type, theme -1, author rank 0 and the
		// first sort order.
		configure(2, BattleSettings.CardKind.XS, 0, BattleSettings.MapType.MAP, -1,0,0);
	}

	public static boolean isTenPlayerCount(int n) {
		return n == 10;
	}

	public static boolean isNinePlayerCount(int n) {
		return n == 9;
	}

	public static boolean isValidPlayerCount(int n) {
		// Accepts 0 and 2, 3, 4, 6 or 8; configure allows 9 and 10 through separate checks.
		return n == 0 || n == 2 || n == 3 || n == 4 || n == 6 || n == 8;
	}

	/**
	 * 0 stands for any player count.
	 */
	public static boolean isUnrestricted(int n) {
		return n == 0;
	}

	/**
	 * Nine- and ten-player maps come in one size only.
	 */
	public static boolean isFixedSize(int n) {
		return isNinePlayerCount(n) || isTenPlayerCount(n);
	}

	/**
	 * Whether n names a number of players that maps of every size exist for.
	 */
	public static boolean isPlayerCountValue(int n) {
		return !isUnrestricted(n) && isValidPlayerCount(n);
	}

	public String getFileName() {
		// For example, four players and size XS give "maps_4players_sizeXS.bin".
		return "maps_" + playerNumber + "players_size" + size.name() + ".bin";
	}

	public Comparator getOrderComparator() {
		// orderComparators and orderLabelIds both have five entries, so the clamp in configure
		// keeps the index valid for both arrays.
		return orderComparators[orderComparatorIndex];
	}

	public boolean isRegularGame() {
		// True for every player count except 9 and 10.
		return !isNinePlayers() && !isTenPlayers();
	}

	public boolean isTenPlayers() {
		return playerNumber == 10;
	}

	public boolean isNinePlayers() {
		return playerNumber == 9;
	}

	public void load() {
		SaveStorage storage = getStorage();
		byte[] bytes;

		// Key 23 is the same key save writes to; if nothing is stored the read gives null and
		// every field keeps its current value.
		bytes = storage.read(23);


		if (bytes != null) {
			try {
				deserialize(bytes);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void save() {
		getStorage().write(23, serialize());
	}

	public void configure(int playerNumber, BattleSettings.CardKind size, int rating, BattleSettings.MapType mapType, int theme, int minimumAuthorRank, int orderComparatorIndex) {
		// Together these checks accept 0, 2, 3, 4, 6, 8, 9 and 10, and anything else throws.
		if (!isValidPlayerCount(playerNumber) && !isNinePlayerCount(playerNumber) && !isTenPlayerCount(playerNumber)) {
			throw new RuntimeException("invalid MapFilter value for playerNumber:" + playerNumber);
		}

		if (rating < 0 || rating > 2) {
			throw new RuntimeException("invalid MapFilter value for rating:" + rating);
		}

		// The theme must lie from -1 to maxTheme, the last Terrain ordinal.
		if (theme < -1 || theme > maxTheme) {
			throw new RuntimeException("invalid MapFilter value for theme:" + theme);
		}

		this.playerNumber = playerNumber;
		this.size = size;
		this.mapType = mapType;
		this.rating = rating;
		this.theme = theme;
		this.minimumAuthorRank = minimumAuthorRank;
		// Clamped to 0..4, so 7 becomes 4 and -3 becomes 0.
		this.orderComparatorIndex = Math.min(Math.max(0, orderComparatorIndex), orderLabelIds.length - 1);

		// Runs after the assignments, so a SCENARIO filter ends up with its fixed values whatever
		// the caller passed.
		applyScenarioRules();
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MapFilter filter = (MapFilter) o;

		if (playerNumber != filter.playerNumber) {
			return false;
		}
		if (size != filter.size) {
			return false;
		}
		if (rating != filter.rating) {
			return false;
		}
		if (theme != filter.theme) {
			return false;
		}
		if (mapType != filter.mapType) {
			return false;
		}
		if (minimumAuthorRank != filter.minimumAuthorRank) {
			return false;
		}
		if (orderComparatorIndex != filter.orderComparatorIndex) {
			return false;
		}
		return textFilter != null ? textFilter.equals(filter.textFilter) : filter.textFilter == null;
	}

	public int hashCode() {
		int result = playerNumber;
		result = 31 * result + size.ordinal();
		result = 31 * result + mapType.ordinal();
		result = 31 * result + rating;
		result = 31 * result + theme;
		result = 31 * result + minimumAuthorRank;
		result = 31 * result + orderComparatorIndex;
		result = 31 * result + (textFilter != null ? textFilter.hashCode() : 0);
		return result;
	}

	@Override
	public void readFields(ByteArrayReader r) {
		// Only version 3 is read; data of any other version leaves the fields unchanged. An
		// ordinal outside the enum range makes values() throw.
		int version = r.readInt();
		if (version == 3) {
			playerNumber = r.readInt();
			size = BattleSettings.CardKind.values()[r.readInt()];
			mapType = BattleSettings.MapType.values()[r.readInt()];
			rating = r.readInt();
			theme = r.readInt();
			minimumAuthorRank = r.readInt();
			orderComparatorIndex = r.readInt();
		}
	}

	public String toString() {
		return "MapFilter{" +
				"playerNumber=" + playerNumber +
				", size=" + size +
				", rating=" + rating +
				", type=" + mapType +
				", theme=" + theme +
				", minimumAuthorRank=" + minimumAuthorRank +
				", orderComparatorIndex=" + orderComparatorIndex +
				", textFilter=" + textFilter +
				'}';
	}

	@Override
	public void writeFields(ByteArrayWriter w) {
		// The version marker and the field order must match readFields exactly.
		w.writeInt(3);
		w.writeInt(playerNumber);
		w.writeInt(size.ordinal());
		w.writeInt(mapType.ordinal());
		w.writeInt(rating);
		w.writeInt(theme);
		w.writeInt(minimumAuthorRank);
		w.writeInt(orderComparatorIndex);
	}

	public void copyFrom(MapFilter other) {
		// The serialize and deserialize round trip copies only the persisted fields, which is why
		// textFilter is assigned separately.
		this.deserialize(other.serialize());
		this.textFilter = other.textFilter;
	}

	public void applyScenarioRules() {
		// SCENARIO map type has some fields always set to:
		if (mapType == BattleSettings.MapType.SCENARIO) {
			rating = 0;
			theme = -1;
			minimumAuthorRank = 0;
		}
	}

	private SaveStorage getStorage() {
		return AppInstance.getInstance().getStorage();
	}

	private static int computeScore(int p, int l) {
		// The score is 100 * p / (p + l) plus IntMath.scale of the cubed total, with the total
		// capped at 1290 because 1290³ = 2,146,689,000 still fits in an int and 1291³ does not.
		// For p = 3 and l = 1 the ratio part is 75 and the cube is 64.
		int n = p + l;

		int ratio = n == 0 ? 0 : 100 * p / n;

		if (n > 1290) n = 1290;

		return ratio + IntMath.scale(n * n * n);
	}

	// the score is cached in the map info; -1 means not computed yet
	private static int scoreOf(MapInfo mapInfo) {
		if (mapInfo.loadIndex == -1) {
			// The map's minPlayers and maxPlayers serve as p and l; the result is stored as a
			// short in loadIndex.
			mapInfo.loadIndex = (short) computeScore(mapInfo.minPlayers, mapInfo.maxPlayers);
		}

		return mapInfo.loadIndex;
	}


	/**
	 * The highest Terrain ordinal, used as the upper bound of theme in configure.
	 */
	private static final int maxTheme = Terrain.values().length - 1;

	public static final Comparator<MapInfo> byFunFactor = new Comparator<MapInfo>() {
		public int compare(MapInfo a, MapInfo b) {
			// Higher score sorts first, then fewer maxPlayers, then higher revision, then
			// byAuthorRank.
			int f = scoreOf(b) - scoreOf(a);

			if (f == 0) {
				f = a.maxPlayers - b.maxPlayers;
			}

			if (f == 0) {
				f = b.revision - a.revision;
			}

			if (f == 0) {
				f = MapFilter.byAuthorRank.compare(a, b);
			}

			return f;
		}

		public String toString() {
			return "ByFunFactor";
		}
	};


	public static final Comparator<MapInfo> byAuthorScore = new Comparator<MapInfo>() {
		public int compare(MapInfo a, MapInfo b) {
			// Higher difficulty sorts first; ties fall back to byFunFactor.
			int f = b.difficulty - a.difficulty;

			if (f == 0) {
				f = byFunFactor.compare(a, b);
			}

			return f;
		}

		public String toString() {
			return "ByAuthorScore";
		}
	};


	public static final Comparator<MapInfo> byTimesPlayed = new Comparator<MapInfo>() {
		public int compare(MapInfo a, MapInfo b) {
			// Higher revision sorts first; ties fall back to byFunFactor.
			int f = b.revision - a.revision;

			if (f == 0) {
				f = byFunFactor.compare(a, b);
			}

			return f;
		}

		public String toString() {
			return "ByTimesPlayed";
		}
	};


	public static final Comparator<MapInfo> byName = new Comparator<MapInfo>() {
		public int compare(MapInfo a, MapInfo b) {
			// Sorts by name, ascending and ignoring case; ties fall back to byFunFactor.
			int f = a.name.compareToIgnoreCase(b.name);

			if (f == 0) {
				f = byFunFactor.compare(a, b);
			}

			return f;
		}

		public String toString() {
			return "ByName";
		}
	};


	public static final Comparator<MapInfo> byAuthorRank = new Comparator<MapInfo>() {
		public int compare(MapInfo a, MapInfo b) {
			// Higher serverId sorts first, then fileName in descending order.
			int f = b.serverId - a.serverId;
			if (f == 0) {
				f = b.fileName.compareTo(a.fileName);
			}

			return f;
		}

		public String toString() {
			return "ByName";
		}
	};


	public static final Comparator<MapInfo> byRankThenName = new Comparator<MapInfo>() {
		public int compare(MapInfo a, MapInfo b) {
			// Sorts by ascending size, then by name ignoring case; this comparator is not in
			// orderComparators.
			int f = app.util2.SortedLists.compareFloat(a.size, b.size);
			if (f == 0) {
				f = a.name.compareToIgnoreCase(b.name);
			}

			return f;
		}
	};

	/**
	 * Positions line up with orderLabelIds, so one orderComparatorIndex selects both the
	 * comparator and its label.
	 */
	public static final Comparator<MapInfo>[] orderComparators = new Comparator[]{
			byFunFactor,
			byName,
			byTimesPlayed,
			byAuthorScore,
			byAuthorRank
	};

	public static final int[] orderLabelIds = new int[]{
			833, //Fun factor
			832, //Name
			834, //Times played
			836, //Author score
			835,  // Author rank
	};

	public static final int[] filterLabelIds = new int[]{
			163,
			160,
			162,
			161,
			164,
	};

	/**
	 * The filter with the constructor's defaults, for lists that the player does not filter. Made
	 * after the tables above, which the constructor reads.
	 */
	public static final MapFilter DEFAULT = new MapFilter();
}
