package unnamed;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import wc.utils.war.warFileHandler;

/**
 * Reads list dates from the list war file.
 */
public class WarListDateReader {

    private static final String logName = "WarFileListUtils";

    /**
     * Get the last date found on this list. Returns 19700101 if none is found.
     *
     * @return the date, format of yyyyMMdd
     */
    public static String getLastListDateString(ListConfig config) {
        // Make a sane default of 1970-01-01
        String date = "19700101";

        warFileHandler warFileHandler = null;
        try {
            // Get the date folders under /Lists and take the latest one
            warFileHandler = new warFileHandler(Paths.get(config.getPath(), "data.war").toString());
            List<String> dateFolders = warFileHandler.listDirs("/Lists");
            // Folder names sort lexically. For yyyyMMdd names that matches date order, so the last
            // entry is the latest.
            Collections.sort(dateFolders);
            // With no folders, the default is kept.
            if (dateFolders.size() > 0) {
                date = dateFolders.get(dateFolders.size() - 1);
            }
        } catch (IOException ex) {
            // I/O errors are only logged, and the default is returned.
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().logError(logName, "getLastListDateString", ex);
            }
        } finally {
            // The handler is closed even after a failure. Close errors are only logged.
            if (warFileHandler != null) {
                try {
                    warFileHandler.close();
                } catch (IOException ex) {
                    if (AppLogger.getInstance().isErrorEnabled()) {
                        AppLogger.getInstance().logError(logName, "getLastListDateString", ex);
                    }
                }
            }
        }
        return date;
    }
}
