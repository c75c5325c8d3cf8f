package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import wc.utils.utilProductPaths;

/**
 * The key that stored passwords are encrypted with (AES-GCM, a random IV in front of each
 * cipher text). The installation's key is made once, at random, and kept in the database folder;
 * a settings archive carries its own key, read with {@link #read(InputStream)}.
 */
public final class CipherKey
{
	private static final String KEY_FILE = "wcuck.cfg";
	private static final int KEY_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final SecureRandom random = new SecureRandom();
	private static CipherKey installed;

	private final byte[] key;

	private CipherKey(byte[] key)
	{
		this.key = key.clone();
	}

	/** The installation's key, made and stored on first use. */
	public static synchronized CipherKey getInstance()
	{
		if (installed == null) {
			Path file = Paths.get(utilProductPaths.createDbPath(KEY_FILE));
			try {
				if (Files.isRegularFile(file) && Files.size(file) == KEY_LENGTH) {
					installed = new CipherKey(Files.readAllBytes(file));
				} else {
					byte[] key = new byte[KEY_LENGTH];
					random.nextBytes(key);
					Files.createDirectories(file.toAbsolutePath().getParent());
					Files.write(file, key);
					installed = new CipherKey(key);
				}
			} catch (IOException e) {
				throw new IllegalStateException("Unable to read or write the key file " + file, e);
			}
		}
		return installed;
	}

	public static CipherKey instance()
	{
		return getInstance();
	}

	public static CipherKey getDefault()
	{
		return getInstance();
	}

	/** A key written into a stream (a settings archive entry); null when the stream holds none. */
	public static CipherKey read(InputStream in)
	{
		try {
			byte[] key = in.readNBytes(KEY_LENGTH);
			return key.length == KEY_LENGTH ? new CipherKey(key) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public byte[] encrypt(byte[] clear)
	{
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			byte[] body = cipher.doFinal(clear);
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
			System.arraycopy(body, 0, out, IV_LENGTH, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] encode(byte[] clear)
	{
		return encrypt(clear);
	}

	/** The clear bytes, or an empty array when the data was not encrypted with this key. */
	public byte[] decrypt(byte[] data)
	{
		if (data == null || data.length <= IV_LENGTH) {
			return new byte[0];
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			return new byte[0];
		}
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof CipherKey && Arrays.equals(key, ((CipherKey) o).key);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(key);
	}
}
