/*
 * Keeps one player's map feedback in memory, sorted by map id, as positive or negative polarity
 * per map, and stores it as a binary file under that player's id. setPlayerId reloads the list
 * when the id changes. setFeedback adds, changes or removes an entry and marks the list unsaved,
 * and saveIfUnsaved writes the file only while that mark is set. Entries with polarity NONE are
 * never kept: setting NONE removes the entry, and insertSorted skips such entries. Lookups build a
 * probe entry, because MapFeedback equality compares only the id.
 */
package app.seats;

import java.util.ArrayList;
import java.util.Comparator;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.render.AppInstance;
import app.storage.SaveStorage;
import app.util2.SortedLists;

public class MapFeedbackManager {

    /**
     * An inner, non-static class, because its load and save read the outer getFilePath and so the
     * current playerId.
     */
    private MapFeedbackList feedbackList = new MapFeedbackList();

    private int playerId;
    /**
     * Set by every change that alters the list; saveIfUnsaved clears it.
     */
    private boolean unsaved;

    private static void logAction(String msg, ArrayList<MapFeedback> feedbacks) {
    }

    /**
     * Removes the entry with this id through a linear indexOf, and marks the list unsaved only if
     * an entry was actually removed.
     */
    private void removeFeedback(int mapId) {
        MapFeedback mapFeedback = new MapFeedback(mapId);
        int i = feedbackList.feedbacks.indexOf(mapFeedback);
        if (i != -1) {
            feedbackList.feedbacks.remove(i);
            unsaved = true;
        }
    }

    /**
     * Returns the stored entry, or a fresh NONE entry that is not added to the list, so edits to
     * that fresh entry are not kept.
     */
    public MapFeedback getFeedbackFor(MapInfo mapInfo) {
        MapFeedback mapFeedback = new MapFeedback(mapInfo.serverId);
        int i = feedbackList.feedbacks.indexOf(mapFeedback);
        if (i != -1) {
            return feedbackList.feedbacks.get(i);
        }
        return mapFeedback;
    }

    /**
     * For example, player 42 gives "42/map_feedback.bin".
     */
    public String getFilePath() {
        return playerId + "/map_feedback.bin";
    }

    /**
     * Setting the same id again does nothing. Switching ids replaces the list with the new
     * player's file without first writing the previous player's pending changes.
     */
    public void setPlayerId(int id) {
        if (playerId != id) {
            playerId = id;
            feedbackList.load();
        }
    }

    /**
     * Empties memory only and leaves the file alone; playerId 0 means the next setPlayerId with
     * any non-zero id reloads.
     */
    public void clear() {
        feedbackList.clear();
        playerId = 0;
        unsaved = false;
    }

    /**
     * NONE removes the entry. The same polarity as stored returns without marking anything. A
     * different polarity updates the stored entry in place, and an unknown id is inserted in
     * sorted order.
     */
    public void setFeedback(int mapServerId, BattleSettings.Polarity feedback) {
        MapFeedback mapFeedback = new MapFeedback(mapServerId);
        mapFeedback.feedback = feedback;
        if (mapFeedback.hasFeedback()) {
            int i = feedbackList.feedbacks.indexOf(mapFeedback);
            if (i != -1) {
                MapFeedback old = feedbackList.feedbacks.get(i);
                if (old.feedback != mapFeedback.feedback) {
                    old.feedback = mapFeedback.feedback;
                } else {
                    return;
                }
            } else {
                feedbackList.insertSorted(mapFeedback);
            }
            unsaved = true;
        } else {
            removeFeedback(mapServerId);
        }
    }

    public void setFeedback(MapInfo mapInfo, BattleSettings.Polarity feedback) {
        setFeedback(mapInfo.serverId, feedback);
    }

    public void saveIfUnsaved() {
        // The flag is cleared before writing, so a write that fails inside save is not retried by
        // a later call.
        if (!unsaved) return;
        unsaved = false;
        feedbackList.save();
    }

    public static class MapFeedback extends BinarySerializer implements Comparable<MapFeedback> {
        public BattleSettings.Polarity feedback = BattleSettings.Polarity.NONE;
        /**
         * Holds the map id given to the constructor; equals, hashCode and the sort order all use
         * only this field.
         */
        public int gameId;

        public MapFeedback() {}

        public MapFeedback(int mapId) {
            gameId = mapId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MapFeedback that = (MapFeedback) o;
            return gameId == that.gameId;
        }

        @Override
        public int hashCode() {
            return gameId;
        }

        @Override
        public void readFields(ByteArrayReader reader) {
            gameId = reader.readInt();
            feedback = BattleSettings.Polarity.fromIndex(reader.readByte());
        }

        @Override
        public String toString() {
            return "MapFeedback{" +
                    "gameId=" + gameId +
                    ", feedback=" + feedback +
                    '}';
        }

        @Override
        public void writeFields(ByteArrayWriter writer) {
            // The polarity is written as its ordinal in a single byte; this layout must stay in
            // step with readFields.
            writer.writeInt(gameId);
            writer.writeByte((byte) feedback.ordinal());
        }

        @Override
        public int compareTo(MapFeedback o) {
            return ORDER_BY_GAME_ID.compare(this, o);
        }

        public boolean hasFeedback() {
            return feedback != BattleSettings.Polarity.NONE;
        }
    }

    public class MapFeedbackList extends BinarySerializer {
        public final ArrayList<MapFeedback> feedbacks = new ArrayList<>();

        /**
         * Clears memory, then writes the serialized empty list over the file rather than removing
         * it; failures are only printed.
         */
        private void deleteStorage() {
            clear();
            try {
                logAction("Deleting", null);
                getStorage().write(getFilePath(), serialize());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private SaveStorage getStorage() {
            return AppInstance.getInstance().getSaveStorage();
        }

        /**
         * A missing file (null data) leaves the list empty. Any exception clears the list and
         * overwrites the file with an empty one.
         */
        private void load() {
            logAction("Loading", null);
            try {
                feedbacks.clear();
                byte[] data = getStorage().read(getFilePath());
                if (data != null) {
                    deserialize(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                deleteStorage();
            }
        }

        /**
         * An empty list goes through deleteStorage, which writes the empty header-and-count form.
         */
        private void save() {
            logAction("Saving", feedbacks);
            try {
                if (feedbacks.size() > 0) {
                    getStorage().write(getFilePath(), serialize());
                } else {
                    deleteStorage();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Entries with NONE are skipped, so neither setFeedback nor a load can store them.
         */
        private void insertSorted(MapFeedback feedback) {
            if (feedback.hasFeedback()) {
                SortedLists.insertSorted(feedbacks, feedback, ORDER_BY_GAME_ID, false);
            }
        }

        public void clear() {
            logAction("Clearing", null);
            feedbacks.clear();
        }

        @Override
        public void readFields(ByteArrayReader reader) {
            // Data shorter than 8 bytes, or a first long that differs from the header writeFields
            // writes, leaves the list empty without an error.
            if (reader.data.length < 8) return;
            if (reader.readLong() != 1306944685164811606L) return;
            short count = reader.readShort();
            for (int i = 0; i < count; i++) {
                MapFeedback mapFeedback = new MapFeedback();
                mapFeedback.readFields(reader);
                // Each loaded entry goes through insertSorted, so NONE entries are dropped and the
                // id order is rebuilt.
                insertSorted(mapFeedback);
            }
        }

        @Override
        public String toString() {
            return "{ChatNotificationList size:" + feedbacks.size() + "}";
        }

        @Override
        public void writeFields(ByteArrayWriter writer) {
            writer.writeLong(1306944685164811606L);
            // The count is stored as a short, which limits the format to 32,767 entries.
            short length = (short) feedbacks.size();
            writer.writeShort(length);
            for (short i = 0; i < length; i++) {
                MapFeedback mapFeedback = feedbacks.get(i);
                mapFeedback.writeFields(writer);
            }
        }
    }

    public static final Comparator<MapFeedback> ORDER_BY_GAME_ID = new Comparator<MapFeedback>() {
        @Override
        public int compare(MapFeedback a, MapFeedback b) {
            // Integer.compare orders ids in ascending order without the overflow that subtracting
            // them could cause.
            return Integer.compare(a.gameId, b.gameId);
        }
    };
}
