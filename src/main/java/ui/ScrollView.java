/*
 * A viewport widget whose size is viewWidth by viewHeight and whose scroll position comes from two
 * float properties. updateFrame calls update on both bar properties, reads their whole values and
 * stores in offsetX3 and offsetY3 how far each value lies outside the content. drawSelf clips
 * drawing to the view and passes those offsets and the view size to Gob.setScratchBounds.
 * validateLayout copies the view size into the widget's width and height properties.
 */
package ui;

import anim.Gob;

import app.binding.FloatProperty;

import app.render.Graphics;

import app.util2.CharMap;

import ui.widget.Widget;

public class ScrollView extends Widget {
   private static final CharMap<Object> objectPool = new CharMap<>(16);
   private static float defaultScale = 1.0F;
   public FloatProperty horizontalBar;
   public FloatProperty verticalBar;
   public int viewWidth;
   public int viewHeight;
   public int contentWidth;
   public int contentHeight;
   private int offsetX3;
   private int offsetY3;

   @Override
   public void validateLayout() {
      this.applySize();
   }

   @Override
   public void drawSelf(Graphics graphics, float x, float y) {
      graphics.setClip(0.0F, 0.0F, this.viewWidth, this.viewHeight);
      Gob.setScratchBounds(this.offsetX3, this.offsetY3, this.viewWidth, this.viewHeight);
      throw null;
   }

   @Override
   public void updateFrame(int flags) {
      this.horizontalBar.update(flags);
      this.verticalBar.update(flags);
      int horizontal = this.horizontalBar.getInt();
      int vertical = this.verticalBar.getInt();
      // Offsets pull an out-of-range scroll position back into the content area.
      if (horizontal < 0) {
         // With contentWidth 100, a position of -20 gives 20 and a position of 130 gives -30, so
         // position plus offset lands at 0 or 100.
         this.offsetX3 = -horizontal;
      } else if (horizontal >= this.contentWidth) {
         this.offsetX3 = this.contentWidth - horizontal;
      } else {
         this.offsetX3 = 0;
      }

      if (vertical >= 0) {
         if (vertical >= this.contentHeight) {
            this.offsetY3 = this.contentHeight - vertical;
         } else {
            this.offsetY3 = 0;
         }
      } else {
         this.offsetY3 = -vertical;
      }

      Math.max(0, horizontal + this.offsetX3);
      Math.max(0, vertical + this.offsetY3);
      throw null;
   }

   protected void applySize() {
      this.widthProperty.setFloat(this.viewWidth);
      this.heightProperty.setFloat(this.viewHeight);
   }
}
