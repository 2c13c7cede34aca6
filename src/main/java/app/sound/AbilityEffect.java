/*
 * Base for the board effects below; it holds the action type, which decides whether an effect is
 * skippable and whether it follows action timing.
 */
package app.sound;

import action.Action.ActionType;
import action.ActionAnimator;
import app.battle.Game;
import app.battle.HexPosition;

public abstract class AbilityEffect extends ActionAnimator {
    protected final ActionType type;

    public AbilityEffect(ActionType type, Game game, HexPosition coord) {
        super(null, game, coord);
        this.type = type;
    }

    @Override
    protected boolean isSkippable() {
        switch (type) {
        case ABILITY_DETONATE_EMP, ABILITY_DETONATE_UV, ABILITY_DELIVER_PLAGUE, TRANSFORM -> {
            return true;
        }
        }
        return false;
    }

    @Override protected boolean usesActionTiming() {
        // Only the four skippable types can return false here, and only when the superclass also
        // does.
        return super.usesActionTiming() || !isSkippable();
    }
}
