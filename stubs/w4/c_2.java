package w4;

import com.google.zxing.aztec.encoder.Encoder;

/**
 * Stand-in for the barcode library's Aztec encoder (as the code names it), on zxing's Encoder.
 */
public final class c_2 {

    private c_2() {
    }

    public static a_2 d(byte[] data, int minEccPercent, int userSpecifiedLayers) {
        return new a_2(Encoder.encode(data, minEccPercent, userSpecifiedLayers));
    }
}
