/*
 * Animates a unit walking along a path, one step per segment, by interpolating an x and y offset
 * from the center of the segment's start tile toward the next tile and drawing the unit at that
 * offset. Each ended step queues the next segment; the final step executes and finalizes the
 * action, restores the unit's original active flag, and selects the unit for a local human player
 * on their turn. The unit is looked up at action.from on construction.
 */
package action;

import action.Action.ActionOrigin;
import anim.Vector22;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.battle.Path;
import app.battle.WarUnit;
import app.binding.FloatProperty;
import app.level2.Tile;
import app.render.Graphics;
import app.timeline.Easing;

import java.util.ArrayList;

public class MoveAnimator extends StepActionAnimator
{
   FloatProperty xAnimator = new FloatProperty("action_move_animator_current_x");
   FloatProperty yAnimator = new FloatProperty("action_move_animator_current_y");
   private final Path path;
   private final boolean startedVisible;
   private final WarUnit unit;
   private Vector22 point = new Vector22();

   public MoveAnimator(Action action, Game game, Path path)
   {
      super(action, game, new int[path.stepCount()]);
      this.path = path;
      this.unit = game.findUnitAt(action.from);
      this.startedVisible = unit.isActive();

      // A non-positive speed falls back to factor 1; otherwise the factor is 16 divided by the
      // speed, lengthening replay steps for slower units.
      float speedFactor = unit.type.getSpeed() > 0 ? 16 / unit.type.getSpeed() : 1;

      boolean isReplay = action.origin == ActionOrigin.REPLAY;
      int durationMillis = isReplay ? 400 : 250;
      // A replay of 4 steps with factor 2 gives 400 / 4 + 300 = 400 ms per step; a live move of 4
      // steps gives 250 / 4 + 50 = 112 ms.
      int stepDurationMillis = durationMillis / stepDurations.length + (isReplay ? (int) (150 * speedFactor) : 50);

      for (int i = 0; i < stepDurations.length; i++)
      {
         stepDurations[i] = stepDurationMillis;
      }
   }

   private void addSegment(int step, int stepDuration)
   {
      Vector22 from = new Vector22();
      HexPosition pathStep = path.positions.get(step);

      game.getTileCenter(pathStep, from, false);

      Vector22 to = new Vector22();
      HexPosition nextPathStep = path.positions.get(step + 1);

      game.getTileCenter(nextPathStep, to, false);

      // Offsets run from 0 to the tile-to-tile difference, so drawing adds them to the center of
      // the segment's starting tile.
      xAnimator.createInterpolationWithCurve(0, to.x - from.x, stepDuration, Easing.OUT_QUADRATIC);
      yAnimator.createInterpolationWithCurve(0, to.y - from.y, stepDuration, Easing.OUT_QUADRATIC);

      unit.priority = unit.hasPriorityOver(nextPathStep);
      // The unit is deactivated while in transit; the last step restores startedVisible.
      unit.setActive(false);
   }

   @Override
   protected void advanceTime(int deltaMillis)
   {
      super.advanceTime(deltaMillis);

      if (xAnimator.isActive())
         xAnimator.advance(deltaMillis);

      if (yAnimator.isActive())
         yAnimator.advance(deltaMillis);
   }

   @Override
   public void drawUnit(Graphics graphics, Tile tile, float xOffset, float yOffset)
   {
      if (unit != null)
      {
         ArrayList<HexPosition> pathStep = path.positions;
         // While a segment animates, step has already advanced past it, so step - 1 is its
         // starting tile; step 0 uses the first position.
         HexPosition fromPosition = pathStep.get(step > 0 ? step - 1 : step);

         // When building replay info, the unit is drawn only while its starting tile is visible to
         // the spectator.
         if (!game.buildReplayInfo || game.fog.isSpectatorVisibleAt(fromPosition))
         {
            game.getTileCenter(fromPosition, point);

            Tile tile1 = game.map.getTile(fromPosition);

            game.uiInput.drawUnit(unit, graphics, game.tileSize, tile1, point.x + xAnimator.getValue(), point.y + yAnimator.getValue());
         }
      }
   }

   @Override
   protected boolean usesActionTiming()
   {
      // Human moves follow the animation setting instead of the playback's per-type timing.
      if (action.origin == ActionOrigin.HUMAN)
         return this.canvas.settings.isAnimationsEnabled();
      else return super.usesActionTiming();
   }

   @Override protected void runStep(int step)
   {
      // Every earlier step schedules the segment from positions[step] to positions[step + 1].
      if (step == stepDurations.length - 1)
      {
         action.execute(game);

         unit.setActive(startedVisible);

         action.finalizeAction(game);

         GamePlayer localPlayer = game.getLocalPlayer();
         GamePlayer currentPlayer = game.getCurrentPlayer();

         if (action.origin == ActionOrigin.HUMAN && localPlayer.equals(currentPlayer))
            game.selection.select(true, unit);
      }
      else addSegment(step, stepDurations[step]);
   }

   @Override
   public String toString()
   {
      return "step:" + step + "/" + stepDurations.length + ", " + super.toString();
   }
}
