/*
 * Keeps a sort choice and two flags, rated and team, and stores them as one binary record in the
 * app's save storage. load reads record 6 and fills the fields through readFields. save writes the
 * serialized form back to the same record. readFields and writeFields must keep the same layout:
 * one sort byte followed by two booleans. GameSort is an enum-like class whose ordinal for each
 * stored entry equals its position in VALUES, so the stored byte maps straight back through
 * fromIndex.
 */
package calnenix.scene.games;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.render.AppInstance;
import app.render.EnumBase;
import app.storage.SaveStorage;

public class OpenGameSettings extends BinarySerializer {

    /**
     * Index of storage record in which to store this information.
     */
    private static final int RECORD_ID = 6;

    /**
     * Looked up on every call rather than cached, so load and save both use whatever storage the
     * app instance holds at that moment.
     */
    private static SaveStorage store() {
        return AppInstance.getInstance().getStorage();
    }

    /**
     * These field defaults stay in place when load finds an empty record.
     */
    public GameSort sort = GameSort.DEFAULT;

    public boolean rated = false;

    public boolean team = false;

    /**
     * Two settings are equal only when all three fields match; hashCode combines the same three
     * fields, so the two methods stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        OpenGameSettings that = (OpenGameSettings) o;

        if (rated != that.rated) {
            return false;
        }
        if (team != that.team) {
            return false;
        }
        return sort.equals(that.sort);
    }

    @Override
    public int hashCode() {
        // For example, with a sort hash h, rated true and team false, the result is (31*h + 1) *
        // 31.
        int result = sort.hashCode();
        result = 31 * result + (rated ? 1 : 0);
        result = 31 * result + (team ? 1 : 0);
        return result;
    }

    @Override public void readFields(ByteArrayReader in) {
        // A stored byte outside the known sorts, including a negative one, falls back to DEFAULT
        // instead of failing.
        sort = GameSort.fromIndex(in.readByte());
        rated = in.readBoolean();
        team = in.readBoolean();
    }

    @Override public String toString() {
        return "OpenGameSettings{" + "sort=" + sort + ", rated=" + rated + ", team=" + team + '}';
    }

    @Override public void writeFields(ByteArrayWriter out) {
        // The ordinal, not the VALUES position, is written; the two match for every entry in
        // VALUES (0 to 5). NONE would be written as -1, and fromIndex would read it back as
        // DEFAULT.
        out.writeByte((byte) sort.getOrdinal());
        out.writeBoolean(rated);
        out.writeBoolean(team);
    }

    public void load() {
        try {
            // read binary data into input stream
            ByteArrayReader in = new ByteArrayReader(store().read(RECORD_ID));
            if (! in.isEmpty()) {
                readFields(in);
            }
        } catch (Exception e) {
            // Any failure while reading drops the stored record, so a corrupt record is not read
            // again on the next load.
            store().delete(RECORD_ID);
        }
    }

    public void save() {
        store().write(RECORD_ID, serialize());
    }

    public static class GameSort extends EnumBase {

        /** No order: kept out of VALUES, so it is never stored and never offered. */
        public static final GameSort NONE = new GameSort("", -1, -1, -1);

        public static final GameSort SORT_0 = new GameSort("", 0, 791, 739);

        public static final GameSort SORT_1 = new GameSort("", 1, 784, 740);

        public static final GameSort SORT_2 = new GameSort("", 2, 785, 741);

        public static final GameSort SORT_3 = new GameSort("", 3, 786, 742);

        public static final GameSort SORT_4 = new GameSort("", 4, 787, 743);

        public static final GameSort DEFAULT = new GameSort("", 5, 788, 744);

        public final int spriteIndex;

        public final int textIndex;

        /**
         * Position in this array is the stored index, so entries must not be reordered without
         * also changing what readFields maps old bytes to.
         */
        public static final GameSort[] VALUES = {SORT_0, SORT_1, SORT_2, SORT_3, SORT_4, DEFAULT};

        public GameSort(String name, int ordinal, int spriteIndex, int textIndex) {
            super(name, ordinal);
            this.spriteIndex = spriteIndex;
            this.textIndex = textIndex;
        }

        /**
         * For example, 3 gives SORT_3, while 6 or -1 gives DEFAULT.
         */
        public static GameSort fromIndex(int value) {
            // DEFAULT is also the field default, so bad input gives the same result as no saved
            // record.
            return ((value < 0) || (value >= VALUES.length)) ? DEFAULT : VALUES[value];
        }

    }

}
