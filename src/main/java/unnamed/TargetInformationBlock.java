package unnamed;

/**
 * NTLM Target Information Block structure.
 * <p>
 * This class represents the NTLM_TARGET_INFO_BLOCK structure which contains
 * information about the server's domain and machine names.
 * </p>
 */
public final class TargetInformationBlock {

    private static final String TAG = "ntlmTargetInformationBlock";

    /**
     * NTLM Target Information Block type constants
     */
    public static final int TYPE_TERMINATOR = 0x0000;
    /**
     * Each constant's value is its index into TYPE_NAMES. A new type must be added in order, and
     * the range check in getTypeName widened to match.
     */
    public static final int TYPE_SERVER_NAME = 0x0001;
    public static final int TYPE_DOMAIN_NAME = 0x0002;
    public static final int TYPE_DNS_HOST_NAME = 0x0003;
    public static final int TYPE_DNS_DOMAIN_NAME = 0x0004;

    /**
     * Target Information Block type name lookup table
     */
    private static final String[] TYPE_NAMES = {
        "Terminator",
        "Server Name",
        "Domain Name",
        "DNS Host Name",
        "DNS Domain Name"
    };

    private int type;
    private int length;
    private String content;

    /**
     * Constructs a new TargetInformationBlock with default values.
     */
    public TargetInformationBlock() {
        String methodName = "blank_constructor";
        this.type = TYPE_TERMINATOR;
        this.content = "";
        this.length = this.content.length();
    }

    /**
     * Constructs a TargetInformationBlock with specified values.
     *
     * @param type The block type
     * @param content The block content as a string
     */
    public TargetInformationBlock(int type, String content) {
        String methodName = "parameter_constructor";
        this.type = type;
        this.content = content;
        // The length counts content bytes at two bytes per char, so "HOST" gives 8. Passing null
        // content throws.
        this.length = this.content.length() * 2; // Unicode pair 2
    }

    /**
     * Constructs a TargetInformationBlock from byte array.
     * <p>
     * Parses the NTLM format with little-endian byte ordering:
     * </p>
     * <ul>
     * <li>Bytes 0-1: Type (little-endian)</li>
     * <li>Bytes 2-3: Length (little-endian)</li>
     * <li>Bytes 4+: Content (Unicode)</li>
     * </ul>
     *
     * @param bytes Byte array containing the target information block
     */
    public TargetInformationBlock(byte[] bytes) {
        String methodName = "formal_constructor";
        // The length field counts bytes, not chars. The array must hold at least 4 + length bytes.
        this.type = NtlmUtils.getIntLittleEndian(NtlmUtils.copyRange(bytes, 0, 2));
        this.length = NtlmUtils.getIntLittleEndian(NtlmUtils.copyRange(bytes, 2, 2));
        this.content = NtlmUtils.getStringUnicode(bytes, 4, length);
    }

    /**
     * Converts the TargetInformationBlock to a byte array.
     * <p>
     * Serializes the block into the standard NTLM format with little-endian
     * byte ordering.
     * </p>
     *
     * @return byte[] Array containing the serialized target information block
     */
    public byte[] toBytes() {
        String methodName = "write";
        // A 4-byte header precedes the content, so content "HOST" gives a 12-byte array.
        final byte[] bytes = new byte[length + 4]; // header(4) + content length
        final byte[] typeBytes = NtlmUtils.intToLittleEndianBytes(type, 2);
        final byte[] lenBytes = NtlmUtils.intToLittleEndianBytes(length, 2);
        final byte[] contentBytes = NtlmUtils.stringToUnicodeBytes(content);

        System.arraycopy(typeBytes, 0, bytes, 0, 2);
        System.arraycopy(lenBytes, 0, bytes, 2, 2);
        // Exactly length bytes are copied. contentBytes must be at least that long, which holds
        // when length was set from the content at two bytes per char.
        System.arraycopy(contentBytes, 0, bytes, 4, length);

        return bytes;
    }

    /**
     * Gets the human-readable type name.
     *
     * @return String Type name or "Unknown" if type is invalid
     */
    public String getTypeName() {
        String methodName = "typeStringGet";
        // This range check keeps the array index valid. Negative types and types above 4 give
        // "Unknown".
        return (type >= TYPE_TERMINATOR && type <= TYPE_DNS_DOMAIN_NAME)
                ? TYPE_NAMES[type]
                : "Unknown";
    }

    /**
     * Returns a string representation of the TargetInformationBlock.
     *
     * @return String Formatted representation with newlines
     */
    @Override
    public String toString() {
        String methodName = "toSTring";
        final StringBuffer sb = new StringBuffer().append("\n");
        sb.append("--- Target Info Block ---\n");
        sb.append("Type: ").append(getTypeName()).append("\n");
        sb.append("Length: ").append(length).append("\n");
        sb.append("Content: ").append(content).append("\n");
        sb.append("-------------------------");
        return sb.toString();
    }

    /**
     * Gets the type constant.
     *
     * @return int Type constant (TYPE_*)
     */
    public int getType() {
        return type;
    }

    /**
     * Gets the content length in bytes.
     *
     * @return int Content length
     */
    public int getLength() {
        return length;
    }

    /**
     * Gets the block content.
     *
     * @return String Content value
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets the type constant.
     *
     * @param type Type constant to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Sets the content and updates the length.
     *
     * @param content Content string to set
     */
    public void setContent(String content) {
        this.content = content;
        // Keeps length in step with content. setType leaves length unchanged.
        this.length = content.length() * 2; // Unicode pair 2
    }
}
