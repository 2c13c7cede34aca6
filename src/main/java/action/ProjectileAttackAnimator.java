/*
 * Attack variant that replaces the drawn combatants and outcome effects with projectile overlays.
 * startDefenderDelay and startAttackerDelay arm countdowns; when one expires in advanceTime, the
 * overlay for that unit's type is fetched, mirrored by the unit's priority, drawn at the opposing
 * unit's tile, and remainingMillis is extended to cover it. The combat step is lengthened to the
 * plotted attack animation time.
 */
package action;

import anim.AnimPlayer;
import app.animation.OverlayCache;
import app.animation.SpineAnimPlayer;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.WarUnit;
import app.render.Graphics;

public class ProjectileAttackAnimator extends AttackAnimator
{
   private static int msPerTile = 150;
   int defenderDelayMillis = 0;
   int attackerDelayMillis = 0;
   private SpineAnimPlayer defenderEffect;
   private SpineAnimPlayer attackerEffect;

   public ProjectileAttackAnimator(Action attack, Game game)
   {
      super(attack, game);
   }

   @Override
   protected void advanceTime(int deltaMillis)
   {
      super.advanceTime(deltaMillis);

      // A counter is checked only while positive, so its effect is fetched once, on the tick that
      // takes it to zero or below.
      if (attackerDelayMillis > 0)
      {
         attackerDelayMillis -= deltaMillis;

         if (attackerDelayMillis <= 0)
         {
            attackerEffect = game.uiInput.getOverlay(OverlayCache.overlayForUnit(attacker.type), true, false);
            // Scale -1 mirrors the overlay horizontally when the unit lacks priority.
            attackerEffect.getSkeleton().setScaleX(attacker.priority ? 1 : -1);
            // Holds the current step open until the effect has played.
            remainingMillis = Math.max(remainingMillis, attackerEffect.getDurationMs());
         }
      }

      if (defenderDelayMillis > 0)
      {
         defenderDelayMillis -= deltaMillis;

         if (defenderDelayMillis <= 0)
         {
            defenderEffect = game.uiInput.getOverlay(OverlayCache.overlayForUnit(defender.type), true, false);
            defenderEffect.getSkeleton().setScaleX(defender.priority ? 1 : -1);
            remainingMillis = Math.max(remainingMillis, defenderEffect.getDurationMs());
         }
      }
   }

   @Override
   protected void drawUnit(Graphics graphics, WarUnit unit, HexPosition position)
   {
      AnimPlayer unitView = unit.getView(game);

      // Each unit's effect shows on the tile of the unit that it strikes.
      game.getTileCenter(unit == attacker ? defender.position : attacker.position, point);

      if (unit == attacker)
      {
         if (attackerEffect != null)
         {
            attackerEffect.update(unitView.getElapsedTotal());
            attackerEffect.drawContent(graphics, point.x, point.y, 0);
         }
      }
      else if (unit == defender)
      {
         if (defenderEffect != null)
         {
            defenderEffect.update(unitView.getElapsedTotal());
            defenderEffect.drawContent(graphics, point.x, point.y, 0);
         }
      }
   }

   @Override
   protected void drawOutcome(Graphics graphics, KillStyle outcome, WarUnit unit)
   { }

   @Override
   protected float updateCombat()
   {
      float plotTime = super.updateCombat();

      // plotTime is scaled from seconds: 1.5 becomes 1500 ms, replacing the 1300 ms default only
      // when longer. updateCombat runs from runStep(0), before step 1's timer is loaded, so the
      // new length applies.
      stepDurations[1] = Math.max(stepDurations[1], (int)(1000 * plotTime));

      return plotTime;
   }

   public void startDefenderDelay()
   {
      // Nothing is armed if either unit is missing.
      if (attacker == null || defender == null)
         return;

      // the overlay kind is looked up by the ordinal of the unit's sheet
      int delayMillis = OverlayCache.OverlayKind.values()[defender.type.sheet.ordinal()].instant ?  1 : msPerTile * (attacker.position.distance(defender.position) + 2);

      defenderDelayMillis = delayMillis;
      remainingMillis = Math.max(remainingMillis, delayMillis + 200);
   }

   public void startAttackerDelay()
   {
      if (attacker == null || defender == null)
         return;

      int delayMillis = OverlayCache.OverlayKind.values()[attacker.type.sheet.ordinal()].instant ?  1 : msPerTile * (attacker.position.distance(defender.position) + 2);

      attackerDelayMillis = delayMillis;
      remainingMillis = Math.max(remainingMillis, delayMillis + 200);
   }
}
