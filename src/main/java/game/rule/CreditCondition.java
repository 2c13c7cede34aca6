/*
 * Condition that compares a value held by one player against a stored amount, using a Comparison.
 * It is serialized as the amount int followed by the comparison ordinal and the player index, one
 * byte each. Being a Constraint, it can be grown by the trigger manager between firings.
 */
package game.rule;

import app.battle.Game;
import app.battle.GamePlayer;
import action.Action;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Each grow raises amount by the interval, so a sticky trigger holding this condition needs
 * a larger value next time. For example, 100 with interval 50 becomes 150 after one firing.
 */
public class CreditCondition extends Constraint {
   private Comparison creditType;
   private int amount;
   private int playerIndex;

   public CreditCondition(Comparison creditType, int amount, int playerIndex) {
      this.creditType = creditType;
      this.amount = amount;
      this.playerIndex = playerIndex;
   }

   ConditionKind getKind() {
      return ConditionKind.HAS_CREDIT;
   }

   public int getValue() {
      return this.amount;
   }

   public void grow() {
      this.amount += this.getStep();
   }

   public int getCreditAmount() {
      return this.amount;
   }

   public Comparison getCreditType() {
      return this.creditType;
   }

   public int getPlayerIndex() {
      return this.playerIndex;
   }

   public void setAmount(int amount) {
      this.amount = amount;
   }

   public void setCreditType(Comparison creditType) {
      this.creditType = creditType;
   }

   public void setPlayerIndex(int playerIndex) {
      this.playerIndex = playerIndex;
   }

   public void readFields(ByteArrayReader reader) {
      super.readFields(reader);
      this.amount = reader.readInt();
      // The comparison byte indexes Comparison.values(), so the enum's order is part of the stored
      // format; the player index is read as a signed byte.
      this.creditType = Comparison.values()[reader.readByte()];
      this.playerIndex = reader.readByte();
   }

   public String toString() {
      // A negative player index leaves out the player part, and index 0 shows as P1. Index 2
      // therefore renders as "Credits:  for P3" followed by the comparison and amount, with the
      // double space kept.
      return "Credits: " + (this.playerIndex >= 0 ? " for P" + (this.playerIndex + 1) : "") + " " + this.creditType.toString() + " " + this.amount;
   }

   public void writeFields(ByteArrayWriter writer) {
      super.writeFields(writer);
      writer.writeInt(this.amount);
      writer.writeByte((byte)this.creditType.ordinal());
      writer.writeByte((byte)this.playerIndex);
   }

   Condition copy() {
      return copyState(new CreditCondition(this.creditType, this.amount, this.playerIndex));
   }

   @Override
   public boolean check(Game game, Action event) {
      GamePlayer player = game.getPlayer(this.playerIndex);
      if (player != null) {
         // The value compared is the player's handicap field; it goes to test as the first
         // argument and the stored amount as the second.
         int credits = player.handicap;
         return this.creditType.test(credits, this.amount);
      } else {
         // When game.getPlayer finds no player for the index, the condition fails instead of
         // throwing.
         return false;
      }
   }
}
