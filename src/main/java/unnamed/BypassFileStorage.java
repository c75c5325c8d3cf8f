/*
 * Stores bypass configurations in a file as one JSON object per line. writeConfigs replaces the
 * file's content with the given collection. readConfigs parses each line, logs and skips lines the
 * JSON parser rejects, and returns the rest as a set. Both hold one per-instance lock while the
 * file is open.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public class BypassFileStorage implements BypassConfigStore {
    private static final String loggerName = "BypassConfigFileStorage";
    private final ReentrantLock lock = new ReentrantLock();
    private final Path path;
    public BypassFileStorage(String pathString) {
        this.path = Paths.get(pathString);
    }
    /**
     * Keys are short: url, ua (user agent), un (username), r (reason, stored by enum name so
     * deserialize can rebuild it with valueOf) and d (blocked flag).
     */
    private static String serialize(BypassConfig config) {
        JSONObject obj = new JSONObject();
        obj.put("url", config.getUrl());
        obj.put("ua", config.getUserAgent());
        obj.put("un", config.getUsername());
        obj.put("r", config.getReason().name());
        obj.put("d", config.isBlocked());
        return obj.toString();
    }
    private static Optional<BypassConfig> deserialize(String in) {
        String methodName = "serializeBypassConfig";
        try {
            JSONObject obj = new JSONObject(in);
            // url, ua and r are required, since getString throws JSONException when a key is
            // missing; a missing un becomes "-" and a missing d means not blocked.
            BypassConfig config = new BypassConfig(obj.getString("url"), obj.getString("ua"), obj.optString("un", "-"), BypassConfig.BypassReason.valueOf(obj.getString("r")));
            if (obj.optBoolean("d", false)) {
                config.setBlocked(true);
            }
            return Optional.of(config);
        } catch (JSONException ex) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(loggerName, methodName, String.format("Invalid bypass config %s", in));
            }
        }
        return Optional.empty();
    }
    @Override
    public void writeConfigs(Collection<BypassConfig> configs) throws IOException {
        this.lock.lock();
        // CREATE with TRUNCATE_EXISTING replaces any earlier content, so an empty collection
        // leaves an empty file; the lock is already held when the truncation happens.
        try (BufferedWriter writer = Files.newBufferedWriter(this.path, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            for (BypassConfig config : configs) {
                writer.write(BypassFileStorage.serialize(config));
                writer.newLine();
            }
        } finally {
            this.lock.unlock();
        }
    }
    @Override
    public Collection<BypassConfig> readConfigs() throws IOException {
        // A missing file reads as an empty set rather than an error.
        if (Files.exists(this.path)) {
            this.lock.lock();
            try (Stream<String> stream = Files.lines(this.path)) {
                // Collected into a set, so line order is not kept and equal configurations appear
                // once; the stream is closed before the lock is released.
                return stream.map(BypassFileStorage::deserialize).filter(Optional::isPresent).map(o -> o.get())
                        .collect(Collectors.toSet());
            } finally {
                this.lock.unlock();
            }
        } else {
            return Collections.emptySet();
        }
    }
}
