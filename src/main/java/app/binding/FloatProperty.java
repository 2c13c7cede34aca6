/*
 * Holds a float together with the change made by the last update, for the binding and tween layer.
 * All value changes go through applyValue, which skips equal values and immutable properties,
 * stores the difference, flags the screen as modified and notifies the listener. The many setter
 * names end in setFloat, which clears the animatable first. The interpolation and binding methods
 * instead install a ValueTween or Binding as the animatable.
 */
package app.binding;

import app.render.GameApplication;
import app.timeline.Animatable;
import app.timeline.Easing;
import app.timeline.Track;
import app.timeline.ValueTween;

public final class FloatProperty extends Event {
   private float value;
   private float delta;
   /**
    * Made immutable in the static block below, so applyValue leaves it at 0.
    */
   public static final FloatProperty ZERO = new FloatProperty("IMMUTABLE_ZERO");

   static {
      ZERO.setImmutable(true);
   }

   public FloatProperty(String name) {
      this(name, (Listener)null, 0.0D);
   }

   @Override
   public float floatValue() {
      return this.value;
   }

   @Override
   public boolean equals(Object o) {
      // Another property is compared by its float view, so an IntProperty holding 3 equals a
      // FloatProperty holding 3.0.
      if (o instanceof Event) {
         return this.hasSameValue((Event)o);
      } else if (o instanceof Double) {
         return (double)this.value == (Double)o;
      } else if (o instanceof Float) {
         return (double)this.value == (double)(Float)o;
      } else if (o instanceof Byte) {
         return (double)this.value == (double)(Byte)o;
      } else if (o instanceof Short) {
         return (double)this.value == (double)(Short)o;
      } else if (o instanceof Integer) {
         return this.value == (Integer)o;
      } else {
         return o instanceof Long ? this.value == (Long)o : false;
      }
   }

   @Override
   public void applyValue(float property) {
      if (this.value != property && !this.immutable) {
         // Example: going from 3.0 to 5.5 stores a delta of 2.5, which getDelta reports as 2.
         this.delta = property - this.value;
         this.value = property;
         GameApplication.setScreenModified(true);
         if (this.listener != null) {
            this.listener.onChanged(this);
         }
      }
   }

   @Override
   public int hashCode() {
      return System.identityHashCode(this);
   }

   public void increment(float amount) {
      // Goes through setFloat, so incrementing also clears the animatable.
      this.setFloat(this.value + amount);
   }

   public Track createInterpolation(double from, double to, int length) {
      ValueTween interpolation = new ValueTween(from, to, length);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   public Track createInterpolationWithCurve(double from, double to, int length, Easing easingCurve) {
      ValueTween interpolation = new ValueTween(from, to, length, easingCurve);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   public Track createAndStart(int from, int to, int length) {
      ValueTween tween = new ValueTween(from, to, length);
      this.setAnimatable(tween);
      tween.stop();
      return tween;
   }

   public Track createInterpolationFromCurrent(double to, int length) {
      // The tween starts from the value held at the time of the call.
      ValueTween interpolation = new ValueTween(this.floatValue(), to, length);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   public Track createInterpolationFromCurrentWithCurve(double to, int length, Easing easingCurve) {
      ValueTween interpolation = new ValueTween(this.floatValue(), to, length, easingCurve);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   public Track createInterpolationFromCurrentWithCurveAndDelay(double to, int length, Easing easingCurve, int startTimestamp) {
      ValueTween interpolation = new ValueTween(this.floatValue(), to, length, easingCurve, startTimestamp);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   public void bindTo(FloatSource source) {
      // A binding to a FloatSource takes a new value only when its value is asked for.
      this.setAnimatable(new Binding(this, source));
   }

   public void bindBidirectional(Event property) {
      // Changes of the other property reach this one through the Binding, which registers itself
      // as that property's listener.
      this.setAnimatable(new Binding(this, property, false));
   }

   public boolean hasSameValue(Event property) {
      return this.floatValue() == property.floatValue();
   }

   public float getFloat() {
      return this.value;
   }

   public float get() {
      return this.value;
   }

   public float getValue() {
      return this.value;
   }

   public float value() {
      return this.value;
   }

   public float getCurrent() {
      return this.value;
   }

   public float getCurrentValue() {
      return this.value;
   }

   public float getRawValue() {
      return this.value;
   }

   public float getDisplayValue() {
      return this.value;
   }

   public float getBaseValue() {
      return this.value;
   }

   /**
    * The value that the running tween ends at, else the current value.
    */
   public float getTargetValue() {
      return this.targetValue();
   }

   public float getTarget() {
      return this.targetValue();
   }

   public float getFinalFloat() {
      return this.targetValue();
   }

   /**
    * The change made by the last value applied, truncated to int.
    */
   public int getDelta() {
      return (int)this.delta;
   }

   public void set(float value) {
      this.setFloat(value);
   }

   public void setValue(float value) {
      this.setFloat(value);
   }

   public void setTarget(float value) {
      this.setFloat(value);
   }

   public void setPreferred(float value) {
      this.setFloat(value);
   }

   public void setWidthAdjustment(float value) {
      this.setFloat(value);
   }

   /**
    * Raises the value to at least the minimum.
    */
   public void setMinimum(float minimum) {
      // Only raises: a value of 2 with minimum 5 becomes 5 and loses its animatable, while 7 is
      // left as it is, binding and all.
      if (this.value < minimum) {
         this.setFloat(minimum);
      }
   }

   public Track animateTo(float to, int length) {
      return this.createInterpolationFromCurrent(to, length);
   }

   public Track start(double from, double to, int length) {
      return this.createInterpolation(from, to, length);
   }

   public void bind(FloatSource source) {
      this.bindTo(source);
   }

   public void bind(FloatProperty property) {
      this.bindBidirectional(property);
   }

   /** Follows the property, from its value now on. */
   public void setDynamic(FloatProperty property) {
      this.bindBidirectional(property);
      // The binding only reacts to later changes of the source, so the current value is copied in
      // at once.
      this.applyValue(property.getFloat());
   }

   public void addListener2(FloatProperty property) {
      this.bindBidirectional(property);
   }

   /**
    * Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
    */
   public final int getInt() {
      return (int)this.value;
   }

   public float getFloatValue() {
      return this.value;
   }

   public void setFloat(float value) {
      // Clearing first means a Binding that drove this property sees another animatable on the
      // source's next change and unhooks itself from that source.
      this.setAnimatable((Animatable)null);
      this.applyValue(value);
   }

   @Override
   public String toString() {
      return Double.toString((double)this.value) + ":" + super.toString();
   }

   public FloatProperty(String name, Listener listener) {
      this(name, listener, 0.0D);
   }

   public FloatProperty(String name, int value) {
      this(name, (Listener)null, (double)value);
   }

   public FloatProperty(String name, float value) {
      this(name, (Listener)null, (double)value);
   }

   public FloatProperty(String name, double value) {
      this(name, (Listener)null, value);
   }

   public FloatProperty(String name, Listener listener, double value) {
      super(name, listener);
      // Values arrive as double and are narrowed to float here, without notifying the listener.
      this.value = (float)value;
   }

}
