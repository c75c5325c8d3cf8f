/*
 * Describes a span that starts at a zoned time and lasts amount units (minutes unless given), with
 * a label, and formats its start date, start time and range for display. The end time is computed
 * from the start on each request and is never stored.
 */
package unnamed;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;

public class ZonedTimeSpan {
    private ZonedDateTime time;
    private int amount;
    private TemporalUnit unit = ChronoUnit.MINUTES;
    private String label;

    private static final String DATE_PATTERN = "EEEE, MMMM dd, yyyy";
    private static final String TIME_PATTERN = "h:mm a";
    private static final String ZONE_PATTERN = "z";


    /**
     * Built from patterns alone, so day names, month names and AM/PM follow the JVM default
     * locale.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(DATE_PATTERN);
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern(TIME_PATTERN);
    private final DateTimeFormatter zoneFormatter = DateTimeFormatter.ofPattern(ZONE_PATTERN);

    public ZonedTimeSpan(ZonedDateTime time, int amount, String label) {
        this(time, amount, ChronoUnit.MINUTES, label);
    }
    
    public ZonedTimeSpan(ZonedDateTime time, int amount, TemporalUnit unit, String label) {
        this.time = time;
        this.amount = amount;
        this.unit = unit;
        this.label = label;
    }       
    
    public ZonedDateTime getTime() {
        return this.time;
    }
    
    public ZonedDateTime getEndTime() {
        // Adds amount units to the start: 9:30 AM plus 90 minutes gives 11:00 AM. A negative
        // amount gives an end before the start.
        return this.time.plus(this.amount, this.unit);
    }
    
    public TemporalUnit getUnit() {
        return this.unit;
    }
    
    public Duration getDuration() {
        // Duration.of accepts only units with an exact length, or DAYS. A span in MONTHS or YEARS
        // therefore throws here, although getEndTime works for it.
        return Duration.of(amount, unit);
    }
    
    public String formatDate() {
        return dateFormatter.format(time);
    }
    
    public String formatTimeWithZone() {
        return String.format("%s %s", time.format(timeFormatter), time.format(zoneFormatter));
    }
    
    public String getLabel() {
        return label;
    }
    
    public String formatRange() {
        // Prints the zone abbreviation once, taken from the start, for example "9:30 AM - 11:00
        // AM" followed by the zone.
        return String.format("%s - %s %s", time.format(timeFormatter), getEndTime().format(timeFormatter), time.format(zoneFormatter));
    }
    
    @Override
    public String toString() {
        return formatDate() + " [" + formatTimeWithZone() + "]";
    }
}
