/*
 * Holds one battle map's settings and tile grid, and converts them to and from a versioned binary
 * record or fills them from an editor GameMap through copyFrom. writeFields and readFields walk
 * the same fixed order: header, map info, command type, grid, base positions, unit positions,
 * mission data and custom unit stats. A change to one side must be made to the other. The grid,
 * the per-slot base lists and the per-slot maps of unit type to positions are shared state: the
 * loaders rebuild them and the queries read them. The mode queries check tag words in the
 * description, such as #TEAM, #BLITZ, #ZOMBIE and #TUTORIAL.
 */
package app.level2;

import anim.Margin;
import anim.Size;
import app.ai.Mission;
import app.asset.Base64Codec;
import app.battle.CommandType;
import app.battle.HexPosition;
import app.battle.MutablePosition;
import app.battle.DefeatMode;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.json.JsonException;
import app.json.JsonParser;
import app.maps.GameMap;
import app.maps.MapSource;
import app.maps.RaceLocks;
import app.maps.Terrain;
import app.editor.Placement;
import app.util2.CharMap;
import json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BattleSettings extends BinarySerializer implements MapSource {
	private String missionData;
	private String notes;
	/**
	 * Declared before DEFAULT because static fields initialise in order, and the DEFAULT
	 * constructor's resetDefaults assigns this grid. It has one column of zero rows, so grid[0]
	 * lookups still work and every cell lookup returns null.
	 */
	private static final Tile[][] EMPTY_GRID = new Tile[1][0];
	/**
	 * A shared instance that hasCustomGrid recognises by identity and treats as having no grid of
	 * its own.
	 */
	public static final BattleSettings DEFAULT = new BattleSettings(new MapInfo());
	private long seed;
	public RaceLocks raceLocks;
	public app.battle.UnitType[] unitTypes;
	private Tile[][] grid;
	public int unitLimit;
	public int timeLimit;
	/**
	 * Credits per unit of the second income line, and the costs of a spawn effect on an open and
	 * on a protected position with the reserve that round 1 keeps. Neither the map file nor the
	 * server supplies them, so they read 0.
	 */
	public int actionCost;
	public int costA;
	public int costB;
	public int reserve;
	public CommandType commandType;
	public String description;
	public MapInfo mapInfo;
	public short width;
	public short height;
	public short playerCount;
	public DefeatMode defeatMode = DefeatMode.BASES;
	/**
	 * One list per player slot, indexed by owner; a null slot has no bases. resetAll clears these
	 * lists, and copyFrom and readFields rebuild them.
	 */
	public final ArrayList<HexPosition>[] basePositions = new ArrayList[8];
	/**
	 * Per player slot, a map from unit type id to the positions where such units start; a null
	 * slot has none.
	 */
	public final CharMap<ArrayList<HexPosition>>[] unitPositions = new CharMap[8];
	/** Extra text of a user map, sent and saved with it. */
	public String extra = "";
	/** When this copy was saved to cloud storage; not part of the file format. */
	private transient long timestamp;

	public BattleSettings(MapInfo info) {
		unitTypes = app.battle.UnitType.createDefaultSet();
		mapInfo = info;
		raceLocks = new RaceLocks();
		resetDefaults();
	}

	/**
	 * Groups each placement under its owner slot and its unit type's ordinal, creating the slot's
	 * map and the type's list on first use. Placements off the grid or on an empty cell are
	 * dropped because tileAt returns null there.
	 */
	private void loadUnitPositions(GameMap map) {
		for (Placement e : map.getUnitTiles()) {
			if (tileAt(e.position) != null) {
				CharMap<ArrayList<HexPosition>> posMap = unitPositions[e.owner];
				if (posMap == null) {
					posMap = new CharMap<>(16);
					unitPositions[e.owner] = posMap;
				}
				int unitId = e.type.ordinal();
				ArrayList<HexPosition> posList = posMap.get(unitId);
				if (posList == null) {
					posList = new ArrayList();
					posMap.put(unitId, posList);
				}
				posList.add(e.position);
			}
		}
	}

	/**
	 * Empties the lists but keeps them in their slots, unlike copyFrom, which sets the slots to
	 * null.
	 */
	private void clearBasePositions() {
		ArrayList[] lists = basePositions;
		for(ArrayList l : lists) {
			if(l != null) {
				l.clear();
			}
		}
	}

	private void clearUnitPositions() {
		CharMap[] maps = unitPositions;
		for(CharMap m : maps) {
			if(m != null) {
				m.clear();
			}
		}
	}

	/**
	 * Resets the grid and header values to an empty map. Seed, notes, mission data, unit types and
	 * the position lists stay as they were; resetAll also clears the position lists.
	 */
	private void resetDefaults() {
		grid = EMPTY_GRID;

		width = 0;
		height = 0;
		defeatMode = DefeatMode.BASES;
		playerCount = 0;
		timeLimit = 0;
		unitLimit = 0;
		description = "";
		commandType = new CommandType();
		raceLocks.reset();
	}

	/**
	 * For slots 0 to 7 in order, writes a short count and then each position's fields. A null slot
	 * is written as count 0.
	 */
	private void writeBasePositions(ByteArrayWriter writer) {
		for(int i = 0; i < 8; i++) {
			ArrayList<HexPosition> posList = basePositions[i];
			int sz =posList == null ?  0 : posList.size();
			writer.writeShort((short)sz);
			int j = 0;

			while(j < sz) {
				posList.get(j).writeFields(writer);
				++j;
			}
		}
	}

	private void writeCustomStats(ByteArrayWriter writer) {
		writer.writeUTF(this.buildCustomStatsJson());
	}

	/**
	 * Writes width times height type-id bytes column by column, x outer and y inner, which is the
	 * order readGrid expects. Empty cells and null columns become id 0.
	 */
	private void writeGrid(ByteArrayWriter writer) {
		for(int x = 0; x < width; ++x) {
			int y;
			if(grid[x] != null) {
				for(y = 0; y < height; ++y) {
					Tile tile = grid[x][y];
					writer.writeByte(tile == null ? (byte)0 : tile.type.typeId);
				}
			}else {
				for(y = 0; y < height; ++y) {
					writer.writeByte((byte)0);
				}
			}
		}
	}

	private void writeMissionData(ByteArrayWriter writer) {
		writer.writeUTF(missionData);
	}

	private void writeHeader(ByteArrayWriter w) {
		// Format version. readHeader accepts 4 and up and reads notes only from 5.
		w.writeInt(5);
		w.writeLong(seed);
		w.writeShort(width);
		w.writeShort(height);
		// Stored by ordinal, so reordering DefeatMode changes how saved maps load.
		w.writeShort((short)defeatMode.ordinal());
		w.writeByte((byte)playerCount);
		w.writeInt(timeLimit);
		w.writeShort((short)unitLimit);
		w.writeUTF(description);
		w.writeInt(raceLocks.getMask());
		// Null notes are written as an empty string, so they read back as empty rather than null.
		String noteStr = notes == null ? "" : notes;
		w.writeUTF(noteStr);
	}

	/**
	 * For each of the 8 slots, writes the number of unit types, then for each type its id, its
	 * position count and the positions, all counts as shorts.
	 */
	private void writeUnitPositions(ByteArrayWriter writer) {
		for(int t = 0; t < 8; ++t) {
			CharMap<ArrayList<HexPosition>> posMap = unitPositions[t];
			int mapSize = posMap == null ? 0 : posMap.size();
			writer.writeShort((short)mapSize);
			if(mapSize != 0) {
				int[] indexBuf = posMap.keys();

				int i;
				for(i = 0; i < mapSize; ++i) {
					int objIndex = indexBuf[i];
					writer.writeShort((short)objIndex);
					ArrayList<HexPosition> posList = posMap.get(objIndex);
					int size = posList.size();
					writer.writeShort((short)size);

					for(int j = 0; j < size; ++j) {
						posList.get(j).writeFields(writer);
					}
				}
			}
		}
	}

	/**
	 * A zero count stores null rather than an empty list, so an empty non-null slot comes back as
	 * null after a write and read. A negative count throws. One MutablePosition is read into for
	 * every entry, and what toPosition returns is stored.
	 */
	private void readBasePositions(ByteArrayReader reader) {
		MutablePosition pos = new MutablePosition();

		for(int t = 0; t < 8; ++t) {
			short size = reader.readShort();
			if(size < 0) {
				throw new RuntimeException();
			}
			ArrayList<HexPosition> list;
			if(size != 0) {
				list = new ArrayList(size);

				for(int i = 0; i < size; ++i) {
					pos.readFields(reader);
					list.add(pos.toPosition());
				}
			}else {
				list = null;
			}

			basePositions[t] = list;
		}

	}

	/**
	 * An empty string leaves the current unit types as they are.
	 */
	private void readCustomStats(ByteArrayReader reader) {
		String jsonStr = reader.readString();
		if(!jsonStr.isEmpty()) {
			this.applyCustomStats(jsonStr);
		}

	}

	private void readGrid(ByteArrayReader reader) {
		// Checks that width*height bytes remain before allocating, so a header with negative or
		// oversized dimensions fails before any array is built. A 10 by 8 grid needs 80 bytes. Id
		// 0 becomes a null cell.
		if(width < 0 || height < 0 || !reader.canRead(width * height)) {
			throw new RuntimeException();
		}
		grid = new Tile[width][height];

		for(int x = 0; x < width; ++x) {
			for(int y = 0; y < height; ++y) {
				byte id = reader.readByte();
				Tile t = id == 0 ? null : new Tile(TileType.forId(id), x, y);
				grid[x][y] = t;
			}
		}

	}

	/**
	 * Filters like loadUnitPositions: bases on a null cell are dropped, and the rest are appended
	 * to their owner's list.
	 */
	private void loadBasePositions(GameMap map) {
		for(Placement e : map.getBaseTiles()) {
			if(tileAt(e.position) != null) {
				ArrayList list = basePositions[e.owner];
				if(list == null) {
					list = new ArrayList();
					basePositions[e.owner] = list;
				}

				list.add(e.position);
			}
		}

	}

	private void readMissionData(ByteArrayReader reader) {
		missionData = reader.readString();
	}

	// Versions below 4 are not supported; notes exist from version 5 on.
	private int readHeader(ByteArrayReader reader) {
		int version = reader.readInt();
		if(version < 4) {
			throw new RuntimeException();
		}else {
			seed = reader.readLong();
			width = reader.readShort();
			height = reader.readShort();
			defeatMode = DefeatMode.fromIndex(reader.readShort());
			playerCount = (short)reader.readByte();
			timeLimit = reader.readInt();
			unitLimit = reader.readShort();
			description = reader.readString();
			raceLocks.applyLockBits(reader.readInt());
			if(version >= 5) {
				notes = reader.readString();
			}else {
				notes = null;
			}

			return version;
		}
	}

	/**
	 * Needs width and height already set. Cells of TileType.empty stay null, as id 0 does in
	 * readGrid.
	 */
	private void loadGrid(GameMap map) {
		grid = new Tile[width][height];

		for(int x = 0; x < width; ++x) {
			for(int y = 0; y < height; ++y) {
				TileType t = map.getMapAt(x, y);
				if(t != TileType.empty) {
					grid[x][y] = new Tile(t, x, y);
				}
			}
		}

	}

	/**
	 * Mirrors writeUnitPositions. Each slot's map starts with twice the type count as capacity, a
	 * zero count stores null, and a negative type or position count throws.
	 */
	private void readUnitPositions(ByteArrayReader reader) {
		MutablePosition pos = new MutablePosition();

		for(int t = 0; t < 8; ++t) {
			short unitCount = reader.readShort();
			if(unitCount < 0) {
				throw new RuntimeException();
			}
			CharMap<ArrayList<HexPosition>> posMap;
			if(unitCount != 0) {
				posMap = new CharMap(unitCount * 2);

				for(int i = 0; i < unitCount; ++i) {
					int unitType = reader.readShort();
					int positions = reader.readShort();
					if(positions < 0) {
						throw new RuntimeException();
					}
					ArrayList<HexPosition> posList = new ArrayList(positions);
					posMap.put(unitType, posList);

					for(int j = 0; j < positions; ++j) {
						pos.readFields(reader);
						posList.add(pos.toPosition());
					}
				}
			}else {
				posMap = null;
			}

			unitPositions[t] = posMap;
		}

	}

	public void setSeed(long newSeed) {
		seed = newSeed;
	}

	public void resetAll() {
		resetDefaults();
		clearBasePositions();
		clearUnitPositions();
	}

	/**
	 * Replaces the grid with an all-empty one of the new size. Base and unit positions are kept
	 * even if they now fall outside it.
	 */
	public void setSize(int newWidth, int newHeight) {
		this.grid = new Tile[newWidth][newHeight];
		this.width = (short)newWidth;
		this.height = (short)newHeight;
	}

	/**
	 * Type id 0 clears the cell; x and y must lie inside the grid.
	 */
	public void setTile(int x, int y, int typeId) {
		grid[x][y] = typeId == 0 ? null : new Tile(TileType.forId(typeId), x, y);
	}

	public void setMissionData(String newMissionData) {
		missionData = newMissionData;
	}

	public void setUnitTypes(app.battle.UnitType[] types) {
		this.unitTypes = types;
	}

	/**
	 * Builds the settings from an editor map. Width and height must be set before loadGrid, and
	 * the grid must exist before the base and unit loaders, which drop positions on null cells.
	 * The slot arrays are emptied first, so slots absent from the map keep no old lists.
	 */
	public void copyFrom(GameMap map) {
		width = (short) map.getSlotCount();
		height = (short) map.getMapCount();
		playerCount = (short) map.maxPlayers;
		mapInfo.name = map.getName();
		defeatMode = map.defeatMode;
		// The editor's starting credits and credits per base are stored as the time and unit limits.
		timeLimit = map.creditsAtStart;
		unitLimit = map.creditsPerBase;
		raceLocks.applyLockBits(map.raceLocks.getMask());
		mapInfo.setTerrain(map.getTheme());
		description = map.scriptText;
		notes = map.getNotes();
		unitTypes = map.playerSlots;
		loadGrid(map);
		Arrays.fill(basePositions, null);
		Arrays.fill(unitPositions, null);
		loadBasePositions(map);
		loadUnitPositions(map);
	}

	// Only stats that differ from the defaults are written; null when nothing differs.
	public String buildCustomStatsJson() {
		JsonObject json = new JsonObject();
		app.battle.UnitType[] unitTypes = this.unitTypes;
		for(app.battle.UnitType ut : unitTypes) {
			// Every type that is not excluded gets an entry keyed by its kind's ordinal, even when
			// its stats object stays empty. The result is therefore null only when every type is
			// excluded.
			if(!ut.isExcluded()) {
				JsonObject statsJson = new JsonObject();
				json.put(ut.kind.ordinal(), statsJson);
				for(short idx : app.battle.UnitType.statIds) {
					if(ut.getStat(idx) != app.battle.UnitType.getDefaultStat(ut.kind, idx)) {
						statsJson.put(idx, ut.getStat(idx));
					}
				}
			}
		}
		if(json.isEmpty()) {
			return null;
		}
		return json.toJson();
	}

	public CommandType getCommandType() {
		return commandType;
	}

	/**
	 * Adds 5, halves, then rounds down to a multiple of 5. A limit of 23 gives 28/2 = 14, then 10;
	 * a limit of 30 gives 17, then 15.
	 */
	public int getUnitLimitHalf() {
		int result = (unitLimit + 5) / 2;
		return result - result % 5;
	}

	public int getTimeLimit() {
		return timeLimit;
	}

	public int getUnitLimit() {
		return unitLimit;
	}

	public int getActionCost() {
		return actionCost;
	}

	public int getCostB() {
		return costB;
	}

	public long getSeed() {
		return seed;
	}

	/**
	 * Coordinates outside the grid give null instead of throwing. The row count comes from column
	 * 0's length.
	 */
	public Tile tileAt(int x, int y) {
		Tile[][] grid = this.grid;
		int columns = grid.length;
		int rows = grid[0].length;
		return x >= 0 && y >= 0 && x < columns && y < rows ? grid[x][y] : null;
	}

	public Tile tileAt(HexPosition pos) {
		return pos != null ? tileAt(pos.column, pos.row) : null;
	}

	public Tile[][] getGrid() {
		return grid;
	}

	/**
	 * Only user maps have a path. Ids are grouped by thousands, with a k0 or k5 folder for the
	 * lower or upper half: id 1234 gives maps/1k0/1234.bin and id 1700 gives maps/1k5/1700.bin.
	 */
	public String getMapPath() {
		MapInfo info = this.mapInfo;
		if(!info.userMap) {
			return null;
		}else {
			int id = info.serverId;
			int rows = ((id / 500) % 2) * 5;
			return "maps/" + (id / 1000) + "k" + rows + "/" + this.mapInfo.serverId + ".bin";
		}
	}

	public int getPlayerCount() {
		return playerCount;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long time) {
		timestamp = time;
	}

	/**
	 * The key that a user map's copy is kept under in cloud storage; null for other maps.
	 */
	public String getCloudKey() {
		return mapInfo.userMap ? "map_" + mapInfo.serverId : null;
	}

	public String getNotes() {
		return notes;
	}

	public String getMissionData() {
		return missionData;
	}

	public String getMapName() {
		return mapInfo != null ? mapInfo.name : "";
	}

	public int getMaxPlayers() {
		return mapInfo.maxPlayers;
	}

	public String getDescription() {
		return description == null ? "" : description;
	}

	public int getMinPlayers() {
		return mapInfo.minPlayers;
	}

	/**
	 * Pixel size of the grid area inside the margin, whose sides count whole tiles from each edge.
	 * It spans from the first to the last remaining column and row, plus half a tile across and a
	 * quarter tile down. With 10 columns, 8 rows, no margin and 64-pixel tiles this is 640 + 32 =
	 * 672 by 384 + 16 = 400.
	 */
	public Size computeCenteredOffset(Margin margin, int tileSize) {
		int x1 = getSlotCount() - (int)margin.right;
		int y1 = getMapCount() - (int)margin.bottom;
		int px0 = columnPixel((int)margin.left, 0, tileSize);
		int py0 = rowPixel(0, (int)margin.top, tileSize);
		int px1 = columnPixel(x1, 0, tileSize);
		int py1 = rowPixel(0, y1, tileSize);
		int halfTile = tileSize / 2;
		int quarterTile = tileSize / 4;
		int finalX = px1 + halfTile - px0;
		int finalY = py1 + quarterTile - py0;
		return new Size(finalX, finalY);
	}

	/**
	 * A 6-player map tagged #2v2v2 gives 3, and an 8-player map tagged #2v2v2v2 gives 4. Otherwise
	 * #TEAM gives 1 and no tag gives 0. A 4-player map tagged #2v2v2 falls through to the #TEAM
	 * check.
	 */
	public int getTeamFormat() {
		if(playerCount == 6 && this.getDescription().contains("#2v2v2")) {
			return 3;
		}else if(playerCount == 8 && this.getDescription().contains("#2v2v2v2")) {
			return 4;
		}else {
			return this.getDescription().contains("#TEAM") ? 1 : 0;
		}
	}

	public int getHalfPlayerCount() {
		return playerCount / 2;
	}

	public Terrain getTerrain() {
		return mapInfo.getTerrain();
	}

	public int getRevision() {
		return mapInfo.revision;
	}

	public MapType getMapType() {
		return mapInfo.type;
	}

	public app.battle.UnitType getUnitType(int idx) {
		return unitTypes[idx];
	}

	public app.battle.UnitType[] getUnitTypes() {
		return unitTypes;
	}

	/**
	 * Indexed by tile type id, true for each id found in the width by height area.
	 */
	public boolean[] getUnitTypesPresent() {
		boolean[] present = new boolean[TileType.instances.length];
		Tile[][] grid = this.grid;

		for(int x = 0; x < width; ++x) {
			for(int y = 0; y < height; ++y) {
				Tile tile = grid[x][y];
				if(tile != null) {
					present[tile.type.typeId] = true;
				}
			}
		}

		return present;
	}

	/**
	 * Rows, taken from the grid's first column rather than the height field; 0 for the empty grid.
	 */
	@Override
	public int getMapCount() {
		return grid[0].length;
	}

	/**
	 * Reads the digits after #ZOMBIE, so a description with #ZOMBIE12 gives 12. No digits after
	 * the tag, or no tag at all, gives -1.
	 */
	public int getZombieCount() {
		if(getDescription() != null && isZombie()) {
			Matcher matcher = Pattern.compile("#ZOMBIE(\\d+)").matcher(getDescription());
			if(matcher.find()) {
				String countStr = matcher.group(1);
				return Integer.parseInt(countStr);
			}else {
				return -1;
			}
		}else {
			return -1;
		}
	}

	@Override
	public TileType getMapFor(HexPosition position) {
		return this.getMapAt(position.column, position.row);
	}

	// Odd rows are shifted by half a tile.
	public int columnPixel(int col, int parity, int tileSize) {
		// With 64-pixel tiles, column 2 on an odd row starts at 128 + 32 = 160.
		int base = col * tileSize;
		return parity % 2 > 0 ? base + (tileSize >> 1) : base;
	}

	// Hex rows overlap, so each row advances three quarters of a tile.
	public int rowPixel(int col, int row, int tileSize) {
		// Row 3 with 64-pixel tiles gives 3*64*3 = 576, shifted right by 2 to 144.
		return row * tileSize * 3 >> 2;
	}

	/**
	 * Columns, from the grid's length rather than the width field.
	 */
	@Override
	public int getSlotCount() {
		return grid.length;
	}

	public boolean isBlitz() {
		return this.getDescription().contains("#BLITZ");
	}

	/**
	 * True only for a map with its own grid whose slot 0 lists bases or starting units.
	 */
	public boolean hasStartingUnits() {
		return this.hasCustomGrid() && (basePositions[0] != null || unitPositions[0] != null);
	}

	public boolean isInBounds(int x, int y) {
		Tile[][] grid = this.grid;
		int columns = grid.length;
		int rows = grid[0].length;
		return x >= 0 && y >= 0 && x < columns && y < rows;
	}

	public boolean isInBounds(HexPosition pos) {
		return this.isInBounds(pos.column, pos.row);
	}

	public boolean isFogEnabled() {
		return this.mapInfo.fogEnabled;
	}

	public boolean isSpecial() {
		return this.getMapType() == MapType.MAP ? false : this.getDescription().contains("#SPC");
	}

	/**
	 * Whether the description carries the "#SPC" tag, whatever the map type; isSpecial also needs
	 * a map type other than MAP.
	 */
	public boolean hasSpcTag() {
		return this.getDescription().contains("#SPC");
	}

	public boolean isSpecialTeam() {
		return this.isSpecial() && this.getDescription().contains("#TEAM");
	}

	/**
	 * Checks y against that column's own length. Cells outside the grid or without a tile give
	 * TileType.empty.
	 */
	@Override
	public TileType getMapAt(int x, int y) {
		TileType resultType = TileType.empty;
		if(x >= 0 && y >= 0 && x < grid.length && y < grid[x].length) {
			Tile tile = grid[x][y];
			if(tile != null) {
				resultType = tile.type;
			}
		}

		return resultType;
	}

	public boolean isTutorial() {
		return this.getDescription().contains("#TUTORIAL");
	}

	/**
	 * DEFAULT is excluded by identity. Any grid other than the shared EMPTY_GRID counts, including
	 * one made by setSize with no tiles set.
	 */
	public boolean hasCustomGrid() {
		return this != DEFAULT && grid != EMPTY_GRID;
	}

	/**
	 * Reads in the order writeFields writes. The command type is created fresh and handed to
	 * mapInfo.readHeader once both are read. Mission data and custom stats are each read only if
	 * at least 2 more bytes remain, so a record ending after the unit positions still loads and
	 * keeps the current mission data and unit types.
	 */
	@Override
	public void readFields(ByteArrayReader reader) {
		this.readHeader(reader);
		this.mapInfo.readFields(reader);
		this.commandType = new CommandType();
		this.commandType.readFields(reader);
		this.mapInfo.readHeader(this.commandType);
		this.readGrid(reader);
		this.readBasePositions(reader);
		this.readUnitPositions(reader);
		if(!reader.canRead(2)) {
			return;
		}
		this.readMissionData(reader);
		if(!reader.canRead(2)) {
			return;
		}
		this.readCustomStats(reader);
	}

	/**
	 * Whether the map carries mission data, so its play is driven by a script.
	 */
	public boolean isScripted() {
		return missionData != null && !missionData.isEmpty();
	}

	public boolean isZombie() {
		return this.getDescription().contains("#ZOMBIE");
	}

	/**
	 * Rebuilds the unit types from the default set, then overrides each stat whose id appears
	 * under its kind's ordinal key. A parse failure leaves the unit types as they were. A failure
	 * after the rebuild leaves the defaults plus the stats set so far. Any exception prints its
	 * trace and returns false.
	 */
	public boolean applyCustomStats(String jsonText) {
		try {
			JsonObject parsed = (JsonObject)(new JsonParser()).parseText(jsonText);
			this.setUnitTypes(app.battle.UnitType.createDefaultSet());
			app.battle.UnitType[] unitTypes = this.getUnitTypes();
			for(app.battle.UnitType eatable : unitTypes) {
				String key = String.valueOf(eatable.kind.ordinal());
				if(parsed.containsKey(key)) {
					JsonObject statsConfig = (JsonObject)parsed.get(key);
					for(short idx : app.battle.UnitType.statIds) {
						String idxStr = String.valueOf(idx);
						if(statsConfig.containsKey(idxStr)) {
							eatable.setStat(idx, Short.parseShort(statsConfig.get(idxStr).toString()));
						}
					}
				}
			}
			return true;
		}catch(JsonException ex) {
			ex.printStackTrace();
			return false;
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public String toString() {
		return mapInfo != null ? mapInfo.toString() : "UniMap" + super.toString();
	}

	/**
	 * Writes the full layout, including mission data and custom stats, which readFields treats as
	 * optional.
	 */
	@Override
	public void writeFields(ByteArrayWriter writer) {
		writeHeader(writer);
		mapInfo.writeFields(writer);
		commandType.writeFields(writer);
		writeGrid(writer);
		writeBasePositions(writer);
		writeUnitPositions(writer);
		writeMissionData(writer);
		writeCustomStats(writer);
	}

	/**
	 * Mission data is Base64 text of the mission's bytes. Any decode or deserialize failure is
	 * rethrown as NumberFormatException, and missing or empty data gives null.
	 */
	public Mission getMission() throws NumberFormatException {
		if(getMissionData() != null && !getMissionData().isEmpty()) {
			Mission mission = new Mission();

			try {
				mission.deserialize(Base64Codec.decode(getMissionData()));
				return mission;
			}catch(Exception e) {
				e.printStackTrace();
				throw new NumberFormatException("Mission read error");
			}
		}else {
			return null;
		}
	}

	public void addBasePosition(int index, int x, int y) {
		if(basePositions[index] == null) {
			basePositions[index] = new ArrayList();
		}

		HexPosition pos = HexPosition.of(x, y);
		basePositions[index].add(pos);
	}

	/**
	 * Creates the slot map with capacity 4 and the type's list on first use; each position is made
	 * with the flag argument false.
	 */
	public void addUnitPosition(int playerSlot, int unitType, int x, int y) {
		CharMap<ArrayList<HexPosition>> posMap = unitPositions[playerSlot];
		if(posMap == null) {
			posMap = new CharMap(4);
			unitPositions[playerSlot] = posMap;
		}

		if(posMap.get(unitType) == null) {
			posMap.put(unitType, new ArrayList());
		}


		posMap.get(unitType).add(HexPosition.ofFlagged(x, y, false));
	}

	public static enum Polarity {
		NONE,
		POSITIVE,
		NEGATIVE;

		/**
		 * Clamps out-of-range indexes to the ends: -3 gives NONE and 7 gives NEGATIVE.
		 */
		public static Polarity fromIndex(int index) {
			Polarity[] vals = values();
			return vals[Math.max(0, Math.min(index, vals.length - 1))];
		}
	}

	public static enum CardKind {
		XS(0),
		S(80),
		M(110),
		L(160),
		XL(240),
		ALL(1025);

		private final int value;

		private CardKind(int value) {
			this.value = value;
		}
	}

	public static enum TurnModeValue {
		VIEW_ONLY,
		TAKE_ACTION;
	}

	public static enum MapType {
		MAP,
		SCENARIO,
		CUSTOM_STATS;

		/**
		 * Clamps like Polarity.fromIndex: any index above 2 gives CUSTOM_STATS, and any index
		 * below 0 gives MAP.
		 */
		public static MapType fromIndex(int index) {
			MapType[] vals = values();
			return vals[Math.max(0, Math.min(index, vals.length - 1))];
		}

		/**
		 * Returns a new array on each call.
		 */
		public static MapType[] all() {
			return new MapType[]{MAP, SCENARIO, CUSTOM_STATS};
		}
	}
}
