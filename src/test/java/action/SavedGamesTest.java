package action;

import static org.junit.Assert.assertEquals;

import app.battle.Category;
import app.battle.Game;
import app.battle.HexPosition;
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
}
