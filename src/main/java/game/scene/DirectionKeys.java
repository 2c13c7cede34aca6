/*
 * Maps a screen point to a direction code that indexes DIRECTION_KEYS, then presses or releases
 * the matching keys on the application from SceneManager. directionAt picks the rule from
 * useAngleMode: the rectangle rule gives 0 to 4, and the sector rule gives 1 to 8 or -1. Pointer
 * calls directionAt on each press or drag event and pairs pressKeys with releaseKeys whenever the
 * code changes.
 */
package game.scene;

import anim.Rect2;
import app.render.GameApplication;

public class DirectionKeys {

   /**
    * Indexed by direction code. Entry 0 holds no keys, 1 to 4 hold one key each, and 5 to 8 each
    * combine two of those same keys.
    */
   public static final byte[][] DIRECTION_KEYS = new byte[][]{new byte[0], {(byte)2}, {(byte)3}, {(byte)4}, {(byte)1}, {(byte)1, (byte)2}, {(byte)1, (byte)3}, {(byte)4, (byte)2}, {(byte)4, (byte)3}};
   private static Rect2 hitBox = null;
   private static boolean useAngleMode = false;


   public DirectionKeys() {}

   public static byte directionAt(int x, int y) {
      byte direction;
      if(useAngleMode) {
         direction = directionByAngle(x, y);
      } else {
         direction = directionByRect(x, y);
      }

      return direction;
   }

   // Splits the area around the box centre into eight sectors.
   private static byte directionByAngle(int x, int y) {
      Rect2 box = hitBox;
      float localX = x - box.left;
      float localY = y - box.top;
      // dx and dy are offsets from the box centre, and each test below compares dy against the
      // lines dy = ±2dx and dy = ±dx/2. Example: dx = 0 and dy = -10 give steepNegative 0, so the
      // first test holds and the result is 4. dx = 10 and dy = 0 fail the first two tests and
      // return 2.
      float dx = localX - box.width / 2.0F;
      float dy = localY - box.height / 2.0F;
      float negativeDx = -dx;
      float steepNegative = negativeDx * 2.0F;
      if(dy <= steepNegative && dy <= dx * 2.0F) {
         return 4;
      }

      float shallowNegative = negativeDx / 2.0F;
      if(dy < shallowNegative && dy > steepNegative) {
         return 6;
      }

      float shallowPositive = dx / 2.0F;
      if(dy <= shallowPositive && dy >= shallowNegative) {
         return 2;
      }

      if(dy > shallowNegative && dy < dx * 2.0F) {
         return 8;
      }

      if(dy >= steepNegative && dy >= dx * 2.0F) {
         return 3;
      }

      if(dy > shallowNegative && dy < steepNegative) {
         return 7;
      }

      if(dy <= shallowNegative && dy >= shallowPositive) {
         return 1;
      }

      if(dy > dx * 2.0F && dy < shallowPositive) {
         return 5;
      }

      // -1 marks that none of the sector tests matched.
      return -1;
   }

   private static byte directionByRect(int x, int y) {
      byte direction = 0;
      // Uses the same centre offsets as the sector rule, but only the two diagonals split the box,
      // giving four triangles.
      float dx = (float)x - hitBox.left - hitBox.width / 2.0F;
      float dy = (float)y - hitBox.top - hitBox.height / 2.0F;
      // A point outside the box keeps 0, which pressKeys and releaseKeys ignore.
      if(hitBox.contains((float)x, (float)y)) {
         if(dy > dx) {
            if(dy < -dx) {
               direction = 1;
            } else {
               direction = 3;
            }
         } else if(dy < -dx) {
            direction = 4;
         } else {
            direction = 2;
         }
      }

      return direction;
   }

   public static boolean hasHitBox() {
      boolean present;
      if(hitBox != null) {
         present = true;
      } else {
         present = false;
      }

      return present;
   }

   public static void pressKeys(byte direction) {
      // Code 0 is skipped. Any other code presses every key in its DIRECTION_KEYS row in order, so
      // codes 5 to 8 press two keys.
      if(direction != 0) {
         GameApplication application = SceneManager.getApp();
         byte[] keys = DIRECTION_KEYS[direction];

         for(int i = 0; i < keys.length; ++i) {
            application.keyPressed(keys[i]);
         }
      }

   }

   public static void releaseKeys(byte direction) {
      // Mirrors pressKeys with the same row, so releasing the code that was pressed lifts exactly
      // the keys it pressed.
      if(direction != 0) {
         GameApplication application = SceneManager.getApp();
         byte[] keys = DIRECTION_KEYS[direction];

         for(int i = 0; i < keys.length; ++i) {
            application.keyReleased(keys[i]);
         }
      }

   }
}
