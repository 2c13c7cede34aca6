/*
 * Animates a special-force action on the unit at the action's start cell in two timed steps of
 * 1000 and 300; the unit plays its special-force state from construction and returns to idle at
 * step 1.
 */
package action;

import app.battle.Game;
import app.battle.UnitType;
import app.battle.WarUnit;

public class SpecialForceAction extends StepActionAnimator {
    private final WarUnit piece;

    public SpecialForceAction(Action action, Game game) {
        super(action, game, new int[]{1000, 300});

        piece = game.getUnitAt(action.from);
        piece.playState(game, UnitType.AnimationState.SPECIAL_FORCE);
    }

    @Override
    protected void runStep(int step) {
        super.runStep(step);

        if (step == 1) {
            piece.playState(game, UnitType.AnimationState.IDLE);
        }
    }
}
