/*
 * Finds which known log formats fit a given file by trying it against every wizard configuration
 * in turn. Each attempt builds a fresh parser and a LogfileJobTarget collector; the collector's
 * completion stops the parser early, and a 3-second watchdog stops it otherwise, so no single
 * configuration runs long. Record-based configurations go through a RecordDataInputSource feeding
 * record parsers, all others through a LogfileTextParser that also receives listeners registered
 * with addListener. performJob keeps each collector whose completed result holds at least one
 * record, logs and skips configurations that fail to parse, and advances the description, analyzed
 * count and percentage.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;

public class LogAnalyzerJob extends AbstractJob implements AnalyzerJob {

    private static final String LOG_TAG = LogAnalyzerJob.class.getSimpleName();
    private static final String DISPLAY_NAME = "Log Wizard Job";
    private static final int PRIORITY = 1;
    private final Path file;
    private final Collection<LogfileJobTarget> results = new ArrayList<>(10);
    /**
     * Set only by checkLogfileConfiguration, so these two track the latest text-parser attempt;
     * record-based attempts leave them unchanged.
     */
    private LogfileJobTarget currentResult;
    private LogfileParser.ParserControl controller;
    /**
     * A set, so registering the same listener twice attaches it once; these listeners go only to
     * text parsers, not to record-based attempts.
     */
    private final Collection<LogfileParserListener> listeners = new HashSet<>();
    /**
     * Counts configurations started, including ones that then throw, and serves as both
     * getProgress and the 1-based index in progress messages.
     */
    private final AtomicInteger analyzedCount = new AtomicInteger();
    /**
     * Captured once when the job is built; getTotal is its size, so names added to the engine
     * later are not tried.
     */
    private final Set<String> configNames = LogConfigurationEngine.getInstance().getWizardConfigNames();

    /**
     * This Log Job will take a log file and determine what kind of format is
     * saved.
     *
     * @param path the path of the log to be checked.
     * @throws IllegalArgumentException thrown when the file is not a valid
     * file.
     */
    public LogAnalyzerJob(final String path) throws IllegalArgumentException {
        super(LogAnalyzerJob.DISPLAY_NAME, 0);
        this.file = Paths.get(path);
        // Rejects a path that does not exist or cannot be read before any parsing starts.
        if (!Files.isReadable(file)) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                String methodName = "LogAnalyzerJob";
                AppLogger.getInstance().error(LOG_TAG, methodName, String.format("\"%s\" is not a valid file.", path));
            }
            throw new IllegalArgumentException(String.format("\"%s\" is not a valid file.", path));
        }
        if (AppLogger.getInstance().isInfoEnabled()) {
            final String methodName = "LogAnalyzerJob";
            AppLogger.getInstance().info(LOG_TAG, methodName, String.format("Checking log \"%s\" against configurations", path));
        }
    }

    /**
     * Parses the log file with the record configurations of the given
     * configuration and collects the parsed records.
     *
     * @param config the record log file configurations to be parsed.
     * @return log record collector for all parsed records.
     * @throws ParseException2 when the file could not be parsed.
     */
    public LogfileJobTarget checkRecordConfiguration(final RecordLogfileConfiguration config) throws ParseException2 {
        final String methodName = "checkRecordConfigurations";
        final RecordConfigurations configurations = config.getConfigurations();
        final FileRecordDataSupplier source = new FileRecordDataSupplier(file);
        final RecordDataInputSource parser = new RecordDataInputSource(source);

        final ArrayList handlers = new ArrayList<>();
        // A positive limit is capped at 5000 and anything else falls back to 5000: 200 stays 200,
        // 9000 becomes 5000, 0 becomes 5000.
        final LogfileJobTarget collector = new LogfileJobTarget(config, 1, (config.maxConsecutiveErrorsGet() > 0) ? Math.min(5000, config.maxConsecutiveErrorsGet()) : 5000);
        // Once the collector completes, the parse is stopped rather than reading the rest of the
        // file.
        collector.getFuture().thenRun(() -> parser.getControl().setState(RecordDataInputSource.ParseControl.ParseState.STOP));
        handlers.add(collector);

        final Collection<TextParser> consumers = RecordConfigurationsFactory.createParsers(configurations, ZoneId.systemDefault(), handlers, null, Collections.emptySet(), RecordConfigurationsFactory.enabled);
        // A single parser is used directly as the listener; with several, each record is forwarded
        // to every parser in the collection's order.
        final RecordListener consumer = (consumers.size() == 1)
                ? (RecordListener) consumers.iterator().next()
                : (h, s) -> consumers.stream().forEach(c -> c.onRecord(h, s));
        parser.setRecordConsumer(consumer);
        parser.addObserver(new ParserObserver() {
            @Override
            public void onProgress(ParserObservationSnapshot snapshot) {
                // Halts a file that keeps failing: with a limit of 5000 the parse stops once the
                // error count reaches 5001.
                if (snapshot.getNumRecordsErrors() > collector.getMaxConsecutiveErrors()) {
                    parser.getControl().setState(RecordDataInputSource.ParseControl.ParseState.STOP);
                }
            }

            @Override
            public void onComplete(boolean finished, ParseOutcome outcome, ParserObservationSnapshot snapshot) {
                // Storing the error count and completing the collector here makes its future ready
                // for performJob, which reads it with getNow.
                collector.setConsecutiveCount(snapshot.getNumRecordsErrors());
                collector.complete();
            }
        });

        // Watchdog on a separate thread: after 3 seconds it stops the parse, bounding the time
        // spent on one configuration; an interrupt during the sleep just ends it quietly.
        final CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            try {
                TimeUnit.SECONDS.sleep(3);
                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(LOG_TAG, methodName, String.format("Timed out analyzing logfile config %s ", configurations.nameGet()));
                }
                parser.getControl().setState(RecordDataInputSource.ParseControl.ParseState.STOP);
            } catch (InterruptedException ex) {
                // We were interrupted - just assume it is okay
            }
        });

        try {
            parser.parse();
        } catch (ParseException2 | IOException e) {
        	// The failure is stored as the collector's position and the collector completed before
        	// rethrowing that stored ParseException2, which performJob catches and logs.
        	collector.onPosition(new ParseException2(e));
        	collector.complete();
        	
            throw collector.getCurrentPosition();
        } finally {
            // Runs on success and failure alike so the watchdog future is marked cancelled once
            // parsing returns.
            future.cancel(true);
        }

        return collector;
    }

    /**
     * This method will take a log file parser and apply it to the log
     * configuration.
     *
     * @param logFile log file to be parsed.
     * @param config log configurations of the log file.
     * @return the log record collector of all parsed records.
     */
    public LogfileJobTarget checkLogfileConfiguration(final FileLogfileReader logFile, final LogfileConfiguration config) throws ParseException2 {
        final String methodName = "checkLogfileConfiguration";
        final LogfileTextParser parser = ParserFactory.createTextParser(config, logFile);
        final LogfileJobTarget collector = new LogfileJobTarget(config, 1, (config.maxConsecutiveErrorsGet() > 0) ? Math.min(5000, config.maxConsecutiveErrorsGet()) : 5000);
        // Same early exit as the record path, through the text parser's STOP command.
        collector.getFuture().thenRun(() -> parser.getControl().requestCommand(LogfileParser.ParserControl.RunCommand.STOP));

        // Published before parsing so cancelJob can stop this parser and getConfiguration can
        // report it while it runs.
        currentResult = collector;
        controller = parser.getControl();

        parser.addListener(collector);
        listeners.stream().forEach(listener -> parser.addListener(listener));

        final CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            try {
                TimeUnit.SECONDS.sleep(3);
                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(LOG_TAG, methodName, String.format("Timed out analyzing logfile config %s ", config.configNameGet()));
                }
                // Unlike the record path, the text watchdog sends INTERRUPT instead of STOP.
                parser.getControl().requestCommand(LogfileParser.ParserControl.RunCommand.INTERRUPT);
            } catch (InterruptedException ex) {
                // We were interrupted - just assume it is okay
            }
        });

        try {
            // No catch here: a ParseException2 from the parser goes straight to performJob.
            parser.parse();
        } finally {
            future.cancel(true);
        }

        return collector;
    }

    /**
     * Checks the log file against each wizard logfile configuration and
     * collects the results of the configurations that match.
     *
     * @return true always.
     */
    @Override
    public boolean performJob() {
        final String methodName = "performJob";

        // One reader, with the compression flag worked out once, is shared by every text-parser
        // attempt in the loop.
        final FileLogfileReader logFile = new FileLogfileReader(new File(file.toString()), CompressedFileHelper.isFileCompressed(file.toString()));

        for (String configName : configNames) {
            // Cancellation is checked only between configurations; a running text parse is stopped
            // by cancelJob through controller.
            if (isCancelled()) {
                break;
            }
            try {
                // Incremented before the work, so the first configuration is index 1 and a failing
                // one still counts toward progress.
                int index = analyzedCount.incrementAndGet();
                final LogfileConfiguration config = LogConfigurationEngine.getInstance().getConfiguration(configName);
                setDescription(String.format("Analyzing logfile configuration %d of %d : (%s)", index, getTotal(), configName));

                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(LOG_TAG, methodName, String.format("Currently analyzing logfile configuration %d of %d : %s ", index, getTotal(), configName));
                }

                final LogfileJobTarget result;
                if (config instanceof RecordLogfileConfiguration) {
                    result = checkRecordConfiguration((RecordLogfileConfiguration) config);
                } else {
                    result = checkLogfileConfiguration(logFile, config);
                }

                // Test for the existence of a record in the result
                if (!result.getFuture().getNow(Collections.emptyList()).isEmpty()) {
                    // The file matches the specified configuration
                    results.add(result);
                    if (AppLogger.getInstance().isDebugEnabled()) {
                        AppLogger.getInstance().debug(LOG_TAG, methodName, String.format("File: (%s) matches logfile configuration (%s)", file.toString(), configName));
                    }

                }

                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(LOG_TAG, methodName, String.format("Finished analyzing logfile configuration", configName));
                }

                // Update the progress of the job
                if (getTotal() > 0) {
                    // Integer percentage of configurations started, e.g. index 3 of 8 gives 300 /
                    // 8 = 37.
                    setPercent((100 * index) / getTotal());
                }
            } catch (ParseException2 pe) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(LOG_TAG, methodName, "Could not parse config: " + pe.getMessage());
                }
            }
        }

        // Set to 100 after the loop even when cancelled early, and the method returns true in
        // every case.
        setPercent(100);

        return true;
    }

    @Override
    public Collection<LogfileJobTarget> getResults() {
        return Collections.unmodifiableCollection(results);
    }

    @Override
    public Optional<LogfileConfiguration> getConfiguration() {
        // Empty until the first text-parser attempt; after that it reports the latest such
        // configuration.
        return (currentResult == null)
                ? Optional.empty()
                : Optional.of(currentResult.getConfiguration());
    }

    @Override
    public int getProgress() {
        return analyzedCount.get();
    }

    @Override
    public int getTotal() {
        return configNames.size();
    }

    /**
     * Listeners are attached when each text parser is created, so one added mid-job affects only
     * later configurations.
     */
    public void addListener(final LogfileParserListener listener) {
        listeners.add(listener);
    }

    @Override
    public void cancelJob() {
        if (AppLogger.getInstance().isDebugEnabled()) {
            final String methodName = "cancelJob";
            AppLogger.getInstance().debug(LOG_TAG, methodName, "Cancelling LogAnalyzerJob...");
        }

        // controller is null until a text parser has started; a record-based parse is not stopped
        // here and ends by its own watchdog or completion.
        if (controller != null) {
            controller.requestCommand(LogfileParser.ParserControl.RunCommand.STOP);
        }

        super.cancelJob();
    }

    public String getDirectory() {
        return file.getParent().toString();
    }

}
