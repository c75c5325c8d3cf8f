/*
 * Finds which wizard log configurations match live syslog traffic on one port. performJob first
 * opens the port with a message monitor and waits for traffic. Then, for each configuration, it
 * builds a parser wired to a fresh job target and opens the port with it. It waits up to timeoutMs
 * for the target's future, keeps the target if it yields records, and passes the parser back to
 * the forwarder. The current target is shared with cancelJob and getConfiguration, and
 * analyzedCount drives progress.
 */
package unnamed;

import unnamed.PortEvent.PortEventType;

import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import wc.reporter.parser.LogfileConfiguration;
import wc.reporter.parsers.configuration.RecordConfigurations;

public class SyslogAnalyzerJob extends AbstractJob implements AnalyzerJob {
    private static final String SYSLOG_JOB_TAG = "SyslogAnalyzerJob";
    private static final String SYSLOG_JOB_TITLE = "Syslog Wizard Job";
    private static final int DEFAULT_THREADS = 1;
    private final Forwarder.Protocol syslogPortType;
    private final int syslogPort;
    private final boolean syslogSsl;
    private final boolean syslogCompressed;
    /**
     * Record cap passed to each new job target; setMaxRecords affects only targets built after the
     * call.
     */
    private int maxRecords = 1000;
    /**
     * How long each configuration may take to produce records before it counts as no match.
     */
    private int timeoutMs = 500;
    private final Collection<LogfileJobTarget> matches = new ArrayList(10);
    /**
     * Target of the configuration under test, read by cancelJob and getConfiguration; it keeps the
     * last target after the loop ends.
     */
    private LogfileJobTarget currentWrapper;
    private final AtomicInteger analyzedCount = new AtomicInteger();
    /**
     * Read once at construction, so getTotal stays fixed for the job even if the engine's wizard
     * set changes.
     */
    private final Set<String> configNames = LogConfigurationEngine.getInstance().getWizardConfigNames();

    public SyslogAnalyzerJob(Forwarder.Protocol syslogPortType, int syslogPort, boolean syslogSsl, boolean syslogCompressed) {
        super(SYSLOG_JOB_TITLE, 0);
        this.syslogPortType = syslogPortType;
        this.syslogPort = syslogPort;
        this.syslogSsl = syslogSsl;
        this.syslogCompressed = syslogCompressed;
    }

    public void setTimeoutMs(int milliseconds) {
        this.timeoutMs = milliseconds;
    }

    /**
     * Passes the parser to the forwarder's accepts call for the same event type it was opened
     * with; an IOException is only logged, so the analysis loop carries on.
     */
    private void unregisterParser(String configName, FilteringSyslogEventConsumer parser) {
        try {
            ServiceLocator.getSyslogForwarder(DeviceAddress.fourSerial).accepts(parser, PortEventType.CONFIG_ATTEMPT);
        } catch (IOException ioe) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(SYSLOG_JOB_TAG, "unregisterParser", String.format("ERROR: Unable to unregister %s on syslog %s:%d. %s", configName, this.syslogPortType, Integer.valueOf(this.syslogPort), ioe));
            }
        }
    }

    /**
     * Builds every record parser of the configuration, each writing into the one target, and wraps
     * them in a syslog consumer that adds no timestamp and passes only lines allowed by the
     * combined line filter.
     */
    public FilteringSyslogEventConsumer createRecordParser(LogfileJobTarget wrapper, RecordLogfileConfiguration config) {
        RecordConfigurations recConfigs = config.getConfigurations();
        ArrayList logs = new ArrayList();
        logs.add(wrapper);
        Collection<RecordListener> textParsers = RecordConfigurationsFactory.createParsers(recConfigs, ZoneId.systemDefault(), logs, null, Collections.emptySet(), RecordConfigurationsFactory.enabled);
        // A single parser is used directly, several are fanned out to
        return SyslogDataSupplier.newBuilder().withSourceName(() -> {
            return recConfigs.nameGet();
        }).withTimestamp(false).withRecordConsumer(textParsers.size() == 1 ? textParsers.iterator().next() : (event, lines) -> {
            textParsers.stream().forEach(consumer -> {
                consumer.onRecord(event, lines);
            });
        }).withFilter(RecordConfigurationsFactory.combinedLineFilter(recConfigs)).build();
    }

    /**
     * Plain configurations get a single text parser whose listener is the target, so the cast
     * needs the target to be a LogRecordConsumer at run time.
     */
    public FilteringSyslogEventConsumer createParser(LogfileJobTarget wrapper, LogfileConfiguration config) {
        SyslogTextParser textParser = new SyslogTextParser(config);
        textParser.addListener((LogRecordConsumer) wrapper);
        return textParser;
    }

    @Override
    public boolean performJob() {
        String functionName = "performJob";
        try {
            RecentMessageMonitor monitor = new RecentMessageMonitor(5);
            // The monitor is opened before any parser so that the wait below can tell whether
            // traffic is arriving at all.
            ServiceLocator.getSyslogForwarder(DeviceAddress.fourSerial).open(this.syslogPortType, this.syslogPort, this.syslogSsl, this.syslogCompressed, monitor, PortEventType.CONFIG_ATTEMPT);
            int count = 0;
            try {
                // Wait up to five seconds for the first message to arrive
                while (count++ < 5 && monitor.getMessages().isEmpty()) {
                    if (AppLogger.getInstance().isDebugEnabled()) {
                        AppLogger.getInstance().debug(SYSLOG_JOB_TAG, functionName, String.format("Waiting on system to finish setting up and receiving first message %d", Integer.valueOf(count)));
                    }
                    // Each pass sleeps a full second, so traffic that arrives mid-sleep is noticed
                    // at the next check; with no traffic the loop ends after five sleeps and the
                    // analysis proceeds anyway.
                    Thread.sleep(1000L);
                }
            } catch (InterruptedException interruptedEx) {
                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(SYSLOG_JOB_TAG, functionName, String.format("Interrupted while waiting on system to finish setting up. %s", interruptedEx));
                }
            } finally {
                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(SYSLOG_JOB_TAG, functionName, String.format("Checking log configurations now..."));
                }
            }
            for (String configName : this.configNames) {
                // Cancellation is checked only between configurations; the one in progress ends
                // when cancelJob completes its future.
                if (isCancelled()) {
                    break;
                }
                // Counted before analysis, so the first configuration is reported as 1 of the
                // total and getProgress includes the one under way.
                int cnt = this.analyzedCount.incrementAndGet();
                LogfileConfiguration config = LogConfigurationEngine.getInstance().getConfiguration(configName);
                setDescription(String.format("Analyzing logfile configuration %d of %d : (%s)", Integer.valueOf(cnt), Integer.valueOf(getTotal()), configName));
                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(SYSLOG_JOB_TAG, functionName, String.format("Currently analyzing logfile configuration %d of %d : %s ", Integer.valueOf(cnt), Integer.valueOf(getTotal()), configName));
                }
                LogfileJobTarget wrapper = new LogfileJobTarget(config, 1, this.maxRecords);
                this.currentWrapper = wrapper;
                FilteringSyslogEventConsumer parser = config instanceof RecordLogfileConfiguration ? createRecordParser(wrapper, (RecordLogfileConfiguration) config) : createParser(wrapper, config);
                ServiceLocator.getSyslogForwarder(DeviceAddress.fourSerial).open(this.syslogPortType, this.syslogPort, this.syslogSsl, this.syslogCompressed, parser, PortEventType.CONFIG_ATTEMPT);
                try {
                    // Blocks for at most timeoutMs; a non-empty record list means the
                    // configuration parsed this traffic. If cancelJob completes the future
                    // exceptionally, get throws ExecutionException at once.
                    Collection<?> records = wrapper.getFuture().get(this.timeoutMs, TimeUnit.MILLISECONDS);
                    if (!records.isEmpty()) {
                        this.matches.add(wrapper);
                        if (AppLogger.getInstance().isDebugEnabled()) {
                            AppLogger.getInstance().debug(SYSLOG_JOB_TAG, functionName, String.format("Syslog matches logfile configuration (%s)", configName));
                        }
                    }
                } catch (TimeoutException | InterruptedException | ExecutionException ex) {
                    if (AppLogger.getInstance().isErrorEnabled()) {
                        AppLogger.getInstance().error(SYSLOG_JOB_TAG, functionName, String.format("ERROR: Unable to find valid records for %s. Number of error records: %d. %s", config.configNameGet(), Long.valueOf(wrapper.getConsecutiveCount()), ex));
                        // Only failures from the future itself get a stack trace; timeouts and
                        // interrupts log a single line.
                        if (ex instanceof ExecutionException) {
                            AppLogger.getInstance().errorStackTrace(SYSLOG_JOB_TAG, functionName, ex);
                        }
                    }
                } finally {
                    // Runs in finally, so every parser opened above is passed to unregisterParser,
                    // whether the wait matched, timed out or failed.
                    unregisterParser(config.configNameGet(), parser);
                }
                if (AppLogger.getInstance().isDebugEnabled()) {
                    AppLogger.getInstance().debug(SYSLOG_JOB_TAG, functionName, String.format("Finished analyzing logfile configuration", configName));
                }
                if (getTotal() > 0) {
                    // Integer percent of configurations done, e.g. 3 of 8 gives 300 / 8 = 37; the
                    // guard avoids dividing by zero when there are no configurations.
                    setPercent((100 * cnt) / getTotal());
                }
            }
            // The monitor goes to accepts only after the loop completes; an IOException from any
            // open skips this step.
            ServiceLocator.getSyslogForwarder(DeviceAddress.fourSerial).accepts(monitor, PortEventType.CONFIG_ATTEMPT);
        } catch (IOException ioe) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(SYSLOG_JOB_TAG, functionName, String.format("ERROR:unable to configure syslog test server on %s:%d. %s", this.syslogPortType, Integer.valueOf(this.syslogPort), ioe));
                AppLogger.getInstance().errorStackTrace(SYSLOG_JOB_TAG, functionName, ioe);
            }
        }
        // Also reached after an IOException, so the job ends at 100 percent and returns true even
        // when the port could not be opened.
        setPercent(100);
        return true;
    }

    public void setMaxRecords(int max) {
        this.maxRecords = max;
    }

    @Override
    public Collection<LogfileJobTarget> getResults() {
        // A read-only view of the live list, so callers see matches added later but cannot change
        // them.
        return Collections.unmodifiableCollection(this.matches);
    }

    @Override
    public Optional<LogfileConfiguration> getConfiguration() {
        // Empty until the first configuration is tried; after that, it holds the configuration
        // being tried now or tried last.
        return this.currentWrapper == null ? Optional.empty() : Optional.of(this.currentWrapper.getConfiguration());
    }

    @Override
    public int getProgress() {
        return this.analyzedCount.get();
    }

    @Override
    public int getTotal() {
        return this.configNames.size();
    }

    @Override
    public void cancelJob() {
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(SYSLOG_JOB_TAG, "cancelJob", "Cancelling SyslogAnalyzerJob...");
        }
        if (this.currentWrapper != null) {
            // Failing the current target's future wakes the blocked get in performJob instead of
            // letting it wait out timeoutMs.
            this.currentWrapper.getFuture().completeExceptionally(new InterruptedException("Job canceled"));
        }
        super.cancelJob();
    }
}
