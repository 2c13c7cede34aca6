/*
 * Stores a packed ARGB color as an IntProperty and replaces the interpolation factories so that
 * tweens blend channel by channel instead of as one integer. Each factory installs the new
 * ArgbInterpolation as the property's animatable before returning it. The variants that start from
 * the current value take the color held at the moment of the call as the start.
 */
package app.binding;

import app.timeline.Easing;
import app.timeline.Track;
import app.timeline.ValueTween;

public class ColorProperty extends IntProperty {
   public ColorProperty(String name, Listener listener) {
      this(name, listener, 0);
   }

   @Override
   public boolean equals(Object o) {
      // Compares only the packed integer, so any IntProperty or Integer with the same bits is
      // equal.
      if (o instanceof IntProperty) {
         return this.getInt() == ((IntProperty)o).getInt();
      } else {
         return o instanceof Integer ? this.getInt() == (Integer)o : false;
      }
   }

   @Override
   public Track createInterpolation(int from, int to, int length) {
      ColorProperty.ArgbInterpolation interpolation = new ColorProperty.ArgbInterpolation(from, to, length);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   @Override
   public Track createInterpolationWithCurve(int from, int to, int length, Easing easingCurve, int startTimestamp) {
      ColorProperty.ArgbInterpolation interpolation = new ColorProperty.ArgbInterpolation(from, to, length, easingCurve, startTimestamp);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   @Override
   public Track createInterpolationFromCurrent(int to, int length) {
      ColorProperty.ArgbInterpolation interpolation = new ColorProperty.ArgbInterpolation(this.getInt(), to, length);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   @Override
   public Track createInterpolationFromCurrentWithCurve(int to, int length, Easing easingCurve, int startTimestamp) {
      ColorProperty.ArgbInterpolation interpolation = new ColorProperty.ArgbInterpolation(this.getInt(), to, length, easingCurve, startTimestamp);
      this.setAnimatable(interpolation);
      return interpolation;
   }

   @Override
   public String toString() {
      String colorString;
      // Pads to eight hex digits so the alpha byte always shows: 0xFF0000 prints as 0x00ff0000.
      for(colorString = Integer.toHexString(this.getInt()); colorString.length() < 8; colorString = "0" + colorString) {
         ;
      }

      return "0x" + colorString;
   }

   public ColorProperty(String name, Listener listener, int color) {
      super(name, listener, color);
   }

   public static class ArgbInterpolation extends ValueTween {
      public ArgbInterpolation(int from, int to, int length) {
         this(from, to, length, (Easing)null, 0);
      }

      // interpolates each ARGB channel separately, clamped to 0..255
      @Override
      protected void onPosition(int elapsed) {
         int length = this.getLength();
         // With no length the base tween's handling is used; at both ends the stored colors are
         // set exactly rather than computed per channel.
         if (length == 0) {
            super.onPosition(elapsed);
         } else if (elapsed == 0) {
            this.setValue(this.getFrom());
         } else if (elapsed == length) {
            this.setValue(this.getTo());
         } else {
            int from = (int)this.getFrom();
            int to = (int)this.getTo();
            // The unsigned shift keeps alpha in 0..255 even when the packed color is negative; the
            // other channels are masked. Example: 0x80FF0000 gives alpha 128, red 255, green 0 and
            // blue 0.
            int fa = from >>> 24;
            int fr = from >> 16 & 255;
            int fg = from >> 8 & 255;
            int fb = from & 255;
            int ta = to >>> 24;
            int tr = to >> 16 & 255;
            int tg = to >> 8 & 255;
            int tb = to & 255;
            int a = fa + scale(ta - fa, elapsed, length);
            int r = fr + scale(tr - fr, elapsed, length);
            int g = fg + scale(tg - fg, elapsed, length);
            int b = fb + scale(tb - fb, elapsed, length);
            // Clamping keeps each channel within eight bits, since a value outside 0..255 would
            // spill into the neighbouring channel or the sign bit when packed.
            if (a < 0) {
               a = 0;
            }

            if (r < 0) {
               r = 0;
            }

            if (g < 0) {
               g = 0;
            }

            if (b < 0) {
               b = 0;
            }

            if (a > 255) {
               a = 255;
            }

            if (r > 255) {
               r = 255;
            }

            if (g > 255) {
               g = 255;
            }

            if (b > 255) {
               b = 255;
            }

            this.setValue(a << 24 | r << 16 | g << 8 | b);
         }
      }

      public ArgbInterpolation(int from, int to, int length, Easing easingCurve, int startTimestamp) {
         super(from, to, length, easingCurve, startTimestamp);
      }
   }
}
