package game.rule;

import app.battle.Game;
import app.battle.GamePlayer;
import app.event.GameEvent;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Each addCredit raises amount by the increment, so a sticky trigger holding this condition needs
 * a larger value next time. For example, 100 with increment 50 becomes 150 after one firing.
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

   Condition.ConditionKind getType() {
      return ConditionKind.HAS_CREDIT;
   }

   public int getAmount() {
      return this.amount;
   }

   public void addCredit() {
      this.amount += this.getIncrement();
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

   /**
    * The layout after the base fields is amount as int, comparison ordinal as a byte, then player
    * index as a signed byte. It must match write.
    */
   public void read(ByteArrayReader reader) {
      super.read(reader);
      this.amount = reader.readInt();
      this.creditType = Comparison.values()[reader.readByte()];
      this.playerIndex = reader.readByte();
   }

   public String toString() {
      // A negative index omits the player label, and index 0 shows as P1.
      return "Credits: " + (this.playerIndex >= 0 ? " for P" + (this.playerIndex + 1) : "") + " " + this.creditType.toString() + " " + this.amount;
   }

   public void write(ByteArrayWriter writer) {
      super.write(writer);
      writer.writeInt(this.amount);
      writer.writeByte((byte)this.creditType.ordinal());
      writer.writeByte((byte)this.playerIndex);
   }

   Condition copy() {
      // copyState carries the base constraint state into the new instance.
      return copyState(new CreditCondition(this.creditType, this.amount, this.playerIndex));
   }

   @Override
   public boolean check(Game game, GameEvent event) {
      // Fails when no player is found for the index. The player's handicap value is the first
      // operand of the comparison.
      GamePlayer player = game.getPlayer(this.playerIndex);
      if (player != null) {
         int credits = player.handicap;
         return this.creditType.test(credits, this.amount);
      } else {
         return false;
      }
   }
}
