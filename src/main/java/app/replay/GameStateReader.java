package app.replay;

import app.battle.Game;
import app.network.requests.GameListResponse;
import app.valratro.MarkupReader;

/**
 * Reads the parts of a game's state that a replay response carries: the round and the seats.
 */
public class GameStateReader {

    /** Reads the round and the position in the turn from a round element (tag 48). */
    public static void readRoundUpdate(MarkupReader reader, Game game) {
        game.round = reader.getIntAttrOr((short) 63, game.round);
        game.positionInTurn = (short) reader.getIntAttrOr((short) 143, game.positionInTurn);
    }

    /** Reads the seats from a slot element (tag 59). */
    public static boolean readSlotInfo(MarkupReader reader, Game game) {
        GameListResponse.readSlotRange(reader, (short) 59, game);
        return true;
    }
}
