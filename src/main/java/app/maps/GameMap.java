/*
 * Keeps an editable hex map: a terrain grid stored one row per y, plus two position-keyed layers
 * of placements, one for bases and one for every other unit kind. Terrain changes go through
 * setTileValue, so the nested MapStats keeps its per-type and primary/secondary counts current and
 * tells the SizeListener when the size class changes. While a Mission is attached, placement edits
 * are mirrored into it, and shiftMap rebuilds its player lists from the layers. writeFields and
 * readFields use the same order: inherited fields, save time, size, one byte per cell, placements,
 * an optional unit-type block and an optional mission.
 */
package app.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.ai.Mission;
import app.ai.PlayerState;
import app.battle.DefeatMode;
import app.battle.HexPosition;
import app.battle.Team;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.chat2.ChatText;
import app.editor.Placement;
import app.battle.UnitType.UnitKind;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.level2.BattleSettings;
import app.level2.TileType;
import app.level2.Tile;
import app.ui3.UiFactory;
import app.util2.CharMap;
import app.util2.KeySet;
import game.rule.Outcome;
import game.rule.TriggerManager;
import calnenix.UnitShaderCache;
import calnenix.game.ui.Toast;

public class GameMap extends MapProperties {
    private int width;
    private int height;
    /**
     * Milliseconds since the epoch, stamped by writeFields; 0 means never saved, and getDate then
     * returns null.
     */
    private long lastSavedAt;
    // one row per y; each cell holds the terrain id minus one, -1 for an empty cell
    private ArrayList<KeySet> rows = new ArrayList<>();
    /**
     * Non-base placements keyed by their own position, so a key always equals the stored
     * placement's position.
     */
    private HashMap<HexPosition, Placement> unitLayer = new HashMap<>();
    private HashMap<HexPosition, Placement> baseLayer = new HashMap<>();
    /**
     * Set to true only by the constructor; it makes resetDefaults wipe the terrain and both
     * layers.
     */
    private boolean needsReset;
    private SizeListener listener;
    /**
     * Address of the map's preview image, as the properties dialog edits it; not part of the map file.
     */
    public String imageUrl;
    private MapStats stats;
    protected int turn;
    /**
     * Indexed by the ordinal of each record's slot, as readFields stores them.
     */
    public UnitType[] playerSlots;
    /**
     * Optional; while it is non-null, tile and placement edits are also applied to it.
     */
    private Mission gameState;

    private void writeUnits(ByteArrayWriter bw) {
        // marker that readFields checks before reading the unit block
        bw.writeShort((short) 30);
        // The count written here must equal the records that follow, because readFields reads
        // exactly that many.
        int count = 0;
        for (UnitType unitType : this.playerSlots) {
            if (unitType != null && !unitType.isUnused()) {
                ++count;
            }
        }

        bw.writeShort((short) count);
        for (int i = 0; i < this.playerSlots.length; ++i) {
            if (!this.playerSlots[i].isUnused()) {
                this.playerSlots[i].writeFields(bw);
            }
        }
    }

    /**
     * Adds each base position to its owner's id list and then places the units, so each owner must
     * be a valid index into the mission's players.
     */
    private void syncBases() {
        for (Map.Entry<HexPosition, Placement> e : this.baseLayer.entrySet()) {
            HexPosition c = e.getKey();
            Placement t = e.getValue();
            this.gameState.players[t.owner].ids.add(c);
        }
        applyUnits();
    }

    private void applyUnits() {
        for (Map.Entry<HexPosition, Placement> entry : this.unitLayer.entrySet()) {
            this.gameState.placeUnit(entry.getValue());
        }
    }

    /**
     * Only grows a row up to the width, filling with -1; e.g. width 12 and a row of 10 cells
     * appends two -1 cells. Longer rows keep their extra cells.
     */
    private KeySet padRow(KeySet row) {
        row.reserve(this.width);
        while (row.size() < this.width) {
            row.add(-1);
        }
        return row;
    }

    /**
     * Puts a new all-empty row object at the index instead of clearing the old one, because
     * shiftMap may leave the old object shared with another index.
     */
    private void resetRow(int x) {
        KeySet defaultRow = new KeySet(this.width);
        for (int i = 0; i < this.width; i++) {
            defaultRow.set(-1, i);
        }
        this.rows.set(x, defaultRow);
    }

    /**
     * Scans upward from the last row and returns -1 when every row is empty.
     */
    private int lastUsedRow() {
        int bestRow = this.height - 1;
        while (bestRow >= 0 && isRowEmpty(bestRow)) {
            bestRow--;
        }
        return bestRow;
    }

    /**
     * Returns the highest x holding terrain in any row, or 0 when there is none; the inner loop
     * starts past the current best, since smaller columns cannot raise it.
     */
    private int lastUsedColumn() {
        int best = 0;
        for (int y = 0; y < this.height; y++) {
            KeySet row = this.rows.get(y);
            for (int x = best + 1; x < this.width; x++) {
                if (row.get(x) != -1) {
                    best = x;
                }
            }
        }
        return best;
    }

    /**
     * Coordinates outside the map read as -1, the same value as an empty cell.
     */
    private int tileValueAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            return -1;
        }
        return this.rows.get(y).get(x);
    }

    /**
     * Checks the row's full stored length, which may exceed the current width.
     */
    private boolean isRowEmpty(int x) {
        KeySet row = this.rows.get(x);
        for (int i = 0; i < row.size(); i++) {
            if (row.get(i) != -1) {
                return false;
            }
        }
        return true;
    }

    private void refreshState() {
        if (this.gameState == null) {
            return;
        }
        for (int i = 0; i < this.gameState.players.length; i++) {
            this.gameState.players[i].units.clear();
            this.gameState.players[i].ids.clear();
        }
        // autoEnd is held false while every player's lists are emptied and refilled, then set true
        // whatever its earlier value was.
        this.gameState.autoEnd = false;
        syncBases();
        this.gameState.autoEnd = true;
    }

    /**
     * Builds a new map keyed by the shifted position of each placement, with copied Placement
     * objects, and empties the input map. Entries that land on a negative column or row are
     * dropped; e.g. (0,3) shifted by dx -1 becomes (-1,3) and is lost. No upper bound is checked.
     */
    private HashMap<HexPosition, Placement> shiftTiles(HashMap<HexPosition, Placement> tiles, int dx, int dy) {
        HashMap<HexPosition, Placement> result = new HashMap<>();
        for (HexPosition old : tiles.keySet()) {
            Placement unit = tiles.get(old);
            HexPosition next = HexPosition.of(unit.position.column + dx, unit.position.row + dy);
            if (next.column >= 0 && next.row >= 0) {
                result.put(next, new Placement(unit.type, unit.owner, next, unit.health, unit.veterancy));
            }
        }
        tiles.clear();
        return result;
    }

    @Override // app.maps.MapProperties
    public void resetDefaults() {
        super.resetDefaults();
        // Clearing goes through setTileValue so MapStats counts fall back to zero with the cells.
        if (this.needsReset) {
            for (int i = 0; i < this.width; i++) {
                for (int j = 0; j < this.height; j++) {
                    setTileValue(i, j, -1);
                }
            }
            this.baseLayer.clear();
            this.unitLayer.clear();
        }
        // Every reset unlinks the mission and gives fresh player slots, whether or not the terrain
        // was wiped.
        detachState();
        if (this.stats != null) {
            this.stats.recount();
        }
        this.playerSlots = UnitType.createDefaultSet();
    }

    /**
     * Uses 10 health and 0 veterancy.
     */
    public void placeTile(UnitKind type, int owner, int x, int y) {
        setTile(type, owner, x, y, 10, (short) 0);
    }

    public interface SizeListener {
        void onSizeChanged(MapSize mapSize);
    }

    /**
     * Coordinates outside the map are ignored. A BASE is looked up in the base layer and any other
     * kind in the unit layer; an existing placement is changed in place, so the mission first
     * drops it, then gets it back with the new values. That branch does not call onTileChanged; a
     * new placement goes through addTile, which does.
     */
    public void setTile(UnitKind tile, int owner, int x, int y, int health, short veterancy) {
        if (x >= 0 && y >= 0 && x < this.width && y < this.height) {
            UnitKind type = UnitKind.BASE;
            boolean base = false;
            Placement existing = getTile(x, y, tile == type);
            if (existing != null) {
                if (this.gameState != null) {
                    Mission mission = this.gameState;
                    if (tile == type) {
                        base = true;
                    }

                    mission.removeUnit(existing, base);
                }

                existing.type = tile;
                existing.owner = owner;
                existing.health = health;
                existing.veterancy = veterancy;
                if (this.gameState != null) {
                    this.gameState.addUnit(existing);
                }
            } else {
                addTile(new Placement(tile, owner, HexPosition.of(x, y), health, veterancy));
            }
        }
    }

    /**
     * The placement's type picks the layer, and any placement already at that position in the same
     * layer is replaced.
     */
    public void addTile(Placement unit) {
        if (unit.type == UnitKind.BASE) {
            this.baseLayer.put(unit.position, unit);
        } else {
            this.unitLayer.put(unit.position, unit);
        }
        if (this.gameState != null) {
            this.gameState.addUnit(unit);
        }
        onTileChanged();
    }

    public boolean autoResize() {
        int maxColumn = 0;
        int maxRow = 0;

        // For each row, only the rightmost used cell is needed, so the scan runs right to left and
        // breaks at the first hit.
        for (int y = this.height - 1; y >= 0; --y) {
            KeySet row = this.rows.get(y);

            for (int x = this.width - 1; x >= 0; --x) {
                if (row.get(x) != -1) {
                    maxRow = Math.max(maxRow, y);
                    maxColumn = Math.max(maxColumn, x);
                    break;
                }
            }
        }

        // round up to an even size with a margin, kept between 10 and 30
        int newWidth = Math.min(Math.max(10, (maxColumn + 1 & 0xfe) + 2), 30);
        // Example: a highest used column of 14 gives (15 & 0xfe) + 2 = 16. A column of 29 gives 30
        // + 2 = 32, capped to 30. On an empty map, 0 gives 2, raised to 10.
        int newHeight = Math.min(Math.max(10, (maxRow + 1 & 0xfe) + 2), 30);
        boolean changed = newWidth != this.width || newHeight != this.height;
        if (changed) {
            // setSize never drops rows or cells, so cells past the new bounds stay stored but are
            // no longer read.
            this.setSize(newWidth, newHeight);
            Toast.show("Map resized to " + newWidth + "x" + newHeight);
        }

        return changed;
    }

    /**
     * True when no mission is attached or the mission has no player at that index.
     */
    public boolean needsExpansion(int playerIndex) {
        return this.gameState == null || this.gameState.players.length <= playerIndex;
    }

    public void loadSettings(BattleSettings settings) {
        this.resetDefaults();
        // The size must be set before terrain is copied, because setTileValue ignores coordinates
        // outside it.
        this.setSize(settings.width, settings.height);
        this.maxPlayers = settings.playerCount;
        this.name = settings.getMapName();
        this.defeatMode = settings.defeatMode;
        this.creditsAtStart = settings.timeLimit;
        this.creditsPerBase = settings.unitLimit;
        this.raceLocks.applyLockBits(settings.raceLocks.getMask());
        this.theme = settings.getTerrain();
        this.notes = settings.getNotes();
        // The mission is attached before any placement is added, so each placeTile below also adds
        // to it.
        this.gameState = settings.getMission();
        this.scriptText = settings.description;
        if (settings.getMapType() == BattleSettings.MapType.CUSTOM_STATS) {
            for (int i = 0; i < this.playerSlots.length; ++i) {
                this.playerSlots[i] = new UnitType(settings.unitTypes[i]);
            }
        }

        if (this.gameState != null) {
            this.gameState.setMapInfo(this);
        }

        // The grid is indexed [x][y], and each terrain id is stored minus one.
        Tile[][] tiles = settings.getGrid();
        for (int x = 0; x < tiles.length; ++x) {
            Tile[] column = tiles[x];
            if (column != null) {
                for (int y = 0; y < column.length; ++y) {
                    Tile tile = tiles[x][y];
                    if (tile != null) {
                        setTileValue(x, y, tile.type.typeId - 1);
                    }
                }
            }
        }

        // Bases are placed before units, for each owner index the settings hold.
        for (int owner = 0; owner < settings.basePositions.length; ++owner) {
            ArrayList<HexPosition> baseTiles = settings.basePositions[owner];
            if (baseTiles != null) {
                for (HexPosition tileLocation : baseTiles) {
                    placeTile(UnitKind.BASE, owner, tileLocation.column, tileLocation.row);
                }
            }
        }

        CharMap<ArrayList<HexPosition>>[] unitsByPlayer = settings.unitPositions;
        for (int owner = 0; owner < unitsByPlayer.length; ++owner) {
            CharMap<ArrayList<HexPosition>> playerTiles = unitsByPlayer[owner];
            if (playerTiles != null) {
                // Reads the placements of each unit kind from each player's map.
                for (short typeId = 0; typeId < UnitKind.values().length; typeId++) {
                    UnitKind type = UnitKind.fromOrdinal(typeId);
                    ArrayList<HexPosition> locations = playerTiles.get(typeId);
                    if (locations != null) {
                        for (HexPosition tileLocation : locations) {
                            placeTile(type, owner, tileLocation.column, tileLocation.row);
                        }
                    }
                }
            }
        }

        // Finally shrinks or grows the map to the used terrain plus a margin.
        this.autoResize();
    }

    /**
     * Builds a fresh Mission for this map: one outcome, three named triggers, the map link and the
     * locked races, then copies every base and unit into it through syncBases. It also forces the
     * defeat mode, replacing the one set before.
     */
    public Mission newGame() {
        this.defeatMode = DefeatMode.BASES_AND_UNITS;
        this.gameState = new Mission(-2, 0, this.maxPlayers);
        this.gameState.theme = this.theme;
        this.gameState.createState();
        this.gameState.resetOtherPlayers();
        Outcome anyWin = this.gameState.addChapter(UiFactory.getCanvas().getText(1599), "");
        this.gameState.rules.getOutcomes().add(anyWin);
        TriggerManager missionState = this.gameState.getMissionState();
        missionState.createEmptyTrigger().setName("Start");
        missionState.createVictoryTrigger().setName("Defeat");
        missionState.createLastStandingTrigger().setName("Victory");
        this.gameState.setMapInfo(this);
        this.syncPlayerStats();
        this.syncBases();
        return this.gameState;
    }

    /**
     * Empty hook, run after addTile and after a removeTile that removed something.
     */
    public void onTileChanged() {
    }

    /**
     * Asks the unit cache for each player's race under the theme's default palette for that
     * player; raceLocks must hold at least maxPlayers entries.
     */
    public void applyUnitResources() {
        UnitShaderCache resources = UiFactory.getInstance().canvas.unitResources;

        for (int i = 0; i < this.maxPlayers; ++i) {
            UnitRace race = this.raceLocks.locks[i].race;
            int variant = this.theme.getDefaultPalette(i);
            resources.getUnitsForPalette(race, variant);
        }

    }

    /**
     * Returns -1 when no base stands at the position.
     */
    public int getBaseOwner(HexPosition key) {
        return this.baseLayer.containsKey(key) ? this.baseLayer.get(key).owner : -1;
    }

    public Collection<Placement> getBaseTiles() {
        return this.baseLayer.values();
    }

    /**
     * Returns the live layer, not a copy, so changes made through it skip the mission and
     * onTileChanged.
     */
    public HashMap<HexPosition, Placement> getTileMap(boolean bases) {
        return bases ? this.baseLayer : this.unitLayer;
    }

    public Placement getTile(int x, int y, boolean bases) {
        HexPosition key = HexPosition.of(x, y);
        return this.getTileMap(bases).get(key);
    }

    public Date getDate() {
        return this.lastSavedAt == 0L ? null : new Date(this.lastSavedAt);
    }

    public Mission getGameState() {
        return this.gameState;
    }

    /**
     * A player whose mapped team is 1 joins the first side, any other joins the second; same-side
     * glyphs are joined by ',' and the two sides by ' vs '. With exactly three players every glyph
     * goes to the first side, joined by ' vs ', with the ' FFA: ' prefix. E.g. if players 0 and 2
     * map to team 1 and players 1 and 3 do not, the result is g0,g2 vs g1,g3.
     */
    public String getTitle() {
        int playerCount = this.getMaxPlayers();
        boolean ffa = playerCount == 3;
        String firstTeam = "";
        String secondTeam = "";

        for (int i = 0; i < playerCount; ++i) {
            int team = Team.mapPriority(i, 1);
            boolean allyTeam = team == 1 || ffa;
            String side = allyTeam ? firstTeam : secondTeam;
            if (side.length() > 0) {
                side = ffa ? side + " vs " : side + ",";
            }

            side = side + ChatText.glyphForVariant(UnitRace.Sapiens, this.getTheme().getDefaultPalette(i));
            if (team == 1 || playerCount == 3) {
                firstTeam = side;
            } else {
                secondTeam = side;
            }
        }

        return ffa ? " FFA: " + firstTeam : firstTeam + " vs " + secondTeam;
    }

    /**
     * Compares size, both layers, terrain rows, whether a mission is attached and its equality,
     * then each player slot through matches.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof GameMap)) {
            return false;
        } else if (!super.equals(o)) {
            return false;
        } else {
            GameMap gameMap = (GameMap) o;
            if (this.width != gameMap.width) {
                return false;
            } else if (this.height != gameMap.height) {
                return false;
            } else if (!this.baseLayer.equals(gameMap.baseLayer)) {
                return false;
            } else if (!this.unitLayer.equals(gameMap.unitLayer)) {
                return false;
            } else if (!this.rows.equals(gameMap.rows)) {
                return false;
            } else if (this.hasGameState() != gameMap.hasGameState()) {
                return false;
            } else if (this.hasGameState() && gameMap.hasGameState()
                    && !this.gameState.equals(gameMap.getGameState())) {
                return false;
            } else {
                for (int i = 0; i < this.playerSlots.length; ++i) {
                    if (!this.playerSlots[i].matches(gameMap.playerSlots[i])) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    /**
     * Reports the height, the number of rows.
     */
    @Override
    public int getMapCount() {
        return this.height;
    }

    @Override
    public TileType getMapFor(HexPosition key) {
        return this.getMapAt(key.column, key.row);
    }

    public MapStats getStats() {
        return this.stats;
    }

    /**
     * The size class that the map's terrain gives it, as map lists file it.
     */
    public BattleSettings.CardKind getVisibility() {
        // Converts by ordinal, so CardKind needs at least as many constants as MapSize, in
        // matching order.
        return BattleSettings.CardKind.values()[this.stats.getCurrent().ordinal()];
    }

    public int getTurn() {
        return this.turn;
    }

    /**
     * Uses a subset of the fields that equals compares, so equal maps always hash equal.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + this.width;
        result = 31 * result + this.height;
        result = 31 * result + this.rows.hashCode();
        result = 31 * result + this.baseLayer.hashCode();
        result = 31 * result + this.unitLayer.hashCode();
        return result;
    }

    /**
     * Reports the width, the number of cells per row.
     */
    @Override
    public int getSlotCount() {
        return this.width;
    }

    public Collection<Placement> getUnitTiles() {
        return this.unitLayer.values();
    }

    /**
     * Looks only inside width and height, so cells kept beyond them do not count.
     */
    public boolean hasTiles() {
        for (int y = 0; y < this.height; ++y) {
            KeySet b = this.rows.get(y);

            for (int x = 0; x < this.width; ++x) {
                if (b.get(x) != -1) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasGameState() {
        return this.gameState != null;
    }

    /**
     * Returns the removed placement or null; the mission and onTileChanged are told only when
     * something was removed.
     */
    public Placement removeTile(int x, int y, boolean bases) {
        HexPosition key = HexPosition.of(x, y);
        Placement tile = this.getTileMap(bases).remove(key);
        if (tile != null) {
            if (this.gameState != null) {
                this.gameState.removeUnit(tile, bases);
            }

            this.onTileChanged();
        }

        return tile;
    }

    public void detachState() {
        if (this.gameState != null) {
            this.gameState.setMapInfo(null);
            this.gameState = null;
        }
    }

    @Override
    public TileType getMapAt(int x, int y) {
        // A stored value v is terrain id v + 1; e.g. 4 gives id 5. Any id outside 1..17, including
        // out-of-range cells, gives the empty type.
        TileType terrain = TileType.empty;
        int value = this.tileValueAt(x, y);
        if (value != -1) {
            int id = value + 1;
            if (id >= 1 && id <= 17) {
                terrain = TileType.forId(id);
            }
        }

        return terrain;
    }

    /**
     * Copies each locked race into the matching mission player, so a mission must be attached.
     */
    public void syncPlayerStats() {
        for (int i = 0; i < this.maxPlayers; ++i) {
            RaceLock lock = this.raceLocks.locks[i];
            if (lock.locked) {
                this.gameState.players[i].state = lock.race;
            }
        }

    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        this.lastSavedAt = reader.readLong();
        short width = reader.readShort();
        short height = reader.readShort();
        // Each cell takes one byte, so a width times height larger than the remaining bytes cannot
        // be valid; e.g. 20x20 needs at least 400 bytes left.
        if (width < 0 || height < 0 || (long) width * height > reader.data.length - reader.offset) {
            throw new IllegalArgumentException("Invalid map size " + width + "x" + height);
        }
        this.setSize(width, height);

        // Cells are read with x outer and y inner, the order writeFields uses.
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                int value = reader.readByte();
                // Negative values and values past the 17 counted types become -1, which keeps the
                // MapStats indexes in range.
                if (value < 0 || value >= this.stats.perTypeCounts.length) {
                    value = -1;
                }
                this.setTileValue(x, y, value);
            }
        }

        short placementCount = reader.readShort();
        for (int i = 0; i < placementCount; ++i) {
            Placement placement = new Placement();
            placement.read(reader);
            // addTile files each placement into the base or unit layer by its type.
            this.addTile(placement);
        }

        // the unit block and the mission are optional at the end of the data
        if (reader.data.length > reader.offset && reader.readShort() == 30) {
            short unitCount = reader.readShort();
            for (int i = 0; i < unitCount; ++i) {
                UnitType unitType = new UnitType();
                unitType.readFields(reader);
                // Slots are chosen by the record's kind, not by read order. Records beyond the slot
                // array are dropped.
                int slot = unitType.slot.ordinal();
                if (slot < this.playerSlots.length) {
                    this.playerSlots[slot] = unitType;
                }
            }
        }

        if (reader.data.length > reader.offset && reader.readBoolean()) {
            this.gameState = new Mission();
            this.gameState.readFields(reader);
            // attachState rebuilds both layers from the mission, replacing the placements read
            // above.
            this.attachState(this.gameState);
        }

    }

    /**
     * Refills every player's unit list from the unit layer; base id lists are left as they are. A
     * mission must be attached.
     */
    public void clearUnitLists() {
        PlayerState[] players = this.gameState.players;

        for (PlayerState playerState : players) {
            playerState.units.clear();
        }

        this.applyUnits();
    }

    /**
     * Adds rows up to the height and pads every row to the width, but never removes rows or cells,
     * and does not touch MapStats.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        while (this.rows.size() < height) {
            this.rows.add(new KeySet(width));
        }

        for (int i = 0; i < height; ++i) {
            this.padRow(this.rows.get(i));
        }

    }

    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

    /**
     * Owners are zero-based, so any placement whose owner is at or above the new count is removed
     * through the iterator, which avoids ConcurrentModificationException.
     */
    public void setTurnLimit(int playerCount) {
        this.maxPlayers = playerCount;

        Iterator<Placement> iterator = this.unitLayer.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().owner >= playerCount) {
                iterator.remove();
            }
        }

        Iterator<Placement> baseIterator = this.baseLayer.values().iterator();
        while (baseIterator.hasNext()) {
            if (baseIterator.next().owner >= playerCount) {
                baseIterator.remove();
            }
        }

        if (this.gameState != null) {
            this.gameState.resizePlayers(playerCount);
        }

    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        // Each write stamps a new save time, so writing changes lastSavedAt.
        this.lastSavedAt = System.currentTimeMillis();
        writer.writeLong(this.lastSavedAt);
        writer.writeShort((short) this.width);
        writer.writeShort((short) this.height);

        for (int x = 0; x < this.width; ++x) {
            for (int y = 0; y < this.height; ++y) {
                int value = this.tileValueAt(x, y);
                // An empty cell's -1 is written as the byte 0xFF.
                writer.writeByte((byte) value);
            }
        }

        // Bases and units share one count; readFields tells them apart by each placement's type.
        writer.writeShort((short) (this.baseLayer.size() + this.unitLayer.size()));
        for (Placement p : this.baseLayer.values()) {
            p.write(writer);
        }

        for (Placement p : this.unitLayer.values()) {
            p.write(writer);
        }

        this.writeUnits(writer);
        writer.writeBoolean(this.gameState != null);
        if (this.gameState != null) {
            this.gameState.writeFields(writer);
        }

    }

    /**
     * Makes the mission the source for this map: its theme is copied, races with a valid state are
     * locked, and both layers are rebuilt from each player's base ids and units.
     */
    public void attachState(Mission mission) {
        this.gameState = mission;
        mission.setMapInfo(this);
        this.theme = mission.theme;
        this.baseLayer.clear();
        this.unitLayer.clear();

        for (int i = 0; i < mission.players.length; ++i) {
            if (mission.players[i].state.isValid()) {
                this.raceLocks.locks[i].lockTo(mission.players[i].state);
            }

            for (HexPosition id : mission.players[i].ids) {
                this.baseLayer.put(id, new Placement(UnitKind.BASE, i, id));
            }

            for (WarUnit unit : mission.players[i].units) {
                this.unitLayer.put(unit.position, Placement.fromUnit(unit));
            }
        }

    }

    public void setTurn(int turn) {
        this.turn = turn;
    }

    /**
     * Coordinates outside the map are ignored; MapStats gets the old and new values so its counts
     * stay in step with the grid.
     */
    public void setTileValue(int x, int y, int value) {
        if (x >= 0 && y >= 0 && x < this.width && y < this.height) {
            KeySet b = this.rows.get(y);
            int old = b.get(x);
            b.set(value, x);
            this.stats.changeTile(old, value);
        }

    }

    public void shiftMap(int dx, int dy) {
        // A map with no terrain is left as it is, even if it holds placements.
        if (!this.hasTiles()) {
            return;
        }
        if (dx > 0) {
            // Example: width 10, last used column 8 and dx 3 give lastColumn 11 and width 12;
            // cells 11 down to 3 take the values of 8 down to 0, and cells 0 to 2 are cleared.
            int lastColumn = this.lastUsedColumn() + dx;
            this.setSize(Math.max(lastColumn + 1, this.width), this.height);

            for (int y = 0; y < this.height; ++y) {
                KeySet row = this.rows.get(y);
                int x;
                // Copies from right to left so each source cell is read before anything overwrites
                // it.
                for (x = lastColumn; x >= dx; --x) {
                    row.set(row.get(x - dx), x);
                }

                for (; x >= 0; --x) {
                    row.set(-1, x);
                }
            }
        } else if (dx < 0) {
            // Cells shifted past column 0 are lost, the freed cells at the right are cleared, and
            // the width stays the same.
            int shift = -dx;

            for (int y = 0; y < this.height; ++y) {
                KeySet row = this.rows.get(y);
                int x;
                for (x = 0; x < this.width - shift; ++x) {
                    row.set(row.get(x + shift), x);
                }

                for (; x < this.width; ++x) {
                    row.set(-1, x);
                }
            }
        }

        if (dy > 0) {
            int y = this.lastUsedRow() + dy;
            this.setSize(this.width, Math.max(y + 1, this.height));

            // Rows are moved as whole objects, working upward from the bottom so no source row is
            // overwritten before it is moved.
            for (; y >= dy; --y) {
                this.rows.set(y, this.rows.get(y - dy));
            }

            for (; y >= 0; --y) {
                this.resetRow(y);
            }
        } else if (dy < 0) {
            int shift = -dy;
            int y = 0;

            for (; y < this.height - shift; ++y) {
                this.rows.set(y, this.rows.get(y + shift));
            }

            for (; y < this.height; ++y) {
                this.resetRow(y);
            }
        }

        // Rows and cells were moved directly rather than through setTileValue, so the counts are
        // rebuilt from the grid.
        this.stats.recount();

        this.unitLayer = this.shiftTiles(this.unitLayer, dx, dy);
        this.baseLayer = this.shiftTiles(this.baseLayer, dx, dy);
        if (this.gameState != null) {
            this.gameState.getMissionState().remapUnitIds(dx, dy);
        }

        // After the layers and the mission's unit ids are shifted, every player's lists are
        // rebuilt from the shifted layers.
        this.refreshState();
    }

    public GameMap(int width, int height) {
        this.setSize(width, height);
        // needsReset and stats must be set before resetDefaults, which wipes the grid through
        // setTileValue and recounts.
        this.needsReset = true;
        this.stats = new MapStats();
        this.resetDefaults();
    }

    public GameMap() {
        this(10, 10);
    }

    /**
     * Size classes chosen from a weighted terrain count.
     */
    public enum MapSize {
        XS(0),
        S(80),
        M(110),
        L(160),
        XL(240),
        ALL(1025);

        private final int limit;

        MapSize(int limit) {
            this.limit = limit;
        }

        // limits grow with the player count and are capped at 720; ALL keeps its own
        private float threshold(int playerCount) {
            // Example: M with 6 players gives 110 * 2 = 220, and XL with 9 players gives 240 * 3 =
            // 720.
            return this != ALL ? Math.min(720.0F, (float) this.limit * Math.max(1.0F, (float) playerCount / 3.0F)) : (float) this.limit;
        }

        public static MapSize forSize(int primaryCount, int secondaryCount, int playerCount) {
            // Secondary terrain counts half. Example: 100 primary and 40 secondary with 2 players
            // gives 120, which passes M's 110 but not L's 160, so M.
            float size = (float) primaryCount + (float) secondaryCount / 2.0F;
            MapSize[] sizes = values();
            MapSize result = XS;

            // Scans from the largest class down and takes the first threshold strictly exceeded; a
            // size of 0 exceeds none and stays XS.
            for (int i = sizes.length - 1; i >= 0; --i) {
                MapSize check = sizes[i];
                if (size > check.threshold(playerCount)) {
                    result = check;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Non-static, so it reads the outer map's rows, player count and listener. Index i of
     * perTypeCounts counts stored value i, that is terrain id i + 1.
     */
    public class MapStats {
        private int[] perTypeCounts = new int[17];
        private int primaryCount;
        private int secondaryCount;
        private MapSize current;

        MapStats() {
            this.recount();
        }

        /**
         * The listener fires only when the class actually changes, and a change of player count
         * has no effect until the next recount or tile change.
         */
        private void updateCurrent() {
            MapSize sized = MapSize.forSize(this.primaryCount, this.secondaryCount, GameMap.this.maxPlayers);
            if (this.current != sized) {
                this.current = sized;
                if (GameMap.this.listener != null) {
                    GameMap.this.listener.onSizeChanged(sized);
                }
            }

        }

        public MapSize getCurrent() {
            return this.current;
        }

        /**
         * Takes a terrain id, not a stored value: id 0 gives -1, and e.g. id 5 reads
         * perTypeCounts[4].
         */
        public int getTypeCount(byte typeId) {
            return typeId == 0 ? -1 : this.perTypeCounts[typeId - 1];
        }

        public boolean isPrimaryType(int typeId) {
            switch (typeId) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 9:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    return true;
                default:
                    return false;
            }
        }

        public boolean isSecondaryType(int typeId) {
            return TileType.isSpecialType(typeId);
        }

        /**
         * Counts every stored cell of every row, including cells beyond the current width or
         * height.
         */
        public void recount() {
            this.primaryCount = 0;
            this.secondaryCount = 0;

            for (int i = 0; i < this.perTypeCounts.length; i++) {
                this.perTypeCounts[i] = 0;
            }

            for (KeySet row : GameMap.this.rows) {
                if (!row.isEmpty()) {
                    for (int x = 0; x < row.size(); x++) {
                        int value = row.get(x);
                        if (value > -1) {
                            this.perTypeCounts[value]++;
                            ++value;
                            if (this.isPrimaryType(value)) {
                                ++this.primaryCount;
                            } else if (this.isSecondaryType(value)) {
                                ++this.secondaryCount;
                            }
                        }
                    }
                }
            }

            this.updateCurrent();
        }

        /**
         * Updates the counts for one cell change without a rescan. Example: old -1 (id 0) to new 0
         * (id 1) raises perTypeCounts[0], and since id 1 is primary and id 0 is not, primaryCount
         * rises by one.
         */
        public void changeTile(int oldValue, int newValue) {
            if (oldValue != newValue) {
                if (oldValue > -1) {
                    this.perTypeCounts[oldValue]--;
                }

                if (newValue > -1) {
                    this.perTypeCounts[newValue]++;
                }

                int oldType = oldValue + 1;
                int newType = newValue + 1;
                if (this.isPrimaryType(oldType) && !this.isPrimaryType(newType)) {
                    --this.primaryCount;
                } else if (!this.isPrimaryType(oldType) && this.isPrimaryType(newType)) {
                    ++this.primaryCount;
                }

                if (this.isSecondaryType(oldType) && !this.isSecondaryType(newType)) {
                    --this.secondaryCount;
                } else if (!this.isSecondaryType(oldType) && this.isSecondaryType(newType)) {
                    ++this.secondaryCount;
                }

                this.updateCurrent();
            }
        }
    }
}
