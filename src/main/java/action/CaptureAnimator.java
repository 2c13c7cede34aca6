/*
 * Uses the default two-step timing of StepActionAnimator and only switches the unit at action.from
 * into its capturing animation when built.
 */
package action;

import app.battle.Game;
import app.battle.UnitType.AnimationState;
import app.battle.WarUnit;

public class CaptureAnimator extends StepActionAnimator
{
   public CaptureAnimator(Action action, Game game)
   {
      super(action, game);

      WarUnit unit = game.findUnitAt(action.from);
      unit.playState(game, AnimationState.CAPTURING);
   }
}
