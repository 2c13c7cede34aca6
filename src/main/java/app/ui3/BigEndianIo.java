/*
 * Reads and writes 32-bit big-endian integers through two static byte arrays and their cursors,
 * which every caller shares. Set source or target and the matching offset first; each readInt or
 * writeInt then moves its offset on by 4. In debug mode the bounds checks only print a stack trace
 * and carry on, so a bad offset still fails at the array access itself.
 */
package app.ui3;

import game.scene.SceneManager;

public class BigEndianIo {
    public static byte[] source;
    public static byte[] target;
    public static int sourceOffset;
    public static int targetOffset;

    private static void checkSourceBounds(int needed) {
        if (SceneManager.debugMode) {
            if (source == null) {
                (new Exception("sourceData has not been initialized")).printStackTrace();
            } else if (sourceOffset + needed > source.length) {
                (new Exception("data to be read is larger than sourceData at sourceOffset =" + sourceOffset)).printStackTrace();
            } else if (sourceOffset < 0) {
                (new Exception("sourceOffset is invalid " + sourceOffset)).printStackTrace();
            }
        }

    }

    private static void checkTargetBounds(int needed) {
        if (SceneManager.debugMode) {
            if (target == null) {
                (new Exception("targetData has not been initialized")).printStackTrace();
            } else if (targetOffset + needed > target.length) {
                (new Exception("data to be written is larger than targetData at targetOffset =" + targetOffset)).printStackTrace();
            } else if (targetOffset < 0) {
                (new Exception("targetOffset is invalid " + targetOffset)).printStackTrace();
            }
        }

    }

    public static int readInt() {
        checkSourceBounds(4);
        // The top byte needs no mask because shifting it by 24 drops its sign-extension bits, but
        // the other three do. For example, bytes 1, -1, 0, -128 give 16777216 + 16711680 + 0 + 128
        // = 33489024.
        int value = source[sourceOffset] << 24 | (source[sourceOffset + 1] & 255) << 16 | (source[sourceOffset + 2] & 255) << 8 | source[sourceOffset + 3] & 255;
        sourceOffset += 4;
        return value;
    }

    public static void writeInt(int k) {
        checkTargetBounds(4);
        target[targetOffset] = (byte) (k >> 24);
        target[targetOffset + 1] = (byte) (k >> 16);
        target[targetOffset + 2] = (byte) (k >> 8);
        target[targetOffset + 3] = (byte) k;
        targetOffset += 4;
    }
}
