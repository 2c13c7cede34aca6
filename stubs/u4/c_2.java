package u4;

/**
 * Stand-in for the barcode library's hint keys (as the code names them).
 */
public enum c_2 {
    CHARACTER_SET,
    ERROR_CORRECTION,
    AZTEC_LAYERS
}
