package unnamed;

/**
 * The negotiate flags of an NTLM message, kept as their 32-bit value.
 */
public final class NtlmFlags {

    /** Strings are carried as UTF-16LE. */
    public static final int NEGOTIATE_UNICODE = 0x00000001;
    /** The server is asked to send its target name. */
    public static final int REQUEST_TARGET = 0x00000004;
    /** NTLM authentication. */
    public static final int NEGOTIATE_NTLM = 0x00000200;
    /** The domain name is given in the negotiate message. */
    public static final int DOMAIN_SUPPLIED = 0x00001000;
    /** The workstation name is given in the negotiate message. */
    public static final int WORKSTATION_SUPPLIED = 0x00002000;
    /** The target is a domain. */
    public static final int TARGET_TYPE_DOMAIN = 0x00010000;
    /** NTLM2 session security: the responses mix a client nonce into the challenge. */
    public static final int NEGOTIATE_NTLM2 = 0x00080000;
    /** The challenge message carries a target information block. */
    public static final int NEGOTIATE_TARGET_INFO = 0x00800000;

    private int value;

    public NtlmFlags(int value) {
        this.value = value;
    }

    public void set(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean isSet(int flag) {
        return (value & flag) == flag;
    }
}
