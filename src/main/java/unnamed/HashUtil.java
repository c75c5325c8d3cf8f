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

    /**
     * A salted password hash: both parts are Base64 text bytes, so they survive a round trip
     * through a String.
     */
    public static final class HashResult {
        private final byte[] hash;
        private final byte[] salt;

        HashResult(byte[] hash, byte[] salt) {
            this.hash = hash;
            this.salt = salt;
        }

        public byte[] getHash() {
            return hash;
        }

        public byte[] getSalt() {
            return salt;
        }
    }

    /**
     * Hashes the password with a new random salt.
     */
    public static HashResult hash(String password) {
        byte[] raw = new byte[16];
        new java.security.SecureRandom().nextBytes(raw);
        return hash(password, java.util.Base64.getEncoder().encodeToString(raw));
    }

    /**
     * Hashes the password with the given salt (SHA-256 of salt and password).
     */
    public static HashResult hash(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            byte[] sum = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            return new HashResult(java.util.Base64.getEncoder().encode(sum), salt.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static HashResult hashWithSalt(String password, String salt) {
        return hash(password, salt);
    }
}
