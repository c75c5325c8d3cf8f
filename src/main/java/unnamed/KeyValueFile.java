package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key-value pairs kept in a JSON file (one object of string values). Each change is written to
 * the file at once unless the existing file cannot be read; a missing or unreadable file reads
 * as empty.
 */
public class KeyValueFile implements KeyValueStore
{
	private final Path file;

	public KeyValueFile(String filename)
	{
		this.file = Paths.get(filename);
	}

	private JSONObject read()
	{
		try {
			if (Files.isRegularFile(file)) {
				return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
			}
		} catch (IOException | JSONException e) {
			ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.ERROR,
					"Unable to read " + file + ": " + e.getMessage());
			return null;
		}
		return new JSONObject();
	}

	private void write(JSONObject json)
	{
		try {
			Path parent = file.toAbsolutePath().getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			Files.write(file, json.toString(2).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.ERROR,
					"Unable to write " + file + ": " + e.getMessage());
		}
	}

	@Override
	public synchronized String get(String key)
	{
		JSONObject json = read();
		return json == null ? null : json.optString(key, null);
	}

	@Override
	public synchronized void put(String key, String value)
	{
		JSONObject json = read();
		if (json == null) {
			return;
		}
		json.put(key, value);
		write(json);
	}

	@Override
	public synchronized void putAll(Map<String, String> map)
	{
		JSONObject json = read();
		if (json == null) {
			return;
		}
		map.forEach(json::put);
		write(json);
	}
}
