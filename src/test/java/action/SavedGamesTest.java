package action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import app.battle.Category;
import app.battle.Game;
import app.battle.HexPosition;
import app.level.LevelDecoder;
import org.junit.Test;

/** A local game's turn is stored as a SavedGame record and replayed from it when the game is loaded. */
public class SavedGamesTest {

    @Test
    public void storedTurnReadsBack() {
        Game game = new Game(7, Category.SKIRMISH);
        game.round = 3;
        game.positionInTurn = 1;
        game.actionsInTurn.add(new Action(Action.ActionType.BURY, HexPosition.of(1, 2), null, Action.ActionOrigin.HUMAN, 0));
        Action attack = new Action(Action.ActionType.ATTACK, HexPosition.ofFlagged(2, 2, true), HexPosition.of(3, 2), Action.ActionOrigin.BOT, 0);
        attack.damageToDefender = 6;
        attack.damageToAttacker = 2;
        game.actionsInTurn.add(attack);

        SavedGames.SavedGame read = new SavedGames.SavedGame();
        read.deserialize(new SavedGames.SavedGame(game).serialize());

        assertEquals(7, read.gameId);
        assertEquals(3, read.round);
        assertEquals(1, read.playerIndex);
        assertEquals(2, read.actions.size());
        assertEquals(HexPosition.NONE, read.actions.get(0).to);
        Action back = read.actions.get(1);
        assertEquals(Action.ActionType.ATTACK, back.type);
        assertEquals(HexPosition.ofFlagged(2, 2, true), back.from);
        assertEquals(HexPosition.of(3, 2), back.to);
        assertEquals(6, back.damageToDefender);
        assertEquals(2, back.damageToAttacker);
        assertEquals(Action.ActionOrigin.HUMAN, back.origin);
        assertEquals(1, back.position);
    }

    /** A version 2 level names its table's first row by position and the rest in the file: each cell gets its own entry. */
    @Test
    public void aVersion2LevelReadsEveryTableEntry() {
        StringBuilder bits = new StringBuilder();
        // Version 2, no info block; a map of table width 2 with four entries, of which the file holds 3 and 4 in 3 bits.
        put(bits, 0x42, 8); put(bits, 0, 1); put(bits, 1, 1); put(bits, 0, 8); put(bits, 2, 12); put(bits, 0, 17);
        put(bits, 2, 10); put(bits, 0, 10); put(bits, 0, 1); put(bits, 4, 12); put(bits, 3, 4); put(bits, 3, 3); put(bits, 4, 3);
        // One row of four cells, each naming a new entry (code 1), 1 to 4; no layers.
        put(bits, 4, 12); put(bits, 1, 12); put(bits, 0, 3);
        for (int entry = 1; entry <= 4; entry++) {
            put(bits, 1, 2); put(bits, entry, 3);
        }
        put(bits, 0, 1);
        byte[] data = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            data[i / 8] |= (bits.charAt(i) - '0') << (7 - i % 8);
        }
        int[] tiles = new int[4];
        new LevelDecoder() {
            public void onHeader(int terrainSet, int width, int tileRange, int numSides, int mapSetId, int defaultTile, int totalCells) {}
            public void setSize(int width, int height) {}
            public void setTile(int x, int y, int tile) { tiles[x] = tile; }
            public void setCell(int layer, int x, int y) {}
        }.load(new DataInputStream(new ByteArrayInputStream(data)));
        assertArrayEquals(new int[] { 1, 2, 1 | 1 << 12, 2 | 1 << 12 }, tiles);
    }

    private static void put(StringBuilder bits, int value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            bits.append((value >> i) & 1);
        }
    }
}
