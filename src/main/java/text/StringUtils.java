/*
 * Static string helpers that build numbers into text and count, split, replace and parse, mostly
 * through plain index searches. The counters size the splitters' arrays: countChar for splitLimit
 * and countOccurrences for splitByString, so each pair must scan the same way. The parsers swallow
 * every exception and return the caller's default.
 */
package text;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ui.widget.Widget;

public class StringUtils {
   public static void appendInt(StringBuilder builder, int value) {
      appendIntPadded(builder, value, 0);
   }

   public static void appendIntPadded(StringBuilder builder, int value, int minDigits) {
      insertIntPadded(builder, value, minDigits, builder.length());
   }

   /**
    * Digits are inserted one at a time at the same position, so each new digit lands in front of
    * the last one, and the zero padding goes there too, after any minus sign. For 7 with minDigits
    * 3 the builder gains 007; for -5 with minDigits 2 it gains -05.
    */
   public static void insertIntPadded(StringBuilder builder, int value, int minDigits, int position) {
      if (value < 0) {
         value = -value;
         builder.insert(position, '-');
         ++position;
      }

      if (value < 65536) {
         int quotient;
         do {
            // 52429 * n >>> 19 equals n / 10 for values in this range
            quotient = 52429 * value >>> 19;
            // (q << 3) + (q << 1) is q * 10, so this is the last digit plus '0'; for 123 the
            // quotient is 12 and the digit is 3.
            builder.insert(position, (char)(value - ((quotient << 3) + (quotient << 1)) + 48));
            value = quotient;
            --minDigits;
         } while (quotient != 0);

         while (minDigits > 0) {
            --minDigits;
            builder.insert(position, '0');
         }
      } else {
         // Values of 65536 and above use the builder's own int insertion, which ignores minDigits.
         builder.insert(position, value);
      }
   }

   public static String capitalize(String text) {
      if (text.length() > 0) {
         char first = text.charAt(0);
         if (Character.isLowerCase(first)) {
            return Character.toUpperCase(first) + text.substring(1);
         }
      }

      return text;
   }

   // Returns the number of occurrences plus one, i.e. the number of parts.
   public static int countChar(String text, char ch) {
      // Starting at -1 makes the first search begin at index 0; "a,b,c" with ',' returns 3, and an
      // empty string returns 1.
      int index = -1;

      int count;
      for(count = 1; (index = text.indexOf(ch, index + 1)) >= 0; ++count) {
      }

      return count;
   }

   // Returns the number of occurrences plus one, i.e. the number of parts.
   public static int countOccurrences(String text, String search) {
      int count = 1;
      if (search.length() > 0) {
         int searchLength = search.length();

         int index;
         // Each search restarts after the previous match, so matches never overlap; "aaaa" with
         // "aa" matches at 0 and 2 and returns 3.
         for(index = -searchLength; (index = text.indexOf(search, index + searchLength)) >= 0; ++count) {
         }
      }

      return count;
   }

   public static String truncate(String text, int maxLength) {
      return text.length() > maxLength ? text.substring(0, maxLength) : text;
   }

   public static String stackTraceToString(Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);

      // After the main trace, the full trace of each cause down the chain is printed too, nearest
      // cause first.
      for(Throwable cause = throwable.getCause(); cause != null; cause = cause.getCause()) {
         cause.printStackTrace(printWriter);
      }

      String result = stringWriter.toString();
      printWriter.close();
      return result;
   }

   public static boolean hasLowerCase(String text) {
      boolean found = false;

      for(int i = 0; i < text.length(); ++i) {
         if (Character.isLowerCase(text.charAt(i))) {
            found = true;
            break;
         }
      }

      return found;
   }

   public static String identityToString(Object object) {
      return object != null ? Widget.getObjectClassName(object) + "@" + System.identityHashCode(object) : "null";
   }

   /**
    * An empty string or a lone "-" passes this check and a leading '+' fails it; parseInt then
    * rejects the first two, so the default is used.
    */
   private static boolean isInteger(String text) {
      int length = text.length();
      boolean valid = true;

      for(int i = 0; valid && i < length; ++i) {
         char ch = text.charAt(i);
         if (ch == '-' && i == 0 || ch >= '0' && ch <= '9') {
            valid = true;
         } else {
            valid = false;
         }
      }

      return valid;
   }

   public static int lastIndexOfChar(String text, char ch, int start, int end) {
      int result;
      do {
         // Scans from end down to start, both inclusive; "a/b/c" with '/', 0 and 4 tests index 4,
         // then 3, and returns 3. end must be below the string's length, or charAt throws.
         if (end < start) {
            result = -1;
            break;
         }

         result = end--;
      } while(text.charAt(result) != ch);

      return result;
   }

   public static int parseIntOrDefault(String text, int defaultValue) {
      return parseIntRadixOrDefault(text, defaultValue, 10);
   }

   public static int parseIntRadixOrDefault(String text, int defaultValue, int radix) {
      try {
         // Null keeps the default. Radix 10 text must pass isInteger first, while other radices go
         // straight to parseInt, so "ff" in radix 16 gives 255. Overflow also makes parseInt
         // throw, which yields the default.
         if (text != null && (radix != 10 || isInteger(text))) {
            defaultValue = Integer.parseInt(text, radix);
         }
      } catch (Exception e) {
         ;
      }

      return defaultValue;
   }

   public static long parseLongOrDefault(String text, long defaultValue) {
      try {
         defaultValue = Long.parseLong(text);
      } catch (Exception e) {
         ;
      }

      return defaultValue;
   }

   public static String removeChar(String text, char ch) {
      StringBuilder builder = new StringBuilder(text.length());

      for(int i = 0; i < text.length(); ++i) {
         char current = text.charAt(i);
         if (current != ch) {
            builder.append(current);
         }
      }

      return builder.toString();
   }

   public static String removeDuplicateLines(String text) {
      List lines = new ArrayList();
      String[] split = text.split("\n");
      String[] array = split;
      int count = split.length;

      int i;
      String line;
      for(i = 0; i < count; ++i) {
         line = array[i];
         // Lines are compared after trimming, so "a" and " a " count as one line, and the first
         // one seen keeps its place; split has already dropped trailing empty lines.
         line = line.trim();
         if (!lines.contains(line)) {
            lines.add(line);
         }
      }

      StringBuilder builder = new StringBuilder(text.length());
      Iterator iterator = lines.iterator();

      while(iterator.hasNext()) {
         line = (String)iterator.next();
         // The separator is added only once the builder is non-empty, so an empty first line
         // disappears: a newline followed by b comes back as just b.
         builder.append(builder.length() > 0 ? "\n" : "");
         builder.append(line);
      }

      return builder.toString();
   }

   public static String replaceAll(String text, String search, String replacement) {
      StringBuilder builder = new StringBuilder(text);
      replaceAllInBuilder(builder, search, replacement);
      return builder.toString();
   }

   public static void replaceAllInBuilder(StringBuilder builder, String search, String replacement) {
      int searchLength = search.length();
      if (searchLength != 0) {
         int replacementLength = replacement.length();
         int index = builder.indexOf(search, 0);

         while(index != -1) {
            builder.delete(index, index + searchLength);
            builder.insert(index, replacement);
            // Searching resumes after the inserted replacement, so a replacement that contains the
            // search text is not matched again; replacing X with XX in aXbX gives aXXbXX.
            index = builder.indexOf(search, index + replacementLength);
         }

      }
   }

   public static String replaceCharWithInt(String text, char ch, int value) {
      int index = text.indexOf(ch);
      if (index == -1) {
         return text;
      } else {
         StringBuilder builder = new StringBuilder(text.length() + 16);
         builder.append(text.substring(0, index));
         appendInt(builder, value);
         return builder.append(text.substring(index + 1)).toString();
      }
   }

   public static String replaceCharWithString(String text, char ch, String replacement) {
      int index = text.indexOf(ch);
      if (index == -1) {
         return text;
      } else {
         StringBuilder builder = new StringBuilder(text.length() - 1 + replacement.length());
         builder.append(text.substring(0, index)).append(replacement);
         return builder.append(text.substring(index + 1)).toString();
      }
   }

   public static String[] split(String text, char separator) {
      return splitLimit(text, separator, Integer.MAX_VALUE);
   }

   public static String[] splitLimit(String text, char separator, int limit) {
      // The array holds countChar's part count, capped at limit; a limit below 1 makes either the
      // allocation or the final store throw.
      int size = Math.min(limit, countChar(text, separator));
      String[] parts = new String[size];
      int start = 0;

      int part;
      int index;
      for(part = 0; (index = text.indexOf(separator, start)) >= 0 && part < limit - 1; ++part) {
         parts[part] = text.substring(start, index);
         start = index + 1;
      }

      // The last slot takes the rest of the text, separators included: "a,b,c" with limit 2 gives
      // "a" and "b,c", and "a," gives "a" and "".
      parts[part] = text.substring(start, text.length());
      return parts;
   }

   public static String[] splitByString(String text, String separator) {
      // countOccurrences makes the same non-overlapping scan as the loop below, so there is
      // exactly one slot per part; an empty separator gives one part holding the whole text.
      String[] parts = new String[countOccurrences(text, separator)];
      int separatorLength = separator.length();
      int index = 0;
      int start = 0;
      int count = 1;
      int step;
      int slot;
      if (separatorLength > 0) {
         for(step = separator.length(); (index = text.indexOf(separator, start)) >= 0; ++count) {
            slot = count - 1;
            parts[slot] = text.substring(start, index);
            start = index + step;
         }
      }

      slot = count - 1;
      parts[slot] = text.substring(start, text.length());
      return parts;
   }
}
