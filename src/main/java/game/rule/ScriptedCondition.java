/*
 * Defines the rule condition that its ability-condition parent ties to teleport actions; it
 * reports kind TELEPORTS and copies as a fresh instance.
 */
package game.rule;

import action.Action;

/**
 * Action constraint met when a unit teleports.
 */
public class ScriptedCondition extends AbilityCondition {

    public ScriptedCondition() {
        super(Action.ActionType.TELEPORT);
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.TELEPORTS;
    }

    @Override
    Condition copy() {
        return new ScriptedCondition();
    }
}
