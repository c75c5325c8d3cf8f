package wc.utils.timeframes;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A named time frame relative to now, such as "Yesterday" or "Last Month": its start is now
 * with some fields set and some amounts added, its stop is the start plus some amounts. The
 * compare span is the span of the same length just before it.
 */
public class Timeframe {

    /**
     * Start and stop in the local time of a zone. The stop is exclusive, the end is the last
     * second before the stop.
     */
    public static class Bounds {
        private final LocalDateTime start;
        private final LocalDateTime stop;
        private final LocalDateTime compareStart;

        Bounds(LocalDateTime start, LocalDateTime stop, LocalDateTime compareStart) {
            this.start = start;
            this.stop = stop;
            this.compareStart = compareStart;
        }

        public LocalDateTime getStart() {
            return start;
        }

        public LocalDateTime getStop() {
            return stop;
        }

        public LocalDateTime getEnd() {
            return stop.minusSeconds(1);
        }

        public LocalDateTime getCompareStart() {
            return compareStart;
        }

        public LocalDateTime getCompareEnd() {
            return start.minusSeconds(1);
        }
    }

    private final String name;
    private final List<UnaryOperator<LocalDateTime>> startSteps;
    private final List<UnaryOperator<LocalDateTime>> stopSteps;
    private final List<UnaryOperator<LocalDateTime>> backSteps;

    private Timeframe(TimeframeBuilder builder) {
        this.name = builder.name;
        this.startSteps = new ArrayList<>(builder.startSteps);
        this.stopSteps = new ArrayList<>(builder.stopSteps);
        this.backSteps = new ArrayList<>(builder.backSteps);
    }

    public String getName() {
        return name;
    }

    public Bounds getBounds(ZoneId zone) {
        LocalDateTime start = apply(startSteps, LocalDateTime.now(zone));
        return new Bounds(start, apply(stopSteps, start), apply(backSteps, start));
    }

    private static LocalDateTime apply(List<UnaryOperator<LocalDateTime>> steps, LocalDateTime time) {
        for (UnaryOperator<LocalDateTime> step : steps) {
            time = step.apply(time);
        }
        return time;
    }

    /**
     * Milliseconds since the epoch of a local time in the system zone.
     */
    public static long toMillis(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static class TimeframeBuilder {
        private String name;
        private final List<UnaryOperator<LocalDateTime>> startSteps = new ArrayList<>();
        private final List<UnaryOperator<LocalDateTime>> stopSteps = new ArrayList<>();
        private final List<UnaryOperator<LocalDateTime>> backSteps = new ArrayList<>();

        public TimeframeBuilder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Sets a calendar field of the start: HOUR_OF_DAY (the smaller fields become 0),
         * DAY_OF_WEEK (1 is Sunday, going back within the week) or DAY_OF_MONTH.
         */
        public TimeframeBuilder startAddWith(String field, int value) {
            switch (field) {
                case "HOUR_OF_DAY":
                    startSteps.add(t -> t.truncatedTo(ChronoUnit.HOURS).withHour(value));
                    break;
                case "DAY_OF_WEEK":
                    startSteps.add(t -> t.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY.plus(value - 1L))));
                    break;
                case "DAY_OF_MONTH":
                    startSteps.add(t -> t.withDayOfMonth(value));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown timeframe field " + field);
            }
            return this;
        }

        /**
         * Adds an amount of a unit (DAYS, MONTHS ...) to the start.
         */
        public TimeframeBuilder startAddPlus(String unit, int amount) {
            ChronoUnit chronoUnit = ChronoUnit.valueOf(unit);
            startSteps.add(t -> t.plus(amount, chronoUnit));
            return this;
        }

        /**
         * Adds an amount of a unit to the start to give the stop; the compare span starts the
         * same amount before the start.
         */
        public TimeframeBuilder stopAddPlus(String unit, int amount) {
            ChronoUnit chronoUnit = ChronoUnit.valueOf(unit);
            stopSteps.add(t -> t.plus(amount, chronoUnit));
            backSteps.add(t -> t.minus(amount, chronoUnit));
            return this;
        }

        public Timeframe build() {
            return new Timeframe(this);
        }
    }
}
