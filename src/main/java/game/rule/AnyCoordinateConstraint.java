/*
 * A condition that never matches on an action and matches on a command whenever the game's
 * selectedUnitCoord differs from HexPosition.NONE.
 */
package game.rule;

import app.battle.Command;
import app.battle.Game;
import app.battle.HexPosition;

/**
 * Action constraint met when the player selects any hex.
 */
public class AnyCoordinateConstraint extends Condition {

    public AnyCoordinateConstraint() {
        init();
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.ANY_COORDINATE;
    }

    @Override
    public int getId() {
        return 1819;
    }

    @Override
    Condition copy() {
        return new AnyCoordinateConstraint();
    }

    @Override
    boolean check(Game game, action.Action action) {
        // Actions never satisfy it; only checkCommand can.
        return false;
    }

    @Override
    boolean checkCommand(Game game, Command command) {
        return !HexPosition.NONE.equals(game.selectedUnitCoord);
    }
}
