package app.ui3;

import app.ai.Mission;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.render.AppInstance;
import app.storage.SaveStorage;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The levels played, each with the difficulties it was played at, and the app version first
 * installed. Kept in storage slot 63 with the other achievement data.
 */
public class LevelProgress extends BinarySerializer {
    private static final int SLOT = 63;
    private String version = "";
    /** Level id to a mask with bit n set for the difficulty of ordinal n. */
    private final Map<Long, Integer> played = new LinkedHashMap<>();

    private LevelProgress() {
    }

    /**
     * Reads the stored progress. A missing or unreadable slot gives empty progress.
     */
    public static LevelProgress load() {
        LevelProgress progress = new LevelProgress();
        byte[] data = AppInstance.getInstance().getSaveStorage().read(SLOT);
        if (data != null) {
            try {
                progress.deserialize(data);
            } catch (Exception e) {
                e.printStackTrace();
                progress.played.clear();
            }
        }
        return progress;
    }

    public void setVersion(String version) {
        this.version = version;
        save();
    }

    public void recordLevelPlayed(long levelId, Mission.Difficulty difficulty) {
        Integer mask = played.get(levelId);
        played.put(levelId, (mask == null ? 0 : mask) | 1 << difficulty.ordinal());
        save();
    }

    private void save() {
        SaveStorage storage = AppInstance.getInstance().getSaveStorage();
        storage.write(SLOT, serialize());
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        version = reader.readString();
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            long levelId = reader.readLong();
            played.put(levelId, reader.readInt());
        }
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        writer.writeUTF(version);
        writer.writeInt(played.size());
        for (Map.Entry<Long, Integer> entry : played.entrySet()) {
            writer.writeLong(entry.getKey());
            writer.writeInt(entry.getValue());
        }
    }
}
