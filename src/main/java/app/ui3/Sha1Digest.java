package app.ui3;

import app.asset.HexEncoder;
import app.config.GameConfig;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 of a text, in hex, as the registration request signs its fields with. The key is the
 * app's package name, which the server knows too.
 */
public class Sha1Digest {

    /**
     * Hex HMAC-SHA1 of the text's UTF-8 bytes.
     */
    public String hmacDigest(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(GameConfig.packageName.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return HexEncoder.encode(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
