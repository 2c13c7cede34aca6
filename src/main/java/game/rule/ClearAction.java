package game.rule;

import app.battle.Game;

/**
 * Takes away the mission's hex marks and the unit or hex it points the player at.
 */
public class ClearAction extends Action {

    @Override
    Type getType() {
        return Type.CLEAR_MARKS;
    }

    @Override
    Action copy() {
        return new ClearAction();
    }

    @Override
    void apply(Game game) {
        game.mission.getAllowedUnits().clear();
        game.board.markedCells.clear();
        game.mission.baseMap = null;
        game.mission.ownerTag = null;
    }

    @Override
    public String toString() {
        return "Clear marks";
    }
}
