package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * progress data reported by a logfile parser
 */
public class LogfileParserObservationData {
    private int numRecordsRead;
    
    /**
     * This is the expected total, set by the parser. It is not the sum returned by
     * getTotalRecordCount and takes no part in equals or hashCode.
     */
    private double totalNumberRecords;
    
    private int numRecordsWithErrors;
    
    private int numRecordsSkipped;
        
    /**
     * additional info returned with a parser event
     */
    private final Map<String, Object> additionalInfo = new HashMap<>();
    
    public int getNumRecordsRead() {
        return numRecordsRead;
    }

    /**
     * Sets the current read progress
     * @param numRecordsRead number of records read by the parser
     */
    public void setNumRecordsRead(int numRecordsRead) {
        this.numRecordsRead = numRecordsRead;
    }

    /**
     * calculates total record count that was read by parser
     * @return number of records read/skipped/with-errors
     */
    public int getTotalRecordCount() {
        // Example: 90 read, 5 skipped and 5 with errors give 100. The int sum is not guarded
        // against overflow.
        return numRecordsRead+numRecordsSkipped+numRecordsWithErrors;
    }

    public int getNumRecordsSkipped() {
        return numRecordsSkipped;
    }

    public void setNumRecordsSkipped(int numRecordsSkipped) {
        this.numRecordsSkipped = numRecordsSkipped;
    }

    public double getTotalNumberRecords() {
        return totalNumberRecords;
    }

    /**
     * sets the total number of records the parser may attempt to read
     * @param totalNumberRecords the total number of records to be read
     */
    public void setTotalNumberRecords(double totalNumberRecords) {
        this.totalNumberRecords = totalNumberRecords;
    }

    /**
     * map where logfile parsing classes can store additional info to
     * send with the event 
     * @return the additional info
     */
    public Map<String, Object> getAdditionalInfo() {
        // Returns the live map. Changes to it alter equality and the hash.
        return additionalInfo;
    }
    
    /**
     * number of invalid records found by parser
     * @return the number of invalid records found
     */
    public int getNumRecordsWithErrors() {
        return numRecordsWithErrors;
    }

    /**
     * sets number of invalid records encountered while running
     *
     * @param numRecordsWithErrors the number of invalid records
     */
    public void setNumRecordsWithErrors(int numRecordsWithErrors) {
        this.numRecordsWithErrors = numRecordsWithErrors;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + this.numRecordsRead;
        hash = 79 * hash + this.numRecordsWithErrors;
        hash = 79 * hash + this.numRecordsSkipped;
        hash = 79 * hash + Objects.hashCode(this.additionalInfo.getOrDefault("bytesTotal", 0l));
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
        final LogfileParserObservationData other = (LogfileParserObservationData) obj;
        if (this.numRecordsRead != other.numRecordsRead) {
            return false;
        }
        if (this.numRecordsWithErrors != other.numRecordsWithErrors) {
            return false;
        }
        if (this.numRecordsSkipped != other.numRecordsSkipped) {
            return false;
        }
        // From additionalInfo only "bytesTotal" is compared, and an absent key counts as 0L. A
        // Long 0 therefore equals a missing entry, but an Integer 0 does not.
        return Objects.equals(this.additionalInfo.getOrDefault("bytesTotal", 0l), other.additionalInfo.getOrDefault("bytesTotal", 0l));
    }

    @Override
    public String toString() {
        // The value printed as totalNumberRecords is getTotalRecordCount(), not the
        // totalNumberRecords field.
        return "LogfileParserObservationData{" + "numRecordsRead=" + numRecordsRead + ", totalNumberRecords=" + getTotalRecordCount() + ", numRecordsWithErrors=" + numRecordsWithErrors + ", numRecordsSkipped=" + numRecordsSkipped + ", additionalInfo=" + additionalInfo + '}';
    }   
}
