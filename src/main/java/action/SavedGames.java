/*
 * Keeps the actions of the turn in progress so a game can be resumed. Online games are held in one
 * list record under storage key 2, keyed by game id, with a backup copy under the negated id;
 * offline games store a single record under their play mode's save key. Saving an empty turn
 * deletes the record instead, and loading an online game discards a record left from another round
 * or version. Each list operation loads the list afresh and persists it after any change.
 */
package action;

import java.util.ArrayList;

import app.battle.Game;
import app.config.GameConfig;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.render.AppInstance;
import app.storage.SaveStorage;
import app.util2.CharMap;
import game.scene.SceneManager;

public class SavedGames {

    public static void deleteGame(Game g) {
        deleteSavedGame(g, false);
    }

    /**
     * The game's actions are cleared in every case; the backup is removed only on request and only
     * for online games.
     */
    public static void deleteSavedGame(Game g, boolean deleteBackup) {
        if (SceneManager.debugMode)
            System.err.println("DELETE " + g.playMode + " " + g.actionsInTurn.size() + " actions for gameId:" + g.gameId);

        g.actionsInTurn.clear();
        if (g.isOnline()) {
            removeFromList(g.gameId);
            if (deleteBackup) {
                removeFromList(-g.gameId);
            }
        } else {
            deleteFromStorage(g);
        }
    }

    private static void deleteFromStorage(Game g) {
        storage().delete(g.playMode.getSaveKey());
    }

    private static void removeFromList(int gameId) {
        SavedGameList.load().removeGame(gameId);
    }

    private static SaveStorage storage() {
        return AppInstance.getInstance().getSaveStorage();
    }

    /**
     * Checks for the backup copy, which is stored under the negated game id.
     */
    public static boolean isStored(Game game) {
        return SavedGameList.load().gamesById.containsKey(-game.gameId);
    }

    public static void restoreBackup(Game Game) {
        // Only online games have backups; for offline games nothing happens.
        if (Game.isOnline())
            restoreFromList(Game, -Game.gameId);
    }

    public static void loadGame(Game g) {
        if (g.isOnline()) {
            restoreFromList(g, g.gameId);
        } else {
            loadFromStorage(g);
        }
        if (SceneManager.debugMode)
            System.err.println("LOAD " + g.playMode + " " + g.actionsInTurn.size() + " actions for gameId:" + g.gameId);
    }

    private static void loadFromStorage(Game g) {
        byte[] data = storage().read(g.playMode.getSaveKey());

        if (data != null && data.length > 0) {
            SavedGame listItem = new SavedGame();
            listItem.readFields(new ByteArrayReader(data));
            g.actionsInTurn = listItem.actions;
        }
    }

    /**
     * The game's actions are cleared first, so a missing or stale record leaves it with none. A
     * record from another round or version is deleted rather than applied.
     */
    private static void restoreFromList(Game g, int gameId) {
        SavedGame listItem = SavedGameList.load().gamesById.get(gameId);

        g.actionsInTurn.clear();
        if (listItem != null) {
            if (listItem.round != g.round || listItem.version != GameConfig.VERSION) {
                removeFromList(gameId);
            } else {
                g.actionsInTurn.addAll(listItem.actions);
            }
        }
    }

    public static void saveGame(Game g, boolean backup) {
        if (SceneManager.debugMode)
            System.err.println("SAVE " + g.playMode + " " + g.actionsInTurn.size() + " actions for gameId:" + g.gameId);

        // An empty turn removes the saved record instead of storing an empty one.
        if (g.actionsInTurn.size() > 0) {
            if (g.isOnline()) {
                saveToList(g, backup);
            } else {
                saveToStorage(g);
            }
        } else {
            deleteGame(g);
        }
    }

    private static void saveToStorage(Game g) {
        // Offline saves are written only when the seat index is inside the players array, that
        // seat's player is human, and there is at least one action.
        if (g.positionInTurn < g.players.length && !g.players[g.positionInTurn].player.isAi() &&
                g.actionsInTurn.size() > 0)
            storage().write(g.playMode.getSaveKey(), new SavedGame(g).serialize());
    }

    private static void saveToList(Game g, boolean backup) {
        SavedGame savedGame = new SavedGame(g);

        if (backup) {
            // The record's own id is negated too, so when the list is read back it is keyed under
            // the backup id again.
            savedGame.gameId = -g.gameId;
        }
        SavedGameList.load().putGame(savedGame, savedGame.gameId);
    }

    // ------------------------------------------------------------------------
    // SavedGame
    // ------------------------------------------------------------------------

    public static class SavedGame extends BinarySerializer {
        /**
         * A turn's actions together with the version, time, game id, round and seat they belong
         * to.
         */
        public ArrayList<Action> actions = new ArrayList<Action>();

        public int version, gameId;

        public int round, playerIndex;

        public long timestamp;

        public SavedGame() {
        }

        public SavedGame(Game g) {
            this.version = GameConfig.VERSION;
            this.timestamp = System.currentTimeMillis();
            this.gameId = g.gameId;
            this.round = g.round;
            this.playerIndex = g.positionInTurn;

            actions.addAll(g.actionsInTurn);
        }

        @Override
        public void readFields(ByteArrayReader in) {
            // Fields are read in the order writeFields writes them: version, timestamp, game id,
            // round and seat, then the action count and each action.
            this.version = in.readInt();
            this.timestamp = in.readLong();
            this.gameId = in.readInt();
            this.round = in.readInt();
            this.playerIndex = in.readInt();

            actions.clear();

            int numActions = in.readInt();
            for (int i = 0; i < numActions; i++) {
                Action a = new Action(Action.ActionOrigin.HUMAN);
                // Each action gets the saved seat as its position before its own fields are read.
                a.position = (short) playerIndex;
                a.readFields(in);
                actions.add(a);
            }
        }

        @Override
        public String toString() {
            return "SavedGame{" +
                    "gameId=" + gameId +
                    ", round=" + round +
                    '}';
        }

        @Override
        public void writeFields(ByteArrayWriter out) {
            out.writeInt(version);
            out.writeLong(timestamp);
            out.writeInt(gameId);
            out.writeInt(round);
            out.writeInt(playerIndex);

            out.writeInt(actions.size());
            for (Action a : actions) {
                a.writeFields(out);
            }
        }
    }

    // ------------------------------------------------------------------------
    // SavedGameList
    // ------------------------------------------------------------------------

    public static class SavedGameList extends BinarySerializer {
        /**
         * Written first by writeFields; readFields stops on data that does not start with it,
         * leaving the map empty.
         */
        private static final int MAGIC = 0x87654321;

        /**
         * Saved games by id; negative ids hold backups.
         */
        private CharMap<SavedGame> gamesById = new CharMap<SavedGame>(64);

        private int magic;

        public SavedGameList() {
        }

        /**
         * Writes the whole list to key 2; failures are printed, not thrown.
         */
        private void persist() {
            try {
                storage().write(2, serialize());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Each call builds a new list from storage. When reading fails, the stored record is
         * deleted and the list object is returned as it stands.
         */
        public static SavedGameList load() {
            SavedGameList list = new SavedGameList();

            try {
                byte[] data = storage().read(2);
                if (data != null) {
                    list.deserialize(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                storage().delete(2);
            }
            return list;
        }

        @Override
        public void readFields(ByteArrayReader in) {
            magic = in.readInt();

            if (magic != MAGIC) {
                return;
            }
            int len = in.readInt();

            gamesById.clear();
            for (int i = 0; i < len; i++) {
                SavedGame item = new SavedGame();
                item.readFields(in);
                gamesById.put(item.gameId, item);
            }

        }

        @Override
        public String toString() {
            return "SavedGameList{" +
                    "gameById=" + gamesById +
                    '}';
        }

        @Override
        public void writeFields(ByteArrayWriter out) {
            out.writeInt(MAGIC);
            out.writeInt(gamesById.size());

            for (SavedGame item : gamesById.values()) {
                item.writeFields(out);
            }
        }

        /**
         * Every change is written back at once.
         */
        public void putGame(SavedGame game, int gameId) {
            gamesById.put(gameId, game);

            persist();
        }

        public void removeGame(int gameId) {
            gamesById.remove(gameId);

            persist();
        }
    }
}
