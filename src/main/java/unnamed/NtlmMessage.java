package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * An NTLM authentication message as carried, Base64 encoded, in the Authorization and
 * Authenticate headers: the "NTLMSSP" signature, the message type (1 negotiate, 2 challenge,
 * 3 authenticate), the flags and the fields, each longer field as a security buffer that points
 * into the payload after the fixed part.
 */
public abstract class NtlmMessage {

    private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

    private final int type;
    protected final NtlmFlags flags;

    protected NtlmMessage(int type, int flags) {
        this.type = type;
        this.flags = new NtlmFlags(flags);
    }

    /**
     * The message of the Base64 text of a header (without the "NTLM " scheme).
     *
     * @throws IllegalArgumentException when the text is no NTLM message
     */
    public static NtlmMessage parse(String base64) {
        byte[] bytes = Base64.getDecoder().decode(base64.trim());
        if (bytes.length < 12 || !Arrays.equals(SIGNATURE, NtlmUtils.copyRange(bytes, 0, 8))) {
            throw new IllegalArgumentException("Not an NTLM message: " + base64);
        }
        switch (NtlmUtils.getIntLittleEndian(NtlmUtils.copyRange(bytes, 8, 4))) {
            case 1:
                return new NtlmType1Message(bytes);
            case 2:
                return new NtlmType2Message(bytes);
            case 3:
                return new NtlmType3Message(bytes);
            default:
                throw new IllegalArgumentException("Unknown NTLM message type: " + base64);
        }
    }

    public NtlmFlags getFlags() {
        return flags;
    }

    /** The Base64 text of the message, as sent after "NTLM " in a header. */
    public String toBase64() {
        return Base64.getEncoder().encodeToString(toBytes());
    }

    /** The bytes of the message. */
    public abstract byte[] toBytes();

    /** The signature and the type, the first 12 bytes of each message. */
    protected byte[] header(int size) {
        byte[] bytes = new byte[size];
        System.arraycopy(SIGNATURE, 0, bytes, 0, 8);
        put(bytes, 8, NtlmUtils.intToLittleEndianBytes(type, 4));
        return bytes;
    }

    protected static void put(byte[] bytes, int offset, byte[] value) {
        System.arraycopy(value, 0, bytes, offset, value.length);
    }

    protected static int readInt(byte[] bytes, int offset) {
        return NtlmUtils.getIntLittleEndian(NtlmUtils.copyRange(bytes, offset, 4));
    }

    /** The bytes that the security buffer at offset points to, or null when the message is too short. */
    protected static byte[] readBuffer(byte[] bytes, int offset) {
        if (bytes.length < offset + 8) {
            return null;
        }
        SecurityBuffer buffer = new SecurityBuffer(NtlmUtils.copyRange(bytes, offset, 8));
        if (buffer.getLength() == 0 || buffer.getOffset() + buffer.getLength() > bytes.length) {
            return null;
        }
        return NtlmUtils.copyRange(bytes, buffer.getOffset(), buffer.getLength());
    }

    /** The text of a field: UTF-16LE when Unicode was negotiated, else the OEM (ASCII) set. */
    protected String readString(byte[] bytes, int offset) {
        byte[] value = readBuffer(bytes, offset);
        if (value == null) {
            return null;
        }
        return flags.isSet(NtlmFlags.NEGOTIATE_UNICODE) ? NtlmUtils.getStringUnicode(value, 0, value.length)
                : new String(value, StandardCharsets.US_ASCII);
    }

    protected byte[] encodeString(String text) {
        if (text == null) {
            return new byte[0];
        }
        return flags.isSet(NtlmFlags.NEGOTIATE_UNICODE) ? NtlmUtils.stringToUnicodeBytes(text)
                : text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Lays out the fixed part and the payload: each field's security buffer is written at its
     * place in the fixed part, its bytes after the fixed part.
     */
    protected static final class Layout {

        private final byte[] fixed;
        private final ByteArrayOutputStream payload = new ByteArrayOutputStream();

        Layout(byte[] fixed) {
            this.fixed = fixed;
        }

        Layout field(int offset, byte[] value) {
            byte[] bytes = value == null ? new byte[0] : value;
            SecurityBuffer buffer = new SecurityBuffer(bytes.length, bytes.length, fixed.length + payload.size());
            put(fixed, offset, buffer.toBytes());
            payload.writeBytes(bytes);
            return this;
        }

        byte[] toBytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(fixed);
            out.writeBytes(payload.toByteArray());
            return out.toByteArray();
        }
    }
}
