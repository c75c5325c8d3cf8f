/*
 * Configures an Office 365 log source that pulls audit data through a Filebeat module and keeps
 * its log-file records in step with entries read from a metric index. init reads a customer flag
 * and then calls one of two methods. initModule writes the tenant, the application id and one set
 * of credentials into the module config, then runs the Filebeat updater. disableModule turns the
 * module off and stops Filebeat only when the configurator allows it. updateLogfilesInformation
 * fixes import times on known records, adds removed-status records for unknown logs and drops
 * records that the index no longer names, changing the shared logfiles map under the inherited
 * lock. toXml and the setters round-trip the settings, with a client secret stored as 0x-prefixed
 * hex.
 */
package wc.utils.xml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import unnamed.ServiceLocator;
import unnamed.AbstractJob;
import unnamed.AppLogger;
import unnamed.ErrorReporter;
import unnamed.NtlmUtils;
import unnamed.StringUtils;
import unnamed.LogfileImportData;
import unnamed.IntParser;
import unnamed.MetricServerConfiguration;
import unnamed.MetricDataViewer;
import unnamed.LogInformationParser;

import wc.cf.server.cfsCfgMaster;
import wc.utils.filebeat.FilebeatConfigurator;
import wc.utils.filebeat.FilebeatUpdaterRunnable;
import wc.utils.filebeat.modules.O365Module;
import wc.utils.logging.logging;

/**
 * Log source that reports files as always present, always compressed and as the O365 source.
 * equals and hashCode use only the eight tenant and credential fields, so alias, uid and logfiles
 * have no effect on equality.
 */
public class xmlLogfilesO365 extends xmlLogfiles
{
    /**
     * Used as the source tag in every logging call of this class.
     */
    private static final String CURRENT_CLASS_NAME = "xmlLogfilesO365";
    /**
     * type of proxy for this logfile source.
     */
    public static final String PROXY_TYPE = "o365";
    /**
     * Provide a clientId
     */
    private String clientId;
    /**
     * Provide a application id
     */
    private String applicationId;
    /**
     * Provide a tenant id
     */
    private String tenantId;
    /**
     * provide a tenant name
     */
    private String tenantName;
    /**
     * provide a clientSecret
     */
    private String clientSecret;
    /**
     * provide the certificate
     */
    private String certificate;
    /**
     * provide a certificate key
     */
    private String certKey;
    /**
     * provide a certificate key passphrase if exists.
     */
    private String certKeyPassphrase;

    public xmlLogfilesO365()
    {
        super();

        // Initializing the value of the Logfile type
        typeOfProxySet(PROXY_TYPE);
        // Module path; updateLogfilesInformation uses it as the fallback lookup directory and as
        // the path of records it creates.
        this.path="Office365";
    }

    @Override
    public void init(cfsCfgMaster inputData)
    {
        // The inherited init runs before the flag lookup below, which uses getKey().
        super.init(inputData);

        // The flag is read from customer data and defaults to false, so a missing key takes the
        // disable branch. Every init call takes exactly one branch, so a change to the flag takes
        // effect on the next init.
        if(ServiceLocator.getDataBooleanOr(getKey(), ServiceLocator.DataScope.CUSTOMER_DATA, "OFFICE365_ENABLED", false))
        {
            if(logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME,"init", "Office365 license active, enable module.");
            // initModule reads the credential fields as they are at this point. Setter calls made
            // after init do not reach the Filebeat config until initModule runs again.
            initModule();
        }
        else
        {
            if(logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME,"init", "Office365 license not active, disable module.");
            // Runs even if the module was never enabled; disableModule writes the config only when
            // the audit section is currently enabled.
            disableModule();
        }
    }

    @Override
    public String pathPrefixHashGet()
    {
        // Built from a fixed string, so every instance returns the same prefix whatever its path
        // or uid.
        String msg = IntParser.buildPrefix("ERROR", StringUtils.hashOf("Office365_Filebeat_moDule"));
        if(logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME,"pathPrefixHashGet", "Office365-> (" + msg + ")");
        return msg;
    }

    @Override
    public boolean anyFiles()
    {
        // Returns true even when logfiles is empty.
        return true;
    }

    @Override
    public Optional<String> getBaseMetricIndex()
    {
        return Optional.of(System.getProperty("wc.reporter.metric.index", "wc-%s*/").replaceFirst("wc", "wco365"));
    }

    @Override
    public void updateLogfilesInformation(AbstractJob jobQueueData)
    {
        // Progress starts 5 points above the job's current percent. With a null job it starts at
        // 0, and every progress update below is skipped.
        AtomicInteger currentProgress = new AtomicInteger(jobQueueData != null ? jobQueueData.getPercent() + 5 : 0);
        // Shared by all three progress phases; it is reset to 0 before each later phase.
        AtomicInteger filesCounter = new AtomicInteger(0);
        // Filled in the second phase and emptied out of logfiles in the third, after the scan of
        // logfiles has finished.
        final Set<String> filesToRemove = new HashSet<>();
        final MetricDataViewer query = new MetricDataViewer(getBaseMetricIndex(), getMetricIndexFilter());

        // useO365 is called before call(), so the query is set up before it runs.
        query.useO365();
        try
        {
            // If call() or anything up to the 80 percent mark throws, the catch logs the error and
            // the method carries on. filesToRemove then holds whatever was collected before the
            // failure, and the time bounds and removal phase still run.
            final Collection<LogInformationParser.LogInfo> metricList = query.call();
            /**
             * Update the progress bar
             */
            if(jobQueueData != null) jobQueueData.setPercent(currentProgress.get());
            /**
             * Total number of metric entries
             */
            final long totalList = metricList.size();

            /**
             * Stream over each elements
             */
            metricList.stream().filter(item -> jobQueueData != null ? !jobQueueData.isCancelled() : true).filter(item ->
            {
                /**
                 * Update the progress bar
                 */
                if(jobQueueData != null) jobQueueData.setPercent(currentProgress.get() + (int) ((double)(20 * filesCounter.incrementAndGet())/totalList));
                /**
                 * Searching if we have to update our current file list
                 */
                LogfileImportData logfile = logfiles.get(item.getLogName());

                // First lookup is by the full log name. If that fails, the key is the module path
                // joined with just the file name, so "a/b/x.log" is looked up as "Office365/x.log"
                // using the platform separator.
                if (logfile == null)
                {
                    /**
                     * try to find the file under the module path
                     */
                    logfile = logfiles.get(Paths.get(path, Paths.get(item.getLogName()).getFileName().toString()).toString());
                    if (logfile == null)
                    {
                        // Returning true hands the item to forEach, which creates a removed-status
                        // record for it. Items that match a record return false and stop here.
                        return true;
                    }
                }
                // Stored epoch milliseconds are turned into local times in the system zone so they
                // can be compared with the metric item's times. The comparison is exact, so a
                // difference of one millisecond counts as a change.
                final LocalDateTime logStartTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(logfile.getFirstImportedTime()), ZoneId.systemDefault());
                final LocalDateTime logStopTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(logfile.getLastImportedTime()), ZoneId.systemDefault());

                if(item.getStartTime().equals(logStartTime) && item.getStopTime().equals(logStopTime))
                {
                    if(logging.getInstance().pmedReady()) logging.getInstance().pmed(CURRENT_CLASS_NAME,
                                                                                                          "updateLogfilesInformation", String.format("%s is correctly import with start(%s) and stop (%s)",
                                                                                                                                                     logfile.getName(),
                                                                                                                                                     DateTimeFormatter.ISO_DATE_TIME.format(logStartTime),
                                                                                                                                                     DateTimeFormatter.ISO_DATE_TIME.format(logStopTime)));
                }
                else
                {
                    /**
                     * update the logfile
                     */
                    logfile.setSuffix(uid);
                    // Keeps the born date and takes the first and last imported times from the
                    // metric item. The fourth value is now if the record had never been imported
                    // (last imported time 0), otherwise its existing last recorded time.
                    logfile.setTimes(logfile.getListBornOnDate(), item.getStartTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                                     item.getStopTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                                     logfile.getLastImportedTime() == 0 ? Instant.now().toEpochMilli() : logfile.getLastRecordedTime());
                    if(logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME,
                                                                                                      "updateLogfilesInformation", String.format("Updated %s import start(%s) and stop (%s). Previous start (%s) and stop (%s)",
                                                                                                                                                 logfile.getName(),
                                                                                                                                                 DateTimeFormatter.ISO_DATE_TIME.format(item.getStartTime()),
                                                                                                                                                 DateTimeFormatter.ISO_DATE_TIME.format(item.getStopTime()),
                                                                                                                                                 DateTimeFormatter.ISO_DATE_TIME.format(logStartTime),
                                                                                                                                                 DateTimeFormatter.ISO_DATE_TIME.format(logStopTime)));
                }
                // Known items, whether updated or not, are kept out of the forEach below.
                return false;
            }).forEach(item ->
            {
                if(logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME,
                                                                                                  "updateLogfilesInformation", String.format("Adding removed local log %s", item.toString()));
                final LogfileImportData logfile = new LogfileImportData();
                // Only the final path element becomes the name; the directory always comes from
                // the module path.
                logfile.setName(Paths.get(item.getLogName()).getFileName().toString());
                logfile.setPath(path);
                logfile.setSuffix(this.uid);
                // A prefix is filled in only when the new record has none, using this source's
                // prefix.
                if (null == logfile.getPrefix() || "".equals(logfile.getPrefix()))
                {
                    logfile.setPrefix(prefix);
                }
                logfile.setSuffix(uid);
                // Marked removed because the index reports a log that has no record here.
                logfile.setStatusRemoved();
                final long logStartTime = item.getStartTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                final long logStopTime = item.getStopTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                // The recorded times and the imported times are both set to the metric item's
                // range; born time and the last value of setTimes are now.
                logfile.setRecordedTimes(logStartTime, logStopTime);
                logfile.setTimes(Instant.now().toEpochMilli(), logStartTime, logStopTime, Instant.now().toEpochMilli());
                /**
                 * Adding the logfile to the object
                 */
                lock.acquireUninterruptibly();
                try
                {
                    // The record is stored under its full path. The lock is taken once per record,
                    // not for the whole stream.
                    logfiles.put(logfile.getFullPath(), logfile);
                }
                finally
                {
                    lock.release();
                }
            });
            if(jobQueueData != null)
            {
                // Fixed jump after phase one. For example, with a job at 40 percent, phase one
                // runs from 45 up to 65 and then progress is set to 75. Phase one's division
                // cannot be by zero, because its lambda runs only when the list has items.
                jobQueueData.setPercent(75);
                currentProgress.set(75);
            }
            /**
             * Collect the file names reported by the metric index
             */
            final Set<String> metricFileName = metricList.stream().map(item -> Paths.get(item.getLogName()).getFileName().toString()).collect(Collectors.toSet());
            // Restarts the counter for the 5-point scan below.
            filesCounter.set(0);
            /**
             * Determine if files from the FS are removed.
             */
            final long totalLogfiles = logfiles.size();
            // Held for the whole scan of logfiles.values(). Matching paths are only collected here
            // and are removed in the later phase.
            lock.acquireUninterruptibly();
            try
            {
                // Matches on the file name only, not on the path. Records whose first imported
                // time is 0 are never selected. Records added in phase one take their names from
                // the metric list, so they stay.
                logfiles.values().stream().filter(logfile -> jobQueueData != null ? !jobQueueData.isCancelled() : true).filter(logfile ->
                {
                    /**
                     * Update the progress bar
                     */
                    if(jobQueueData != null)
                    {
                        // Adds up to 5 points. totalLogfiles was read before the lock was taken,
                        // and the division runs only when there is at least one entry.
                        jobQueueData.setPercent(currentProgress.get() + (int) ((double)(5 * filesCounter.incrementAndGet())/(double)totalLogfiles));
                    }
                    /**
                     * filter out file where we found the file name
                     */
                    return !metricFileName.contains(logfile.getName()) && logfile.getFirstImportedTime() > 0;
                }).forEach(item ->
                {
                    // Full paths are collected because logfiles is keyed by getFullPath.
                    filesToRemove.add(item.getFullPath());
                });
            }
            finally
            {
                lock.release();
            }
            if(jobQueueData != null)
            {
                // Set only after the scan finishes; a failure in the try skips this step.
                jobQueueData.setPercent(80);
                currentProgress.set(80);
            }
        }
        catch (Exception e)
        {
            // Exceptions are written to the log only when error logging is ready; otherwise they
            // pass silently.
            if(logging.getInstance().perrReady())
            {
                logging.getInstance().perr(CURRENT_CLASS_NAME, "updateLogfilesInformation", e.toString());
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "updateLogfilesInformation", e);
            }
        }

        /**
         * Find the starting and stopping time of the module
         */
        firstStartTime = logfiles.values().stream().mapToLong(item -> item.getFirstImportedTime()).min().orElse(
            Instant.now().minus(14, ChronoUnit.DAYS).toEpochMilli());
        // firstStartTime is the smallest first imported time of any record and lastStopTime is the
        // largest last imported time. With no records they default to 14 days before now and one
        // day after now.
        lastStopTime = logfiles.values().stream().mapToLong(item -> item.getLastImportedTime()).max().orElse(Instant.now().plus(1, ChronoUnit.DAYS).toEpochMilli());
        if(jobQueueData != null)
        {
            jobQueueData.setPercent(85);
            currentProgress.set(85);
        }
        filesCounter.set(0);
        /**
         * process the removed files.
         */
        lock.acquireUninterruptibly();
        try
        {
            // A cancelled job stops the remaining removals.
            filesToRemove.stream().filter(fullPath -> jobQueueData != null ? !jobQueueData.isCancelled() : true).forEach(fullPath ->
            {
                /**
                 * Update the progress bar
                 */
                if(jobQueueData != null)
                {
                    // Adds up to 5 points per removed path. For example, with 2 paths at 85,
                    // progress goes to 87 and then 90. The stream has at least one element here,
                    // so the size is never 0.
                    jobQueueData.setPercent(currentProgress.get() + (int) ((double)(5 * filesCounter.incrementAndGet())/(double)filesToRemove.size()));
                }
                /**
                 * Remove the log file from the object
                 */
                final LogfileImportData logfileImportData = logfiles.remove(fullPath);
                // A null result means no entry was stored under that path, and an error is logged.
                if (logfileImportData != null)
                {
                    if (logging.getInstance().pmedReady())  logging.getInstance().pmed(CURRENT_CLASS_NAME, "updateLogfilesInformation", "File(" + fullPath + ")removed from object");
                }
                else
                {
                    if(logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, "updateLogfilesInformation", "ERROR: FAILED TO REMOVE -> File (" + fullPath + ").");
                }
            });
        }
        finally
        {
            lock.release();
        }

        // A cancelled job is left at its last percent instead of 100.
        if(jobQueueData != null && !jobQueueData.isCancelled())
        {
            jobQueueData.setPercent(100);
        }
    }

    @Override
    public String toXml()
    {
        StringBuffer sb = new StringBuffer();

        // The runtime class name is written, so the element names this subclass.
        sb.append("\t<new class=\"").append(this.getClass().getName()).append("\">\n");
        sb.append("\t\t<set alias=\"").append(StringUtils.encodeHtmlAmpersand(alias)).append("\" />\n");
        sb.append("\t\t<set typeOfProxy=\"").append(StringUtils.encodeHtmlAmpersand(typeOfProxy)).append("\" />\n");
        sb.append("\t\t<set uid=\"").append(StringUtils.encodeHtmlAmpersand(uid)).append("\" />\n");
        // clientId is the only field left out when null; the other tenant fields are always
        // written.
        if(clientId != null)
        {
            sb.append("\t\t<set clientId=\"").append(StringUtils.encodeHtmlAmpersand(clientId)).append("\" />\n");
        }
        sb.append("\t\t<set applicationId=\"").append(StringUtils.encodeHtmlAmpersand(applicationId)).append("\" />\n");
        sb.append("\t\t<set tenantName=\"").append(StringUtils.encodeHtmlAmpersand(tenantName)).append("\" />\n");
        sb.append("\t\t<set tenantId=\"").append(StringUtils.encodeHtmlAmpersand(tenantId)).append("\" />\n");
        // An empty or missing secret means certificate mode, so only one credential set is
        // written. The secret is written as 0x-prefixed hex, as clientSecretSet decodes it.
        if(null != clientSecret && !"".equals(clientSecret))
        {
            sb.append("\t\t<set clientSecret=\"0x").append(NtlmUtils.toHexString(clientSecret.getBytes(StandardCharsets.UTF_8))).append("\" />\n");
        }
        else
        {
            // Certificate mode writes all three certificate fields, even when the passphrase is
            // empty or null.
            sb.append("\t\t<set certificate=\"").append(StringUtils.encodeHtmlAmpersand(certificate)).append("\" />\n");
            sb.append("\t\t<set certKey=\"").append(StringUtils.encodeHtmlAmpersand(certKey)).append("\" />\n");
            sb.append("\t\t<set certKeyPassphrase=\"").append(StringUtils.encodeHtmlAmpersand(certKeyPassphrase)).append("\" />\n");
        }
        // Closes the element opened by the first append.
        sb.append("\t</new>\n");
        return sb.toString();
    }

    @Override
    public StringBuffer toProfiler()
    {
        // Human-readable dump. The client secret and any non-empty passphrase appear only as ****.
        // Other fields are printed as they are, and a null field shows as "null" through
        // StringBuffer.append.
        StringBuffer sb = new StringBuffer();
        sb.append("\t").append("begin..alias(").append(aliasGet()).append(")").append("\n");
        /**
         * type
         */
        sb.append("\t\t").append("type(").append(typeOfProxyGet()).append(")").append("\n");
        /**
         * uid
         */
        sb.append("\t\t").append("uid(").append(uidGet()).append(")").append("\n");
        sb.append("\t\t").append("clientId(").append(clientId).append(")").append("\n");
        sb.append("\t\t").append("applicationId(").append(applicationId).append(")").append("\n");
        sb.append("\t\t").append("tenantName(").append(tenantName).append(")").append("\n");
        sb.append("\t\t").append("tenantId(").append(tenantId).append(")").append("\n");
        // Uses the same mode test as toXml and initModule, so all three choose the same credential
        // set.
        if(null != clientSecret && !"".equals(clientSecret))
        {
            sb.append("\t\t").append("clientSecret(").append("****").append(")").append("\n");
        }
        else
        {
            sb.append("\t\t").append("certificate(").append(certificate).append(")").append("\n");
            sb.append("\t\t").append("certificateKey(").append(certKey).append(")").append("\n");
            // The passphrase line is left out entirely when the passphrase is empty or null.
            if(null != certKeyPassphrase && !certKeyPassphrase.isEmpty())
            {
                sb.append("\t\t").append("certificateKeyPassphrase(").append("****").append(")").append("\n");
            }
        }
        sb.append("\t").append("end..alias(").append(aliasGet()).append(")").append("\n");

        return sb;
    }

    private void writeCertificate(Path certPath, String cert) throws IOException
    {
        // Creates any missing parent directories, and the write truncates an existing file. A
        // later call for the same tenant therefore overwrites the earlier content. Used for both
        // the certificate and the key, and IOExceptions pass up to initModule.
        Files.createDirectories(certPath.getParent());
        Files.write(certPath, cert.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Initialize the filebeat module
     */
    public void initModule()
    {
        // Reads the current Filebeat module config, edits its audit section, writes it back and
        // then runs the updater in the calling thread. run() is called directly, so this method
        // returns only after the updater finishes.
        FilebeatConfigurator filebeatConfigurator = new FilebeatConfigurator();
        try
        {
            O365Module o365Config = filebeatConfigurator.getOffice365Config();

            o365Config.getAudit().setEnabled(true);
            o365Config.getAudit().setApplicationId(applicationId);
            // The tenant list is replaced with this one tenant on every call, so tenants set
            // earlier are dropped.
            List<O365Module.O365ModuleTenant> tenants = new ArrayList<>();
            O365Module.O365ModuleTenant tenant = new O365Module.O365ModuleTenant();
            tenant.setId(tenantId);
            tenant.setName(tenantName);
            tenants.add(tenant);
            o365Config.getAudit().setTenants(tenants);
            // A non-empty secret selects secret authentication, as in toXml. The fields of
            // the other mode are set to null so the module config carries only one mode.
            if(null != clientSecret && !"".equals(clientSecret))
            {
                o365Config.getAudit().setCertificate(null);
                o365Config.getAudit().setKey(null);
                o365Config.getAudit().setKeyPassphrase(null);
                o365Config.getAudit().setClientSecret(clientSecret);
            }
            else
            {
                o365Config.getAudit().setClientSecret(null);
                // Files are named after tenantId. Tenant "abc" gets <install>/certs/abc.crt and
                // <install>/keys/abc.key, and the config stores those paths, not the PEM text.
                Path path = filebeatConfigurator.getInstallPath().resolve("certs").resolve(tenantId + ".crt");
                writeCertificate(path, certificate);
                o365Config.getAudit().setCertificate(path.toString());

                Path keyPath = filebeatConfigurator.getInstallPath().resolve("keys").resolve(tenantId + ".key");
                writeCertificate(keyPath, certKey);
                o365Config.getAudit().setKey(keyPath.toString());
                o365Config.getAudit().setKeyPassphrase(certKeyPassphrase);
            }
            // The config is written before the updater runs, so Filebeat is started with the
            // edited module settings.
            filebeatConfigurator.updateOffice365Config(o365Config);

            FilebeatUpdaterRunnable.FilebeatUpdaterRunnableBuilder filebeatUpdaterRunnableBuilder = FilebeatUpdaterRunnable.newBuilder().setEnableState(true);
            // The metric server and index are set only when a reporter exists for this uid;
            // otherwise the builder only carries the enable state.
            Optional<MetricServerConfiguration> oMetricReporter = ServiceLocator.createMetricReporter(uidGet());
            if(oMetricReporter.isPresent())
            {
                MetricServerConfiguration metricReporter = oMetricReporter.get();
                filebeatUpdaterRunnableBuilder.setMetricServer(String.format("%s:%s", metricReporter.getServer(), metricReporter.getPort()))
                        .setIndex(metricReporter.getIndex().replaceFirst("wc", "wco365").replace("*/", "%{+yyyy.MM}"));
            }
            FilebeatUpdaterRunnable filebeatUpdaterRunnable = filebeatUpdaterRunnableBuilder.build();
            filebeatUpdaterRunnable.run();
            // Logged only after every step above has succeeded.
            ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.LEVEL_INFO, String.format("Office365 Filebeat module and Filebeat service started and enabled"));
        }
        catch(IOException e)
        {
            // Any IOException skips the remaining steps. If writeCertificate fails, the module
            // config is not updated and Filebeat is not run, though an earlier certificate file
            // may already have been written.
            if(AppLogger.getInstance().isErrorReady())
            {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, "initModule", String.format("ERROR: Unable to initialize Office365 Module. %s", e));
                AppLogger.getInstance().errorStackTrace(CURRENT_CLASS_NAME, "initModule", e);
            }
            // Reported through ErrorReporter whether or not the application logger is ready.
            ErrorReporter.getInstance().logError("System", ErrorReporter.LogLevel2.LEVEL_INFO, String.format("ERROR: Unable to initialize Office365 Module. %s", e));
        }

    }

    /**
     * Disable the filebeat module
     */
    public void disableModule()
    {
        // Mirror of initModule that leaves the credential fields in the stored config and only
        // changes the enabled state.
        FilebeatConfigurator filebeatConfigurator = new FilebeatConfigurator();
        try
        {
            O365Module o365Config = filebeatConfigurator.getOffice365Config();
            // Writes the config only when the audit section is enabled, so repeated calls do not
            // rewrite it.
            if(o365Config.getAudit().isEnabled())
            {
                o365Config.getAudit().setEnabled(false);
                filebeatConfigurator.updateOffice365Config(o365Config);
            }
            // Filebeat is stopped only when the configurator reports that nothing else needs it;
            // otherwise only the module is turned off.
            if(filebeatConfigurator.isSafeToDisableFilebeat())
            {
                FilebeatUpdaterRunnable filebeatUpdaterRunnable = FilebeatUpdaterRunnable.newBuilder().setEnableState(false).build();
                filebeatUpdaterRunnable.run();
                ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.LEVEL_INFO, String.format("Office365 Filebeat module and Filebeat service stopped and disabled"));
            }
            else
            {
                ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.LEVEL_INFO, String.format("Office365 Filebeat module stopped and disabled. Filebeat still running due to other config."));
            }
        }
        catch(IOException e)
        {
            if(AppLogger.getInstance().isErrorReady())
            {
                AppLogger.getInstance().error(CURRENT_CLASS_NAME, "disableModule", String.format("ERROR: Unable to disable Office365 Module. %s", e));
                AppLogger.getInstance().errorStackTrace(CURRENT_CLASS_NAME, "disableModule", e);
            }
            ErrorReporter.getInstance().logError("System", ErrorReporter.LogLevel2.LEVEL_INFO, String.format("ERROR: Unable to disable Office365 Module. %s", e));
        }
    }

    @Override
    public boolean isAnyCompressed()
    {
        // Always true for this source.
        return true;
    }

    @Override
    public boolean isO365()
    {
        // Always true; the other source types return their own value from the inherited method.
        return true;
    }

    /**
     * get the client id
     * @return string value
     */
    public String getClientId()
    {
        return clientId;
    }

    /**
     * set the client id
     * @param clientId set a string
     */
    public void clientIdSet(String clientId)
    {
        this.clientId = clientId;
    }

    /**
     * Get the application id
     * @return string value
     */
    public String getApplicationId()
    {
        return applicationId;
    }

    /**
     * set the application id
     * @param applicationId set a string
     */
    public void applicationIdSet(String applicationId)
    {
        this.applicationId = applicationId;
    }

    /**
     * get the tenant id
     * @return string value
     */
    public String getTenantId()
    {
        return tenantId;
    }

    /**
     * set the tenant id
     * @param tenantId set a string
     */
    public void tenantIdSet(String tenantId)
    {
        this.tenantId = tenantId;
    }

    /**
     * get the tenant name
     * @return string value
     */
    public String getTenantName()
    {
        return tenantName;
    }

    /**
     * set the tenant name
     * @param tenantName set a string
     */
    public void tenantNameSet(String tenantName)
    {
        this.tenantName = tenantName;
    }

    /**
     * get the client secret
     * @return string value
     */
    public String getClientSecret()
    {
        return clientSecret;
    }

    /**
     * set the client secret
     * @param clientSecret set a string
     */
    public void clientSecretSet(String clientSecret)
    {
        /**
         * Decode a hex-encoded secret (prefixed with 0x)
         */
        if(clientSecret.equals("") || !clientSecret.startsWith("0x"))
        {
            // An empty string is stored as is, which later selects certificate mode in toXml,
            // toProfiler and initModule. The argument must be non-null, because equals is called
            // on it.
            this.clientSecret = clientSecret;
        }
        else
        {
            // Any value that starts with 0x is decoded, including a plain secret that happens to
            // begin with those characters. The whole string, prefix included, is passed to the
            // decoder and the bytes are read as UTF-8, mirroring how toXml writes the secret.
            this.clientSecret = new String(NtlmUtils.hexStringToBytes(clientSecret), StandardCharsets.UTF_8);
        }
    }

    /**
     * get the certificate
     * @return string value
     */
    public String getCertificate()
    {
        return certificate;
    }

    /**
     * set the certificate
     * @param certificate set a string
     */
    public void certificateSet(String certificate)
    {
        this.certificate = certificate;
    }

    /**
     * get the certificate key
     * @return string value
     */
    public String getCertKey()
    {
        return certKey;
    }

    /**
     * set the certificate key
     * @param certKey set a string
     */
    public void certKeySet(String certKey)
    {
        this.certKey = certKey;
    }

    /**
     * get the certificate passphrase
     * @return string value
     */
    public String getCertKeyPassphrase()
    {
        return certKeyPassphrase;
    }

    /**
     * set the certificate passphrase
     * @param certKeyPassphrase set a string
     */
    public void certKeyPassphraseSet(String certKeyPassphrase)
    {
        this.certKeyPassphrase = certKeyPassphrase;
    }

    @Override
    public int hashCode()
    {
        // Combines the same eight fields that equals compares, in the same order, so equal objects
        // get equal hashes.
        int hash = 3;
        hash = 37 * hash + Objects.hashCode(this.clientId);
        hash = 37 * hash + Objects.hashCode(this.applicationId);
        hash = 37 * hash + Objects.hashCode(this.tenantId);
        hash = 37 * hash + Objects.hashCode(this.tenantName);
        hash = 37 * hash + Objects.hashCode(this.clientSecret);
        hash = 37 * hash + Objects.hashCode(this.certificate);
        hash = 37 * hash + Objects.hashCode(this.certKey);
        hash = 37 * hash + Objects.hashCode(this.certKeyPassphrase);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Compares exact runtime classes, so an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final xmlLogfilesO365 other = (xmlLogfilesO365) obj;
        if (!Objects.equals(this.clientId, other.clientId))
        {
            return false;
        }
        if (!Objects.equals(this.applicationId, other.applicationId))
        {
            return false;
        }
        if (!Objects.equals(this.tenantId, other.tenantId))
        {
            return false;
        }
        if (!Objects.equals(this.tenantName, other.tenantName))
        {
            return false;
        }
        if (!Objects.equals(this.clientSecret, other.clientSecret))
        {
            return false;
        }
        if (!Objects.equals(this.certificate, other.certificate))
        {
            return false;
        }
        if (!Objects.equals(this.certKey, other.certKey))
        {
            return false;
        }
        return Objects.equals(this.certKeyPassphrase, other.certKeyPassphrase);
    }
}
