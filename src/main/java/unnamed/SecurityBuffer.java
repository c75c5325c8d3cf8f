package unnamed;

import wc.utils.logging.logging;

/**
 * NTLM Security Buffer structure.
 * <p>
 * This class represents the NTLM_SECURITY_BUFFER structure which is used
 * to define the location of security tokens within the NTLM message.
 * It contains length, maximum length, and offset values.
 * </p>
 */
public final class SecurityBuffer {

    private static final String TAG = "ntlmSecurityBuffer";
    private int length;
    private int maxLength;
    private int offset;

    /**
     * Constructs a SecurityBuffer with all fields set to zero.
     */
    public SecurityBuffer() {
        this(0, 0, 0);
    }

    /**
     * Constructs a SecurityBuffer with specified values.
     *
     * @param length Length of the data
     * @param maxLength Maximum length available
     * @param offset Offset in the message
     */
    public SecurityBuffer(int length, int maxLength, int offset) {
        // No range checks are made here or in the setters. Values are only checked against their
        // widths when written by toBytes.
        String methodName = "standard_constructor";
        this.length = length;
        this.maxLength = maxLength;
        this.offset = offset;
    }

    /**
     * Constructs a SecurityBuffer from byte array.
     * <p>
     * The byte array should contain the structure in little-endian byte order
     * with the following layout:
     * </p>
     * <ul>
     * <li>Bytes 0-1: Length (little-endian)</li>
     * <li>Bytes 2-3: Maximum Length (little-endian)</li>
     * <li>Bytes 4-7: Buffer Offset (little-endian)</li>
     * </ul>
     *
     * @param bytes Byte array containing the security buffer structure (must
     * be exactly 8 bytes)
     */
    public SecurityBuffer(byte[] bytes) {
        String methodName = "constructor";
        // Passing null throws here. Any array that is not exactly 8 bytes is logged and then
        // treated as an all-zero buffer, with no exception thrown.
        if (bytes.length != 8) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(TAG, methodName, "ERROR: Security Buffer is only 8 bytes!");
            }
            this.length = 0;
            this.maxLength = 0;
            this.offset = 0;
        } else {
            // Length is read from bytes 0-1, maximum length from bytes 2-3, and offset from bytes
            // 4-7, all little-endian.
            this.length = NtlmUtils.getIntLittleEndian(NtlmUtils.copyRange(bytes, 0, 2));
            this.maxLength = NtlmUtils.getIntLittleEndian(NtlmUtils.copyRange(bytes, 2, 2));
            this.offset = NtlmUtils.getIntLittleEndian(NtlmUtils.copyRange(bytes, 4, 4));
        }
    }

    /**
     * Converts the SecurityBuffer to a byte array.
     * <p>
     * Serializes the structure into the standard NTLM format with
     * little-endian byte ordering.
     * </p>
     *
     * @return byte[] 8-byte array containing the serialized security buffer
     */
    public byte[] toBytes() {
        String methodName = "write";
        // Only 2 bytes are written for length and maxLength, and 4 for offset. Values must fit
        // those widths, length and maxLength in 0..65535, to read back unchanged.
        final byte[] bytes = new byte[8];
        final byte[] lenBytes = NtlmUtils.intToLittleEndianBytes(length, 2);
        final byte[] maxLenBytes = NtlmUtils.intToLittleEndianBytes(maxLength, 2);
        final byte[] offsetBytes = NtlmUtils.intToLittleEndianBytes(offset, 4);

        System.arraycopy(lenBytes, 0, bytes, 0, 2);
        System.arraycopy(maxLenBytes, 0, bytes, 2, 2);
        System.arraycopy(offsetBytes, 0, bytes, 4, 4);

        return bytes;
    }

    /**
     * Gets the length of the data.
     *
     * @return int Length in bytes
     */
    public int getLength() {
        return length;
    }

    /**
     * Gets the maximum length available.
     *
     * @return int Maximum length in bytes
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Gets the offset in the message.
     *
     * @return int Offset in bytes from beginning of message
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Sets the length of the data.
     *
     * @param length Length in bytes to set
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Sets the maximum length available.
     *
     * @param maxLength Maximum length in bytes to set
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Sets the offset in the message.
     *
     * @param offset Offset in bytes to set
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }
}
