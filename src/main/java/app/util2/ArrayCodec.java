package app.util2;

/**
 * Writes rows of numbers as text: the numbers of a row comma-separated, the rows separated by
 * semicolons, e.g. "1,2;3,4".
 */
public class ArrayCodec {

    public static String encode(long[][] rows) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            if (i != 0) {
                b.append(';');
            }
            for (int j = 0; j < rows[i].length; j++) {
                if (j != 0) {
                    b.append(',');
                }
                b.append(rows[i][j]);
            }
        }
        return b.toString();
    }
}
