package game.rule;

import action.Action;

/**
 * Action constraint met when a unit buries itself.
 */
public class RandomCondition extends AbilityCondition {

    public RandomCondition() {
        super(Action.ActionType.BURY);
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.BURIES;
    }

    @Override
    Condition copy() {
        return new RandomCondition();
    }
}
