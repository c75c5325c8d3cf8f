package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * NTLM Type 1 (negotiate) message: the client's flags, and its domain and workstation in the OEM
 * character set.
 */
public class NtlmType1Message extends NtlmMessage {

    private String domain;
    private String workstation;

    public NtlmType1Message() {
        super(1, NtlmFlags.NEGOTIATE_UNICODE | NtlmFlags.REQUEST_TARGET | NtlmFlags.NEGOTIATE_NTLM);
    }

    NtlmType1Message(byte[] bytes) {
        super(1, readInt(bytes, 12));
        byte[] value = readBuffer(bytes, 16);
        domain = value == null ? null : new String(value, StandardCharsets.US_ASCII);
        value = readBuffer(bytes, 24);
        workstation = value == null ? null : new String(value, StandardCharsets.US_ASCII);
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }

    @Override
    public byte[] toBytes() {
        byte[] fixed = header(32);
        put(fixed, 12, NtlmUtils.intToLittleEndianBytes(flags.getValue(), 4));
        return new Layout(fixed).field(16, oem(domain)).field(24, oem(workstation)).toBytes();
    }

    private static byte[] oem(String text) {
        return text == null ? null : text.toUpperCase().getBytes(StandardCharsets.US_ASCII);
    }
}
