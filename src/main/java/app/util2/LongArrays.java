package app.util2;

/**
 * Helpers for arrays of longs of which only a prefix is in use.
 */
public class LongArrays {

    /**
     * Compares the first aLength values of a with the first bLength values of b, element by
     * element and then by length: negative, zero or positive as a sorts before, with or after b.
     */
    public static int compare(long[] a, int aLength, long[] b, int bLength) {
        int n = Math.min(aLength, bLength);
        for (int i = 0; i < n; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return Integer.compare(aLength, bLength);
    }
}
