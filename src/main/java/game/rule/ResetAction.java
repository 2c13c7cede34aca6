/*
 * Hands the repair action type to AbilityCondition for matching; REPAIRS is the kind it saves.
 */
package game.rule;

import action.Action;

/**
 * Action constraint met when a unit repairs.
 */
public class ResetAction extends AbilityCondition {

    public ResetAction() {
        super(Action.ActionType.REPAIR);
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.REPAIRS;
    }

    @Override
    Condition copy() {
        return new ResetAction();
    }
}
