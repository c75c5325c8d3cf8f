/*
 * Carries the settings for one session calculation: the tracker configuration, the time window,
 * the metric server endpoint and an optional parent job. The configuration constructor also builds
 * two domain matchers from the configured hit domains. The Builder supplies defaults for host,
 * port and index, normalises the index and replaces a missing configuration with a new default
 * one.
 */
package unnamed;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;

import wc.reporter.metric.processors.SessionTrackerConfiguration;

public class SessionContext {
    private final SessionTrackerConfiguration config;
    private StringPairPredicate exactDomainMatcher;
    private StringPairPredicate patternDomainMatcher;
    private ZonedDateTime start;
    private ZonedDateTime stop;
    private MetricServerConfiguration endpoint;
    private Optional<AbstractJob> parent = Optional.empty();

    public SessionContext(SessionTrackerConfiguration config) {
        this.config = config;
        buildMatchers();
    }

    /**
     * For example, '*.example.com' becomes '^.*[.]example[.]com$', so the whole host must match.
     */
    private String toRegex(final String hit) {
        return "^" + hit.replaceAll("\\.", "[.]").replaceAll("\\*", ".\\*") + "$";
    }

    /**
     * Sorts each hit domain into one of two groups. Entries that already look like regular
     * expressions go to the pattern list unchanged. Wildcard entries are converted with toRegex,
     * and everything else is matched exactly. A null domain list leaves both matchers built over
     * empty sets.
     */
    private void buildMatchers() {
        HashSet<String> exact = new HashSet<>(), pattern = new HashSet<>();
        if (config.getHitDomains() != null) {
            config.getHitDomains().stream().forEach((hit) -> {
                // An entry containing "^", "$" or "[.]" is taken as a ready regex and is not
                // passed through toRegex.
                if (hit.contains("^") || hit.contains("$") || hit.contains("[.]")) {
                    pattern.add(hit);
                } else if (hit.contains("*")) {
                    pattern.add(toRegex(hit));
                } else {
                    exact.add(hit);
                }
            });
        }
        // The raw Collection casts hand the string sets to withDomains. The method reference turns
        // each returned object's apply into a StringPairPredicate.
        exactDomainMatcher = DomainHitList.getInstance().withDomains((Collection) exact)::apply;
        patternDomainMatcher = WildDomainHitList.getInstance().withDomains((Collection) pattern)::apply;
    }

    public SessionTrackerConfiguration getConfig() {
        return config;
    }

    public StringPairPredicate getExactDomainMatcher() {
        return exactDomainMatcher;
    }

    public StringPairPredicate getPatternDomainMatcher() {
        return patternDomainMatcher;
    }

    public ZonedDateTime getStart() {
        return start;
    }

    public ZonedDateTime getStop() {
        return stop;
    }

    public Optional<AbstractJob> getParent() {
        return parent;
    }

    public MetricServerConfiguration getEndpoint() {
        return endpoint;
    }

    /**
     * Sets only the configuration, window and endpoint. It does not call buildMatchers, and parent
     * keeps its empty default.
     */
    public SessionContext(SessionTrackerConfiguration config,
            ZonedDateTime start,
            ZonedDateTime stop,
            MetricServerConfiguration endpoint) {
        this.config = config;
        this.start = start;
        this.stop = stop;
        this.endpoint = endpoint;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private SessionTrackerConfiguration config;
        private ZonedDateTime start;
        private ZonedDateTime stop;
        /**
         * These defaults apply when setEndpoint is never called.
         */
        private int port = 9200;
        private String host = "127.0.0.1";
        private String index = "wc-*/";
        private AbstractJob parent;

        private Builder() {
            super();
        }

        public Builder setConfig(SessionTrackerConfiguration config) {
            this.config = config;
            return this;
        }

        public Builder setStart(ZonedDateTime start) {
            this.start = start;
            return this;
        }

        public Builder setStop(ZonedDateTime stop) {
            this.stop = stop;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setIndex(String index) {
            this.index = index;
            return this;
        }

        public Builder setParent(AbstractJob parent) {
            this.parent = parent;
            return this;
        }

        /**
         * Overwrites any index, host or port set earlier. A later setIndex, setHost or setPort
         * call still overrides it.
         */
        public Builder setEndpoint(MetricServerConfiguration endpoint) {
            this.index = endpoint.getIndex();
            this.host = endpoint.getServer();
            this.port = endpoint.getPort();
            return this;
        }

        public SessionContext build() {
            // Uses the one-argument constructor so that the matchers are built from whichever
            // configuration is chosen.
            SessionContext context = new SessionContext(config != null ? config : new SessionTrackerConfiguration());
            context.start = start;
            context.stop = stop;
            MetricServerConfiguration m = new MetricServerConfiguration();
            m.setIndex(index);
            if (index.endsWith("/")) {
                m.setIndex(index.substring(0, index.length() - 1));
            } else {
                m.setIndex(index);
            }
            m.setPort(port);
            m.setServer(host);
            context.endpoint = m;
            context.parent = Optional.ofNullable(parent);
            return context;
        }
    }

}
