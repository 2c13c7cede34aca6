/*
 * Holds a version number together with a list of MapInfo records, and serializes them as a long, a
 * count, and then each record in turn.
 */
package app.level2;

import java.util.ArrayList;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Map list with its version.
 */
public class MapList extends BinarySerializer {

    private long version;

    private ArrayList<MapInfo> maps = new ArrayList<MapInfo>();

    @Override
    public void readFields(ByteArrayReader stream) {
        version = stream.readLong();
        int length = stream.readInt();
        // The list is replaced, not cleared, so a list got earlier through getMaps keeps its old
        // contents. A negative count makes the ArrayList constructor throw.
        maps = new ArrayList<MapInfo>(length);
        for (int i = 0; i < length; i++) {
            MapInfo map = new MapInfo();
            map.readFields(stream);
            maps.add(map);
        }
    }

    @Override
    public void writeFields(ByteArrayWriter stream) {
        stream.writeLong(version);
        stream.writeInt(maps.size());
        for (MapInfo map : maps) {
            map.writeFields(stream);
        }
    }

    public long getVersion() {
        return version;
    }

    public ArrayList<MapInfo> getMaps() {
        // Returns the live list, so changes to it go into the next writeFields.
        return maps;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setMaps(ArrayList<MapInfo> maps) {
        this.maps = maps;
    }
}
