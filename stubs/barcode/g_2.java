package barcode;

import java.util.Map;

/**
 * Stand-in for the barcode library's writer interface (as the code names it).
 */
public interface g_2 {
    x4.b_2 a(String contents, u4.a_2 format, int width, int height, Map<u4.c_2, ?> hints);
}
