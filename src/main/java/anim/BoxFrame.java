/*
 * Holds the inset box of one frame of an Animation, copied from DefaultInsets into shorts, and
 * reports its margins for a transformation in which bits 1 and 2 mirror an axis and bit 4 swaps
 * the axes. A negative frame index marks a box without frame data: getFrameCount and getFrameValue
 * return 0 for it, while getAbsFrameIndex returns its magnitude.
 */
package anim;

import app.render.Graphics;

public class BoxFrame extends Drawable2 {

   private final Animation animSet;
   private final short frameIndex;
   public final short left;
   public final short top;
   public final short width;
   public final short height;

   BoxFrame(Animation animSet, int frameIndex, DefaultInsets insets) {
      this.animSet = animSet;
      this.frameIndex = (short)frameIndex;
      // Each value passes through int, so any fraction is dropped, and the short cast wraps values
      // outside its range.
      this.left = (short)((int)insets.left);
      this.top = (short)((int)insets.top);
      this.width = (short)((int)insets.width);
      this.height = (short)((int)insets.height);
   }

   // Bit 4 of the transformation swaps the horizontal and vertical margins.
   @Override
   public float getLeftMarginAt(int transform) {
      short margin;
      if((transform & 4) == 0) {
         margin = this.height;
      } else {
         margin = this.width;
      }

      return (float)margin;
   }

   /**
    * Mirroring measures from the far edge, negated: left 4 and width 10 give -14 when bit 2 is
    * set, and with bit 4 the vertical values are used, mirrored by bit 1.
    */
   @Override
   public float getRightMarginAt(int transform) {
      int margin;
      if((transform & 4) != 0) {
         if((transform & 1) == 0) {
            margin = this.top;
         } else {
            margin = -(this.top + this.height);
         }
      } else {
         if((transform & 2) == 0) {
            margin = this.left;
         } else {
            margin = -(this.left + this.width);
         }
      }

      return (float)margin;
   }

   /**
    * The same scheme applies vertically: bit 1 mirrors, and with bit 4 set the horizontal values
    * are used, mirrored by bit 2.
    */
   @Override
   public float getTopMarginAt(int transform) {
      int margin;
      if((transform & 4) != 0) {
         if((transform & 2) == 0) {
            margin = this.left;
         } else {
            margin = -(this.left + this.width);
         }
      } else {
         if((transform & 1) == 0) {
            margin = this.top;
         } else {
            margin = -(this.top + this.height);
         }
      }

      return (float)margin;
   }

   @Override
   public int getIndexCount() {
      return 5;
   }

   @Override
   public float getBottomMarginAt(int transform) {
      short margin;
      if((transform & 4) == 0) {
         margin = this.width;
      } else {
         margin = this.height;
      }

      return (float)margin;
   }

   @Override
   public void drawContent(Graphics graphics, float x, float y, int transform) {}

   public int getAbsFrameIndex() {
      int index = this.frameIndex;
      if(index < 0) {
         index = -this.frameIndex;
      }

      return index;
   }

   public Drawable2 toDrawable() {
      return this;
   }

   public Animation getAnimSet() {
      return this.animSet;
   }

   public int getFrameCount() {
      short index = this.frameIndex;
      int count;
      if(index < 0) {
         count = 0;
      } else {
         count = this.animSet.getGobCount(index);
      }

      return count;
   }

   /**
    * Reads the set's frameIndices at this frame's start offset plus offset.
    */
   public int getFrameValue(int offset) {
      short index = this.frameIndex;
      int value = 0;
      if(index >= 0) {
         Animation animSet = this.animSet;
         value = animSet.frameIndices[animSet.framePropertyOffsets[index] + offset];
      }

      return value;
   }
}
