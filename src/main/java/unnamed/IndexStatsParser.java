package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Parser for information about indexes, given as one whitespace-separated line per index.
 */
public class IndexStatsParser {
    private static final String LOG_TAG = "IndexStatsParser";
    /**
     * Index names that differ only in case compare equal, so the set keeps only the first of them.
     */
    private static Comparator<IndexInfo> indexNameComparator() {
        return (IndexInfo i1, IndexInfo i2) ->
                String.CASE_INSENSITIVE_ORDER.compare(i1.indexName, i2.indexName);
    }

    /**
     * Container for information about an index.
     */
    public static final class IndexInfo {
        private final String health;
        private final String status;
        private final String indexName;
        private final String uuid;
        private final long docsCount;
        private final long docsDeleted;
        private final String storeSize;
        private final String priStoreSize;

        public IndexInfo(String health, String status, String indexName, String uuid,
                         long docsCount, long docsDeleted, String storeSize, String priStoreSize) {
            this.health = health;
            this.status = status;
            this.indexName = indexName;
            this.uuid = uuid;
            this.docsCount = docsCount;
            this.docsDeleted = docsDeleted;
            this.storeSize = storeSize;
            this.priStoreSize = priStoreSize;
        }

        public String getHealth() {
            return health;
        }

        public String getStatus() {
            return status;
        }

        public String getIndexName() {
            return indexName;
        }

        public String getUuid() {
            return uuid;
        }

        public long getDocsCount() {
            return docsCount;
        }

        public long getDocsDeleted() {
            return docsDeleted;
        }

        public String getStoreSize() {
            return storeSize;
        }

        public String getPriStoreSize() {
            return priStoreSize;
        }

        @Override
        public String toString() {
            return "IndexInfo{health=" + health
                    + ", status=" + status
                    + ", indexName=" + indexName
                    + ", uuid=" + uuid
                    + ", docsCount=" + docsCount
                    + ", docsDeleted=" + docsDeleted
                    + ", storeSize=" + storeSize
                    + ", priStoreSize=" + priStoreSize + "}";
        }
    }

    /**
     * Parses a line of index information and converts it to an {@link IndexInfo}
     * object, if possible.
     *
     * @param line
     * The line of index information.
     *
     * @return
     * An optional that might contain an {@link IndexInfo}, depending on whether the line could be parsed.
     */
    private Optional<IndexInfo> parseLine(String line) {
        // A blank line splits into one part and is logged and skipped. Leading whitespace yields
        // an empty first part, which shifts every column by one.
        final String[] parts = line.split("\\s+");
        if (parts.length < 10) {
            if (AuditLog.getLogger().isErrorEnabled()) {
                AuditLog.getLogger().error(LOG_TAG, "convertStringToIndexInfo",
                        String.format("ERROR: Invalid index info line %s. Parts length: %d.", line, parts.length));
            }
            return Optional.empty();
        }
        // Columns 4 and 5 are skipped. Name is column 2, the counts are 6 and 7, and the sizes are
        // 8 and 9. A count that is not a valid int throws NumberFormatException, which parse does
        // not catch.
        return Optional.of(new IndexInfo(
                parts[0],  parts[1],  parts[2],  parts[3],
                Integer.parseInt(parts[6]),  Integer.parseInt(parts[7]),  parts[8],  parts[9]));
    }

    /**
     * Filled across calls to parse. Entries are never removed.
     */
    private final Set<IndexInfo> indexInfos = new TreeSet<>(indexNameComparator());

    /**
     * Parses the response string line by line and adds the parsed entries to the set.
     *
     * @param response
     * The response from the server.
     */
    public void parse(String response) {
        final String METHOD_NAME = "parseQueryResponse";

        try (
                java.io.BufferedReader reader = new BufferedReader(new StringReader(response))
        ) {
            String indexInfoLine = reader.readLine();
            while (indexInfoLine != null) {
                // Unparseable lines are dropped, and the rest of the response is still read.
                parseLine(indexInfoLine).ifPresent(indexInfos::add);
                indexInfoLine = reader.readLine();
            }
        } catch (IOException ex) {
            if (AuditLog.getLogger().isErrorEnabled()) {
                AuditLog.getLogger().error(LOG_TAG, METHOD_NAME,
                        String.format("ERROR: Unable to parse response %s. %s", response, ex));
            }
        }
    }

    /**
     * @return
     * All the index info in the set.
     */
    public Collection<IndexInfo> getIndexInfos() {
        // Returns the live set, sorted by index name ignoring case.
        return indexInfos;
    }
}
