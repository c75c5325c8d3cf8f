/*
 * Persists string key-value pairs in one JSON file. Each value is passed through
 * utilBase64.base64EncodeUrl before it is put, and through base64DecodeUrl when it is read back.
 * The first put, get or remove reads the file lazily; a volatile flag plus the write lock make
 * that load happen once. A read-write lock guards the in-memory JSONObject: get shares the read
 * lock, while put and remove hold the write lock and rewrite the whole file after each change.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.logging.logging;
import wc.utils.utilBase64;

public class KeyValuePairStorage {

	private static final String componentName = "KeyValuePairStorage";
	private final Path filePath;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * In-memory copy of the file, mapping each key to the encoded value string exactly as it is
	 * written to disk.
	 */
	private final JSONObject json = new JSONObject();
	/**
	 * Volatile so that the unlocked checks in load and in the public methods see a load finished
	 * by another thread. It stays false after a failed load, so the next call tries again.
	 */
	private volatile boolean loaded = false;

	public KeyValuePairStorage(final String filePath) {
		this.filePath = Paths.get(filePath);
	}

	private void store() {
		// Writes only when the caller holds the write lock and the file was loaded; otherwise
		// nothing is written, so a file that failed to load is not overwritten.
		if (loaded && lock.writeLock().isHeldByCurrentThread()) {
			try {
				Files.write(filePath, json.toString().getBytes(Charset.defaultCharset()));
			} catch (final IOException e) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perrStackTrace(componentName, "storeKeyValuePairs", e);
				}
			}
		}
	}

	private void load() {
		if (!loaded) {
			final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
			writeLock.lock();
			try {
				// Rechecked under the lock because another thread may have finished loading
				// between the first check and taking the lock.
				if (!loaded) {
					// Clears any keys left by an earlier load that threw partway, so a retry
					// starts from an empty map.
					final Iterator<String> jsonKeys = json.keys();
					while (jsonKeys.hasNext()) {
						jsonKeys.next();
						jsonKeys.remove();
					}
					// A missing file is not an error: the store starts empty and is marked loaded,
					// so the first put creates the file.
					if (Files.exists(filePath)) {
						final byte[] fileData = Files.readAllBytes(filePath);
						final JSONObject jsonObject = new JSONObject(new String(fileData, Charset.defaultCharset()));
						final Iterator<String> keys = jsonObject.keys();
						while (keys.hasNext()) {
							final String key = keys.next();
							// getString throws JSONException for a non-string value, which ends
							// the load with loaded still false.
							json.put(key, jsonObject.getString(key));
						}
					}
					loaded = true;
				}
			} catch (final IOException | JSONException e) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perrStackTrace(componentName, "loadKeyValuePairs", e);
				}
			} finally {
				writeLock.unlock();
			}
		}
	}

	public void put(final String key, final String value) {
		if (!loaded) {
			load();
		}
		final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			json.put(key, utilBase64.base64EncodeUrl(value));
			store();
		} catch (final JSONException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(componentName, "add", e);
			}
		} finally {
			writeLock.unlock();
		}
	}

	public String get(final String key) {
		if (!loaded) {
			load();
		}
		final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
		readLock.lock();
		try {
			// Returns null for an absent key. If loading failed, this reads whatever the map
			// holds.
			return json.has(key) ? utilBase64.base64DecodeUrl(json.getString(key)) : null;
		} catch (final JSONException e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(componentName, "get", e);
			}
			return null;
		} finally {
			readLock.unlock();
		}
	}

	public String remove(final String key) {
		if (!loaded) {
			load();
		}
		final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			final Object removed = json.remove(key);
			// An absent key returns null and leaves the file unwritten.
			if (removed == null) {
				return null;
			}
			final String value = utilBase64.base64DecodeUrl(removed.toString());
			store();
			return value;
		} finally {
			writeLock.unlock();
		}
	}

}
