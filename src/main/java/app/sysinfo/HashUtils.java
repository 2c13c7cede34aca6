/*
 * Hashes text with MD5 and renders byte arrays as uppercase hexadecimal, passing null through.
 */
package app.sysinfo;

import java.security.MessageDigest;

public class HashUtils {
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        String hex = "0123456789ABCDEF";

        StringBuilder sb = new StringBuilder(2 * bytes.length);

        for (byte b : bytes) {
            // Each byte gives two digits, high nibble first, so 0x3F becomes "3F". The masks keep
            // negative bytes within the table.
            sb.append(hex.charAt((b & 0xF0) >> 4)) // Quartet 1
                    .append(hex.charAt((b & 0x0F))); // Quartet 2
        }

        return sb.toString();
    }

    public static String md5(String plainText) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // getBytes here uses the platform default charset.
        digest.update(plainText.getBytes());
        byte[] bytes = digest.digest();
        return toHex(bytes);
    }
}
