package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of text, as lower-case hex.
 */
public final class HashUtil {
    private static final HashUtil INSTANCE = new HashUtil();

    private HashUtil() {
    }

    public static HashUtil getInstance() {
        return INSTANCE;
    }

    /**
     * @return the MD5 digest of the text's UTF-8 bytes in hex, "" for null
     */
    public String getHexDigest(String text) {
        if (text == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
