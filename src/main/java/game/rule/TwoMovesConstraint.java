/*
 * Defines a condition that holds when a unit allowed more than one action per turn has already
 * acted and can no longer act. Any action type except BUILD qualifies. The unit is looked up where
 * it stands after the action.
 */
package game.rule;

import action.Action;
import app.battle.Game;
import app.battle.WarUnit;

public class TwoMovesConstraint extends Condition {

    public TwoMovesConstraint() {
        init();
    }

    @Override
    ConditionKind getKind() {
        return Condition.ConditionKind.TWO_MOVES;
    }

    @Override
    Condition copy() {
        return new TwoMovesConstraint();
    }

    @Override
    public boolean check(Game game, Action action) {
        // A MOVE has put the unit on action.to, and other actions leave it on action.from. A null
        // action is not guarded and would throw here.
        WarUnit unit = game.getUnitAt(action.type == Action.ActionType.MOVE ? action.to : action.from);
        return unit != null && action.type != Action.ActionType.BUILD && unit.type.getActionsPerTurn() > 1 && !unit.isReadyToAct();
    }

    @Override
    public int getId() {
        return 1823;
    }

}
