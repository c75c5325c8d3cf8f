package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the entries of a resource jar such as props.jar.
 */
public final class JarResourceLoader {

	private JarResourceLoader() {
	}

	/**
	 * The names of all entries, folders included; empty when the jar cannot be read.
	 */
	public static ArrayList<String> listEntries(String jarPath) {
		ArrayList<String> names = new ArrayList<>();
		try (JarFile jar = new JarFile(jarPath)) {
			for (JarEntry entry : Collections.list(jar.entries())) {
				names.add(entry.getName());
			}
		} catch (IOException e) {
			// an unreadable jar lists nothing
		}
		return names;
	}

	/**
	 * The bytes of one entry, or null when the jar or the entry cannot be read.
	 */
	public static byte[] readEntry(String jarPath, String entryName) {
		try (JarFile jar = new JarFile(jarPath)) {
			JarEntry entry = jar.getJarEntry(entryName);
			if (entry == null) {
				return null;
			}
			try (InputStream in = jar.getInputStream(entry)) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The bytes of every entry, folders included with no bytes, keyed by entry name.
	 */
	public static Map<String, byte[]> readAllEntries(String jarPath) {
		Map<String, byte[]> result = new HashMap<>();
		for (String name : listEntries(jarPath)) {
			byte[] data = name.endsWith("/") ? new byte[0] : readEntry(jarPath, name);
			if (data != null) {
				result.put(name, data);
			}
		}
		return result;
	}
}
