/*
 * Holds logger settings and normalizes them by logger type before they are compared or applied.
 * reset() clears the fields that do not belong to the current type and derives mode from the
 * enable flags, so it should run before two configurations are compared. equals and hashCode cover
 * the two flags, type, log file, filter, digest and profile but not port or mode, so two
 * configurations that differ only in those compare equal.
 */
package unnamed;

import java.nio.file.Paths;
import java.util.Objects;

public class LoggerConfig {

    private boolean enabled = false;
    /**
     * An empty type is also what reset() falls back to for any type it does not recognize.
     */
    private String type = "";
    private String logFile;
    private boolean remoteEnabled = false;
    private String filter;
    private String filterDigest;
    private String profile;
    private int port;
    private int mode;

    public LoggerConfig() {
        this.logFile = "";
        this.filter = "";
        this.filterDigest = "";
        this.profile = "";
        this.port = -1;
        this.mode = 0;
    }

    public void reset() {
        switch (type) {
            case "local":
                remoteEnabled = false;
                filter = "";
                filterDigest = "";
                profile = "";
                port = -1;
                // Local mode is 1 when enabled and 0 otherwise; everything remote-related is
                // cleared.
                mode = enabled ? 1 : 0;
                break;

            case "remote":
                logFile = "";
                // Remote keeps filter, digest and profile, and any port of zero or below becomes
                // -1. Example: port 0, enabled false, remoteEnabled true gives port -1 and mode 2.
                port = (port <= 0) ? -1 : port;
                mode = (enabled || remoteEnabled) ? 2 : 0;
                break;

            case "remotereceive":
                remoteEnabled = false;
                filter = "";
                filterDigest = "";
                profile = "";
                // The port survives only when it is positive and enabled is set. Example: port
                // 9000 with enabled false becomes -1, with mode 0.
                port = (port > 0) ? ((enabled) ? port : -1) : -1;
                mode = enabled ? 1 : 0;
                break;

            // Any other type wipes the whole configuration back to disabled, with an empty type.
            default:
                enabled = false;
                type = "";
                remoteEnabled = false;
                logFile = "";
                filter = "";
                filterDigest = "";
                profile = "";
                port = -1;
                mode = 0;
                break;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRemoteEnabled() {
        return remoteEnabled;
    }

    public String getFilter() {
        return filter;
    }

    public String getFilterDigest() {
        return filterDigest;
    }

    public String getProfile() {
        return profile;
    }

    public String getType() {
        return type;
    }

    public String getLogFile() {
        return logFile;
    }

    public int getPort() {
        return port;
    }

    public int getMode() {
        return mode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRemoteEnabled(boolean remoteEnabled) {
        this.remoteEnabled = remoteEnabled;
    }

    public void setFilter(String filter) {
        this.filter = filter;

        // An empty filter leaves the previous digest in place; otherwise the digest is recomputed
        // from the new filter.
        if (!filter.isEmpty()) {
            this.filterDigest = ServerDiscovery.getLocalFromRemote(this.filter);
        }
    }

    public void setLogFile(String logFile) {
        // Stores the path in the platform's Path string form; a string the file system cannot
        // parse as a path throws InvalidPathException.
        this.logFile = Paths.get(logFile).toString();
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 19 * hash + (this.enabled ? 1 : 0);
        hash = 19 * hash + Objects.hashCode(this.type);
        hash = 19 * hash + (this.remoteEnabled ? 1 : 0);
        hash = 19 * hash + Objects.hashCode(this.logFile);
        hash = 19 * hash + Objects.hashCode(this.filter);
        hash = 19 * hash + Objects.hashCode(this.filterDigest);
        hash = 19 * hash + Objects.hashCode(this.profile);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LoggerConfig other = (LoggerConfig) obj;
        if (this.enabled != other.enabled) {
            return false;
        }
        if (!Objects.equals(this.type, other.type)) {
            return false;
        }
        if (this.remoteEnabled != other.remoteEnabled) {
            return false;
        }
        if (!Objects.equals(this.logFile, other.logFile)) {
            return false;
        }
        if (!Objects.equals(this.filter, other.filter)) {
            return false;
        }
        if (!Objects.equals(this.filterDigest, other.filterDigest)) {
            return false;
        }
        if (!Objects.equals(this.profile, other.profile)) {
            return false;
        }
        return true;
    }
}
