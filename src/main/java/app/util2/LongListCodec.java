/*
 * Converts long arrays to comma-separated text and back. parse trims each token and skips empty
 * ones, so "1, 2,,3" yields 1, 2, 3, while any non-numeric token throws NumberFormatException.
 */
package app.util2;

public class LongListCodec {

    public static String join(long[]ls) {
        StringBuilder b = new StringBuilder(ls.length* 10);
        for (int i = 0; i < ls.length; i++) {
            if (i != 0)
                b.append(',');
            b.append(ls[i]);
        }
        return b.toString();
    }

    public static LongList parse(String text) {
        // An empty string gives one empty token and therefore an empty list.
        String[] tok = text.split(",");
        LongList res = new LongList(tok.length);
        for (String t : tok) {
            t = t.trim();
            if (t.length() > 0) {
                res.add(Long.parseLong(t));
            }
        }
        return res;
    }

    public static long[] parseToArray(String text) {
        return parse(text).toArray();
    }
}
