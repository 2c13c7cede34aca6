/*
 * Stores one BattleSettings in a numbered save slot. writeFields puts a flag first: user maps
 * follow in full, as a MapInfo and then the settings' own fields, while other maps keep only their
 * file name and are reloaded from LevelRegistry on read. save and load move these bytes through
 * the app's SaveStorage.
 */
package app.level2;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.render.AppInstance;
import app.storage.SaveStorage;

public class MapFile extends BinarySerializer {

    public BattleSettings map;

    public MapFile() {
    }

    private SaveStorage getStorage() {
        return AppInstance.getInstance().getSaveStorage();
    }

    @Override
    public void readFields(ByteArrayReader stream) {
        if (stream.readBoolean()) {
            /// user map, read it
            MapInfo info = new MapInfo();
            info.readFields(stream);
            map = new BattleSettings(info);
            // The settings' fields come after the MapInfo record, the same order writeFields uses.
            map.readFields(stream);
        } else {
            String fileName = stream.readString();
            map = LevelRegistry.loadLevelOrMap(fileName);
        }
    }

    @Override
    public void writeFields(ByteArrayWriter stream) {
        /// user maps are written in full, others by file name
        stream.writeBoolean(map.mapInfo.userMap);
        MapInfo i = map.mapInfo;
        if (i.userMap) {
            i.writeFields(stream);
            map.writeFields(stream);
        } else {
            stream.writeUTF(i.fileName);
        }
    }

    public BattleSettings load(byte gameSaveId) {
        // Cleared first, so an empty or missing slot and any failed read all return null.
        map = null;
        try {
            byte[] raw = getStorage().read(gameSaveId);
            if (raw != null && raw.length > 0) {
                ByteArrayReader stream = new ByteArrayReader(raw);
                readFields(stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            map = null;
        }
        return map;
    }

    public void save(byte gameSaveId) {
        byte[] raw = serialize();
        getStorage().write(gameSaveId, raw);
    }

    public MapFile(BattleSettings map) {
        this.map = map;
    }
}
