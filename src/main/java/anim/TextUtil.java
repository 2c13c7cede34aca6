package anim;

import java.text.Normalizer;

/**
 * Character rules of the markup text: the control characters (U+2500 to U+2517) and their
 * arguments, zero-width characters and case and accent folding.
 */
public class TextUtil {

  public static boolean isControl(char ch) {
    return ch >= '\u2500' && ch <= '\u2517';
  }

  /**
   * The number of argument characters that follow a control character; 0 for other characters.
   */
  public static int extraCharCount(char ch) {
    switch (ch) {
      case '\u2507': // anchor highlight colour
      case '\u250E': // set RGB
      case '\u250F': // set ARGB
        return 2;
      case '\u250C': // spacing
      case '\u2515': // advance pen x
      case '\u2516': // scale
      case '\u2517': // vertical offset
        return 1;
      default:
        return 0;
    }
  }

  /** Characters that take no room: controls, zero-width spaces and joiners, format marks. */
  public static boolean isZeroWidth(char ch) {
    return isControl(ch) || Character.getType(ch) == Character.FORMAT;
  }

  /** The base letter of an accented letter, e.g. 'é' gives 'e'. */
  public static char removeAccent(char ch) {
    if (ch < 0xC0) {
      return ch;
    }
    String decomposed = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD);
    return decomposed.charAt(0);
  }

  public static char toLowerCase(char ch) {
    return Character.toLowerCase(ch);
  }

  public static char toUpperCase(char ch) {
    return Character.toUpperCase(ch);
  }
}
