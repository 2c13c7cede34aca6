package app.util2;

import java.util.Arrays;

/**
 * Small helpers for arrays.
 */
public class ArrayUtil {

    /**
     * Compares element by element and then by length; null sorts before any array.
     */
    public static int compare(int[] a, int[] b) {
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        return Arrays.compare(a, b);
    }

    /**
     * Returns array when it holds at least length values, otherwise a longer copy of it (a new
     * array when it is null).
     */
    public static float[] ensureLength(float[] array, int length) {
        if (array == null) {
            return new float[length];
        }
        return array.length >= length ? array : Arrays.copyOf(array, length);
    }

    /** The first index of value in array, or -1. */
    public static <T> int indexOf(T[] array, T value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value || (value != null && value.equals(array[i]))) {
                return i;
            }
        }
        return -1;
    }

    /** The first index of value in array, or -1. */
    public static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
