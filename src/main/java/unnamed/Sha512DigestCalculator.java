/*
 * Supplies BouncyCastle with a SHA-512 DigestCalculator. Bytes written to the output stream
 * collect in a buffer, and getDigest hashes them all and clears the buffer, so each digest covers
 * only the data written since the previous call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.operator.DigestCalculator;

public class Sha512DigestCalculator implements DigestCalculator {

    // Collects the written data until the digest is computed
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512);
    }

    @Override
    public OutputStream getOutputStream() {
        return buffer;
    }

    @Override
    public byte[] getDigest() {
        // Resetting before hashing lets one instance compute several key identifiers in turn. Each
        // result is 64 bytes long.
        byte[] data = buffer.toByteArray();
        buffer.reset();
        Digest digest = new SHA512Digest();
        digest.update(data, 0, data.length);
        byte[] outputDigest = new byte[digest.getDigestSize()];
        digest.doFinal(outputDigest, 0);
        return outputDigest;
    }
}
