package unnamed;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * NTLM Type 2 (challenge) message: the server's 8-byte challenge, its target name and the target
 * information block (domain, server, DNS domain and DNS host names).
 */
public class NtlmType2Message extends NtlmMessage {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] challenge;
    private String targetName;
    private String domainName;
    private String serverName;
    private String dnsHostName;
    private String dnsDomainName;

    /** A new challenge with fresh random bytes. */
    public NtlmType2Message() {
        super(2, NtlmFlags.NEGOTIATE_UNICODE | NtlmFlags.REQUEST_TARGET | NtlmFlags.NEGOTIATE_NTLM
                | NtlmFlags.TARGET_TYPE_DOMAIN | NtlmFlags.NEGOTIATE_NTLM2 | NtlmFlags.NEGOTIATE_TARGET_INFO);
        challenge = new byte[8];
        RANDOM.nextBytes(challenge);
    }

    NtlmType2Message(byte[] bytes) {
        super(2, readInt(bytes, 20));
        challenge = NtlmUtils.copyRange(bytes, 24, 8);
        targetName = readString(bytes, 12);
        byte[] info = readBuffer(bytes, 40);
        for (int pos = 0; info != null && pos + 4 <= info.length; ) {
            TargetInformationBlock block = new TargetInformationBlock(NtlmUtils.copyRange(info, pos, info.length - pos));
            switch (block.getType()) {
                case TargetInformationBlock.TYPE_SERVER_NAME: serverName = block.getContent(); break;
                case TargetInformationBlock.TYPE_DOMAIN_NAME: domainName = block.getContent(); break;
                case TargetInformationBlock.TYPE_DNS_HOST_NAME: dnsHostName = block.getContent(); break;
                case TargetInformationBlock.TYPE_DNS_DOMAIN_NAME: dnsDomainName = block.getContent(); break;
                default: pos = info.length; continue;
            }
            pos += 4 + block.getLength();
        }
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setDnsHostName(String dnsHostName) {
        this.dnsHostName = dnsHostName;
    }

    public void setDnsDomainName(String dnsDomainName) {
        this.dnsDomainName = dnsDomainName;
    }

    /** The Base64 text of the challenge, as the Proxy-Authenticate header carries it. */
    public String encode() {
        return toBase64();
    }

    @Override
    public byte[] toBytes() {
        byte[] fixed = header(48);
        put(fixed, 20, NtlmUtils.intToLittleEndianBytes(flags.getValue(), 4));
        put(fixed, 24, challenge);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        addBlock(info, TargetInformationBlock.TYPE_DOMAIN_NAME, domainName);
        addBlock(info, TargetInformationBlock.TYPE_SERVER_NAME, serverName);
        addBlock(info, TargetInformationBlock.TYPE_DNS_DOMAIN_NAME, dnsDomainName);
        addBlock(info, TargetInformationBlock.TYPE_DNS_HOST_NAME, dnsHostName);
        info.writeBytes(new TargetInformationBlock().toBytes());
        return new Layout(fixed).field(12, encodeString(targetName)).field(40, info.toByteArray()).toBytes();
    }

    private static void addBlock(ByteArrayOutputStream info, int type, String content) {
        if (content != null) {
            info.writeBytes(new TargetInformationBlock(type, content).toBytes());
        }
    }
}
