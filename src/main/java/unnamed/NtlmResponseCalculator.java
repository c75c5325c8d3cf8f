package unnamed;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLM Response Calculator for computing authentication responses. This class
 * implements the NTLM challenge-response algorithm using DES encryption and MD5
 * hashing to generate LM and NTLM responses from a password and challenge
 * values.
 */
public final class NtlmResponseCalculator {

    /**
     * Each call to computeResponses replaces both results. The getters return these arrays
     * themselves, not copies, and return null until the first successful call.
     */
    private static final String TAG = "ntlmResponses";
    private byte[] lmResponse;
    private byte[] ntlmResponse;

    /**
     * Default constructor for NtlmResponseCalculator.
     */
    public NtlmResponseCalculator() {
    }

    /**
     * Computes both LM and NTLM responses from the given authentication
     * parameters.
     *
     * @param password User password to hash
     * @param challenge Server challenge nonce
     * @param nonce Client nonce for additional entropy
     * @throws Exception if cryptographic operations fail
     */
    public void computeResponses(String password, byte[] challenge, byte[] nonce) throws Exception {

        String methodName = "compute";
        // The LM response is the first 8 bytes of the client nonce followed by 16 zero bytes, 24
        // bytes in all. The nonce must hold at least 8 bytes.
        final byte[] lmResponseBytes = new byte[24];
        System.arraycopy(nonce, 0, lmResponseBytes, 0, 8);
        for (int i = 8; i < 24; i++) {
            lmResponseBytes[i] = 0x00;
        }

        // Only the first 8 bytes of the challenge and of the nonce are used. The first 8 bytes of
        // the MD5 of these 16 bytes become the single block that all three DES keys encrypt.
        final byte[] ntlmChallenge = new byte[16];
        System.arraycopy(challenge, 0, ntlmChallenge, 0, 8);
        System.arraycopy(nonce, 0, ntlmChallenge, 8, 8);

        final MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] hash = md.digest(ntlmChallenge);
        final byte[] sessionHash = new byte[8];
        System.arraycopy(hash, 0, sessionHash, 0, 8);
        // The password hash is MD4 over the password's Unicode bytes. Its 16 bytes plus 5 zero
        // bytes make 21 bytes, which split into three 7-byte DES keys.
        final byte[] unicodePassword = NtlmUtils.stringToUnicodeBytes(password);

        final MD4Digest md4 = new MD4Digest();
        md4.update(unicodePassword, 0, unicodePassword.length);

        hash = md4.digest();
        final byte[] pwNtResp = new byte[21];
        System.arraycopy(hash, 0, pwNtResp, 0, Math.min(hash.length, pwNtResp.length));
        for (int i = hash.length; i < 21; i++) {
            pwNtResp[i] = 0x00;
        }

        final byte[] key1 = NtlmUtils.copyRange(pwNtResp, 0, 7);
        final byte[] key2 = NtlmUtils.copyRange(pwNtResp, 7, 7);
        final byte[] key3 = NtlmUtils.copyRange(pwNtResp, 14, 7);

        // NoPadding works because each input is exactly one 8-byte DES block. The three 8-byte
        // outputs join into the 24-byte NTLM response.
        final Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        final Key key1Des = createDesKey(key1, 0, 9);
        final Key key2Des = createDesKey(key2, 0, 9);
        final Key key3Des = createDesKey(key3, 0, 9);

        cipher.init(Cipher.ENCRYPT_MODE, key1Des);
        final byte[] resp1 = cipher.doFinal(sessionHash);

        cipher.init(Cipher.ENCRYPT_MODE, key2Des);
        final byte[] resp2 = cipher.doFinal(sessionHash);

        cipher.init(Cipher.ENCRYPT_MODE, key3Des);
        final byte[] resp3 = cipher.doFinal(sessionHash);

        final byte[] ntlmResponseBytes = new byte[24];
        System.arraycopy(resp1, 0, ntlmResponseBytes, 0, 8);
        System.arraycopy(resp2, 0, ntlmResponseBytes, 8, 8);
        System.arraycopy(resp3, 0, ntlmResponseBytes, 16, 8);

        // Both fields are assigned only after every step has succeeded. If a step throws, the
        // previous results stay as they were.
        this.lmResponse = lmResponseBytes;
        this.ntlmResponse = ntlmResponseBytes;
    }

    /**
     * Helper method to create a DES key with proper parity.
     *
     * @param keyBytes Source key bytes
     * @param offset Starting offset in source bytes
     * @param length Unused; seven bytes are always read
     * @return DES key object
     */
    private static Key createDesKey(byte[] keyBytes, int offset, int length) {
        // Spreads 56 key bits over 8 bytes, 7 bits in the top of each byte, leaving bit 0 for
        // parity. material[1] takes the lowest bit of byte 0 as its top bit, then the top 6 bits
        // of byte 1.
        final byte[] keyBytes7 = new byte[7];
        System.arraycopy(keyBytes, offset, keyBytes7, 0, 7);
        final byte[] material = new byte[8];
        material[0] = keyBytes7[0];
        material[1] = (byte) (keyBytes7[0] << 7 | ((keyBytes7[1] & 0xFF) >>> 1));
        material[2] = (byte) (keyBytes7[1] << 6 | ((keyBytes7[2] & 0xFF) >>> 2));
        material[3] = (byte) (keyBytes7[2] << 5 | ((keyBytes7[3] & 0xFF) >>> 3));
        material[4] = (byte) (keyBytes7[3] << 4 | ((keyBytes7[4] & 0xFF) >>> 4));
        material[5] = (byte) (keyBytes7[4] << 3 | ((keyBytes7[5] & 0xFF) >>> 5));
        material[6] = (byte) (keyBytes7[5] << 2 | ((keyBytes7[6] & 0xFF) >>> 6));
        material[7] = (byte) (keyBytes7[6] << 1);
        setOddParity(material);
        return new SecretKeySpec(material, "DES");
    }

    /**
     * Sets odd parity on each byte of the key material.
     *
     * @param bytes Key bytes to modify
     */
    private static void setOddParity(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            final byte b = bytes[i];
            // Only bit 0 of the XOR is kept, so sign extension of negative bytes has no effect.
            // Bits 7..1 decide bit 0 so that each byte ends up with an odd number of ones: 0xC0
            // becomes 0xC1, and 0x80 stays 0x80.
            final boolean needsParity = (((b >>> 7) ^ (b >>> 6) ^ (b >>> 5)
                    ^ (b >>> 4) ^ (b >>> 3) ^ (b >>> 2)
                    ^ (b >>> 1)) & 0x01) == 0;
            if (needsParity) {
                bytes[i] |= (byte) 0x01;
            } else {
                bytes[i] &= (byte) 0xFE;
            }
        }
    }

    /**
     * Gets the computed LM response.
     *
     * @return LM response bytes
     */
    public byte[] getLmResponse() {
        return lmResponse;
    }

    /**
     * Gets the computed NTLM response.
     *
     * @return NTLM response bytes
     */
    public byte[] getNtlmResponse() {
        return ntlmResponse;
    }
}
