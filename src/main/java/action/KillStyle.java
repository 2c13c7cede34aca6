/*
 * Outcome of an attack for one unit, carrying the delay in ms that AttackAnimator uses as the
 * length of the outcome step, and choosing the shared outcome animation from the GameView.
 */
package action;

import anim.AnimPlayer;
import app.battle.UnitRace;
import app.battle.WarUnit;
import calnenix.GameView;

public enum KillStyle
{
   NONE(0), NORMAL(400), KILL(800);
   
   private int delayMillis;
   
   KillStyle(int delayMillis)
   {
      this.delayMillis = delayMillis;
   }
   
   public AnimPlayer pickAnimation(WarUnit unit, GameView resources)
   {
      if (this == NORMAL)
         return resources.layer8;
      else if (this == KILL)
      {
         // Kills use layer7 for Khraleans and layer6 for every other race; NONE has no animation.
         if (unit.type.race == UnitRace.Khraleans)
            return resources.layer7;
         else return resources.layer6;
      }
      return null;
   }

   public int getDelayMillis()
   {
      return delayMillis;
   }
}
