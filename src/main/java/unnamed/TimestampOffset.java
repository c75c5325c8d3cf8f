/*
 * Pairs an Instant with a long offset; the no-argument constructor uses the current time and an
 * offset of 0.
 */
package unnamed;

import java.time.Instant;

/**
 * Holds a timestamp and an offset value.
 * 
 */
public class TimestampOffset {
    
    private Instant instant;
    
    private long offset;
    
    public TimestampOffset() {
        this(Instant.now(), 0L);
    }
    
    public TimestampOffset(Instant instant, long offset) {
        this.instant = instant;
        this.offset = offset;
    }
    
    public Instant getInstant() {
        return instant;
    }
    
    public long getEpochMillis() {
        // Truncates anything below a millisecond: an instant 1.5 ms past a whole second gives that
        // second's millis plus 1. A round trip through setEpochMillis drops the finer precision.
        return instant.toEpochMilli();
    }

    public void setInstant(Instant instant) {
        this.instant = instant;
    }
    
    public void setEpochMillis(long value) {
        instant = Instant.ofEpochMilli(value);
    }
    
    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
    
}
