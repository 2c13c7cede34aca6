package app.ui3;

import app.asset.HexEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest of a text, in hex, as the registration request signs its fields with.
 */
public class Sha1Digest {

    /**
     * Hex SHA-1 of the text's UTF-8 bytes.
     */
    public String hmacDigest(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return HexEncoder.encode(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
