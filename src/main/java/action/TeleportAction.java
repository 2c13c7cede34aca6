/*
 * Animates a teleport on the unit at the action's start cell in two timed steps of 1200 each:
 * teleport-in plays from construction, teleport-out at step 0, and idle at step 1.
 */
package action;

import app.battle.Game;
import app.battle.UnitType;
import app.battle.WarUnit;

public class TeleportAction extends StepActionAnimator {
    private final WarUnit piece;

    public TeleportAction(Action action, Game game) {
        super(action, game, new int[]{1200, 1200});

        piece = game.getUnitAt(action.from);
        piece.playState(game, UnitType.AnimationState.TELEPORTING_IN);
    }

    @Override
    protected void runStep(int step) {
        super.runStep(step);

        if (step == 0) {
            piece.playState(game, UnitType.AnimationState.TELEPORTING_OUT);
        } else if (step == 1) {
            piece.playState(game, UnitType.AnimationState.IDLE);
        }
    }
}
