/*
 * Runs a one-shot analysis of a database against a named database configuration and reports how
 * many entries it holds. Settings are assembled through the nested builder, and the constructor
 * resolves and checks the configuration and prepares a single result handler. performJob picks a
 * connection generator from the configuration's storage mode, obtains a connection, lists the
 * entries and reports their count as one LogRecord. A failure instead queues an error event and
 * records the exception on the handler. Progress and total are fixed at 1, so the job counts as
 * one step.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import wc.reporter.parser.DatabaseConfiguration;
import wc.reporter.parser.LogRecord;
import wc.reporter.parser.LogfileConfiguration;
import wc.utils.event.LogfilesDatabaseErrorEvent;
import wc.utils.event.WCEventThread;
import wc.utils.logging.logging;

public class DatabaseAnalyzerJob extends AbstractJob implements AnalyzerJob {

    private static final String LOG_TAG = DatabaseAnalyzerJob.class.getSimpleName();
    private static final String DISPLAY_NAME = "Database Wizard Job";
    private static final int PRIORITY = 1;
    private final JobSettings settings;
    private final DatabaseConfiguration configuration;
    private final LogfileJobTarget resultHandler;
    /**
     * Filled only by performJob, which adds the single resultHandler before connecting, so
     * getResults holds it whether the connection works or fails.
     */
    private final Collection<LogfileJobTarget> results = new ArrayList<>(10);
    /**
     * Stays null until performJob assigns the generator matching the configuration's storage mode.
     */
    private UserAccountStore writer = null;

    /**
     * Fields are settable only through SettingsBuilder; any setter left uncalled keeps the Java
     * default, so an unset port is 0 and unset strings are null.
     */
    public static class JobSettings {

        // Database configuration
        private String configName;

        // Database connection to database to analyze against a specified configuration
        private String server;
        private String table;
        private int port;
        private String username;
        private String password;

        private JobSettings() {
        }

        public static SettingsBuilder builder() {
            return new SettingsBuilder();
        }

        public static class SettingsBuilder {

            private final JobSettings settings;

            private SettingsBuilder() {
                settings = new JobSettings();
            }

            public SettingsBuilder setConfigName(String configName) {
                settings.configName = configName;
                return this;
            }

            public SettingsBuilder setServer(String server) {
                settings.server = server;
                return this;
            }

            public SettingsBuilder setPort(int port) {
                settings.port = port;
                return this;
            }

            public SettingsBuilder setTable(String table) {
                settings.table = table;
                return this;
            }

            public SettingsBuilder setUsername(String username) {
                settings.username = username;
                return this;
            }

            public SettingsBuilder setPassword(String password) {
                settings.password = password;
                return this;
            }

            /**
             * Returns the same instance the setters write to, so calling a setter after build
             * still changes the settings already handed out.
             */
            public JobSettings build() {
                return settings;
            }
        }
    }

    /**
     *
     * @param settings the connection settings and the name of the database configuration.
     * @throws IllegalArgumentException when the named configuration is not a database configuration.
     */
    public DatabaseAnalyzerJob(final JobSettings settings) {
        super(DatabaseAnalyzerJob.DISPLAY_NAME, 0);

        this.settings = settings;
        // An unknown name and a non-database configuration both fail the instanceof test, since
        // instanceof is false for null, and end in IllegalArgumentException.
        final LogfileConfiguration logfileConfig = LogConfigurationEngine.getInstance().getConfiguration(this.settings.configName);
        if (!(logfileConfig instanceof DatabaseConfiguration)) {
            throw new IllegalArgumentException(String.format("\"%s\" is not a database configuration.", this.settings.configName));
        }
        this.configuration = (DatabaseConfiguration) logfileConfig;
        // Caps the consecutive-error limit at 5000: a configured 20000 becomes 5000, while 3 stays
        // 3.
        this.resultHandler = new LogfileJobTarget(this.configuration, 1, Math.min(5000, configuration.maxConsecutiveErrorsGet().intValue()));

        if (AppLogger.getInstance().isInfoEnabled()) {
            final String methodName = DatabaseAnalyzerJob.LOG_TAG;
            AppLogger.getInstance().info(LOG_TAG, methodName, String.format("Checking database type \"%s\"", configuration.configNameGet()));
        }
    }

    @Override
    public boolean performJob() {
        final String methodName = "performJob";
        // The database-per-log check comes first, so it wins if both modes are set; only the
        // table-based and time-based generators receive the table name.
        if (configuration.isNewDatabasePerLog()) {
            writer = new DatabaseBasedConnectionConfig(settings.server, Integer.toString(settings.port), settings.username, settings.password);
        } else if (configuration.isNewTablePerLog()) {
            writer = new TableBasedConnectionGenerator(settings.server, Integer.toString(settings.port), settings.table, settings.username, settings.password);
        } else {
            writer = new TimeBasedConnectionGenerator(settings.server, Integer.toString(settings.port), settings.table, settings.username, settings.password);
        }
        // Added before the try so the handler is in the results even when the listing below
        // throws.
        results.add(resultHandler);

        final List<Object> list = new ArrayList<>();
        try {
            final DatabaseConnectionConfig connectionConfig = writer.findAccount(Optional.empty());

            final DatabaseEntriesComputation computation = new DatabaseEntriesComputation(connectionConfig, configuration);
            list.addAll(computation.getListing());

            // Only the number of entries is passed on, as the count of one LogRecord.
            LogRecord logRecord = new LogRecord();
            logRecord.setCount(list.size());
            resultHandler.onRecord(logRecord);

            if (AppLogger.getInstance().isDebugEnabled()) {
                String message = String.format("Database configuration (%s) has (%d) entries", configuration.configNameGet(), list.size());

                AppLogger.getInstance().debug(LOG_TAG, methodName, message);
            }

        } catch (IllegalArgumentException | SQLException e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(LOG_TAG, methodName, "ERROR: Getting db listing. " + e);
            }

            // The event carries the server, port and username so the failure can be reported apart
            // from the job; the password is not copied into it.
            final LogfilesDatabaseErrorEvent event = new LogfilesDatabaseErrorEvent();
            event.setExceptionMessage(e.getMessage());
            event.setEventDate(new Date());
            event.setPort(Integer.toString(settings.port));
            event.setServer(settings.server);
            event.setUsername(settings.username);
            WCEventThread.getInstance().queueEvent(event);
            // Records the failure on the handler so readers of getResults see why there is no
            // count.
            resultHandler.onPosition(new ParseException2(e, "Failed to connect to database"));
            // Percent reaches 100 on both paths, so a finished job always shows complete; the
            // boolean return is what tells success from failure.
            setPercent(100);
            return false;
        }

        setPercent(100);

        return true;

    }

    @Override
    public Collection<LogfileJobTarget> getResults() {
        return Collections.unmodifiableCollection(results);
    }

    @Override
    public Optional<LogfileConfiguration> getConfiguration() {
        // resultHandler is final and assigned before the constructor can return, so this always
        // yields the configuration.
        return (resultHandler == null)
                ? Optional.empty()
                : Optional.of(resultHandler.getConfiguration());
    }

    @Override
    public int getProgress() {
        return 1;
    }

    @Override
    public int getTotal() {
        return 1;
    }

    @Override
    public void cancelJob() {
        if (AppLogger.getInstance().isDebugEnabled()) {
            final String methodName = "cancelJob";
            AppLogger.getInstance().debug(LOG_TAG, methodName, "Cancelling LogAnalyzerJob...");
        }

        super.cancelJob();
    }
}
