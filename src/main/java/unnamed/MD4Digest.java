package unnamed;

/**
 * MD4 message digest (RFC 1320), the hash of the NTLM password; the JDK's providers offer no MD4,
 * so BouncyCastle's engine does the work.
 */
public final class MD4Digest {

    private final org.bouncycastle.crypto.digests.MD4Digest md4 = new org.bouncycastle.crypto.digests.MD4Digest();

    public void update(byte[] bytes, int offset, int len) {
        md4.update(bytes, offset, len);
    }

    /** The 16-byte hash of all the bytes given so far; the digest starts over afterwards. */
    public byte[] digest() {
        byte[] out = new byte[md4.getDigestSize()];
        md4.doFinal(out, 0);
        return out;
    }
}
