package w4;

import com.google.zxing.aztec.encoder.AztecCode;

import x4.b_2;

/**
 * Stand-in for the barcode library's Aztec symbol (as the code names it), on zxing's AztecCode.
 */
public class a_2 {
    private final AztecCode code;

    public a_2(AztecCode code) {
        this.code = code;
    }

    /** The symbol's modules. */
    public b_2 a() {
        return code.getMatrix() == null ? null : new b_2(code.getMatrix());
    }
}
