package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The configuration of a scan of the list archive (data.war in the list directory). Each folder
 * under /Lists of the archive holds its rules in RULES_FILE, one "url STX category [STX tag]" a
 * line. An encrypted scan keeps its store encrypted and includes the default list; a reload scan
 * drops its store when released.
 */
public class ScanConfig implements ListConfig {
    public static final String ARCHIVE_FILE = "data.war";
    public static final String RULES_FILE = "rules.data";

    private final String path;
    private final boolean includeDefaults;
    private final boolean reload;
    private volatile boolean enabled = true;
    private final List<ProblemListener> listeners = new CopyOnWriteArrayList<>();

    private ScanConfig(String path, boolean includeDefaults, boolean reload) {
        this.path = path;
        this.includeDefaults = includeDefaults;
        this.reload = reload;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public TagIterable getEntries() {
        final Path archive = Paths.get(path, ARCHIVE_FILE);
        return new TagIterable() {
            @Override
            public boolean isEmpty() {
                // The store is filled only from an archive that is there to read.
                return Files.isRegularFile(archive);
            }

            @Override
            public Iterator<DataEntry> iterator() {
                return new WarEntryIterator(archive.toString(), RULES_FILE);
            }
        };
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setEnabled(boolean enabled) {
        final boolean changed = this.enabled != enabled;
        this.enabled = enabled;
        if (changed) {
            for (ProblemListener listener : listeners) {
                listener.onProblem(ConfigOption.EMBEDDED_URLS, getClass().getSimpleName());
            }
        }
    }

    @Override
    public void addListener(ProblemListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ProblemListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isIncludeDefaults() {
        return includeDefaults;
    }

    @Override
    public boolean usesEmbeddedUrls() {
        return enabled;
    }

    @Override
    public boolean isRefreshable() {
        return reload;
    }

    public static class Builder {
        private String path = ".";
        private boolean includeDefaults;
        private boolean reload;

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder dataDir(String dataDir) {
            return path(dataDir);
        }

        public Builder includeDefaults(boolean includeDefaults) {
            this.includeDefaults = includeDefaults;
            return this;
        }

        public Builder encryption(boolean encryption) {
            return includeDefaults(encryption);
        }

        public Builder reload(boolean reload) {
            this.reload = reload;
            return this;
        }

        public ScanConfig build() {
            return new ScanConfig(path, includeDefaults, reload);
        }
    }
}
