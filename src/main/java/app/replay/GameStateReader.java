package app.replay;

import app.battle.Game;
import app.battle.GamePlayer;
import app.network.requests.GameListResponse;
import app.valratro.MarkupReader;

/**
 * Reads the parts of a game's state that a replay response carries: the round and the seats.
 */
public class GameStateReader {

    /** Reads the round, the position in the turn and the turn's deadline from a round element (tag 48). */
    public static void readRoundUpdate(MarkupReader reader, Game game) {
        game.round = reader.getIntAttrOr((short) 63, game.round);
        game.positionInTurn = (short) reader.getIntAttrOr((short) 143, game.positionInTurn);
        game.endTurnTime = reader.getLongAttrOr((short) 2, game.endTurnTime);
        if (reader.hasAttr((short) 49)) {
            game.state = Game.GameState.fromIndex(reader.getIntAttr((short) 49));
            game.finished = game.isFinished();
        }
    }

    /** Reads the seats from a slot element (tag 59). */
    public static boolean readSlotInfo(MarkupReader reader, Game game) {
        if (game.players.length > 0) {
            GameListResponse.readSlotRange(reader, (short) 59, game);
            return true;
        }
        // A replay's game is made before its seats are known: they come with the record (count
        // 161), and the board is set up for them before the moves are played.
        GamePlayer[] players = new GamePlayer[reader.getIntAttr((short) 161)];
        for (int i = 0; i < players.length; i++) {
            players[i] = new GamePlayer(game, i);
        }
        game.setPlayers(players);
        GameListResponse.readSlotRange(reader, (short) 59, game);
        game.setup();
        if (game.mission != null) {
            // The mission's triggers run at the start, as in the game that was played.
            game.mission.getRunner().start();
        }
        return true;
    }
}
