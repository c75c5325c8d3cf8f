package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Class that collects the running progress information of a parser, from
 * which snapshots can be taken for observers to report on.
 * <p>
 * Besides the counters, 'additionalInfo' is an arbitrary collection of key,
 * value pairs to which each party can add what it wants to report.
 *
 */
public class ParserMetrics {

    /**
     * The total number of records read and passed along to the next
     * processing stage in the parser.
     */
    private int numRecordsRead;

    /**
     * The number of records skipped.
     */
    private int numRecordsSkipped;

    /**
     * The number of records that could not be read or parsed.
     */
    private int numRecordsErrors;

    /**
     * The number of bytes read so far by the parser as of now.
     */
    private long bytesRead;

    /**
     * The total number of bytes we care about in the source for this parser.
     * This is generally a file size.
     */
    private long bytesTotal;

    /**
     * Useful data an observer can add to the data to be reported opaquely to
     * the observer's client.
     */
    private final Map<String, Object> additionalInfo = new HashMap<>();

    public void recordRead() {
        ++numRecordsRead;
    }

    public void recordError() {
        ++numRecordsErrors;
    }

    public void recordSkipped() {
        ++numRecordsSkipped;
    }

    /**
     * Accumulates; setBytesRead below replaces instead, for sources that report a running
     * position.
     */
    public void addBytesRead( long numBytes ) {
        bytesRead += numBytes;
    }

    public void setBytesRead( long numBytes ) {
        bytesRead = numBytes;
    }

    public void setBytesTotal( long numBytes ) {
        bytesTotal = numBytes;
    }

    /**
     * Fraction from 0.0 to 1.0, not a percentage: 512 of 2048 bytes gives 0.25. A zero total gives
     * 0.0 rather than dividing by zero.
     */
    private double getPercentComplete() {
        return (bytesTotal>0 ? (double)bytesRead/(double)bytesTotal : 0.0);
    }

    public Map<String, Object> getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * The snapshot copies additionalInfo, so later updates do not reach observers holding it.
     */
    public ParserObservationSnapshot snapshot() {
        return new ParserObservationSnapshot(
            numRecordsRead, numRecordsSkipped, numRecordsErrors,
            bytesRead, bytesTotal, getPercentComplete(),
            additionalInfo);
    }

    /**
     * Hash and equality cover every counter and the mutable additionalInfo, so both change as
     * parsing proceeds. Do not keep instances as keys in hashed collections.
     */
    public int hashCode() {
        int hash = 7;
        hash = 83*hash + this.numRecordsRead;
        hash = 83*hash + this.numRecordsSkipped;
        hash = 83*hash + this.numRecordsErrors;
        // Folds the high 32 bits of the long into the low ones before the int cast.
        hash = 83*hash + (int) (this.bytesRead ^ (this.bytesRead >>> 32));
        hash = 83*hash + (int) (this.bytesTotal ^ (this.bytesTotal >>> 32));
        hash = 83*hash + Objects.hashCode(this.additionalInfo);
        return hash;
    }

    public boolean equals( Object obj ) {
        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        if ( getClass() != obj.getClass() ) {
            return false;
        }
        final ParserMetrics other = (ParserMetrics) obj;
        if ( this.numRecordsRead != other.numRecordsRead ) {
            return false;
        }
        if ( this.numRecordsSkipped != other.numRecordsSkipped ) {
            return false;
        }
        if ( this.numRecordsErrors != other.numRecordsErrors ) {
            return false;
        }
        if ( this.bytesRead != other.bytesRead ) {
            return false;
        }
        if ( this.bytesTotal != other.bytesTotal ) {
            return false;
        }
        if ( !Objects.equals(this.additionalInfo, other.additionalInfo) ) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return snapshot().toString();
    }

}
