/*
 * Finds the first and last record date-times in one file by running a full parse over it. The
 * constructor wraps the path in a file supplier and a RecordDataInputSource, and keeps that
 * source's control handle for callers. Observers can be attached through addHandler.
 * getStartStopDate builds parsers that feed a start/stop consumer, installs them as the input
 * source's record consumer and parses. It then turns the captured times into Dates, or returns an
 * empty result when either time is missing or the parse fails.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import unnamed.RecordDataInputSource.ParseControl;
import wc.reporter.parsers.configuration.RecordConfigurations;

/**
 * File-based implementation of {@link DateRangeSource}.
 */
public class AsynchronousDateTimeComputation implements DateRangeSource {
    private static final String logSource = "AsynchronousDateTimeComputation";

    private final RecordConfigurations configuration;
    private final Path path;
    private final ZoneId zone;

    /**
     * Created once per instance, so each getStartStopDate call replaces its record consumer before
     * calling parse on this same source.
     */
    private final RecordDataInputSource computation;
    private final ParseControl result;

    private final Collection<String> sourceNames;

    public AsynchronousDateTimeComputation(RecordConfigurations configuration, Path path, Collection<String> sourceNames, ZoneId zone) {
        this.configuration = configuration;
        this.path = path;
        this.zone = zone;
        this.sourceNames = sourceNames;

        // Set up the input source for the file
        FileRecordDataSupplier source = new FileRecordDataSupplier(path);
        this.computation = new RecordDataInputSource(source);
        // The control handle is taken once at construction, and getResult hands back this same
        // object rather than asking the input source again.
        this.result = this.computation.getControl();
    }

    public void addHandler(ParserObserver handler) {
        this.computation.addObserver(handler);
    }

    /**
     * Gets a handle to the result.
     *
     * @return result
     */
    public ParseControl getResult() {
        return result;
    }

    /**
     * Provides start and stop date.
     */
    @Override
    public DateValidationResult getStartStopDate() {
        // read start/stop date-time
        StartStopDateTimeRecordConsumer startStopConsumer = new StartStopDateTimeRecordConsumer(RecordGeneratorFactory.resolveRecordClass(configuration));

        // create the parser...
        Collection<TextParser> parsers = RecordConfigurationsFactory.createParsers(
                configuration,
                zone,
                Arrays.asList(startStopConsumer),
                sourceNames,
                Collections.emptySet(),
                RecordConfigurationsFactory.enabled
        );

        RecordListener listener;

        // One parser is used directly as the listener. With several, the lambda forwards each
        // record to every parser in the collection's iteration order. An empty collection also
        // takes the lambda branch, so no record reaches any parser.
        if (parsers.size() == 1) {
            listener = parsers.iterator().next();
        } else {
            listener = (context, record) -> {
                parsers.stream().forEach((parser) -> {
                    parser.onRecord(context, record);
                });
            };
        }

        computation.setRecordConsumer(listener);
        try {
            computation.parse();

            // No matching records leaves one or both times unset, and a partial range is reported
            // as empty rather than half-filled.
            if (startStopConsumer.getStart() == null || startStopConsumer.getStop() == null) {
                return DateValidationResult.empty();
            }

            DateValidationResult result = new DateValidationResult();
            // Conversion truncates to whole seconds
            result.setStart(new Date(startStopConsumer.getStart().toEpochSecond() * 1000));
            result.setStop(new Date(startStopConsumer.getStop().toEpochSecond() * 1000));
            return result;
        } catch (IOException | ParseException2 e) {
            // Read and parse failures are only logged, not rethrown, so the caller sees the same
            // empty result as for a file without dates.
            if (AppLogger.getLogger().isErrorEnabled()) {
                AppLogger.getLogger().error(logSource, "getStartStopDate", String.format("ERROR: While getting start and stop time for %s. %s", path, e));
            }
        }

        return DateValidationResult.empty();
    }

}
