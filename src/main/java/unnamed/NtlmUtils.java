package unnamed;

import java.util.HexFormat;

/**
 * Hex text of byte arrays, as stored passwords and signatures are kept.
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
}
