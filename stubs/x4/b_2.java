package x4;

import com.google.zxing.common.BitMatrix;

/**
 * Stand-in for the barcode library's bit matrix (as the code names it), on zxing's BitMatrix.
 */
public class b_2 {
    private final BitMatrix matrix;

    public b_2(int width, int height) {
        this(new BitMatrix(width, height));
    }

    public b_2(BitMatrix matrix) {
        this.matrix = matrix;
    }

    public BitMatrix toBitMatrix() {
        return matrix;
    }

    /** The bit at x, y. */
    public boolean d(int x, int y) {
        return matrix.get(x, y);
    }

    public int e() {
        return matrix.getHeight();
    }

    public int f() {
        return matrix.getWidth();
    }

    /** Sets a rectangle of bits. */
    public void h(int left, int top, int width, int height) {
        matrix.setRegion(left, top, width, height);
    }
}
