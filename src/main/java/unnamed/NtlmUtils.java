package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Byte helpers of the NTLM messages (little-endian numbers, Unicode text, ranges) and the hex
 * text of byte arrays, as stored passwords and signatures are kept.
 */
public final class NtlmUtils
{
	private NtlmUtils()
	{
	}

	/** Upper case hex, two digits a byte. */
	public static String toHexString(byte[] bytes)
	{
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	/**
	 * The bytes of hex text, with or without a leading "0x"; an odd length or a non-hex digit
	 * throws IllegalArgumentException.
	 */
	public static byte[] hexStringToBytes(String hex)
	{
		String digits = hex.startsWith("0x") || hex.startsWith("0X") ? hex.substring(2) : hex;
		return HexFormat.of().parseHex(digits);
	}

	public static byte[] fromHexString(String hex)
	{
		return hexStringToBytes(hex);
	}

	/** len bytes of bytes from offset. */
	public static byte[] copyRange(byte[] bytes, int offset, int len)
	{
		return Arrays.copyOfRange(bytes, offset, offset + len);
	}

	/** The unsigned little-endian number of all the bytes (at most 4). */
	public static int getIntLittleEndian(byte[] bytes)
	{
		int value = 0;
		for (int i = bytes.length - 1; i >= 0; i--)
			value = (value << 8) | (bytes[i] & 0xFF);
		return value;
	}

	/** The low size bytes of value, little-endian. */
	public static byte[] intToLittleEndianBytes(int value, int size)
	{
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++)
			bytes[i] = (byte) (value >>> (8 * i));
		return bytes;
	}

	/** UTF-16LE bytes of text, as NTLM carries Unicode strings. */
	public static byte[] stringToUnicodeBytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_16LE);
	}

	/** The UTF-16LE text of len bytes from offset. */
	public static String getStringUnicode(byte[] bytes, int offset, int len)
	{
		return new String(bytes, offset, len, StandardCharsets.UTF_16LE);
	}
}
