/*
 * Rule action that hands units from one owner to another: apply walks every unit of the game and
 * gives each one owned by fromOwner the owner toOwner. Both owners are serialized as shorts after
 * the superclass fields.
 */
package game.rule;

import app.battle.Game;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class ActionChangeOwner extends Action {
   private short fromOwner;
   private short toOwner;

   public ActionChangeOwner(short fromOwner, short toOwner) {
      this.fromOwner = fromOwner;
      this.toOwner = toOwner;
   }

   public short getFromOwner() {
      return this.fromOwner;
   }

   public short getToOwner() {
      return this.toOwner;
   }

   public void setFromOwner(short fromOwner) {
      this.fromOwner = fromOwner;
   }

   public void setToOwner(short toOwner) {
      this.toOwner = toOwner;
   }

   public void readFields(ByteArrayReader reader) {
      super.readFields(reader);
      // The read order, from before to, must match writeFields.
      this.fromOwner = reader.readShort();
      this.toOwner = reader.readShort();
   }

   public String toString() {
      return "ActionChangeOwner";
   }

   public void writeFields(ByteArrayWriter writer) {
      super.writeFields(writer);
      writer.writeShort(this.fromOwner);
      writer.writeShort(this.toOwner);
   }

   Action copy() {
      return new ActionChangeOwner(this.fromOwner, this.toOwner);
   }

   public void apply(Game game) {
      // Units are matched only against fromOwner, so units already owned by toOwner stay as they
      // are. With from 1 and to 2, every owner-1 unit becomes owner 2 and no unit becomes owner 1.
      for(int i = 0; i < game.getUnits().size(); ++i) {
         if (((WarUnit)game.getUnits().get(i)).owner == this.fromOwner) {
            ((WarUnit)game.getUnits().get(i)).owner = this.toOwner;
         }
      }

   }

   Type getType() {
      return Type.CHANGE_OWNER;
   }
}
