/*
 * Owns a mission's ordered trigger list, creates triggers in preset modes and drives their
 * evaluation against the bound game. Events and commands are passed to every trigger to mark
 * conditions. The run methods may first poll negated or repeatable triggers, then gather the
 * actions of every satisfied trigger, chain chainable messages through callbacks, apply the
 * actions and finally clear all marks. setGame must be called before anything that evaluates or
 * applies triggers. The list is serialized as a version byte, an int count and each trigger in
 * order.
 */
package game.rule;

import app.ai.Mission;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.Command;
import app.chat.ChatRoom;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import calnenix.scene.chat.PrivateMessage;

public class TriggerManager extends BinarySerializer {
   /**
    * The field is static, so readFields overwrites it for every manager with the last version
    * read, while writeFields always emits 2.
    */
   public static byte serialVersion = 2;
   /**
    * Set later through setGame; copyFor passes the same game on to the copy.
    */
   private Game game;
   private List<Trigger> triggers = new ArrayList();
   private Mission map;

   public TriggerManager(Mission map) {
      this.map = map;
   }

   /**
    * Registers a trigger that is not event-driven, so it runs on human turns unless
    * waitingForEvent is set.
    */
   private Trigger createTrigger(boolean negated, boolean repeatable, boolean waitingForEvent, boolean sticky) {
      Trigger trigger = new Trigger(negated, repeatable, false, waitingForEvent, sticky);
      this.triggers.add(trigger);
      return trigger;
   }

   /**
    * Same as createTrigger, but event-driven, so the trigger runs on non-human turns unless
    * waitingForEvent is set.
    */
   private Trigger createFlaggedTrigger(boolean negated, boolean repeatable, boolean waitingForEvent, boolean sticky) {
      Trigger trigger = new Trigger(negated, repeatable, true, waitingForEvent, sticky);
      this.triggers.add(trigger);
      return trigger;
   }

   private Message wrapAction(Message message, Action action) {
      // The game is read when the callback runs, not when it is set, so a later setGame changes
      // which game the wrapped action is applied to.
      message.setCallback(new Runnable() {
         @Override
         public void run() {
            action.apply(TriggerManager.this.game);
         }
      }, this.map);
      return message;
   }

   /**
    * True when some incremental Constraint has reached its limit; conditions that are not
    * Constraints are skipped. processTriggers then drops a sticky trigger instead of growing its
    * counters again.
    */
   private boolean hasBlockingCounter(Trigger trigger) {
      Iterator iterator = trigger.conditions.iterator();

      Constraint constraint;
      do {
         Condition condition;
         do {
            if (!iterator.hasNext()) {
               return false;
            }

            condition = (Condition)iterator.next();
         } while(!(condition instanceof Constraint));

         constraint = (Constraint)condition;
      } while(!constraint.isIncremental() || !constraint.isLimitReached());

      return true;
   }

   // chains flagged actions through message callbacks
   private void moveFlaggedActions(List<Action> actions) {
      ArrayDeque deque = new ArrayDeque();
      int index = actions.size() - 1;
      Action last = null;
      Action lastFlagged = null;

      // Walking backwards removes every chainable action from the list and queues them last-first.
      for(; index >= 0; --index) {
         if (actions.get(index).isChainable()) {
            deque.add(actions.get(index));
            lastFlagged = actions.get(index);
            actions.remove(index);
         }
      }

      // A single chainable action is simply moved to the end of the list.
      if (deque.size() <= 1) {
         if (lastFlagged != null) {
            actions.add(lastFlagged);
         }

      } else {
         // Each earlier Message gets a callback that applies the action queued before it, and only
         // the earliest chainable action is put back, at the end. For chainable messages M1, M2,
         // M3 in list order, the deque holds M3, M2, M1, so M2 wraps M3, M1 wraps M2, and only M1
         // is applied directly.
         Action chained = (Action)deque.remove();

         while(!deque.isEmpty()) {
            last = (Action)deque.remove();
            if (last instanceof Message) {
               chained = this.wrapAction((Message)last, chained);
            }
         }

         if (last != null) {
            actions.add(last);
         }

      }
   }

   /**
    * Calls grow on every incremental constraint. For CreditCondition, this raises the amount
    * it compares against.
    */
   private void resetCounters(Trigger trigger) {
      Iterator iterator = trigger.conditions.iterator();

      while(iterator.hasNext()) {
         Condition condition = (Condition)iterator.next();
         if (condition instanceof Constraint) {
            Constraint constraint = (Constraint)condition;
            if (constraint.isIncremental()) {
               constraint.grow();
            }
         }
      }

   }

   public Trigger createVictoryTrigger() {
      // The trigger is repeatable, event-driven and sticky. runAfterTurn polls it, and it stays
      // registered after firing unless an incremental counter blocks it.
      Trigger trigger = this.createPlayerTrigger(false);
      trigger.addCondition(new CounterCheck(this.map.humanIndex));
      trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, this.map.humanIndex));
      trigger.addAction(new BoolAction(false));
      trigger.setSticky(true);
      return trigger;
   }

   public Trigger createLastStandingTrigger() {
      Trigger trigger = this.createDisabledTrigger();

      // The same two conditions are added for each player other than the human one, so they must
      // all hold at once.
      for(int i = 0; i < this.map.players.length; ++i) {
         if (i != this.map.humanIndex) {
            trigger.addCondition(new CounterCheck(i));
            trigger.addCondition(new VariableCompare(Comparison.LESS_THAN, null, 1, i));
         }
      }

      trigger.addAction(new BoolAction(true));
      // The level result is added only when the mission has exactly one chapter.
      if (this.map.getChapters().size() == 1) {
         trigger.addAction(new LevelResult(Outcome.ObjectiveState.PASSED, 0));
      }

      trigger.setSticky(true);
      return trigger;
   }

   public Trigger createAlwaysTrigger() {
      // Negated and not event-driven; of the run methods, only runAfterChange polls negated
      // triggers.
      return this.createTrigger(true, false, false, false);
   }

   public Trigger createEventTrigger(boolean waitingForEvent) {
      // Negated and event-driven; it differs from createLoopTrigger only in being sticky.
      return this.createFlaggedTrigger(true, false, waitingForEvent, true);
   }

   public Trigger createLoopTrigger(boolean waitingForEvent) {
      return this.createFlaggedTrigger(true, false, waitingForEvent, false);
   }

   public Trigger createEmptyTrigger() {
      // A finished trigger is satisfied at once and accepts no conditions.
      Trigger trigger = new Trigger(true);
      this.triggers.add(trigger);
      return trigger;
   }

   /**
    * Creates a default trigger, the basic one for the player (the editor's "for"), evaluated on the
    * player's turns, for the moves the player makes.
    */
   public Trigger createTrigger() {
      return this.createBasicTrigger();
   }

   public Trigger createDisabledTrigger() {
      // Repeatable and not event-driven, so it is evaluated on human turns.
      return this.createTrigger(false, true, false, false);
   }

   public Trigger createPlayerTrigger(boolean waitingForEvent) {
      return this.createFlaggedTrigger(false, true, waitingForEvent, false);
   }

   public void addTrigger(Trigger trigger) {
      this.triggers.add(trigger);
   }

   public void applyAllActions() {
      // Rebinds every trigger's actions and conditions to the game's current map.
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         trigger.notifyChanges(this.game.map);
      }

   }

   public boolean processCommand(Command command) {
      // Marks conditions from the command, then reports whether any default-mode trigger is now
      // satisfied.
      this.dispatchCommand(command);
      return this.hasPendingTriggers();
   }

   public boolean processEvent(action.Action event) {
      // Each move is handled once; setting reservedFlag marks it as consumed.
      if (event.reservedFlag) {
         return false;
      } else {
         this.fireEvent(event);
         event.reservedFlag = true;
         return this.hasReadyTriggers();
      }
   }

   public boolean hasPendingTriggers() {
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         // Same test as hasReadyTriggers: a satisfied trigger that is neither negated nor
         // repeatable.
         if (trigger.isSatisfied() && !trigger.isNegated() && !trigger.isRepeatable()) {
            return true;
         }
      }

      return false;
   }

   public TriggerManager copyFor(Mission mission) {
      // Triggers are deep-copied, but the game reference is shared with this manager.
      TriggerManager copy = new TriggerManager(mission);
      copy.game = this.game;
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         copy.triggers.add(trigger.copy());
      }

      return copy;
   }

   public void fireEvent(action.Action event) {
      // Null entries in the list are skipped.
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         if (trigger != null) {
            trigger.fireEvent(this.game, event);
         }
      }

   }

   public void runTriggers() {
      // Marks are cleared after processing, so fulfillment from this pass does not carry into the
      // next.
      this.processTriggers();
      this.resetTriggers();
   }

   public void runAfterChange() {
      // Negated triggers are polled first so their conditions are marked before satisfied triggers
      // are collected.
      this.fireNegatedTriggers();
      this.processTriggers();
      this.resetTriggers();
   }

   public void runAfterTurn() {
      // Repeatable triggers are polled first so their conditions are marked before satisfied
      // triggers are collected.
      this.fireRepeatingTriggers();
      this.processTriggers();
      this.resetTriggers();
   }

   public void dispatchCommand(Command command) {
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         if (trigger != null) {
            trigger.fireCommand(this.game, command);
         }
      }

   }

   public void fireNegatedTriggers() {
      // tryFulfill's result is ignored here; only the marks it leaves matter to processTriggers.
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         if (trigger != null && trigger.isNegated()) {
            trigger.tryFulfill(this.game);
         }
      }

   }

   public void fireRepeatingTriggers() {
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         if (trigger != null && trigger.isRepeatable()) {
            trigger.tryFulfill(this.game);
         }
      }

   }

   public void processTriggers() {
      ArrayList pending = new ArrayList();
      boolean fired = false;
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         // Actions are only gathered inside this loop and applied after it, so every trigger is
         // checked and kept or removed before any action runs.
         if (trigger.isSatisfied()) {
            Iterator actionIterator = trigger.getActions().iterator();

            while(actionIterator.hasNext()) {
               Action action = (Action)actionIterator.next();
               pending.add(action);
            }

            // A sticky trigger stays and has its incremental counters grown unless one of them has
            // hit its limit. Every other satisfied trigger is removed through the iterator, so the
            // loop can continue.
            if (trigger.isSticky() && !this.hasBlockingCounter(trigger)) {
               this.resetCounters(trigger);
            } else {
               iterator.remove();
            }

            fired = true;
         }
      }

      // Chainable actions are rewired before anything is applied, so only the head of each chain
      // is applied directly.
      this.moveFlaggedActions(pending);
      if (pending.size() > 0) {
         iterator = pending.iterator();

         while(iterator.hasNext()) {
            Action action = (Action)iterator.next();
            action.apply(this.game);
         }
      }

      if (fired) {
         // The view is refreshed and the game saved only when at least one trigger fired.
         this.game.view.refresh();
         this.game.canvas.localGamePersister.save(this.game);
      }

   }

   public void runTriggerCycle() {
      this.processTriggers();
      this.resetTriggers();
   }

   public int getTriggerCount() {
      return this.triggers.size();
   }

   public List<Trigger> getTriggers() {
      return this.triggers;
   }

   public void moveTriggerDown(int index) {
      // Swaps with the following trigger; list order is the order in which processTriggers checks
      // triggers and gathers their actions.
      if (index < this.triggers.size() - 1 && index > -1) {
         Trigger current = this.triggers.get(index);
         Trigger next = this.triggers.get(index + 1);
         this.triggers.set(index, next);
         this.triggers.set(index + 1, current);
      }
   }

   public void moveTriggerUp(int index) {
      if (index > 0 && index < this.triggers.size()) {
         Trigger previous = this.triggers.get(index - 1);
         Trigger current = this.triggers.get(index);
         this.triggers.set(index - 1, current);
         this.triggers.set(index, previous);
      }
   }

   public void removeTrigger(int index) {
      // Out-of-range indexes are ignored.
      if (index >= 0 && index < this.triggers.size()) {
         this.triggers.remove(index);
      }

   }

   public void resetTriggers() {
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         if (trigger != null) {
            trigger.resetConditions();
         }
      }

   }

   /**
    * Whether the hex is one of the mission's marked hexes.
    */
   public boolean contains(HexPosition position) {
      return this.map.getAllowedUnits().contains(position);
   }

   /**
    * Removes every hex mark of the mission.
    */
   public void clear() {
      this.map.getAllowedUnits().clear();
   }

   public void setGame(Game game) {
      this.game = game;
   }

   public void remapUnitIds(int from, int to) {
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         trigger.remapUnitIds(from, to);
      }

   }

   /**
    * Exchanges the two values wherever an ObjectiveHolder action's objective index equals one of
    * them. With first 2 and second 5, an index of 2 becomes 5 and an index of 5 becomes 2; other
    * actions and all conditions are untouched.
    */
   public void swapUnitIds(int first, int second) {
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         Iterator actionIterator = trigger.actions.iterator();

         while(actionIterator.hasNext()) {
            Action action = (Action)actionIterator.next();
            if (action instanceof ObjectiveHolder) {
               ObjectiveHolder holder = (ObjectiveHolder)action;
               int index = holder.getObjectiveIndex();
               if (index == first) {
                  holder.setObjectiveIndex(second);
               } else if (index == second) {
                  holder.setObjectiveIndex(first);
               }
            }
         }
      }

   }

   @Override
   public void readFields(ByteArrayReader reader) {
      // A different version is only reported on the console, and reading continues with the same
      // layout.
      if ((serialVersion = reader.readByte()) != 2) {
         System.out.println("Mismatched serial versions: read=" + serialVersion + ", current=" + 2);
      }

      // Read triggers are appended after any triggers already held.
      int count = reader.readInt();

      for(int i = 0; i < count; ++i) {
         // Each trigger starts from the plain constructor, and its stream data then overwrites
         // every flag.
         Trigger trigger = new Trigger(false);
         trigger.readFields(reader);
         this.triggers.add(trigger);
      }

   }

   @Override
   public void writeFields(ByteArrayWriter writer) {
      // Always writes version 2 and then an int count, the layout readFields expects.
      writer.writeByte((byte)2);
      writer.writeInt(this.triggers.size());
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         trigger.writeFields(writer);
      }

   }

   public boolean hasReadyTriggers() {
      // Stops at the first satisfied trigger that is neither negated nor repeatable.
      Iterator iterator = this.triggers.iterator();

      Trigger trigger;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         trigger = (Trigger)iterator.next();
      } while(!trigger.isSatisfied() || trigger.isNegated() || trigger.isRepeatable());

      return true;
   }

   public Trigger createBasicTrigger() {
      // An event-driven default-mode trigger that is not sticky, so processTriggers removes it
      // once it fires.
      return this.createFlaggedTrigger(false, false, false, false);
   }

   public void collectChat(ChatRoom chatRoom) {
      ArrayList messages = new ArrayList();
      Iterator iterator = this.triggers.iterator();

      while(iterator.hasNext()) {
         Trigger trigger = (Trigger)iterator.next();
         Iterator actionIterator = trigger.actions.iterator();

         while(actionIterator.hasNext()) {
            Action action = (Action)actionIterator.next();
            // Each CallbackMessage action of every trigger becomes one private message built from
            // its describe text. All of them are handed to the room in one call, even when the
            // list is empty.
            if (action instanceof CallbackMessage) {
               CallbackMessage callbackMessage = (CallbackMessage)action;
               messages.add(new PrivateMessage(1, callbackMessage.describe()));
            }
         }
      }

      chatRoom.addMessages(messages);
   }
}
