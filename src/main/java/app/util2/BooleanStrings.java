package app.util2;

/**
 * Flags packed in bytes, eight a byte with the lowest bit first.
 */
public class BooleanStrings {

    /**
     * Gives eight flags for each byte, so the array's length is a multiple of eight.
     */
    public static boolean[] parseBooleans(byte[] bytes) {
        boolean[] flags = new boolean[bytes.length * 8];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (bytes[i >> 3] & (1 << (i & 7))) != 0;
        }
        return flags;
    }
}
