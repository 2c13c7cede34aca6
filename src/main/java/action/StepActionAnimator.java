/*
 * Runs an action as a sequence of timed steps: remainingMillis counts down the current step, and
 * when it runs out runStep is called for that step and the next duration is loaded, finishing
 * after the last. By default the end of step 0 executes the action and the end of step 1 finalizes
 * it. shouldWait also skips steps for replay bookkeeping actions and for actions hidden from a
 * spectator.
 */
package action;

import action.Action.ActionOrigin;
import action.Action.ActionType;
import app.battle.Game;
import app.config.GameConfig;

public class StepActionAnimator extends ActionAnimator
{
   protected int[] stepDurations;
   protected int step = 0;

   public StepActionAnimator(Action action, Game game)
   {
      this(action, game, new int[]{1300, 500});
   }

   public StepActionAnimator(Action action, Game game, int[] stepDurations)
   {
      super(action, game);

      this.stepDurations = stepDurations;

      // Human actions drop the first step's delay except for teleports or in ogres mode, and human
      // repairs run every step at zero; the passed array is changed in place.
      if (action.origin == ActionOrigin.HUMAN)
      {
         ActionType type = action.type;

         if (type != ActionType.TELEPORT && !GameConfig.ogresMode)
            stepDurations[0] = 0;

         if (type == ActionType.REPAIR)
         {
            for (int i = 0; i < stepDurations.length; i++)
            {
               stepDurations[i] = 0;
            }
         }
      }

      this.remainingMillis = stepDurations[step];
   }

   private void advanceStep()
   {
      runStep(step);

      step++;

      if (step < stepDurations.length)
         remainingMillis = stepDurations[step];
      else
      {
         remainingMillis = 0;
         markFinished();
      }
   }

   @Override
   protected void advanceTime(int deltaMillis)
   {
      // One delta can run through several steps: with steps 1300 and 500, a delta of 1500 ends
      // step 0, leaving 200, and step 1 drops to 300. A delta equal to the remaining time leaves
      // 0, and the step ends on the next positive delta. While shouldWait holds, every step runs
      // regardless of delta.
      while (!isFinished() && (deltaMillis > 0 || shouldWait()))
         if (deltaMillis > remainingMillis || shouldWait())
         {
            deltaMillis -= remainingMillis;

            advanceStep();
         }
         else
         {
            remainingMillis -= deltaMillis;
            break;
         }
   }

   @Override
   protected boolean shouldWait()
   {
      if (super.shouldWait())
         return true;

      if (action == null)
         return false;

      switch (action.type)
      {
         case REPLAY_FORWARD_PLAYER_IN_TURN_CHANGED:
         case REPLAY_FREE_BASE_FROM_PLAYER_DEFEATED:
         case REPLAY_FORWARD_GAME_FINISHED:
            return true;
      }

      // When building replay info, an action starting on a tile hidden from the spectator is
      // skipped unless it is a move, teleport, transform or attack ending on a visible tile.
      if (game.buildReplayInfo && !game.fog.isSpectatorVisibleAt(action.from))
      {
         switch (action.type)
         {
            case MOVE:
            case TELEPORT:
            case TRANSFORM:
            case ATTACK:
               if (game.fog.isSpectatorVisibleAt(action.to))
                  return false;
         }

         return true;
      }

      return false;
   }

   protected void runStep(int step)
   {
      switch (step)
      {
         case 0:
            action.execute(game);
            break;
         case 1:
            action.finalizeAction(game);
            break;
      }
   }

   @Override
   public String toString()
   {
      return "step:" + step + "/" + stepDurations.length + ", " + super.toString();
   }
}
