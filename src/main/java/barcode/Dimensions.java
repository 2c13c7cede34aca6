/*
 * A width and height pair compared by value and printed as width x height, for example 3x4.
 */
package barcode;

public final class Dimensions {
   private int width;
   private int height;

   public Dimensions(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public int getHeight() {
      return this.height;
   }

   public int getWidth() {
      return this.width;
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof Dimensions) {
         Dimensions dimensions = (Dimensions)other;
         return this.width == dimensions.width && this.height == dimensions.height;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Equal pairs give equal hashes; for 3x4 this is 3 * 32713 + 4 = 98143, and large widths
      // wrap around in int arithmetic.
      return this.width * 32713 + this.height;
   }

   @Override
   public String toString() {
      return this.width + "x" + this.height;
   }
}
