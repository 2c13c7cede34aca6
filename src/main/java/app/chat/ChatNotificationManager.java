/*
 * Remembers, per game id, whether a game has unread global or team chat, so the flags survive
 * restarts. handleGame copies the stored flags onto a Game, clear copies a Game's flags back into
 * the list, and clearGame drops a record. These edits set unsaved, and saveIfChanged turns them
 * into one write. The list stays sorted by game id and keeps only records with a flag set; a list
 * that ends up empty deletes the slot instead of being written.
 */
package app.chat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

import app.battle.Game;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

import app.render.AppInstance;

import app.storage.SaveStorage;

import app.util2.SortedLists;

/**
 * Keeps per-game chat badge flags in storage slot 7. They are loaded lazily on the first handleGame
 * and written only through saveIfChanged.
 */
public class ChatNotificationManager {
    /**
     * Makes ensureLoaded read storage once per load cycle; deleteAll resets it.
     */
    private boolean loaded;
    /**
     * Set by the edit methods when a record is added, changed or removed; saveIfChanged and
     * deleteAll clear it.
     */
    private boolean unsaved;
    private ChatNotificationList notifications = new ChatNotificationList();

    private static void log(String verb, ArrayList<ChatNotification> notifications) {}

    public static class ChatNotification extends BinarySerializer implements Comparable<ChatNotification>{
        public int gameId;
        public boolean global;
        public boolean team;
        public long date;
        private static final Calendar calendar = Calendar.getInstance();

        public ChatNotification() {
            date = System.currentTimeMillis();
        }

        public ChatNotification(int gameId) {
            this.gameId = gameId;
            date = System.currentTimeMillis();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ChatNotification that = (ChatNotification) o;

            return gameId == that.gameId;
        }

        @Override
        public int hashCode() {
            return gameId;
        }

        /**
         * Record layout: int game id, global flag, team flag, then a long millisecond timestamp,
         * in the same order writeFields uses.
         */
        @Override
        public void readFields(ByteArrayReader in) {
            gameId = in.readInt();
            global = in.readBoolean();
            team = in.readBoolean();
            date = in.readLong();
        }

        @Override
        public String toString() {
            calendar.setTimeInMillis(date);
            return "ChatNotification{" +
                    "gameId=" + gameId +
                    ", global=" + global +
                    ", team=" + team +
                    ", date=" + calendar.getTime() +
                    '}';
        }

        @Override
        public void writeFields(ByteArrayWriter out) {
            out.writeInt(gameId);
            out.writeBoolean(global);
            out.writeBoolean(team);
            out.writeLong(date);
        }

        @Override
        public int compareTo(ChatNotification o) {
            return gameIdComparator.compare(this, o);
        }

        public boolean isVisible() {
            return global || team;
        }
    }

    public static final Comparator<ChatNotification> gameIdComparator = new Comparator<ChatNotification>() {
        @Override
        public int compare(ChatNotification e1, ChatNotification e2) {
            return Integer.compare(e1.gameId, e2.gameId);
        }
    };

    public static class ChatNotificationList extends BinarySerializer {
        public final ArrayList<ChatNotification> notifications;

        public ChatNotificationList() {
            notifications = new ArrayList<>();
        }

        /**
         * Keeps the list in ascending gameId order through gameIdComparator; a record with both
         * flags false is dropped without notice.
         */
        private void addNotification(ChatNotification notification) {
            if (notification.isVisible()) {
                SortedLists.insertSorted(notifications, notification, gameIdComparator, false);
            }
        }

        private void deleteSaved() {
            log("Deleting", null);
            try {
                notifications.clear();
                getStorage().delete(7);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private SaveStorage getStorage() {
            return AppInstance.getInstance().getStorage();
        }

        /**
         * The list is cleared first so records are never doubled; any read or parse error deletes
         * slot 7 and leaves the list empty.
         */
        private void loadSaved() {
            log("Loading", null);
            try {
                notifications.clear();
                byte[] saved = getStorage().read(7);
                if (saved != null) {
                    deserialize(saved);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                deleteSaved();
            }
        }

        /**
         * An empty list deletes slot 7 instead of writing a header with a zero count.
         */
        private void saveAll() {
            log("Saving", notifications);
            try {
                if (notifications.size() > 0) {
                    getStorage().write(7, serialize());
                } else {
                    deleteSaved();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void readFields(ByteArrayReader in) {
            // Fewer than eight bytes cannot hold the leading marker, and a marker other than
            // Long.MIN_VALUE also stops reading, so in both cases no records are loaded.
            if (in.data.length < 8) {
                return;
            }
            long zero = in.readLong();
            if (zero != Long.MIN_VALUE) {
                return;
            }

            // Records with gameId 0 or below are still read, which keeps the stream position, but
            // are then dropped. The rest go through addNotification, which also drops records with
            // no flag and sorts them; stored ids 9, -1, 4 load as 4, 9.
            short size = in.readShort();
            for (int i = 0; i < size; i++) {
                ChatNotification notification = new ChatNotification();
                notification.readFields(in);
                if (notification.gameId > 0) {
                    addNotification(notification);
                }
            }
        }

        @Override
        public String toString() {
            return "{ChatNotificationList" + " size:" + notifications.size() + '}';
        }

        @Override
        public void writeFields(ByteArrayWriter out) {
            // Layout: Long.MIN_VALUE marker, a short record count, then each record. The same
            // short value is used as the loop bound.
            out.writeLong(Long.MIN_VALUE);
            short size = (short) notifications.size();
            out.writeShort(size);
            for(int i = 0; i < size; i++) {
                notifications.get(i).writeFields(out);
            }
        }
    }

    /**
     * Returns the stored record, or a new record with both flags false when the game has none.
     * That new record is not added to the list.
     */
    private ChatNotification findNotification(Game game) {
        ChatNotification finder = new ChatNotification(game.gameId);
        int index = notifications.notifications.indexOf(finder);
        return index != -1 ? notifications.notifications.get(index) : finder;
    }

    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        notifications.loadSaved();
        loaded = true;
    }

    /**
     * Clears memory and storage. The next handleGame reloads, which finds nothing.
     */
    public void deleteAll() {
        notifications.deleteSaved();
        loaded = false;
        unsaved = false;
    }

    /**
     * Sets unsaved only when a record was removed; an unknown id changes nothing.
     */
    public void clearGame(int gameId) {
        ChatNotification finder = new ChatNotification(gameId);
        int index = notifications.notifications.indexOf(finder);
        if (index != -1) {
            notifications.notifications.remove(index);
            unsaved = true;
        }
    }

    public void handleGame(Game game) {
        ensureLoaded();

        ChatNotification notification = findNotification(game);

        game.newMessageGlobal = notification.global;
        game.newMessageTeam = notification.team;
    }

    /**
     * The flag is cleared before saveAll, which only prints a failed write, so a failed save is
     * not retried until the next change.
     */
    public void saveIfChanged() {
        if (!unsaved) {
            return;
        }
        unsaved = false;
        notifications.saveAll();
    }

    /**
     * A changed flag pair on a stored game updates that record and refreshes its date. For
     * example, stored global=true, team=false, with the game now true and true, updates the record
     * and sets unsaved. An unchanged pair returns without setting unsaved.
     */
    public void clear(Game game) {
        ChatNotification update = new ChatNotification(game.gameId);
        update.global = game.newMessageGlobal;
        update.team = game.newMessageTeam;
        if (!update.isVisible()) {
            // remove from list
            clearGame(game.gameId);
            return;
        }

        int index = notifications.notifications.indexOf(update);
        if (index != -1) {
            // update existing record
            ChatNotification existing = notifications.notifications.get(index);
            if (existing.global == update.global && existing.team == update.team) {
                // nothing changed
                return;
            }
            existing.global = update.global;
            existing.team = update.team;
            existing.date = update.date;
        } else {
            notifications.addNotification(update);
        }
        unsaved = true;
    }
}
