package game.rule;

import action.Action;
import app.battle.Game;

/**
 * Action constraint met by a move of one fixed kind, such as a repair or a unit's special
 * ability. Each subclass names its kind; none has settings to edit.
 */
abstract class AbilityCondition extends Condition {

    private final Action.ActionType actionType;

    AbilityCondition(Action.ActionType actionType) {
        this.actionType = actionType;
        init();
    }

    @Override
    boolean check(Game game, Action action) {
        return action != null && action.type == actionType;
    }

    @Override
    public String toString() {
        return "Unit performs " + actionType;
    }
}
