/*
 * Hands the resurface action type to AbilityCondition, which does the matching; RESURFACES is what
 * gets saved.
 */
package game.rule;

import action.Action;

/**
 * Action constraint met when a unit resurfaces.
 */
public class ChangeTurnCondition extends AbilityCondition {

    public ChangeTurnCondition() {
        super(Action.ActionType.RESURFACE);
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.RESURFACES;
    }

    @Override
    Condition copy() {
        return new ChangeTurnCondition();
    }
}
