package unnamed;

import java.util.Objects;

/**
 * Plain holder for a metric server endpoint. Equality and hash cover port, server and index, so
 * changing a field after the object is used as a hash key changes its hash.
 */
public class MetricServerConfiguration {
    private static final String TAG = "MetricServerConfiguration";

    private int port;
    private String server;
    private String index;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public int hashCode() {
        // A null server or index contributes 0 through Objects.hashCode, matching the
        // null-tolerant Objects.equals in equals.
        int hash = 7;
        hash = 41 * hash + this.port;
        hash = 41 * hash + Objects.hashCode(this.server);
        hash = 41 * hash + Objects.hashCode(this.index);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a base
        // instance, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MetricServerConfiguration other = (MetricServerConfiguration) obj;
        if (this.port != other.port) {
            return false;
        }
        if (!Objects.equals(this.server, other.server)) {
            return false;
        }
        if (!Objects.equals(this.index, other.index)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "MetricServerConfiguration{" +
                "port=" + port +
                ", server=" + server +
                ", index=" + index +
                '}';
    }
}
