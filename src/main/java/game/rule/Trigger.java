/*
 * Mission trigger holding a list of conditions, a list of actions and mode flags. Conditions are
 * marked fulfilled as events and commands arrive through fireEvent and fireCommand, or by polling
 * in tryFulfill. isSatisfied then reports whether every condition is marked, and the caller
 * applies the actions and later clears the marks with resetConditions. The negated, repeatable and
 * finished flags pick the mode and limit which conditions addCondition accepts, while eventDriven
 * and waitingForEvent decide on whose turns the trigger is evaluated.
 */
package game.rule;

import app.battle.Game;
import app.battle.Command;
import app.battle.TacticalRangeCalculator;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.ui3.UiFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Trigger extends BinarySerializer {
   public List<Condition> conditions;
   public List<Action> actions;
   private boolean negated;
   private boolean repeatable;
   private boolean finished;
   private boolean eventDriven;
   private boolean waitingForEvent;
   private boolean sticky;
   /**
    * True while the conditions list holds an action constraint. addCondition, removeCondition and
    * dropActionCondition keep it in step, and readFields restores it from bit 1 of the flag byte.
    */
   private boolean hasActionCondition;
   private boolean storedFlag;
   private String name;

   /**
    * Starts unfinished and with no action constraint; the caller chooses the mode and turn flags.
    */
   Trigger(boolean negated, boolean repeatable, boolean eventDriven, boolean waitingForEvent, boolean sticky) {
      this.conditions = new ArrayList();
      this.actions = new ArrayList();
      this.negated = negated;
      this.repeatable = repeatable;
      this.finished = false;
      this.eventDriven = eventDriven;
      this.waitingForEvent = waitingForEvent;
      this.sticky = sticky;
      this.hasActionCondition = false;
      this.storedFlag = false;
   }

   // whether this trigger is evaluated on the current turn
   private boolean appliesToCurrentTurn(Game game) {
      // A trigger waiting for an event is evaluated on every turn. Otherwise eventDriven triggers
      // run only on non-human turns and the rest only on human turns.
      if (this.waitingForEvent) {
         return true;
      } else if (this.eventDriven && !game.isCurrentTurnHuman()) {
         return true;
      } else {
         return !this.eventDriven && game.isCurrentTurnHuman();
      }
   }

   private void checkCount(int count) {
      // The bound is 65535, the largest count that fits the two-byte size field writeFields emits.
      if (count > '\uffff') {
         throw new RuntimeException("Unsupported amount of constraints or actions");
      }
   }

   /**
    * Removing only the first action constraint is enough because addCondition admits at most one.
    * The negated and repeatable modes call this because they accept none.
    */
   private void dropActionCondition() {
      if (this.hasActionCondition) {
         for(int i = 0; i < this.conditions.size(); ++i) {
            if (this.conditions.get(i).isActionConstraint()) {
               this.conditions.remove(i);
               break;
            }
         }

         this.hasActionCondition = false;
      }
   }

   public boolean validateAction(Action action) throws UnsupportedOperationException {
      // A default-mode trigger refuses a SpawnUnitConstraint action with an exception carrying a
      // localized message; every other action passes.
      if (action instanceof SpawnUnitConstraint && this.isDefault()) {
         throw new UnsupportedOperationException(UiFactory.getInstance2().getString(1919));
      } else {
         return true;
      }
   }

   public Trigger copy() {
      // Deep copy: the new trigger gets fresh lists filled with each condition's and action's own
      // copy().
      return new Trigger(this);
   }

   public void fireEvent(Game game, action.Action event) {
      // With no conditions nothing can be marked, so events never affect an empty trigger.
      if (this.conditions.size() <= 0) {
         return;
      }

      if (this.appliesToCurrentTurn(game)) {
         Iterator iterator = this.conditions.iterator();

         while(iterator.hasNext()) {
            Condition condition = (Condition)iterator.next();
            // Conditions are only ever marked here, never cleared, so a match from an earlier
            // event stays until resetConditions. Null entries are skipped.
            if (condition != null && condition.check(game, event)) {
               condition.markFulfilled();
            }
         }
      }
   }

   /**
    * Same pass as fireEvent, but each condition is asked through checkCommand with the issued
    * command.
    */
   public void fireCommand(Game game, Command command) {
      if (this.conditions.size() <= 0) {
         return;
      }

      if (this.appliesToCurrentTurn(game)) {
         Iterator iterator = this.conditions.iterator();

         while(iterator.hasNext()) {
            Condition condition = (Condition)iterator.next();
            if (condition != null && condition.checkCommand(game, command)) {
               condition.markFulfilled();
            }
         }
      }
   }

   /**
    * Checks conditions in order with no event, marking each one that passes, and stops at the
    * first null or failing entry; conditions marked before a failure stay marked. The result is
    * false outside the trigger's turns and true for an empty list.
    */
   public boolean tryFulfill(Game game) {
      if (this.appliesToCurrentTurn(game)) {
         Iterator iterator = this.conditions.iterator();

         while(iterator.hasNext()) {
            Condition condition = (Condition)iterator.next();
            if (condition == null) {
               return false;
            }

            if (!condition.isFulfilled()) {
               if (!condition.check(game, null)) {
                  return false;
               }

               condition.markFulfilled();
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Returns the index of the first action constraint, or -1 when there is none.
    */
   public int findActionIndex() {
      for(int i = 0; i < this.conditions.size(); ++i) {
         if (this.conditions.get(i).isActionConstraint()) {
            return i;
         }
      }

      return -1;
   }

   public List<Action> getActions() {
      return this.actions;
   }

   public String getName() {
      return this.name;
   }

   public boolean hasActionCondition() {
      return this.hasActionCondition;
   }

   public boolean isUnconditional() {
      // True when the trigger neither reacts to events nor waits for one.
      return !this.eventDriven && !this.waitingForEvent;
   }

   public boolean isDefault() {
      // Default mode means neither finished, repeatable nor negated; validateAction and
      // addCondition apply their special rules only in this mode.
      return !this.finished && !this.repeatable && !this.negated;
   }

   public boolean isNegated() {
      return this.negated;
   }

   public boolean isFinished() {
      return this.finished;
   }

   public boolean isRepeatable() {
      return this.repeatable;
   }

   public boolean isSticky() {
      return this.sticky;
   }

   public boolean isAwaitingEvent() {
      return this.waitingForEvent;
   }

   public boolean isEventDriven() {
      return this.eventDriven;
   }

   public void moveActionDown(int index) {
      // Swaps with the next action. The last index and negative indexes leave the list unchanged.
      if (index < this.actions.size() - 1 && index > -1) {
         Action current = this.actions.get(index);
         Action next = this.actions.get(index + 1);
         this.actions.set(index + 1, current);
         this.actions.set(index, next);
      }
   }

   public void moveActionUp(int index) {
      // Swaps with the previous action. Index 0 and indexes past the end leave the list unchanged.
      if (index > 0 && index < this.actions.size()) {
         Action previous = this.actions.get(index - 1);
         Action current = this.actions.get(index);
         this.actions.set(index - 1, current);
         this.actions.set(index, previous);
      }
   }

   public void moveConditionDown(int index) {
      // Uses the same bounds rule as moveActionDown, applied to conditions.
      if (index < this.conditions.size() - 1 && index > -1) {
         Condition current = this.conditions.get(index);
         Condition next = this.conditions.get(index + 1);
         this.conditions.set(index + 1, current);
         this.conditions.set(index, next);
      }
   }

   public void moveConditionUp(int index) {
      if (index > 0 && index < this.conditions.size()) {
         Condition previous = this.conditions.get(index - 1);
         Condition current = this.conditions.get(index);
         this.conditions.set(index - 1, current);
         this.conditions.set(index, previous);
      }
   }

   public void removeCondition(int index) {
      // An out-of-range index fails in List.get before anything is removed. Removing the action
      // constraint clears hasActionCondition, so another one can be added afterwards.
      Condition condition = this.conditions.get(index);
      this.conditions.remove(index);
      if (condition.isActionConstraint()) {
         this.hasActionCondition = false;
      }

   }

   public void resetConditions() {
      Iterator iterator = this.conditions.iterator();

      while(iterator.hasNext()) {
         Condition condition = (Condition)iterator.next();
         // A null entry ends the reset and leaves later conditions still marked.
         if (condition == null) {
            return;
         }

         condition.reset();
      }

   }

   public void setNormalMode() {
      // All three mode setters do nothing on a finished trigger. Normal mode keeps an existing
      // action constraint because that mode allows one.
      if (!this.finished) {
         this.repeatable = false;
         this.negated = false;
      }
   }

   public void setNegatedMode() {
      if (!this.finished) {
         this.repeatable = false;
         this.negated = true;
         // Negated mode cannot hold an action constraint, so any one present is removed.
         this.dropActionCondition();
      }
   }

   public void setRepeatableMode() {
      if (!this.finished) {
         this.repeatable = true;
         this.negated = false;
         this.dropActionCondition();
      }
   }

   public void setAwaiting() {
      // eventDriven is left as it is; appliesToCurrentTurn lets a waiting trigger run on every
      // turn regardless.
      this.waitingForEvent = true;
   }

   public void clearEventMode() {
      this.waitingForEvent = false;
      this.eventDriven = false;
   }

   public void setEventMode() {
      this.waitingForEvent = false;
      this.eventDriven = true;
   }

   public void setName(String name) {
      // Names are capped at 32 characters, so a 40-character name keeps its first 32. A null name
      // throws a NullPointerException on length().
      if (name.length() > 32) {
         this.name = name.substring(0, 32);
      } else {
         this.name = name;
      }
   }

   public void setSticky(boolean sticky) {
      this.sticky = sticky;
   }

   public void remapUnitIds(int from, int to) {
      Iterator iterator = this.conditions.iterator();

      while(iterator.hasNext()) {
         Condition condition = (Condition)iterator.next();
         // Each condition and action updates its own references through shift; the trigger itself
         // stores no ids.
         condition.shift(from, to);
      }

      iterator = this.actions.iterator();

      while(iterator.hasNext()) {
         Action action = (Action)iterator.next();
         action.shift(from, to);
      }

   }

   @Override
   public void readFields(ByteArrayReader reader) {
      // Each bit of the flag byte maps to one field, highest bit first. Masking with & decodes
      // correctly even though the byte is signed: 132, negated plus sticky, is stored as -124 and
      // still yields exactly those two flags.
      byte flags = reader.readByte();
      this.negated = (flags & 128) != 0;
      this.repeatable = (flags & 64) != 0;
      this.finished = (flags & 32) != 0;
      this.storedFlag = (flags & 16) != 0;
      this.eventDriven = (flags & 8) != 0;
      this.sticky = (flags & 4) != 0;
      this.waitingForEvent = (flags & 2) != 0;
      this.hasActionCondition = (flags & 1) != 0;
      this.name = reader.readString();
      // Conditions and actions are appended to the existing lists, so this must run on a trigger
      // whose lists start empty, as TriggerManager.readFields provides.
      short count = reader.readShort();

      int i;
      for(i = 0; i < count; ++i) {
         Condition condition = Condition.fromStream(reader);
         this.conditions.add(condition);
      }

      count = reader.readShort();

      for(i = 0; i < count; ++i) {
         Action action = Action.fromStream(reader);
         this.actions.add(action);
      }

   }

   @Override
   public void writeFields(ByteArrayWriter writer) {
      // The bit layout must match readFields: 128 negated, 64 repeatable, 32 finished, 16
      // storedFlag, 8 eventDriven, 4 sticky, 2 waitingForEvent, 1 hasActionCondition.
      byte flags = (byte)((this.negated ? 128 : 0) | (this.repeatable ? 64 : 0) | (this.finished ? 32 : 0) | (this.storedFlag ? 16 : 0) | (this.eventDriven ? 8 : 0) | (this.sticky ? 4 : 0) | (this.waitingForEvent ? 2 : 0) | (this.hasActionCondition ? 1 : 0));
      writer.writeByte(flags);
      writer.writeUTF(this.name);
      // Each list size is checked against the two-byte limit just before it is written as a short.
      this.checkCount(this.conditions.size());
      writer.writeShort((short)this.conditions.size());
      Iterator iterator = this.conditions.iterator();

      while(iterator.hasNext()) {
         Condition condition = (Condition)iterator.next();
         condition.writeFields(writer);
      }

      this.checkCount(this.actions.size());
      writer.writeShort((short)this.actions.size());
      iterator = this.actions.iterator();

      while(iterator.hasNext()) {
         Action action = (Action)iterator.next();
         action.writeFields(writer);
      }

   }

   public boolean addAction(Action action) throws UnsupportedOperationException {
      if (action != null) {
         // validateAction may throw, and in that case the action is not added.
         this.validateAction(action);
         this.actions.add(action);
         return true;
      } else {
         return false;
      }
   }

   public boolean addCondition(Condition condition) {
      // A finished trigger accepts no conditions at all.
      if (this.finished) {
         return false;
      } else if (condition != null) {
         // Default mode allows at most one action constraint and logs and refuses a second.
         // Negated and repeatable modes refuse action constraints outright but take any other
         // non-null condition.
         if (!this.negated && !this.repeatable) {
            if (condition.isActionConstraint()) {
               if (this.hasActionCondition) {
                  System.out.println("Attempting to include more than 1 action constraint for an action trigger results in error!");
                  return false;
               } else {
                  this.conditions.add(condition);
                  this.hasActionCondition = true;
                  return true;
               }
            } else {
               this.conditions.add(condition);
               return true;
            }
         } else if (!condition.isActionConstraint()) {
            this.conditions.add(condition);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public boolean isSatisfied() {
      // A finished trigger counts as satisfied whatever its conditions hold. Otherwise every
      // condition must be marked, so an empty list is satisfied as well.
      if (this.finished) {
         return true;
      } else {
         Iterator iterator = this.conditions.iterator();

         Condition condition;
         do {
            if (!iterator.hasNext()) {
               return true;
            }

            condition = (Condition)iterator.next();
         } while(condition.isFulfilled());

         return false;
      }
   }

   /**
    * Binds every action first and then every condition to the given map.
    */
   public void notifyChanges(TacticalRangeCalculator map) {
      Iterator iterator = this.actions.iterator();

      while(iterator.hasNext()) {
         Action action = (Action)iterator.next();
         action.bind(map);
      }

      iterator = this.conditions.iterator();

      while(iterator.hasNext()) {
         Condition condition = (Condition)iterator.next();
         condition.bind(map);
      }

   }

   /**
    * Starts event-driven, neither negated nor repeatable. With finished true, the trigger is
    * satisfied at once and refuses conditions. readFields overwrites every one of these flags.
    */
   public Trigger(boolean finished) {
      this.conditions = new ArrayList();
      this.actions = new ArrayList();
      this.negated = false;
      this.repeatable = false;
      this.finished = finished;
      this.eventDriven = true;
      this.waitingForEvent = false;
      this.sticky = false;
      this.hasActionCondition = false;
      this.storedFlag = false;
   }

   private Trigger(Trigger other) {
      this.conditions = new ArrayList();
      this.actions = new ArrayList();
      this.negated = other.negated;
      this.repeatable = other.repeatable;
      this.finished = other.finished;
      this.eventDriven = other.eventDriven;
      this.waitingForEvent = other.waitingForEvent;
      this.sticky = other.sticky;
      this.hasActionCondition = other.hasActionCondition;
      this.storedFlag = other.storedFlag;
      this.name = other.name;

      Iterator iterator;
      Condition condition;
      Action action;
      // Conditions and actions are copied one element at a time into new lists, so the two
      // triggers share neither list.
      for(iterator = other.conditions.iterator(); iterator.hasNext(); this.conditions.add(condition.copy())) {
         condition = (Condition)iterator.next();
      }

      for(iterator = other.actions.iterator(); iterator.hasNext(); this.actions.add(action.copy())) {
         action = (Action)iterator.next();
      }

   }
}
