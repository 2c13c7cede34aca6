/*
 * Holds an int for the binding and tween layer, seen by bindings as a float. Every change ends in
 * updateValue, which skips equal values and immutable properties, flags the screen as modified and
 * notifies the listener. setInt and the setters built on it clear the animatable first, while
 * applyValue and setRaw keep it. The interpolation methods install a ValueTween as the animatable,
 * and ColorProperty overrides all of them but createAndStart.
 */
package app.binding;

import app.render.GameApplication;
import app.timeline.Animatable;
import app.timeline.Easing;
import app.timeline.Track;
import app.timeline.ValueTween;

public class IntProperty extends Event {
   /**
    * Made immutable below, after the constructor has stored 255, so it keeps that value.
    */
   public static final IntProperty MAX_VALUE = new IntProperty("IMMUTABLE_255", 255);
   private int value;

   static {
      MAX_VALUE.setImmutable(true);
   }

   public IntProperty(String name) {
      this(name, (Listener)null, 0);
   }

   @Override
   public final float floatValue() {
      return (float)this.value;
   }

   @Override
   public boolean equals(Object o) {
      // Compares by number across types: an IntProperty holding 3 equals Integer 3, Long 3L, Float
      // 3.0f and a FloatProperty at 3.0.
      if (o instanceof IntProperty) {
         return this.getInt() == ((IntProperty)o).getInt();
      } else if (o instanceof FloatProperty) {
         return this.floatValue() == ((FloatProperty)o).floatValue();
      } else if (o instanceof Double) {
         return (double)this.floatValue() == (Double)o;
      } else if (o instanceof Float) {
         return this.floatValue() == (Float)o;
      } else if (o instanceof Byte) {
         return this.value == (Byte)o;
      } else if (o instanceof Short) {
         return this.value == (Short)o;
      } else if (o instanceof Integer) {
         return this.value == (Integer)o;
      } else {
         return o instanceof Long ? (long)this.value == (Long)o : false;
      }
   }

   @Override
   public final void applyValue(float property) {
      // Truncates toward zero, so a tweened 2.9 stores 2 and -2.9 stores -2; being final, every
      // subclass, ColorProperty included, takes bound and tweened values this way.
      this.updateValue((int)property);
   }

   @Override
   public int hashCode() {
      // The value itself, so properties that are equal as ints hash alike.
      return this.getInt();
   }

   public Track createInterpolation(int from, int to, int length) {
      ValueTween interpolation = new ValueTween(from, to, length);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   public Track createInterpolationWithCurve(int from, int to, int length, Easing easingCurve, int startTimestamp) {
      ValueTween interpolation = new ValueTween(from, to, length, easingCurve, startTimestamp);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   public Track createAndStart(int from, int to, int length) {
      ValueTween tween = new ValueTween(from, to, length);
      this.setAnimatable(tween);
      tween.stop();
      return tween;
   }

   public Track createInterpolationFromCurrent(int to, int length) {
      // Captures the value at the time of the call as the start.
      ValueTween interpolation = new ValueTween(this.getInt(), to, length);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   public Track createInterpolationFromCurrentWithCurve(int to, int length, Easing easingCurve, int startTimestamp) {
      ValueTween interpolation = new ValueTween(this.getInt(), to, length, easingCurve, startTimestamp);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   public final int getInt() {
      return this.value;
   }

   public final int get() {
      return this.value;
   }

   public final int getValue() {
      return this.value;
   }

   public final int getIntValue() {
      return this.value;
   }

   /**
    * The value that the running tween ends at, else the current value.
    */
   public final int getEnd() {
      return (int)this.targetValue();
   }

   public final void set(int value) {
      this.setInt(value);
   }

   public final void setValue(int value) {
      this.setInt(value);
   }

   /** Sets the value without stopping a running tween or binding. */
   public final void setRaw(int value) {
      this.updateValue(value);
   }

   public final void setAlpha(int value) {
      this.setInt(value);
   }

   public final void setTarget(int value) {
      this.setInt(value);
   }

   public final void setStart(int value) {
      this.setInt(value);
   }

   /**
    * The two animate forms differ only in whether the start is given or taken from the current
    * value.
    */
   public Track animate(int to, int length) {
      return this.createInterpolationFromCurrent(to, length);
   }

   public Track animate(int from, int to, int length) {
      return this.createInterpolation(from, to, length);
   }

   public Track animateTo(int to, int length) {
      return this.createInterpolationFromCurrent(to, length);
   }

   public Track animateTo(int to, int length, Easing easingCurve, int startTimestamp) {
      return this.createInterpolationFromCurrentWithCurve(to, length, easingCurve, startTimestamp);
   }

   /**
    * Swings the value between from and to until it is set.
    */
   public Track startAnimation(int from, int to, int length) {
      return this.createAndStart(from, to, length);
   }

   public final void setInt(int value) {
      // Clearing first means a Binding on this property unhooks from its source on the source's
      // next change.
      this.setAnimatable((Animatable)null);
      this.updateValue(value);
   }

   public final void updateValue(int newValue) {
      // Setting the value it already has does nothing, so the listener hears only real changes.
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
      return Integer.toString(this.getInt()) + ":" + super.toString();
   }

   public IntProperty(String name, Listener listener) {
      this(name, listener, 0);
   }

   public IntProperty(String name, int value) {
      this(name, (Listener)null, value);
   }

   public IntProperty(String name, Listener listener, int value) {
      super(name, listener);
      // The initial value is stored directly, without notifying the listener or flagging the
      // screen.
      this.value = value;
   }
}
