package u4;

/**
 * Stand-in for the barcode library's format enum (as the code names it).
 */
public enum a_2 {
    AZTEC
}
