/*
 * Describes one map, local or from the server, and saves its header in a versioned binary record
 * that starts with a fixed marker int. A user map is identified by serverId; any other map is
 * identified by fileName. equals, hashCode and compareTo all follow that rule. The static helpers
 * edit plain MapInfo arrays by the same identity and return the array the caller must keep.
 */
package app.level2;

import java.util.ArrayList;

import app.battle.CommandType;
import app.config.GameConfig;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.maps.Terrain;
import app.seats.TextBuilder;

public class MapInfo extends BinarySerializer implements Comparable<MapInfo> {

    public static final MapInfo[] EMPTY = new MapInfo[0];
    public String name = "";
    public BattleSettings.MapType type = BattleSettings.MapType.MAP;
    public boolean ranked = false;
    public int localId;
    /**
     * -1 marks a local map; see isLocal and addOrReplace.
     */
    public int serverId = -1;
    public int size;
    public short minPlayers; // Minimum players count for this map
    public short maxPlayers; // Maximum players count for this map
    /** The description of the map */
    public String description;
    /** the map's author */
    public String author;
    /** file name of non-user maps */
    public String fileName = "";
    public int difficulty;
    public boolean hasStartPoints;
    public boolean userMap;
    public boolean fogEnabled;
    /** Size in tiles, as the server's map list gives it. */
    public short width;
    public short height;
    public int authorId;
    public int authorRank;
    public String authorData;
    public int promoted;
    public boolean official;
    public boolean updated;
    /**
     * This field and the next two are not part of the record that writeFields writes.
     */
    public transient short loadIndex;
    public transient boolean cached;
    /** Key of the cloud copy of a user map, set when it is saved. */
    public transient String cloudKey;
    /** Revision of the map. */
    public int revision;
    private Terrain terrain = Terrain.SPRING;
    private BattleSettings.CardKind visibility = BattleSettings.CardKind.ALL;
    /**
     * Distances resource, if any.
     */
    public MapLabels distances;

    public MapInfo() {

    }

    /**
     * Removes only the first user map with the given server id; non-user maps with the same id
     * stay. With no match the same array comes back. Example: length 4 and a match at i = 1 copies
     * index 0, then count = 2 entries from 2..3 into 1..2. A one-element array gives the shared
     * EMPTY.
     */
    public static MapInfo[] removeById(MapInfo[] maps, int id) {
        for (int i = 0; i < maps.length; i++) {
            MapInfo m = maps[i];
            if (m.userMap && m.serverId == id) {
                MapInfo[] data;
                if (maps.length == 1) {
                    data = MapInfo.EMPTY;
                } else {
                    data = new MapInfo[maps.length - 1];
                    int count = maps.length - i - 1;
                    System.arraycopy(maps, 0, data, 0, i);
                    if (count > 0) {
                        System.arraycopy(maps, i + 1, data, i, count);
                    }
                }
                maps = data;
                return maps;
            }
        }
        return maps;
    }

    /**
     * Creates new array from the list.
     *
     * @param maps the list or null
     * @return array
     */
    public static MapInfo[] toArray(ArrayList<MapInfo> maps) {
        // A null list gives the shared empty array, not null.
        MapInfo[] list = MapInfo.EMPTY;
        if (maps != null) {
            list = new MapInfo[maps.size()];
            maps.toArray(list);
        }
        return list;
    }

    /**
     * Adds a non-local map or replaces it by id if already exists.
     *
     * @param maps     the array
     * @param toAppend to add.
     * @return array
     */
    public static MapInfo[] addOrReplace(MapInfo[] maps, MapInfo toAppend) {
        // Local maps are never added, and the input comes back as it was.
        if (!toAppend.isLocal()) {
            boolean addNew = true;
            for (int i = 0; addNew && i < maps.length; i++) {
                MapInfo map = maps[i];
                if (map.userMap && map.serverId == toAppend.serverId) {
                    // Replacing writes into the caller's array, so callers that keep an alias see
                    // the change too.
                    maps[i] = toAppend;
                    addNew = false;
                }
            }
            if (addNew) {
                // Appending needs a new array one longer, so only the returned value holds the new
                // map.
                MapInfo[] data = new MapInfo[maps.length + 1];
                System.arraycopy(maps, 0, data, 0, maps.length);
                data[maps.length] = toAppend;
                maps = data;
            }
        }
        return maps;
    }

    public static MapInfo create(String title, String fileName) {
        // A server id of -1 makes the result local and not a user map (see the private
        // constructor).
        return new MapInfo(-1, title, fileName);
    }

    @Override
    public int compareTo(MapInfo o) {
        // Non-user maps sort before user maps: the difference is -1 when only the other is a user
        // map.
        int kindOrder = (this.userMap ? 1 : 0) - (o.userMap ? 1 : 0);
        if (kindOrder == 0) {
            if (userMap) {
                // user maps are compared by server id
                return serverId - o.serverId;

            } else {
                return fileName.compareTo(o.fileName);
            }
        } else {
            return kindOrder;
        }
    }

    public static MapInfo forId(int id, String name) {
        // A registry level found here has its name changed in place when a non-empty name is
        // given.
        MapInfo info = LevelRegistry.findLevelById(id);
        if (info != null) {
            if (name != null && name.length() > 0) {
                info.name = name;
            }
        } else {
            // Built through the private constructor, so any id other than -1 that is not a
            // registry level becomes a user map.
            info = new MapInfo(id, name, "");
        }
        return info;
    }

    public BattleSettings.CardKind getVisibility() {
        return visibility;
    }

    public String describeBasic() {
        return describe(true, false, true);
    }

    public String describeMetadata() {
        return describe(true, true, false);
    }

    public String describeAll() {
        return describe(true, true, true);
    }

    public String describe(boolean includeFlags, boolean includeTerrain, boolean includeTitle) {
        TextBuilder b = new TextBuilder();
        if (includeFlags) {
            // The third argument is true when terrain or title text will follow the flags.
            b.appendFlag3(this.fogEnabled, this.hasStartPoints, includeTerrain | includeTitle);
        }
        if (includeTerrain) {
            b.appendResource(terrain, includeTitle);
        }
        if (includeTitle) {
            b.appendText(name);
        }
        return b.toString();
    }

    public int getHalfSize() {
        // Integer division: a size of 7 gives 3.
        return size / 2;
    }

    public Terrain getTerrain() {
        return terrain;
    }

    public boolean isLocal() {
        return serverId == -1;
    }

    /**
     * Copies only localId, author, difficulty and description from the header; all other fields
     * stay as they are.
     */
    public void readHeader(CommandType header) {
        this.localId = header.localId;
        this.author = header.author;
        this.difficulty = header.difficulty;
        this.description = header.description;
    }

    public void setVisibility(BattleSettings.CardKind visibility) {
        this.visibility = visibility;
    }

    public void setName(String name) {
        if (name == null) {
            name = "";
        }
        // "river" becomes "River", and a leading digit zero becomes the letter O, so "0asis"
        // becomes "Oasis"; other first characters are kept.
        if (name.length() > 0) {
            char c = name.charAt(0);
            if (Character.isLowerCase(c)) {
                name = Character.toUpperCase(c) + name.substring(1);
            } else if (c == '0') {
                name = 'O' + name.substring(1);
            }
        }
        this.name = name;
    }

    public void setTerrain(Terrain terrain) {
        this.terrain = terrain;
        // A terrain set here can still be changed by normalizeTerrain.
        normalizeTerrain();
    }

    public boolean isVisibleTo(BattleSettings.CardKind size) {
        // An argument of ALL matches every map; any other kind must equal this map's visibility.
        return size.equals(BattleSettings.CardKind.ALL) || visibility.equals(size);
    }

    public void normalizeTerrain() {
        // Only ordinals above retryCount wrap around by modulo: with a value of 4, ordinal 6
        // becomes 2.
        if (terrain.ordinal() > GameConfig.retryCount) {
            terrain = Terrain.fromOrdinal(terrain.ordinal() % GameConfig.retryCount);
        }
    }

    @Override
    public boolean equals(Object o) {
        // user maps are equal by server id, others by file name
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MapInfo mapInfo = (MapInfo) o;
        if (this.userMap != mapInfo.userMap) {
            return false;
        }
        if (userMap) {
            return serverId != mapInfo.serverId ? false : true;
        } else {
            return fileName.equals(mapInfo.fileName);

        }
    }

    @Override
    public int hashCode() {
        // Follows the same split as equals, so two equal maps always give the same hash.
        return userMap ? 31 + serverId : fileName.hashCode();
    }

    @Override
    public void readFields(ByteArrayReader stream) {
        // The marker and version must come in the same order that writeFields writes them.
        expectInt(stream, 2005440938);
        byte version = stream.readByte();
        switch (version) {
            case 2: {
                name = stream.readString();
                // Flag byte: bit 0 user map, bit 1 start points, bit 2 fog, bit 3 scenario, bits 4
                // to 6 the visibility ordinal. For example 0x25 sets user map and fog, with
                // visibility index 2.
                byte xy = stream.readByte();
                userMap = (xy & 1) != 0;
                hasStartPoints = (xy & 2) != 0;
                fogEnabled = (xy & 4) != 0;
                type = (xy & 8) == 0 ? BattleSettings.MapType.MAP : BattleSettings.MapType.SCENARIO;
                visibility = BattleSettings.CardKind.values()[(xy >> 4) & 7];
                terrain = Terrain.fromOrdinal(stream.readByte());
                serverId = stream.readInt();
                fileName = stream.readString();
                localId = stream.readInt();
                description = stream.readString();
                author = stream.readString();
                difficulty = stream.readShort();
                revision = stream.readInt();
                minPlayers = stream.readShort();
                maxPlayers = stream.readShort();
            }
            break;
            default:
                // Any version other than 2 stops the read.
                throw new RuntimeException();
        }
    }

    @Override
    public String toString() {
        boolean loc = isLocal();
        // The "size:" label below prints the visibility value.
        String ans = (loc ? "Local" : "Online") + "Map name:" + name + ", userMap:" + userMap;
        if (serverId != -1) {
            ans += ", serverId:" + serverId;
        }
        if (!"".equals(fileName)) {
            ans += ", file:" + fileName;
        }
        if (author != null) {
            ans += ", author:" + author;
        }
        if (visibility != null) {
            ans += ", size:" + visibility;
        }
        if (type != BattleSettings.MapType.MAP) {
            ans += ", type:" + type;
        }
        if (distances != null) {
            ans += ", distancesResource:Yes";
        }
        return ans;
    }

    @Override
    public void writeFields(ByteArrayWriter stream) {
        stream.writeInt(2005440938);
        stream.writeByte((byte) 2);
        {// VERSION: 2
            stream.writeUTF(name);
            // The visibility ordinal is masked to three bits, so only ordinals up to 7 read back
            // unchanged. Any type other than SCENARIO is written as 0 and reads back as MAP.
            stream.writeByte((byte) ((userMap ? 1 : 0) | (hasStartPoints ? 2 : 0) | (fogEnabled ? 4 : 0) | (type == BattleSettings.MapType.SCENARIO ?
                                                                                                            8 :
                                                                                                            0) |
                    ((visibility.ordinal() & 7) << 4)));
            stream.writeByte((byte) terrain.ordinal());
            // Field order must stay equal to case 2 in readFields, and both sides change together
            // when the format changes.
            stream.writeInt(serverId);
            stream.writeUTF(fileName);
            stream.writeInt(localId);
            stream.writeUTF(description);
            stream.writeUTF(author);
            stream.writeShort((short) difficulty);
            stream.writeInt(revision);
            stream.writeShort(minPlayers);
            stream.writeShort(maxPlayers);
        }
    }

    private MapInfo(int serverId, String name, String fileName) {
        this.serverId = serverId;
        setName(name);
        // A registry level id keeps userMap false even though the id is a server id.
        userMap = serverId != -1 && !LevelRegistry.hasLevelId(serverId);
        this.fileName = fileName;
        localId = 0;
        // User maps start at difficulty -1, other maps at 2000.
        difficulty = userMap ? -1 : 2000;
        terrain = Terrain.getDefault();
        loadIndex = -1;
    }
}
