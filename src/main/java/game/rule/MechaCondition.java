package game.rule;

import action.Action;

/**
 * Action constraint met when a unit detonates its EMP.
 */
public class MechaCondition extends AbilityCondition {

    public MechaCondition() {
        super(Action.ActionType.ABILITY_DETONATE_EMP);
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.DETONATES_EMP;
    }

    @Override
    Condition copy() {
        return new MechaCondition();
    }
}
