/*
 * Three-value alignment enum that converts to and from bit flags and turns a length into an anchor
 * offset.
 */
package ui.widget;

import app.binding.FloatProperty;
import app.render.EnumBase;

public final class Alignment extends EnumBase {

  public static final Alignment MIN = new Alignment("MIN", 0);

  public static final Alignment CENTER = new Alignment("CENTER", 1);

  public static final Alignment MAX = new Alignment("MAX", 2);

  public static final Alignment[] VALUES = {MIN, CENTER, MAX};

  public Alignment(String name, int ordinal) {
    super(name, ordinal);
  }

  public static Alignment fromFlags(int flags) {
    // Bit 1 is tested first, so flags holding both 1 and 8 give CENTER; bit 4, which toFlag writes
    // for MIN, falls through to MIN.
    if ((flags & 1) != 0) {
      return CENTER;
    }
    if ((flags & 8) != 0) {
      return MAX;
    }
    return MIN;
  }

  /**
   * Ordinal halved times the length: for 100, MIN gives 0, CENTER 50 and MAX 100.
   */
  public final float scaleToAnchor(float sign) {
    return sign * this.getOrdinal() / 2.0f;
  }

  public final float anchorOffsetFor(FloatProperty property) {
    return scaleToAnchor(property.getFloat());
  }

  public final int toFlag() {
    return this == MIN ? 4 : this == MAX ? 8 : 1;
  }
}
