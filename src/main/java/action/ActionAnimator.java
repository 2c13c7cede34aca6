/*
 * Base animator that counts down remainingMillis for one action and marks itself finished when the
 * time runs out, registering with game.playback at that moment. Callers drive it through tick,
 * which skips the countdown entirely when shouldWait says so, or force completion through finish.
 * Subclasses override advanceTime and the timing hooks, and drawUnit draws nothing here.
 */
package action;

import app.animation.UnitDrawer;
import app.battle.ActionListener;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.PositionProvider;
import app.level2.Tile;
import app.render.Graphics;
import app.ui3.UiFactory;
import calnenix.GameView;
import calnenix.CalneNixCanvas;

public abstract class ActionAnimator implements UnitDrawer, PositionProvider, ActionListener<ActionAnimator>
{
   private boolean finished;
   protected int remainingMillis;
   private ActionListener<ActionAnimator> listener;
   public final Action action;
   public final Game game;
   public final HexPosition coord;
   public final CalneNixCanvas canvas;
   public final UiFactory painter;
   public final GameView resources;

   public ActionAnimator(Action action, Game game)
   {
      this(action, game, action.from);
   }

   public ActionAnimator(Action action, Game game, HexPosition coord)
   {
      super();
      this.action = action;
      this.game = game;
      this.coord = coord;
      this.canvas = game.canvas;
      this.painter = UiFactory.getInstance2();
      this.resources = canvas.resources;

      // Checked after the fields are assigned; the two-argument constructor passes action.from, so
      // an action without a from position fails here.
      if (coord == null)
         throw new RuntimeException("ActionAnimator can not have a from coordinate that is null for its action");
   }

   @Override
   public ActionListener<ActionAnimator> getListener()
   {
      return listener;
   }

   @Override
   public void setListener(ActionListener<ActionAnimator> listener)
   {
      this.listener = listener;
   }

   @Override
   public HexPosition position()
   {
      return coord;
   }

   protected void advanceTime(int deltaMillis)
   {
      // Non-positive deltas are ignored. With remainingMillis 300, a delta of 120 leaves 180; a
      // delta of 300 or more clamps to 0 and finishes.
      if (!isFinished() && deltaMillis > 0)
         if (remainingMillis > deltaMillis)
            remainingMillis -= deltaMillis;
         else
         {
            remainingMillis = 0;
            markFinished();
         }
   }

   public final void finish()
   {
      // Integer.MAX_VALUE pushes any overridden advanceTime through all remaining time; if a
      // subclass still does not reach finished, the exception reports it.
      if (!finished)
         advanceTime(Integer.MAX_VALUE);
      if (!finished)
         throw new RuntimeException("Unable to finish ActionAnimation");
   }

   @Override
   public void drawUnit(Graphics graphics, Tile tile, float xOffset, float yOffset)
   {

   }

   public final boolean isFinished()
   {
      return finished;
   }

   protected boolean isSkippable()
   {
      return true;
   }

   protected boolean shouldWait()
   {
      // A true result here makes tick pass Integer.MAX_VALUE, so a typed key, instant playback or
      // an action type without animated timing ends the animation at once.
      return canvas.keyIsAnyTyped() || game.playback.instant || !usesActionTiming();
   }

   protected final void markFinished()
   {
      // The guard keeps the animator from being added to playback more than once.
      if (!finished)
      {
         this.finished = true;
         game.playback.addAnimator(this);
      }
   }

   protected boolean usesActionTiming()
   {
      // Without an action, the timing rule for ATTACK is used.
      if (action != null)
         return game.playback.isAnimatedType(action.type);
      else return game.playback.isAnimatedType(Action.ActionType.ATTACK);
   }

   public final void tick(int deltaMillis)
   {
      if (!finished)
         advanceTime(shouldWait() ? Integer.MAX_VALUE : deltaMillis);
   }

   @Override
   public String toString()
   {
      return "coord:" + coord + ", finished:" + finished + ", remainingMillis:" + remainingMillis + ", action:" + action;
   }
}
