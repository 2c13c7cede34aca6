package app.binding;

import app.render.GameApplication;
import app.timeline.Animatable;
import app.timeline.ValueTween;

/**
 * A named, observable value. An animatable (a tween or a binding) may drive the value; it is
 * advanced by applyFlags each frame and its value applied.
 */
public abstract class Event {
   protected final String name;
   protected Listener listener;
   protected boolean immutable;
   private Animatable animatable;

   protected Event(String name, Listener listener) {
      this.name = name;
      this.listener = listener;
   }

   public abstract float floatValue();

   public abstract void applyValue(float value);

   /**
    * Takes a value from a track group.
    */
   public void emit(float value) {
      this.applyValue(value);
   }

   public String getName() {
      return this.name;
   }

   public final void setImmutable(boolean immutable) {
      this.immutable = immutable;
   }

   public final boolean isImmutable() {
      return this.immutable;
   }

   public Animatable getAnimatable() {
      return this.animatable;
   }

   /**
    * Replaces the tween or binding that drives this value; null detaches it. A binding to another
    * value gives that value at once, not from the next frame on.
    */
   public void setAnimatable(Animatable animatable) {
      this.animatable = animatable;
      if (animatable != null) {
         GameApplication.setScreenModified(true);
      }
      if (animatable instanceof Binding binding && binding.getSource() != null) {
         this.applyValue(binding.getValue());
      }
   }

   public Animatable getAnimation() {
      return this.animatable;
   }

   public boolean isAnimating() {
      return this.animatable != null;
   }

   public boolean isRunning() {
      return this.isAnimating();
   }

   public boolean isActive() {
      return this.isAnimating();
   }

   /** True while a tween or binding drives the value, so it is not set by layout. */
   public boolean isLocked() {
      return this.isAnimating();
   }

   public boolean isIdle() {
      return !this.isAnimating();
   }

   public boolean isFinished() {
      return !this.isAnimating();
   }

   /** Stops the running tween or binding when false; the value stays where it is. */
   public void setAnimating(boolean animating) {
      if (!animating) {
         this.setAnimatable((Animatable)null);
      }
   }

   /**
    * The value that the running tween ends at, else the current value.
    */
   protected float targetValue() {
      return this.animatable instanceof ValueTween ? (float)((ValueTween)this.animatable).getTo() : this.floatValue();
   }

   /**
    * Advances the animatable by the elapsed milliseconds and applies its value. A completed
    * animatable is dropped.
    */
   public void applyFlags(int elapsed) {
      Animatable current = this.animatable;
      if (current != null) {
         if (current.advance(elapsed)) {
            this.applyValue(current.getValue());
         }
         if (current == this.animatable && current.isComplete()) {
            this.animatable = null;
         }
      }
   }

   public void update(int elapsed) {
      this.applyFlags(elapsed);
   }

   public void tick(int elapsed) {
      this.applyFlags(elapsed);
   }

   public void advance(int elapsed) {
      this.applyFlags(elapsed);
   }

   public void addListener(Listener listener) {
      if (this.listener == null) {
         this.listener = listener;
      } else if (this.listener instanceof MultiListener) {
         ((MultiListener)this.listener).addListener(listener);
      } else if (this.listener != listener) {
         this.listener = new MultiListener(this.listener, listener);
      }
   }

   public void removeListener(Listener listener) {
      if (this.listener == listener) {
         this.listener = null;
      } else if (this.listener instanceof MultiListener) {
         MultiListener multi = (MultiListener)this.listener;
         multi.removeListener(listener);
         if (multi.getListenerCount() == 1) {
            this.listener = multi.getListener(0);
         }
      }
   }

   public void removeListeners() {
      this.listener = null;
   }

   /**
    * Detaches the tween or binding and all listeners.
    */
   public void reset() {
      this.setAnimatable((Animatable)null);
      this.removeListeners();
   }

   @Override
   public String toString() {
      return this.name;
   }
}
