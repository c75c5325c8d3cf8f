/*
 * Keeps one shared map of Report objects keyed by title, compared without regard to case.
 * loadReports reads every file in the reports war until a pass succeeds. It then rescans the
 * custom reports directory on every call, so new custom files appear and same-title ones replace
 * earlier entries. getTitles triggers loading, and findReport does not. Each source goes through
 * CustomUrlParser, and only its first parsed object is kept.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import wc.reporter.reports.Report;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;
import wc.utils.war.warFileHandler;

/** Singleton repository of Report objects by title (case insensitive).
 *  Reports are read from the reports war file in the root directory
 *  and from XML files in ${cf.myFilesDir}/customReports.
 */
public final class ReportRepository
{
    private static final String loggerName = "ReportRepository";

    private static final String reportsWarPath = utilProductPaths.getRootDirectory() + "/reports.war";
    private static final String customReportsPath = utilProductPaths.getMyFilesDirectory() + "/customReports";

    private boolean loaded = false;
    /**
     * With CASE_INSENSITIVE_ORDER, "Daily Usage" and "daily usage" share one key. Titles iterate
     * in that sorted order.
     */
    private final Map<String,Report> reportsByTitle = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private ReportRepository() {}

    private static final ReportRepository INSTANCE = new ReportRepository();
    public static final ReportRepository getInstance() {
        return INSTANCE;
    }

    /** Get list of all Report Titles */
    public Set<String> getTitles() {
        loadReports();
        // Returns the map's live key view, so it changes as later loads add reports.
        return reportsByTitle.keySet();
    }

    /**
     * Never loads. Before any getTitles, reload or addReport call, this finds only reports added
     * directly.
     */
    public Optional<Report> findReport( String title ) {
        return findReportOptionallyReloading(title, false);
    }

    public Optional<Report> findReportOptionallyReloading( String title, boolean reload ) {
        if ( reload )
            loadReports();
        return Optional.ofNullable(reportsByTitle.get(title));
    }

    private void loadReports() {
        // loaded is set only after every war entry is processed. An IOException leaves it false,
        // so the next call retries the war.
        if ( ! loaded ) {
            warFileHandler warHandler = null;
            try {
                warHandler = new warFileHandler(reportsWarPath);
                for (var file : warHandler.listFiles("/" )) {
                    addXmlReport( new CustomUrlParser( warHandler.openInputStream( "/" + file )), reportsWarPath +"/"+ file );
                }
                loaded = true;
            } catch (IOException ioe) {
                if ( logging.getInstance().perrReady() )
                    logging.getInstance().perr(loggerName, "checkForXmlReports", "IOException occured: " + ioe.getMessage());
            } finally {
                try {
                    // The war handler is closed on both success and failure. A close error is only
                    // logged.
                    if (null != warHandler)
                        warHandler.close();
                } catch (IOException ioe) {
                    if ( logging.getInstance().perrReady() )
                        logging.getInstance().perr(loggerName, "checkForXmlReports", "Error closing war file: " + ioe.getMessage());
                }
            }
        }

        try {
            // Runs on every call, outside the loaded guard, so changes in the custom folder are
            // picked up each time.
            loadCustomReports();
        } catch (IOException ioe) {
            if ( logging.getInstance().perrReady() )
                logging.getInstance().perr(loggerName, "checkForXmlReports", "Error adding custom reports: "+ioe);
        }
    }

    /** go through customReports path and load any XML files found there */
    private void loadCustomReports() throws IOException {
        // A missing directory is not an error; nothing is added.
        if ( Files.exists(Paths.get(customReportsPath)) ) {
            try ( DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(customReportsPath), "*.xml") ) {
                for ( Path file : stream )
                    try {
                        // Each file is wrapped separately, so one bad file is logged and skipped
                        // while the rest still load.
                        this.addXmlReport(new CustomUrlParser(file.toString()), file.toString());
                    } catch (Exception e) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(loggerName, "addCustomReports", "File " + file + ": exception occured.");
                            logging.getInstance().perrStackTrace(loggerName, "addCustomReports", e);
                        }
                    }
            } catch (DirectoryIteratorException ex) {
                // Unwraps the iterator's IOException so loadReports handles it like any other read
                // failure.
                throw ex.getCause();
            }
        }
    }

    /** Add the first parsed Report to ReportRepository */
    private void addXmlReport(CustomUrlParser parser, String fileName) {
        // Only the first parsed object is used, cast to Report. Unparsed input is logged and adds
        // nothing.
        if (parser.isParsed())
            addReport((Report) parser.getObjects().get(0));
        else if (logging.getInstance().perrReady())
            logging.getInstance().perr(loggerName, "addXmlFileToEngine", "XML Log Report file " + fileName + ": unable to parse.");
    }

    public void addReport( Report report ) {
        // Keyed by the title label text. A report with an equal title, ignoring case, replaces the
        // stored one.
        this.reportsByTitle.put(report.titleGet().labelGet(), report);
    }

    public void loadResourceReport( String resourcePath ) {
        try {
            // getResourceAsStream resolves a path without a leading slash relative to this class's
            // package. Any exception is logged and nothing is added.
            addXmlReport( new CustomUrlParser(getClass().getResourceAsStream(resourcePath)), resourcePath );
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(loggerName, "checkForXmlReports", "Resource " + resourcePath + ": exception occured.");
                logging.getInstance().perrStackTrace(loggerName, "checkForXmlReports", e);
            }
        }
    }
}
