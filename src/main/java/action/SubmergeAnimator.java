/*
 * Plays a bury or resurface animation on the unit at action.from through a 1000 ms first step,
 * then a 300 ms second step. At the end of the last step, after the inherited step handling, the
 * action is executed and finalized here as well, the unit is selected for a local human player on
 * their turn, and the unit returns to idle.
 */
package action;

import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.UnitType.AnimationState;
import app.battle.WarUnit;

public class SubmergeAnimator extends StepActionAnimator
{
   private final WarUnit unit;

   public SubmergeAnimator(Action action, Game game, boolean bury)
   {
      super(action, game, new int[]{1000, 300});

      unit = game.findUnitAt(action.from);

      if (bury)
         unit.playState(game, AnimationState.BURY);
      else unit.playState(game, AnimationState.RESURFACE);
   }

   @Override
   protected void runStep(int step)
   {
      super.runStep(step);

      if (step == stepDurations.length - 1)
      {
         action.execute(game);
         action.finalizeAction(game);

         GamePlayer localPlayer = game.getLocalPlayer();
         GamePlayer currentPlayer = game.getCurrentPlayer();

         if (action.origin == Action.ActionOrigin.HUMAN && localPlayer.equals(currentPlayer))
            game.selection.select(true, unit);
      }

      if (step == 1)
         unit.playState(game, AnimationState.IDLE);
   }
}
