package game.rule;

import action.Action;

/**
 * Action constraint met when a unit delivers the plague.
 */
public class CountCondition extends AbilityCondition {

    public CountCondition() {
        super(Action.ActionType.ABILITY_DELIVER_PLAGUE);
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.DELIVERS_PLAGUE;
    }

    @Override
    Condition copy() {
        return new CountCondition();
    }
}
