/*
 * Holds a boolean that the binding layer sees as the float 1 or 0. Every change passes through
 * updateRaw, which ignores unchanged values and immutable properties, flags the screen as modified
 * and notifies the listener. The public setters clear the animatable first, while applyValue, used
 * by bindings, does not.
 */
package app.binding;

import app.render.GameApplication;
import app.timeline.Animatable;

public final class BooleanProperty extends Event {
   private boolean value;
   public static final BooleanProperty TRUE_CONSTANT = new BooleanProperty("IMMUTABLE_TRUE", true);
   public static final BooleanProperty FALSE_CONSTANT = new BooleanProperty("IMMUTABLE_FALSE", false);

   static {
      TRUE_CONSTANT.setImmutable(true);
      FALSE_CONSTANT.setImmutable(true);
   }

   public BooleanProperty(String name) {
      this(name, (Listener)null, false);
   }

   @Override
   public float floatValue() {
      return this.value ? 1.0F : 0.0F;
   }

   @Override
   public boolean equals(Object o) {
      if (o instanceof BooleanProperty) {
         return this.getBoolean() == ((BooleanProperty)o).getBoolean();
      } else {
         return o instanceof Boolean ? this.getBoolean() == (Boolean)o : false;
      }
   }

   @Override
   public void applyValue(float property) {
      // The float is truncated toward zero, so 1.0 through 1.99 map to 1 and read as true.
      this.updateRaw((int)property);
   }

   @Override
   public int hashCode() {
      // These are the same codes Boolean.hashCode uses, so a property hashes like the Boolean it
      // equals.
      return this.getBoolean() ? 1231 : 1237;
   }

   public void bindBidirectional(BooleanProperty property) {
      this.setAnimatable(new Binding(this, property, false));
   }

   public boolean getBoolean() {
      return this.value;
   }

   public boolean get() {
      return this.value;
   }

   public boolean getValue() {
      return this.value;
   }

   public boolean isSet() {
      return this.value;
   }

   public boolean isVisible() {
      return this.value;
   }

   public void set(boolean value) {
      this.setBoolean(value);
   }

   public void setValue(boolean value) {
      this.setBoolean(value);
   }

   public void bind(BooleanProperty property) {
      this.bindBidirectional(property);
   }

   public void setBoolean(boolean value) {
      this.setAnimatable((Animatable)null);
      this.updateRaw(value ? 1 : 0);
   }

   public void updateRaw(int raw) {
      boolean newValue;
      // Any raw value other than 1, including 2 or -1, counts as false.
      if (raw == 1) {
         newValue = true;
      } else {
         newValue = false;
      }

      if (this.value != newValue && !this.immutable) {
         this.value = newValue;
         GameApplication.setScreenModified(true);
         if (this.listener != null) {
            this.listener.onChanged(this);
         }
      }
   }

   @Override
   public String toString() {
      return (this.getBoolean() ? "true" : "false") + ":" + super.toString();
   }

   public BooleanProperty(String name, boolean value) {
      this(name, (Listener)null, value);
   }

   public BooleanProperty(String name, Listener listener, boolean value) {
      super(name, listener);
      this.value = value;
   }

}
