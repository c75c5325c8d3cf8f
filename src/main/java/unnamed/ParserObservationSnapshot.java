package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A data snapshot that a parser can report on regularly so some other thread
 * can see the progress of the parser and report on it.  The minimal set of data
 * is included by default, but an instance can also provide additional data
 * using the <pre>additionalInfo</pre> data map.
 *
 */
public class ParserObservationSnapshot {
    /**
     * The total number of records parsed so far by the parser as of now.
     */
    private final int numRecordsRead;

    /**
     * The number of records skipped so far by the parser as of now.
     */
    private final int numRecordsSkipped;

    /**
     * The number of records with errors so far as of now.
     */
    private final int numRecordsErrors;

    /**
     * The number of bytes read so far by the parser as of now.
     */
    private final long bytesRead;

    /**
     * The total number of bytes we care about in the source for this parser.
     * This is generally a file size.
     */
    private final long bytesTotal;

    /**
     * The fraction (0.0 to 1.0) of the source read so far.
     */
    private final double percentComplete;

    /**
     * Useful data an observer can add to the data to be reported opaquely to
     * the observer's client.
     */
    private final Map<String, Object> additionalInfo;

    public ParserObservationSnapshot(
            int numRecordsRead, int numRecordsSkipped, int numRecordsErrors,
            long bytesRead, long bytesTotal, double percentComplete,
            Map<String, Object> additionalInfo ) {
        this.numRecordsRead = numRecordsRead;
        this.numRecordsSkipped = numRecordsSkipped;
        this.numRecordsErrors = numRecordsErrors;
        this.bytesRead = bytesRead;
        this.bytesTotal = bytesTotal;
        this.percentComplete = percentComplete;
        // Copies the map and wraps it read-only, so the parser's later changes are not seen and
        // observers cannot alter it. The copy is shallow: values are the same objects.
        this.additionalInfo = Collections.unmodifiableMap(new HashMap<>(additionalInfo));
    }

    public int getNumRecordsRead() {
        return numRecordsRead;
    }

    public int getNumRecordsSkipped() {
        return numRecordsSkipped;
    }

    public int getNumRecordsErrors() {
        return numRecordsErrors;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    /**
     * A fraction from 0.0 to 1.0 despite the name.
     */
    public double getPercentComplete() {
        return percentComplete;
    }

    /**
     * Sum of the three counters: 10 read, 2 skipped and 1 error give 13.
     */
    public int getTotalRecords() {
        return numRecordsRead + numRecordsSkipped + numRecordsErrors;
    }

    public Map<String, Object> getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public String toString() {
        return "ParserObservationDataSnapshot{" +
                "totalRecords=" + getTotalRecords() +
                ", numRecordsRead=" + numRecordsRead +
                ", numRecordsSkipped=" + numRecordsSkipped +
                ", numRecordsErrors=" + numRecordsErrors +
                ", bytesRead=" + bytesRead +
                ", bytesTotal=" + bytesTotal +
                ", percentComplete=" + percentComplete +
                ", additionalInfo=" + additionalInfo +
                '}';
    }
}
