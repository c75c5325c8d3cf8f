/*
 * Finds which daily URL list updates are missing from the local list war files for the current
 * month, downloads them over a chain of fallback protocols, merges each into the list war, then
 * reloads the lists and emails the administrator. performJob runs downloadMissingListData, which
 * calls findMissingListData for the standard war and, when enabled, the Asia war, then
 * downloadFiles, which orders protocols with buildProtocolList and fetches each file with
 * downloadFile. downloadFile stores its FileDownloader in the shared
 * CfsData.cfsConfig.reportTimer, and later steps read that object for email text and stop or start
 * it around the reload. The three counters are set by downloadFiles and read both by the progress
 * getters and by downloadMissingListData to tell "nothing on the server" apart from a real
 * failure.
 */
package wc.cf.server;

import unnamed.CfsData;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.NoSuchElementException;

import unnamed.ServiceLocator;
import unnamed.FileDownloader;
import unnamed.EmailException;
import unnamed.AbstractJob;
import unnamed.JobDefaults;
import unnamed.NetworkManager;
import unnamed.MailSender;
import unnamed.RotCipher;
import unnamed.FileUtil;
import unnamed.DateUtil;
import unnamed.ListDates;
import unnamed.StringUtils;
import unnamed.SystemUtils;
import unnamed.IntParser;

import wc.utils.list.listhackInterface;
import wc.utils.list.pluginCfgData;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;
import wc.utils.utilProperties;
import wc.utils.war.warFileHandler;

/**
 * Runs as a job: the caller invokes performJob, and progress can be polled through
 * getCurrentDownload and getTotalDownloads while it runs.
 */
public class jobQueueDataList extends AbstractJob {

    //--------------------------- CONSTANTS ----------------------------
    private final String CURRENT_CLASS_NAME = "jobQueueDataList";

    /**
     * totalDownloads is the number of standard dates to fetch, currentDownload is the 1-based
     * position of the date in progress, and numFailed counts only dates the server reported
     * missing (FileNotFoundException), not protocol or war-update failures.
     */
    private int totalDownloads, currentDownload, numFailed;

    /**
     * Instantiates a new list download job.
     */
    public jobQueueDataList() {
        super(JobDefaults.getListType(), 0);

        // -1 marks "no download run yet", so a progress reader can tell an idle job from one
        // working on its first file.
        totalDownloads = -1;
        currentDownload = -1;
        numFailed = -1;

        setDescription("Updating URL List");
    }

    /**
     * Perform job.
     *
     * @return boolean
     */
    @Override
    public boolean performJob() {

        // Returns true also when nothing was needed, or when the server had none of the needed
        // files.
        boolean isOk = downloadMissingListData();

        // wait a moment before reporting the result
        SystemUtils.sleepQuietly(3000);

        // The result status and description always match the value returned, so job listeners and
        // the caller see the same outcome.
        if (isOk) {
            setResultStatus(true);
            setResultDescription("Successfully updated the URL List");
        } else {
            setResultStatus(false);
            setResultDescription("Failed to update the URL List");
        }
        return isOk;
    }

    /**
     * Dump object as xml.
     */
    @Override
    public String toXmlScript(String tabIndent) {
        StringBuilder sbuilder = new StringBuilder();

        // Only the class name is written; the job's fields are runtime counters, so the element
        // has no children.
        sbuilder.append(tabIndent).append("<object class=\"").append(getClass().getName()).append("\">\n");

        sbuilder.append(tabIndent).append("</object>\n");

        return sbuilder.toString();
    }

    /**
     * Renames a bad list file so that it is no longer used.
     */
    private void handleBadListFile(String filename) {
        // rename bad file
        FileUtil.moveFile(filename, filename + ".BAD");
    }

    /**
     * The starting date of the ListsToDownload is closest to today.
     */
    private ArrayList<String> findMissingListData(String lastListsFilename, long requestedDate) {
        // Returns the names of daily lists to fetch, newest first, walking back one day at a time
        // from today plus the configured offset until it reaches a date already in the war or
        // leaves the starting month. Example: offset -2 on the 15th starts at the 13th; if the war
        // holds the 11th, the 13th and 12th are returned. When the war is absent or unreadable,
        // every day back to the 1st of the month is returned.
        String callingMethod = "findMissingListData";
        ArrayList<String> listsToDownload = new ArrayList<>();
        //find out the lists included in the war file.
        ArrayList<String> tempListsLoaded = new ArrayList<>();

        if (FileUtil.exists(lastListsFilename)) {
            warFileHandler handler = null;
            try {
                handler = new warFileHandler(lastListsFilename);
                // The war's directory names under /Lists are the dates already loaded, in yyyyMMdd
                // form, and they are compared against the dates built below.
                tempListsLoaded.addAll(handler.listDirs("/" + "Lists"));

                // The Asia call passes -1 to skip this consistency check.
                if (requestedDate != -1) {
                    String lastDate = ListDates.formatDate(requestedDate);
                    if (logging.getInstance().pminReady())
                        logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, "Last List loaded (" + lastDate + ")");

                    // A war that lacks the date the plugin reports as last loaded is treated as
                    // inconsistent; the exception is caught below and the file is renamed.
                    if (!tempListsLoaded.contains(lastDate))
                        throw new IllegalArgumentException("Last loaded list date(" + lastDate + ") not in war file " + tempListsLoaded);
                }

            } catch (IOException | IllegalArgumentException details) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(CURRENT_CLASS_NAME, callingMethod, "ERROR: Unable to get entries for (" + lastListsFilename + "). " + details);
                    logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, callingMethod, details);
                }
                // After the rename, FileUtil.exists fails for this name on later runs, so the full
                // month is fetched again.
                handleBadListFile(lastListsFilename);  // change the filename to indicate that it is corrupt.

                // Cleared because listDirs may already have filled the set before the exception,
                // and stale entries would stop the date walk early.
                tempListsLoaded.clear();
            } finally {
                if (handler != null) {
                    try {
                        handler.close();
                    } catch (IOException details) {
                        if (logging.getInstance().perrReady())
                            logging.getInstance().perr(CURRENT_CLASS_NAME, callingMethod, "ERROR: Unable to close war file handler(" + handler + ")." + details);
                    }
                }
            }

        }

        // Clearing the time fields makes the day arithmetic and the yyyyMMdd formatting land on
        // calendar dates in DateUtil's time zone.
        Calendar today = Calendar.getInstance(DateUtil.getTimeZone());

        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // A missing or unparseable property yields -2, so by default the walk starts two days
        // before today.
        int currentDayOffset = IntParser.parseIntOr(-2, utilProperties.getPropValue("TESTING", "list.download.currentday.offset", "-2"));

        if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, "List download current day offset (" + currentDayOffset + ")");

        // The start day is shifted after midnight is set, so the offset counts whole days in
        // DateUtil' time zone.
        today.add(Calendar.DAY_OF_MONTH, currentDayOffset);

        // The walk stays inside this month; with offset -2 on the 1st, the start day falls in the
        // previous month, and that month is searched instead.
        int startMonth = today.get(Calendar.MONTH);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        sdf.setTimeZone(DateUtil.getTimeZone());

        // lists follow the pattern yyyyMMdd; step back day by day within the month
        while (today.get(Calendar.MONTH) == startMonth) {
            // War directory names are compared in yyyyMMdd form. The name returned for download
            // comes from DateUtil.formatCalendar, which can differ in form.
            String tempDate = sdf.format(today.getTimeInMillis());
            // A date absent from the war is queued, and the walk continues to the day before.
            if (!tempListsLoaded.contains(tempDate)) {
                String tempName = DateUtil.formatCalendar(today);

                if (logging.getInstance().pminReady())
                    logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, "Download Needed(" + tempName + ")");

                listsToDownload.add(tempName);
                today.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                if (logging.getInstance().pmedReady())
                    logging.getInstance().pmed(CURRENT_CLASS_NAME, callingMethod, "WarFile(" + lastListsFilename + ") already contains (" + tempDate + "). Stop checking for downloads.");
                // Stops at the first date already loaded; older dates in the month are assumed
                // present and are not checked.
                break;
            }
        }

        // An empty result makes downloadMissingListData return early without a reload when the
        // Asia list is current too.
        if (listsToDownload.isEmpty()) {
            if (logging.getInstance().pminReady())
                logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, "List is current, No download needed");
        }

        return listsToDownload;
    }

    /**
     * Returns the fallback order as "NAME METHOD" strings; downloadFile picks HTTP or FTP from the
     * first word and passes the second word on as the method. The configured protocol goes first,
     * "HTTP PROXY" appears only with a valid license, and SSL puts PASSIVE before ACTIVE. Example:
     * HTTP configured, licensed, no SSL gives HTTP PROXY, HTTP N/A, FTP ACTIVE, FTP PASSIVE.
     */
    private ArrayDeque<String> buildProtocolList() {
        ArrayDeque<String> protocols = new ArrayDeque<>();
        if (CfsData.cfsConfig.getProtocol().equals("HTTP")) {
            if (CfsData.cfsConfig.getLicenseValid())
                protocols.add("HTTP PROXY");
            protocols.add("HTTP N/A");
            if (CfsData.cfsConfig.isSslRequired()) {
                protocols.add("FTP PASSIVE");
                protocols.add("FTP ACTIVE");
            } else {
                protocols.add("FTP ACTIVE");
                protocols.add("FTP PASSIVE");
            }
        } else {
            if (CfsData.cfsConfig.isSslRequired()) {
                protocols.add("FTP PASSIVE");
                protocols.add("FTP ACTIVE");
            } else {
                protocols.add("FTP ACTIVE");
                protocols.add("FTP PASSIVE");
            }
            if (CfsData.cfsConfig.getLicenseValid())
                protocols.add("HTTP PROXY");
            protocols.add("HTTP N/A");
        }
        return protocols;
    }

    /**
     * Brute force on downloading files trying various methods.
     */
    private boolean downloadFiles(pluginCfgData standardData, ArrayList<String> standardLists, ArrayList<String> asiaLists) {
        // Returns true if at least one standard or Asia update was merged into a list war.
        // Standard dates share one protocol deque: a protocol that works stays selected for later
        // dates, an IOException moves on to the next protocol, and once the deque is empty every
        // remaining date fails at once on pop.
        String callingMethod = "downloadFiles";

        boolean result = false;
        ArrayDeque<String> requestedProtocols = buildProtocolList();
        String protocolSelected = null;

        String standardUrl = standardData.remoteUrlGet();
        // Removes the trailing file-name part, as FileUtil.getFileName reports it, leaving the
        // directory URL to which each date path is appended.
        String baseRemote = standardUrl.substring(0, standardUrl.length() - FileUtil.getFileName(standardUrl).length());

        // The temporary file sits next to the list file with a .NEW suffix and is deleted after
        // every attempt.
        String tempFimageFilename = standardData.listFilenameGet() + ".NEW";

        // download the oldest list first.
        Collections.reverse(standardLists);
        totalDownloads = standardLists.size();
        currentDownload = 0;
        numFailed = 0;

        for (String tempDate : standardLists) {
            currentDownload++;

            do {
                //Grab Next download method from Deque only if previous download attempt for file failed.
                try {
                    // Pops only after a failure or on the first date, so the last working protocol
                    // is reused for the next date.
                    if (protocolSelected == null) {
                        protocolSelected = requestedProtocols.pop();
                    }

                    //Indicate status on current download.
                    setDescription("Downloading standard list update: " + tempDate.substring(tempDate.indexOf("/") + 1));

                    downloadFile(protocolSelected, tempDate, baseRemote, tempFimageFilename, standardData.remoteFtpGet());

                    // A merge failure is logged and ends this date without trying other protocols,
                    // since the download itself worked; result stays unchanged.
                    if (listhackInterface.getInstance().updateListWar(standardData.pluginGet().getPluginName(), tempFimageFilename)) {
                        if (logging.getInstance().pminReady())
                            logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, "Downloaded (" + tempDate + ") using(" + protocolSelected + ") and updated list war file with (" + tempFimageFilename + ")");

                        result = true;
                    } else {
                        if (logging.getInstance().perrReady())
                            logging.getInstance().perr(CURRENT_CLASS_NAME, callingMethod, "ERROR: Downloaded (" + tempDate + ") using(" + protocolSelected + ") ok, but failed to update list war file with (" + tempFimageFilename + ")");
                    }
                    break;
                } catch (NoSuchElementException details) {
                    if (logging.getInstance().perrReady())
                        logging.getInstance().perr(CURRENT_CLASS_NAME, callingMethod, "Download Status: ERROR, could not successfully download (" + tempDate + ") with any protocols.");

                    break;
                } catch (FileNotFoundException details) {
                    //log that we could not find file
                    if (logging.getInstance().perrReady())
                        logging.getInstance().perr(CURRENT_CLASS_NAME, callingMethod, "Download Status: (" + protocolSelected + "). Cannot find file(" + tempDate + "). " + details);

                    // The server lacks this date; no other protocol is tried, the current protocol
                    // stays selected, and the miss is counted in numFailed.
                    numFailed++;
                    break;

                } catch (IOException details) {
                    if (logging.getInstance().perrReady())
                        logging.getInstance().perr(CURRENT_CLASS_NAME, callingMethod, "Download Status:" + protocolSelected + " download of (" + tempDate + ") FAILED");

                    // The while condition then ends this date if the deque is now empty.
                    protocolSelected = null; //reset protocol so that the next round of the loop gets the next protocol in deque.
                } finally {
                    //delete temp file, if exists
                    FileUtil.deleteFile(tempFimageFilename);
                }
            } while (!requestedProtocols.isEmpty());
        }

        // now, we will try to grab the Asian updates.
        if (!asiaLists.isEmpty()) {
            // The order is reversed here: protocols outside, dates inside, and Asia dates are kept
            // newest first. The first successful merge ends both loops, so at most one Asia update
            // is merged per run.
            ArrayDeque<String> protocols;
            boolean gotAsiaFile = false;

            String asiaRemoteUrl = standardData.asiaRemoteUrlGet();
            String asiaRemote;
            // With no Asia URL configured, or the text "null", the standard directory URL is
            // reused with every "standard" replaced by "asia".
            if (asiaRemoteUrl == null || asiaRemoteUrl.equals("null"))
                asiaRemote = standardData.remoteUrlGet().substring(0, standardData.remoteUrlGet().length() - FileUtil.getFileName(standardData.remoteUrlGet()).length()).replace("standard", "asia");
            else
                asiaRemote = standardData.asiaRemoteUrlGet().substring(0, standardData.asiaRemoteUrlGet().length() - FileUtil.getFileName(standardData.asiaRemoteUrlGet()).length());

            // replaceAll takes a regex, but "standard" has no special characters, so every
            // occurrence is replaced literally.
            String asiaRemoteFtp = standardData.remoteFtpGet().replaceAll("standard", "asia");

            // Written into the plugin data directory next to the asia.war that findMissingListData
            // inspects.
            String tempAsiaFilename = utilProductPaths.createPluginPath("data") + utilProductPaths.getFileSeparator() + "asia.war.NEW";

            // A fresh deque is iterated rather than popped, so the standard loop's exhausted deque
            // does not affect it.
            protocols = buildProtocolList();

            asiaFileLoop:
            for (String protocol : protocols) {
                for (String tempDate : asiaLists) {
                    try {
                        //Indicate status on current download.
                        setDescription("Checking Asia list update: " + tempDate.substring(tempDate.indexOf("/") + 1));

                        downloadFile(protocol, tempDate, asiaRemote, tempAsiaFilename, asiaRemoteFtp);

                        setDescription("Updating Asia list: " + tempDate.substring(tempDate.indexOf("/") + 1));

                        if (listhackInterface.getInstance().updateListWar(standardData.pluginGet().getPluginName(), tempAsiaFilename)) {
                            if (logging.getInstance().pminReady())
                                logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, "Downloaded Asia (" + tempDate + ") using(" + protocol + ") and updated list war file with (" + tempAsiaFilename + ")");

                            gotAsiaFile = true;
                            result = true;
                            break asiaFileLoop;
                        } else {
                            if (logging.getInstance().perrReady())
                                logging.getInstance().perr(CURRENT_CLASS_NAME, callingMethod, "ERROR: Downloaded Asia (" + tempDate + ") using(" + protocol + ") ok, but failed to update list war file with (" + tempAsiaFilename + ")");
                        }
                    } catch (FileNotFoundException details) {
                        //log that we could not find file and continue trying
                        if (logging.getInstance().perrReady())
                            logging.getInstance().perr(CURRENT_CLASS_NAME, callingMethod, "Download Status: (" + protocol + ")Cannot find file, try next. " + details);
                        // Set even though nothing was merged: the remaining dates are still tried
                        // with this protocol, but the outer loop stops afterward instead of trying
                        // another protocol.
                        gotAsiaFile = true;
                    } catch (IOException details) {
                        // Any other I/O failure moves on to the next date with the same protocol.
                        if (logging.getInstance().perrReady())
                            logging.getInstance().perr(CURRENT_CLASS_NAME, callingMethod, "ERROR: No (" + tempDate + "), try next." + details);
                    } finally {
                        // Deleted after each attempt, so a later date never sees an older
                        // download.
                        FileUtil.deleteFile(tempAsiaFilename);
                    }
                }
                // stop once a file was found or reported missing
                if (gotAsiaFile)
                    break;
            }
        }
        // False means no file was merged; downloadMissingListData then uses numFailed to decide
        // what that means.
        return result;
    }

    /**
     * Download file using specified protocol. Will throw exception unless successfully downloads file.
     *
     * @param protocolSelected the protocol to use for downloading.
     * @param filenameToGet    the filename of the file to download included the directory.
     * @param httpBaseUrl      the base portion of the url for HTTP downloading. Include the path
     *                         information needed but could differ from the path required for FTP.
     * @param tempFileName     the name of the temporary file saved by the FileDownloader if download succeeds.
     * @param ftpBaseUrl       the base portion of the url for FTP downloading. Include the path
     *                         information needed but could differ from the path required for HTTP.
     * @throws IOException           an error occurred during download.
     * @throws FileNotFoundException the filename of the file to download does not exist on server.
     */
    private void downloadFile(String protocolSelected, String filenameToGet, String httpBaseUrl, String tempFileName, String ftpBaseUrl) throws IOException, FileNotFoundException {
        // Succeeds silently or throws: FileNotFoundException when the downloader reports a result
        // but is not ready, IOException for any other failure. Each call replaces the shared
        // CfsData.cfsConfig.reportTimer, so later readers see the downloader from the last
        // attempt.
        String callingMethod = "downloadFile";

        // Tokens are counted from 1, so "FTP PASSIVE" yields name "FTP" and method "PASSIVE".
        String tempName = StringUtils.getTokenAt(protocolSelected, " ", 1);
        String tempMethod = StringUtils.getTokenAt(protocolSelected, " ", 2);

        StringBuffer url = new StringBuffer();

        // The HTTP base is used as is and must already end with a separator, which holds for the
        // directory URLs built in downloadFiles.
        url.append(httpBaseUrl);
        url.append(filenameToGet);

        StringBuffer ftpUrl = new StringBuffer();
        ftpUrl.append(ftpBaseUrl);
        // make sure there is a / in the base url.
        if (!ftpBaseUrl.endsWith("/")) {
            ftpUrl.append("/");
        }

        ftpUrl.append(filenameToGet);

        if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CURRENT_CLASS_NAME, callingMethod, "httpUrl (" + url + ")");

        if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug(CURRENT_CLASS_NAME, callingMethod, "ftpUrl(" + ftpUrl + ")");

        // isExported true means a manual run; handleReloadOk uses the same mapping for its label.
        String proxyState = "Manual";
        if (!isExported()) {
            proxyState = "Scheduled";
        }

        // Both arrays are positional, and each order must match what FileDownloader.setup expects
        // for its mode; the FTP and HTTP arrays have different layouts.
        String args[] = {proxyState, CfsData.cfsConfig.getProxyMode(), CfsData.cfsConfig.getSmtpHost(), IntParser.intTextOr("21", CfsData.cfsConfig.getHttpsPort()), RotCipher.decodeROT13(CfsData.cfsConfig.getLogLevel()), RotCipher.decodeROT13(CfsData.cfsConfig.getLogFormat()), tempMethod, ftpUrl.toString(), tempFileName, "list"};
        String argsHttp[] = {proxyState, url.toString(), tempMethod, CfsData.cfsConfig.getProxyHost(), (CfsData.cfsConfig.getProxyPort() + ""), CfsData.cfsConfig.getProxyUser(), CfsData.cfsConfig.getProxyPassword(), CfsData.cfsConfig.getProxyDomain(), tempFileName, "list"};

        // 1 = HTTP download, 2 = FTP download
        if (tempName.equals("HTTP")) {
            CfsData.cfsConfig.reportTimer = new FileDownloader(this, 1);
            CfsData.cfsConfig.reportTimer.setup(argsHttp);
        } else {
            // Any name other than HTTP, including FTP, falls to mode 2.
            CfsData.cfsConfig.reportTimer = new FileDownloader(this, 2);
            CfsData.cfsConfig.reportTimer.setup(args);
        }

        // hasResult on a downloader that is not ready separates "server answered, file missing"
        // from a failed transfer, and that choice picks which exception the caller receives.
        if (!CfsData.cfsConfig.reportTimer.isReady()) {
            if (CfsData.cfsConfig.reportTimer.hasResult()) {
                CfsData.cfsConfig.reportTimer.setTarget("WARNING: Missing (" + url + ") or (" + ftpUrl + ").");
                if (logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, callingMethod, CfsData.cfsConfig.reportTimer.getRemoteName());

                throw new FileNotFoundException("ERROR: Missing (" + url + ") or (" + ftpUrl + ").");
            } else {
                CfsData.cfsConfig.reportTimer.setTarget("ERROR:" + CfsData.cfsConfig.reportTimer.getRemoteName());
                if (logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, callingMethod, CfsData.cfsConfig.reportTimer.getRemoteName());

                throw new IOException(CfsData.cfsConfig.reportTimer.getRemoteName());
            }
        } else {
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, "download ok:" + CfsData.cfsConfig.reportTimer.getRemoteName());
        }

        // Reached only after a successful download, since both failure branches throw.
        CfsData.cfsConfig.reportTimer.setVerbose(true);
    }

    private void handleDownloadFailed(pluginCfgData standardData, ArrayList<String> standardLists, boolean downloadedAsia, ArrayList<String> asiaLists) {

        //tell end user about loading status, success or failure.
        StringBuilder sbMessage = new StringBuilder();

        sbMessage.append("An ERROR Occurred Downloading the Brightlane URL List:");
        // getOutput reads the downloader from the final downloadFile call, so the message
        // describes the last attempt, not every failure.
        sbMessage.append(CfsData.cfsConfig.reportTimer.getOutput());

        // sendEmail may still suppress the message, depending on isEmailOn.
        sendEmail(sbMessage);
    }

    private void handleReloadFailed() {

        //tell end user about loading status, success or failure.
        StringBuilder sbMessage = new StringBuilder();

        sbMessage.append("An ERROR Occurred Loading the Standard Brightlane URL List:");
        sbMessage.append("\n");
        sbMessage.append("\n");
        // The loader's error text comes first, followed by two configurable hint lines whose
        // defaults are used when the properties are absent.
        sbMessage.append(listhackInterface.getInstance().getLoadErrors());
        sbMessage.append("\n");
        String msg = utilProperties.getPropValue("propsCyfinListDownload", "loadingErrors", "\tIs the Standard Brightlane URL List > 30 Days old?\n");
        sbMessage.append(msg);
        msg = utilProperties.getPropValue("propsCyfinListDownload", "loadingErrors.s1", "\tPlease call technical support.\n");
        sbMessage.append(msg);

        sendEmail(sbMessage);
    }

    private void handleReloadOk() {

        //tell end user about loading status, success or failure.
        StringBuilder sbMessage = new StringBuilder();

        sbMessage.append("Brightlane URL List ");
        // Uses the same isExported mapping as downloadFile, so the email label matches the state
        // passed to the downloader.
        if (isExported()) {
            sbMessage.append("Manual ");
        } else {
            sbMessage.append("Scheduled ");
        }
        sbMessage.append("Update Status:");
        sbMessage.append("\n\t");
        // Shows the remote name of the last downloader used.
        sbMessage.append(CfsData.cfsConfig.reportTimer.getRemoteName());
        sbMessage.append("\n");
        sbMessage.append("\n");

        sendEmail(sbMessage);
    }

    /**
     * Determines whether an email should accompany the reload/update event.
     */
    private boolean isEmailOn() {

        // Sends when download confirmations are on, or when the server is running with a failed
        // list load. Example: confirmations off, running, load failed gives true; confirmations
        // off, load ok gives false.
        return (CfsData.cfsConfig.dlEmailConfirmationGet() || (CfsData.cfsConfig.isStateRunning() && (listhackInterface.getInstance().isLoadOk() == false)));
    }

    /**
     * Send email.
     *
     * @param sbMessage the sb message
     */
    private void sendEmail(StringBuilder sbMessage) {
        // A suppressed message is still logged in full, so the text is not lost.
        if (!isEmailOn()) {
            String mesg = "Email OFF, do not send: " + sbMessage.toString();

            if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, "sendEmail", mesg);

            return;
        }

        StringBuilder sbSubject = new StringBuilder();

        // The configured product name prefixes the subject only when that option is on and the
        // name differs from the default "shortName version" string.
        if (CfsData.cfsConfig.emailServerNameGet() && !CfsData.cfsConfig.getProductName().equals(cfsCfgMaster.productInfo.getShortName() + " " + cfsCfgMaster.productInfo.getVersion())) {
            sbSubject.append(CfsData.cfsConfig.getProductName());
            sbSubject.append(": ");
        }

        sbSubject.append(cfsCfgMaster.productInfo.getProductName());
        sbSubject.append(" : Brightlane URL List ");
        sbSubject.append(" Update");

        try {
            // Mail errors are logged and not rethrown, so a failed email never changes the job's
            // result.
            MailSender.sendMail(CfsData.cfsConfig.emailAddressAdministratorToGet(), sbSubject.toString(), sbMessage.toString());

            String msg = "OK sent(" + sbMessage + ")";
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, "sendEmail", msg);
        } catch (EmailException.MailException details) {
            if (logging.getInstance().perrReady())
                logging.getInstance().perr(CURRENT_CLASS_NAME, "sendEmail", "ERROR:email to customer failed. msg(" + sbMessage.toString() + "). " + details);
        }
    }

    /**
     * Checks for list update(s) within the current month and downloads the missing ones.
     *
     * @return true = ok, false = download failure.
     */
    private boolean downloadMissingListData() {
        // Returns false only when standard dates were needed and at least one failed for a reason
        // other than "missing on server"; every other outcome, including a failed reload, returns
        // true.
        String callingMethod = "downloadMissingListData";
        pluginCfgData standardListsData = listhackInterface.getInstance().getStandardListData();
        // Asia updates are considered only for the native list plugin, and only when asia.xml
        // exists in the plugin path.
        boolean downloadAsia = (standardListsData.isNativeListPlugin() && FileUtil.exists(utilProductPaths.createPluginPath("asia.xml")));
        // asiaToDownload starts empty so the emptiness checks below work when Asia is disabled.
        ArrayList<String> listsToDownload, asiaToDownload = new ArrayList<>();

        // The plugin's last loaded date drives the war consistency check in findMissingListData.
        listsToDownload = findMissingListData(standardListsData.listFilenameGet(), standardListsData.pluginGet().getLastDate());
        if (logging.getInstance().pdebugReady()) {
            logging.getInstance().pdebug(CURRENT_CLASS_NAME, callingMethod, "number of list updates to get current(" + listsToDownload.size() + ")");
        }

        if (downloadAsia) {
            asiaToDownload = findMissingListData(utilProductPaths.createPluginPath("data") + utilProductPaths.getFileSeparator() + "asia.war", -1);
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(CURRENT_CLASS_NAME, callingMethod, "number of asia list updates to get current(" + asiaToDownload.size() + ")");
            }
        }

        // Nothing is missing, so no download, reload, email or status reset takes place.
        if (listsToDownload.isEmpty() && asiaToDownload.isEmpty()) {
            String msg = "Download Status: Nothing to download. List Current.";

            if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, msg);

            return true;
        }

        loggingEvent.list("a total of " + listsToDownload.size() + " list file(s) to be downloaded");

        if (downloadAsia)
            loggingEvent.list("a total of " + asiaToDownload.size() + " Asia list file(s) to be checked for download");

        // False from downloadFiles means no file was merged.
        if (!downloadFiles(standardListsData, listsToDownload, asiaToDownload)) {
            if (!listsToDownload.isEmpty()) {
                String msg = "Download Status: Standard size(" + listsToDownload.size() + "), missing (" + numFailed + ").";

                if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, msg);

                // Only an all-missing outcome counts as current. Example: 3 dates, 3 missing gives
                // true; 3 dates, 1 missing and 2 failed transfers gives false with a failure
                // email.
                if (numFailed != listsToDownload.size()) {
                    handleDownloadFailed(standardListsData, listsToDownload, downloadAsia, asiaToDownload);
                    return false;
                } else {
                    msg = "Download Status: Nothing available for Standard List download. List Current.";
                    if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, msg);

                    return true;
                }
            } else {
                // Only Asia dates were needed and none merged; Asia problems never make the job
                // fail.
                String msg = "Download Status: Nothing available for Asia download. List Current.";
                if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, msg);

                return true;
            }
        }

        String msg = "Download Status: SUCCESSFUL";
        if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, msg);

        // Reached only after at least one merge, so the lists are reloaded only when their content
        // changed.
        if (!reloadLists()) {
            msg = "reload status: FAILED";
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, msg);

            loggingEvent.listError("list(s) downloaded successfully, but reload failed");
            handleReloadFailed();
            // Stores the load errors on the shared downloader object in place of its last status
            // text.
            CfsData.cfsConfig.reportTimer.setTarget(listhackInterface.getInstance().getLoadErrors());
        } else {
            msg = "reload status: SUCCESSFUL";
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, msg);

            loggingEvent.list("list(s) downloaded and loaded successfully");

            msg = "Wavecrest List(s) are Re-loaded and ready.";
            if (logging.getInstance().pminReady()) logging.getInstance().pmin(CURRENT_CLASS_NAME, callingMethod, msg);

            // Restarts the timer stopped in reloadLists; on a failed reload it stays stopped.
            CfsData.cfsConfig.reportTimer.start();
            handleReloadOk();

            if (cfsCfgMaster.productInfo.isAutoUpdate()) {
                // Protocol definitions are saved and reloaded into the network layer only for
                // auto-update products whose list plugin updates them.
                if (standardListsData.updatingProtocolDefinitions()) {
                    listhackInterface.getInstance().saveProtocolDefinitions(utilProductPaths.createDbPath("protocols.xml"));
                    NetworkManager.getInstance().reloadProtocols();
                }
            }
        }

        // Runs after both reload outcomes but is skipped by every early return above.
        resetServerStatus();
        return true;
    }

    /**
     * Attempts to reload the lists.
     *
     * @return success/failure.
     */
    private boolean reloadLists() {
        // The timer is stopped before the reload and restarted by the caller only when the load
        // succeeds.
        CfsData.cfsConfig.reportTimer.stop();

        // reload the lists
        CfsData.cfsConfig.loadList(Integer.valueOf(2));

        // Some products need all services reset after a list reload before the new lists take
        // effect.
        if (cfsCfgMaster.productInfo.isResetRequired()) {
            ServiceLocator.resetAll();
        }
        // Success is judged by the loader's own flag, not by the loadList call itself.
        return listhackInterface.getInstance().isLoadOk();
    }

    private void resetServerStatus() {
        // Reapplies blocked content after the list change.
        CfsData.applyBlockedContent();
    }

    /**
     * Gets status on current download.
     *
     * @return the number of the current download.
     */
    public int getCurrentDownload() {

        // Counts standard dates only; Asia attempts do not move it, and the value persists after
        // the job ends.
        return currentDownload;
    }

    /**
     * Gets status on total downloads.
     *
     * @return the total number of downloads.
     */
    public int getTotalDownloads() {

        // -1 until the first run reaches downloadFiles, then the number of standard dates from
        // that run.
        return totalDownloads;
    }

}
