package app.util2;

/**
 * Integer helpers.
 */
public class IntMath {

    /**
     * The number of bits that value needs, about log2: 0 gives 0, 1 gives 1, 1000 gives 10.
     */
    public static int scale(int value) {
        return value <= 0 ? 0 : 32 - Integer.numberOfLeadingZeros(value);
    }
}
