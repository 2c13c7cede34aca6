/*
 * Animates one attack in four timed steps: a lead-in, the combat exchange drawn from the unit
 * views, then the defender's and the attacker's outcome effects, after which the action is
 * executed and finalized. Outcomes are computed once in the constructor from current health
 * against the action's damage, and their KillStyle delays set the lengths of steps 2 and 3. For
 * non-human actions whose target is visible to the spectator, a MoveEffect is queued with playback
 * and finished when step 2 ends.
 */
package action;

import anim.AnimPlayer;
import anim.ColorUtil;
import anim.Vector22;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.battle.UnitType.AnimationState;
import app.battle.UnitType.Visual;
import app.battle.WarUnit;
import app.config.GameConfig;
import app.effects.SplashEffect;
import app.level2.Tile;
import app.render.Graphics;
import app.sound.MoveEffect;
import calnenix.UnitShaderCache;

public class AttackAnimator extends StepActionAnimator
{
   protected final WarUnit attacker;
   protected final WarUnit defender;
   private KillStyle attackerOutcome;
   private KillStyle defenderOutcome;
   private final AnimPlayer overlay = new AnimPlayer();
   protected final Vector22 point = new Vector22();
   private MoveEffect pendingAction;

   public AttackAnimator(Action attack, Game game)
   {
      // Step lengths in ms: lead-in, combat, defender outcome, attacker outcome; the last two are
      // overwritten by computeOutcomes.
      super(attack, game, new int[]{350, 1300, 400, 400});

      attacker = attack.attacker;
      defender = attack.defender;

      // Zeroes the lead-in for every human attack, without the teleport and ogres-mode conditions
      // the superclass applies.
      if (action.origin == Action.ActionOrigin.HUMAN)
         stepDurations[0] = 0;

      // Reloaded because the superclass set remainingMillis before this constructor changed
      // stepDurations[0].
      remainingMillis = stepDurations[0];

      computeOutcomes();

      createPendingAction();
   }

   private void finishPendingAction()
   {
      if (pendingAction != null)
         pendingAction.finish();
   }

   private void playOutcome(KillStyle outcome, WarUnit unit)
   {
      // pickAnimation returns null for NONE, so a unit with no outcome gets neither applyOutcome
      // nor the kill handling.
      AnimPlayer anim = outcome.pickAnimation(unit, this.resources);

      if (anim != null)
      {
         anim.restart();

         game.applyOutcome(unit, outcome);

         // A killed unit is deactivated, its tile highlighted, the UI notified, and a splash
         // effect for its type started on that tile if one is available.
         if (outcome == KillStyle.KILL)
         {
            unit.setActive(false);

            game.map.highlighted.add(unit.position);
            game.uiInput.onUnitChanged(0, unit);

            SplashEffect splashEffect = SplashEffect.obtain(game, unit.type);

            if (splashEffect != null)
            {
               splashEffect.target = unit.position;
               splashEffect.effect.start();
            }
         }
      }
   }

   private void computeOutcomes()
   {
      // Health must strictly exceed the damage to survive: health 5 against damage 5 is a KILL. A
      // surviving attacker gets NORMAL only when the defender's state allows a counterattack,
      // otherwise NONE.
      if (attacker.getHealth() > action.damageToAttacker)
         attackerOutcome = defender.getState().canCounterAttack() ? KillStyle.NORMAL : KillStyle.NONE;
      else
         attackerOutcome = KillStyle.KILL;

      if (defender.getHealth() > action.damageToDefender)
         defenderOutcome = KillStyle.NORMAL;
      else
         defenderOutcome = KillStyle.KILL;

      // With a surviving defender and no counter, step 2 lasts 400 ms and step 3 lasts 0 ms; a
      // kill makes its step 800 ms.
      stepDurations[2] = defenderOutcome.getDelayMillis();
      stepDurations[3] = attackerOutcome.getDelayMillis();
   }

   private void createPendingAction()
   {
      if (action.origin != Action.ActionOrigin.HUMAN && game.fog.isSpectatorVisibleAt(action.to))
      {
         pendingAction = new MoveEffect(action.type, game, action.from, action.to);

         // When the target is one column to the left on the same row, the effect's targetId gets
         // alpha 128 applied.
         if (action.to.column == action.from.column - 1 && action.to.row == action.from.row)
            pendingAction.targetId = ColorUtil.applyAlpha(128, pendingAction.targetId);

         game.playback.addEffect(pendingAction);
      }
   }

   @Override
   protected void advanceTime(int deltaMillis)
   {
      super.advanceTime(deltaMillis);

      // super.advanceTime may already have moved to the next step; during the outcome steps the
      // shared outcome layers are advanced by the same delta so they follow the step timer.
      switch (step)
      {
         case 2:
         case 3:

            this.resources.layer8.update(deltaMillis);
            this.resources.layer6.update(deltaMillis);
            this.resources.layer7.update(deltaMillis);

            break;
      }
   }

   @Override
   public void drawUnit(Graphics graphics, Tile tile, float xOffset, float yOffset)
   {
      // Step 0 draws nothing; step 1 draws both combatants through the overlay player, as
      // updateCombat clears their visible flags; steps 2 and 3 draw only the defender's and the
      // attacker's outcome.
      switch (step)
      {
         case 0:
            break;

         case 1:

            drawUnit(graphics, attacker, attacker.position);
            drawUnit(graphics, defender, defender.position);
            break;


         case 3:

            drawOutcome(graphics, attackerOutcome, attacker);
            break;

         case 2:

            drawOutcome(graphics, defenderOutcome, defender);
            break;
      }
   }

   @Override
   protected void runStep(int step)
   {
      switch (step)
      {
         // runStep(n) runs when step n's time has elapsed, so each case prepares the following
         // step: combat begins as step 1 starts.
         case 0:

            if (!GameConfig.ogresMode)
               this.game.playAttackSound(attacker.type.getAttackSound());

            updateCombat();

            if (pendingAction != null)
               pendingAction.targetId = ColorUtil.applyAlpha(128, pendingAction.targetId);
            break;
         case 1:
            attacker.playState(game, AnimationState.IDLE);
            defender.playState(game, AnimationState.IDLE);

            playDefenderOutcome();
            break;
         case 2:

            // At the end of step 2 the pending effect is finished and the attacker's outcome
            // starts, to be drawn during step 3.
            finishPendingAction();
            playAttackerOutcome();

            break;
         case 3:

            // Visibility is restored before the action changes the game state.
            attacker.visible = true;
            defender.visible = true;
            action.execute(game);
            action.finalizeAction(game);
            break;
      }
   }

   protected void playAttackerOutcome()
   {
      playOutcome(attackerOutcome, attacker);
   }

   protected void playDefenderOutcome()
   {
      playOutcome(defenderOutcome, defender);
   }

   protected void drawUnit(Graphics graphics, WarUnit unit, HexPosition position)
   {
      AnimPlayer unitView = unit.getView(game);
      Visual visual = unit.getVisualState(game, unit.getState()).forSheet(unit.type.sheet);

      // No drawing when the unit's visual state has no entry for its sheet.
      if (visual == null)
         return;

      game.getTileCenter(position, point);

      GamePlayer player = game.players[unit.owner];

      UnitShaderCache.getInstance().getPaletteShader(unit.type.race, player.getPlayerIndex());

      // The reusable overlay player borrows the unit view's animation set and elapsed time, so it
      // shows the frame that view is on.
      overlay.setAnimSet2(unitView.getAnimSet());
      overlay.setAnimIndex2(unit.type.sheet.indexFor(visual));
      overlay.update(unitView.getElapsedTotal());
      overlay.drawContent(graphics, point.x, point.y, 0);
   }

   protected void drawOutcome(Graphics graphics, KillStyle outcome, WarUnit unit)
   {
      if (unit == null)
         return;

      game.getTileCenter(unit.position, point);
      AnimPlayer anim = outcome.pickAnimation(unit, resources);

      if (anim != null)
         anim.drawContent(graphics, point.x, point.y, 0);
   }

   protected float updateCombat()
   {
      float plotTime = attacker.playAttackAnimation(game, AnimationState.ATTACKING, defender);

      defender.playState(game, AnimationState.IDLE);

      // For a suspended action the defender also plays its defending animation, the longer of the
      // two times is returned, and the defender's rules become a REPLAY action from action.to back
      // to action.from.
      if (action.suspended)
      {
         float overwatchTime = defender.playAttackAnimation(game, AnimationState.DEFENDING, attacker);
         plotTime = Math.max(plotTime, overwatchTime);
         defender.rules = new Action(action.type, action.to, action.from, Action.ActionOrigin.REPLAY, game);
      }

      // Exactly one of the pair gets priority, decided by the attacker against the defender's
      // tile.
      attacker.priority = attacker.hasPriorityOver(defender.position);
      defender.priority = !attacker.priority;

      attacker.visible = false;
      defender.visible = false;

      return plotTime;
   }
}
