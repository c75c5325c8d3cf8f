/*
 * Finds the first and the last datetime in one file by running the same parsers twice: forward
 * through a FileRecordDataSupplier, then backward through a ReverseBufferedFileRecordDataSupplier.
 * Both cursors feed one SingleValidDateTimeRecordConsumer. Its datetime after the forward pass
 * becomes the start, and its datetime during the backward pass becomes the stop. The
 * DelegatingCursorState returned by getCachedStart forwards to the forward cursor's control at
 * first. It is switched to the backward cursor's control between the passes, so whoever holds that
 * one handle steers the pass in progress.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import wc.reporter.parsers.configuration.RecordConfigurations;

public class AsynchronousDateTimeComputation2 implements DateRangeSource {

    private final static String LOG_TAG =
            "AsynchronousDateTimeComputation";

    /**
     * Forwards getState and setState to a ParseControl that can be swapped. The field is volatile
     * so that a swap made in getStartStopDate is seen by other threads reading state through the
     * same handle.
     */
    private static class DelegatingCursorState extends RecordDataInputSource.ParseControl {

        private volatile RecordDataInputSource.ParseControl delegate;

        public DelegatingCursorState(RecordDataInputSource.ParseControl delegate) {
            this.delegate = delegate;
        }

        private void setDelegate(RecordDataInputSource.ParseControl delegate) {
            this.delegate = delegate;
        }

        @Override
        public ParseState getState() {
            return delegate.getState();
        }

        @Override
        public boolean setState(ParseState state) {
            return delegate.setState(state);
        }
    }

    private final RecordConfigurations recordConfigurations;
    private final Path path;
    private final ZoneId zone;
    private final Collection<String> sourceFiles;
    private final RecordDataInputSource startCursor;
    private final ReverseBufferedFileRecordDataSupplier stopSource;
    private final RecordDataInputSource stopCursor;
    private final DelegatingCursorState cachedStart;

    public AsynchronousDateTimeComputation2(RecordConfigurations configuration, Path path,
            Collection<String> sourceFiles, ZoneId zone) {
        this.recordConfigurations = configuration;
        this.path = path;
        this.zone = zone;
        this.sourceFiles = sourceFiles;

        final FileRecordDataSupplier supplier = new FileRecordDataSupplier(path);
        this.startCursor = new RecordDataInputSource(supplier);

        this.cachedStart = new DelegatingCursorState(startCursor.getControl());
        this.stopSource = new ReverseBufferedFileRecordDataSupplier(path);
        this.stopCursor = new RecordDataInputSource(stopSource);

    }

    /**
     * Registers the listener on both cursors, so it sees records from the forward pass and from
     * the backward pass.
     */
    public void setRecordListener(ParserObserver listener) {
        startCursor.addObserver(listener);
        stopCursor.addObserver(listener);
    }

    public RecordDataInputSource.ParseControl getCachedStart() {
        return cachedStart;
    }

    @Override
    public DateValidationResult getStartStopDate() {
        final SingleValidDateTimeRecordConsumer dateFinder =
                new SingleValidDateTimeRecordConsumer(RecordGeneratorFactory.resolveRecordClass(recordConfigurations));

        // Lets the finder act on the forward cursor's parse state while the forward pass runs.
        dateFinder.setListener(startCursor.getControl());

        // Parsers that feed the parsed records to the date finder.
        final Collection<TextParser> recordListeners
                = RecordConfigurationsFactory.createParsers(recordConfigurations,
                        this.zone,
                        Arrays.asList(dateFinder),
                        sourceFiles, Collections.emptySet(),
                        RecordConfigurationsFactory.enabled);
        // A single parser is used as the consumer directly. Several parsers are fanned out, each
        // receiving every record in iteration order. Both cursors share these parser instances,
        // and so they share the one finder.
        if (recordListeners.size() == 1) {
            this.startCursor.setRecordConsumer(recordListeners.iterator().next());
            this.stopCursor.setRecordConsumer(recordListeners.iterator().next());
        } else {
            this.startCursor.setRecordConsumer((ctx, value) -> recordListeners.stream().forEach(l -> l.onRecord(ctx, value)));
            this.stopCursor.setRecordConsumer((ctx, value) -> recordListeners.stream().forEach(l -> l.onRecord(ctx, value)));
        }

        try {
            // Forward pass. If no datetime is found, the result is empty and the backward pass
            // never runs.
            this.startCursor.parse();
            if (dateFinder.getDatetime() == null) {
                return DateValidationResult.empty();
            }
            final DateValidationResult dvr = new DateValidationResult();
            // Epoch seconds times 1000 gives milliseconds, and any sub-second part is dropped; for
            // example, 5 s becomes 5000 ms.
            dvr.setStart(new Date(dateFinder.getDatetime().toEpochSecond() * 1000));

            // The handle is repointed before the backward pass starts, and the finder is detached
            // from the forward control. From here on, only the position listener below stops
            // parsing.
            cachedStart.setDelegate(this.stopCursor.getControl());
            dateFinder.setListener(null);
            // On each position report from the reverse supplier, once the finder holds a datetime,
            // it sets STOP through the handle (now the backward control) and records the stop
            // date.
            stopSource.addPositionListener(stopAt -> {
                if (dateFinder.getDatetime() != null) {
                    cachedStart.setState(RecordDataInputSource.ParseControl.ParseState.STOP);
                    dvr.setStop(new Date(dateFinder.getDatetime().toEpochSecond() * 1000));
                }
            });
            this.stopCursor.parse();
            // If the backward pass leaves no datetime, the stop falls back to the start, so a
            // non-empty result always has both ends.
            if (dateFinder.getDatetime() == null) {
                dvr.setStop(dvr.getStart());
            }
            return dvr;
        } catch (IOException | ParseException2 e) {
            // A failure in either pass is logged with the file path, and the method returns an
            // empty result even if a start was already found.
            if (AppLogger.get().isErrorEnabled()) {
                AppLogger.get().error(LOG_TAG, "getStartStopDate", String.format("ERROR: While getting start and stop time for %s. %s", this.path, e));
            }

            return DateValidationResult.empty();

        }
    }

}
