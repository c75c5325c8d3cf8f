package unnamed;

import java.security.SecureRandom;

/**
 * NTLM Type 3 (authenticate) message: the LM and NTLM responses to the server's challenge and the
 * client's domain, user and workstation names. Built from a password and the challenge, the
 * responses are the NTLM2 session responses of {@link NtlmResponseCalculator} with a fresh client
 * nonce.
 */
public class NtlmType3Message extends NtlmMessage {

    private static final SecureRandom RANDOM = new SecureRandom();

    private String domain;
    private String username;
    private String workstation;
    private String password;
    private byte[] challenge;
    private byte[] lmResponse;
    private byte[] ntlmResponse;

    public NtlmType3Message() {
        super(3, NtlmFlags.NEGOTIATE_UNICODE | NtlmFlags.NEGOTIATE_NTLM | NtlmFlags.NEGOTIATE_NTLM2);
    }

    NtlmType3Message(byte[] bytes) {
        super(3, bytes.length >= 64 ? readInt(bytes, 60) : NtlmFlags.NEGOTIATE_UNICODE);
        lmResponse = readBuffer(bytes, 12);
        ntlmResponse = readBuffer(bytes, 20);
        domain = readString(bytes, 28);
        username = readString(bytes, 36);
        workstation = readString(bytes, 44);
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    @Override
    public byte[] toBytes() {
        if (password != null && challenge != null) {
            byte[] nonce = new byte[8];
            RANDOM.nextBytes(nonce);
            NtlmResponseCalculator calculator = new NtlmResponseCalculator();
            try {
                calculator.computeResponses(password, challenge, nonce);
            } catch (Exception ex) {
                throw new IllegalStateException("NTLM responses could not be computed", ex);
            }
            lmResponse = calculator.getLmResponse();
            ntlmResponse = calculator.getNtlmResponse();
        }
        byte[] fixed = header(64);
        put(fixed, 60, NtlmUtils.intToLittleEndianBytes(flags.getValue(), 4));
        return new Layout(fixed).field(12, lmResponse).field(20, ntlmResponse).field(28, encodeString(domain))
                .field(36, encodeString(username)).field(44, encodeString(workstation)).field(52, null).toBytes();
    }

    @Override
    public String toString() {
        return "NTLM type 3 (domain " + domain + ", user " + username + ", workstation " + workstation + ")";
    }
}
