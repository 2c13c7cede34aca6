package game.rule;

import action.Action;

/**
 * Action constraint met when a unit detonates its UV charge.
 */
public class SecondaryCondition extends AbilityCondition {

    public SecondaryCondition() {
        super(Action.ActionType.ABILITY_DETONATE_UV);
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.DETONATES_UV;
    }

    @Override
    Condition copy() {
        return new SecondaryCondition();
    }
}
