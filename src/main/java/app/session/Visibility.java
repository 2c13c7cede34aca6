/*
 * Account visibility levels. fromIndex clamps any int into range, so -3 gives NO_ONE and 7 gives
 * ONLY_FRIENDS.
 */
package app.session;

public enum Visibility {
   NO_ONE,
   ALL,
   ONLY_FRIENDS;
   
   public static final int[] textIds = {
         731,
         729,
         730,
      };
   
   public static Visibility fromIndex(int index) {
      index = Math.min(index, Visibility.values().length - 1);
      index = Math.max(0, index);
      return Visibility.values()[index];
   }
   
}
