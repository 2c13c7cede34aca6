package game.rule;

import app.action.GameAction;
import app.battle.Game;
import app.battle.WarUnit;

public class TwoMovesConstraint extends Condition {

    public TwoMovesConstraint() {
        init();
    }

    @Override
    Condition.ConditionKind getType() {
        return Condition.ConditionKind.TWO_MOVES;
    }

    @Override
    Condition copy() {
        return new TwoMovesConstraint();
    }

    @Override
    public boolean matches(Game game, GameAction action) {
        // A MOVE is checked at its destination, where the unit then stands; other actions use the
        // source hex. action must not be null.
        WarUnit unit = game.getUnitAt(action.type == GameAction.ActionType.MOVE ? action.to : action.from);
        // BUILD never matches.
        return unit != null && action.type != GameAction.ActionType.BUILD && unit.type.getActionsPerTurn() > 1 && !unit.isReadyToAct();
    }

    @Override
    public int getCode() {
        return 1823;
    }

}
