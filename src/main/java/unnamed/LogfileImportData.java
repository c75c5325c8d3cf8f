/*
 * Holds the bookkeeping for one logfile found for import: where it lives, its size and record
 * count, the time range its records cover, the time range already imported, and a processing
 * status taken from a fixed table of names. Constructors and the update methods fill these fields
 * from the file system or from saved values. The importing and reporting getters then work out,
 * from the recorded and imported ranges, what time window is still to import. The full path built
 * from path and name feeds the checksum, size, compression probe, UID hash and the last sort
 * tie-break. toXmlScript writes the saved properties out as setter calls, and compareTo orders
 * entries by first recorded time.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * This class holds the information for all the logfiles that are being/have been
 * imported.
 *
 */
public class LogfileImportData implements Comparable<LogfileImportData> {

    private static final String   logCategory                       = "utilLogfileData";

    private static final String   extension                         = ".war";

    /**
     * Display names indexed by statusIndex; the constants below must stay in the same order, so
     * New is 0 and Backed up is 6.
     */
    private static final String[] statusNames                       = { "New", "Updated", "Old", "Removed", "Invalid", "Tampered", "Backed up" };

    // Note: These have meaning related to the array above
    private static final int      statusNew                         = 0;
    /**
     * Each status is the previous one plus one, which keeps every index aligned with its name in
     * statusNames.
     */
    private static final int      statusUpdated                     = statusNew + 1;
    private static final int      statusOld                         = statusUpdated + 1;
    private static final int      statusRemoved                     = statusOld + 1;
    private static final int      statusInvalid                     = statusRemoved + 1;
    private static final int      statusTampered                    = statusInvalid + 1;
    private static final int      statusBackedUp                    = statusTampered + 1;
    private static final int      noStatus                          = -1;

    private static final int      flagOff                           = 0;

    private static final int      flagOn                            = 1;

    private String                name;

    // Directory that holds the logfile.
    private String                path;

    // Pattern/type/prefix used to collect this logfile from the directory path.
    private String                prefix;

    /**
     * Extra text joined to the full path before hashing in getUid.
     */
    private String                suffix;

    // unique ID for this logfile.
    private long                  id;

    /**
     * Hash of full path plus suffix, computed lazily by getUid; -1 means it has not been computed
     * yet.
     */
    private long                  uid;

    // The number of bytes once uncompressed.
    private long                  uncompressedBytes;

    // The number of bytes in actual logfile.
    private long                  bytes;

    // The number of valid data records in the logfile.
    private long                  dataRecords;

    // This is the date the logfile was born, not the time or date that it was imported.
    private long                  listBornOnDate;

    // This is the FIRST date of this logfile.
    private long                  firstRecordedTime;

    // Quick sort key, holds the first recorded time.
    private Long                  sortKey;

    // This is the LAST date of this logfile.
    private long                  lastRecordedTime;

    // This is the FIRST time that the logfile was imported.
    private long                  firstImportedTime;

    // This is the LAST time that the logfile was imported.
    private long                  lastImportedTime;

    // This is the DAY that this logfile was imported.
    private long                  dateImported;

    // This is the index (category) for the current processing status.
    private int                   statusIndex;

    // This flag is to indicate that the logfile is in use.
    private boolean               inUse;

    /**
     * Set by checkOldFormat when import times exist without a born-on date.
     */
    private boolean               oldFormat;

    // This is to help identify the logfile type.
    public UserAccountStore      format                              = null;

    /**
     * Cached compression probe: -1 not yet checked, 0 plain, 1 (flagOn) compressed;
     * isLogfileCompressed fills it and updateSize resets it.
     */
    private int                   compressedState;

    /**
     * Takes name and directory from the fully qualified file name and leaves the size at -1
     * without reading the file; ID 0 keeps the status New.
     */
    public LogfileImportData(String fqfn, String pprefix, UserAccountStore xformat) {
        this(FileUtil.getFileName(fqfn), FileUtil.getDirectory(fqfn), pprefix, 0, -1, 0, 0, statusNew, 0, 0, 0, 0, 0, 0, xformat);
    }

    /**
     * Reads the current file size on creation and attaches no format, so getEffectiveBytes reports
     * uncompressed bytes.
     */
    public LogfileImportData(String fqfn, String pprefix) {
        this(FileUtil.getFileName(fqfn), FileUtil.getDirectory(fqfn), pprefix, 0, FileUtil.getFileSize(fqfn), 0, 0, statusNew, 0, 0, 0, 0, 0, 0, null);
    }

    /**
     * Copies through the full constructor, so the status is range-checked again and the old-format
     * flag is recomputed; suffix, UID, in-use flag and compression state are not copied and start
     * fresh.
     */
    public LogfileImportData(LogfileImportData idiData) {
        this(idiData.getName(), idiData.getPath(), idiData.getPrefix(), idiData.getId(), idiData.getBytes(), idiData.getUncompressedBytes(), idiData.getDataRecords(), idiData.getStatusIndex(), idiData.getListBornOnDate(), idiData.getFirstRecordedTime(), idiData.getLastRecordedTime(), idiData.getFirstImportedTime(), idiData.getLastImportedTime(), idiData.getDateImported(), idiData.getFormat());
    }


    /**
     * Leaves every time at 0; compressedState -1 makes the first isLogfileCompressed call probe
     * the file.
     */
    public LogfileImportData() {
      statusIndex = statusNew;
      inUse       = false;
      compressedState = -1;
    }

    public LogfileImportData(String   pname,
                             String   ppath,
                             String   pprefix,
                             long     pid,
                             long     pbytes,
                             long     puncompressed,
                             long     precords,
                             int      pstatus,
                             long     pcreated,
                             long     pfirstTime,
                             long     plastTime,
                             long     pfirstImport,
                             long     plastImport,
                             long     pdateImported,
                             UserAccountStore xformat) {

        String methodName = "constructor";

        name              = pname;
        path              = ppath;
        prefix            = pprefix;

        id                = pid;
        uid               = -1;

        bytes             = pbytes;
        uncompressedBytes = puncompressed;
        dataRecords       = precords;

        listBornOnDate    = pcreated;

        // Goes through the setter rather than the field so sortKey gets the same value that
        // compareTo sorts on.
        setFirstRecordedTime(pfirstTime);
        lastRecordedTime      = plastTime;

        firstImportedTime = pfirstImport;
        lastImportedTime  = plastImport;

        dateImported      = pdateImported;

        // Logfiles without an ID are invalid, otherwise fall back to new for an out of range status.
        if (getId() == -1) {
            statusIndex = statusInvalid;

        } else {
            // Valid indexes run from 0 (New) to 6 (Backed up); for example 9 or -1 become New.
            if ((pstatus < 0) || (pstatus > statusBackedUp)) {
                statusIndex = statusNew;

            } else {
                statusIndex = pstatus;
            }
        }

        format = xformat;

        // Runs after the import times and born-on date are set, since it tests them.
        checkOldFormat();

        // These items are transient.
        inUse             = false;
        compressedState   = -1;
        uid               = -1;

    }

    /**
     * Clears both the recorded and import ranges; sortKey keeps its last value because only
     * setFirstRecordedTime updates it.
     */
    public void resetTimes() {

        String methodName = "resetTimes";

        firstRecordedTime = 0;
        lastRecordedTime  = 0;

        listBornOnDate    = 0;

        firstImportedTime = 0;
        lastImportedTime  = 0;

        dateImported      = 0;
    }

    /**
     * Unlike resetTimes, keeps the recorded range, so afterwards hasImportData is false and
     * getImportingStartTime returns the first recorded time, asking for the whole log again.
     */
    public void clearImportTimes() {
        listBornOnDate    = 0;

        firstImportedTime = 0;
        lastImportedTime  = 0;

        dateImported      = 0;
    }

    public void setTimes(long plistcreated, long pfirstImport, long plastImport, long pdateImported) {
        setListBornOnDate(plistcreated);

        setFirstImportedTime(pfirstImport);
        setLastImportedTime(plastImport);

        setDateImported(pdateImported);
    }

    public void setRecordedTimes(long pfirstTime, long plastTime) {
        setFirstRecordedTime(pfirstTime);
        setLastRecordedTime(plastTime);
    }

    public void updateChecksum() {

        String methodName    = "updateChecksum";

        // The ID is recomputed from the file at the full path; a result of -1 makes the entry
        // invalid, while any other value leaves the status as it was.
        setId(ChecksumUtil.compute(getFullPath()));

        // Need to change the status if the file was previously good.
        if (getId() == -1) {
            statusIndex = statusInvalid;
        }
    }

    public void updateSize() {

        String methodName = "updateSize";

        String actName    = getFullPath();

        bytes = FileUtil.getFileSize(actName);

        // A size of -1 is treated as an unreadable file: the entry goes invalid and the
        // uncompressed size copies the -1.
        if (bytes == -1) {
            statusIndex       = statusInvalid;
            uncompressedBytes = bytes;
            // Back to unknown so the next compression check probes the file again.
            compressedState   = -1;

        } else if (isLogfileCompressed(true)) {
            // The override forces a fresh probe because the file may have changed since the cached
            // answer; compressed files report the size their contents expand to.
            uncompressedBytes = (new CompressedFileHelper()).getUncompressedSize(actName);

        } else {
            // For a plain file the bytes on disk are also its uncompressed size.
            uncompressedBytes = bytes;
        }
    }

    /**
     * Generates the full path name and filename.
     */
    public String getFullPath() {
        String methodName = "getFullPathAndFilename";

        StringBuffer buf = new StringBuffer();

        buf.append(getPath());
        // Adds the separator only when the directory lacks one, so "/logs" and "/logs/" with name
        // "a.log" both give "/logs/a.log" when the separator is "/".
        if (!getPath().endsWith((utilProductPaths.getFileSeparator()))) {
            buf.append(utilProductPaths.getFileSeparator());

        }
        buf.append(getName());
        return(buf.toString());
    }

    public void checkOldFormat() {
        String methodName       = "checkOldFormat";

        // A positive import range with no born-on date marks the old format; any born-on date
        // above 0 clears the flag.
        if ((firstImportedTime > 0) && (lastImportedTime > 0) && (listBornOnDate <= 0)) {
            oldFormat = true;
        } else {
            oldFormat = false;
        }
    }

    public String getBackupName() {

        String methodName = "getBackupName";

        StringBuffer buf = new StringBuffer();

        // Name, a dot, then the current timestamp, so backups of the same log differ as long as
        // their timestamps differ.
        buf.append(name).append(".").append(DateUtil.timestamp());

        return(buf.toString());

    }

    /**
     * This method checks to see if there is any import day data for the time specified.
     * @param pdate
     */
    public boolean hasImportDataFor(YmdDate pdate) {

        String methodName = "hasImportDataFor";

        // Both bounds of the check below are inclusive and compared in milliseconds.
        long   ptime = pdate.getTimeMillis();

        // The readiness check skips building the message when that log level is off.
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logCategory, methodName, "Checking for import data on (" + pdate.toString() + ") for log (" + getFullPath() + ")" );
        }

        // Is the time within the imported range.
        return ((getFirstImportedTime() <=  ptime)
                                    && (getLastImportedTime() >=  ptime));
    }

    /**
     * This method checks to see if there is any import data.
     */
    public boolean hasImportData() {

        String methodName = "hasImportData";

        // Both ends must be positive; a range with only one end set counts as no data.
        return ((getFirstImportedTime() > 0) && (getLastImportedTime() > 0));
    }

    /**
     * This is a less restrictive method that ONLY checks for times, not actual dates.
     */
    public boolean hasImportTimes() {
        // A nonzero start or stop means there is something to import now, as worked out by the two
        // importing getters.
        return ((getImportingStartTime() != 0) || (getImportingStopTime() != 0));
    }

    public long getImportingStartTime() {

        String methodName = "getImportingStartTime";

        long   result     = 0;

        // Three cases: never imported gives the whole recorded range; imported, with records past
        // the last import, resumes one second (1000 ms) after it, so lastImported 5000 and
        // lastRecorded 9000 give 6000; anything else gives 0, meaning nothing is left.
        if ((getFirstImportedTime() <= 0) && (getLastImportedTime() <= 0)) {
            // It has just started & does NOT have any data in it!
            result = getFirstRecordedTime();
        } else if ((getLastImportedTime() > 0) && (getLastRecordedTime() > getLastImportedTime())) {
            result = getLastImportedTime()+1000;
        }

        return (result);
    }

    public long getImportingStopTime() {

        String methodName = "getImportingStopTime";

        long   result     = 0;

        // Uses the same conditions as getImportingStartTime; with lastImported 5000 and
        // lastRecorded 9000 the stop is 9000.
        if ((getFirstImportedTime() <= 0) && (getLastImportedTime() <= 0)) {
            // It has just started & does NOT have any data in it!
            result = getLastRecordedTime();
        } else if  ((getLastImportedTime() > 0) && (getLastRecordedTime() > getLastImportedTime())) {
          result = getLastRecordedTime();
        }

      // A stop falling on the current day is passed through DateUtil.adjustForToday; stops on
      // other days pass unchanged.
      if (DateUtil.dayOf(DateUtil.now()) == DateUtil.dayOf(result)) {
          result = DateUtil.adjustForToday(result);
      }

        return (result);
    }

    public long getReportingStartTime() {

        String methodName = "getReportingStartTime";
        long   result     = 0;

        // Reporting covers the whole recorded range whatever has been imported.
        result = getFirstRecordedTime();

      return (result);
    }

    public long getReportingStopTime() {

        String methodName = "getReportingStopTime";
        long   result     = 0;

        result = getLastRecordedTime();

      return (result);
    }

    public long getEffectiveBytes() {
        // With a format attached, the data record count replaces the byte count as the measure.
        long result = uncompressedBytes;

        if (hasFormat()) {
            result = dataRecords;
        }

        return(result);
    }

    public String toString() {
        // Always asks for the brief form.
        return(toDisplayString(true));
    }

    public String toDisplayString(boolean brief) {

        String       methodName = "toString";
        StringBuffer result     = new StringBuffer();

        result.append("\n\t");
        // One heading line with the full path, then tab-indented lines for identity and sizes,
        // recorded times, imported times and the import day, each time shown raw and formatted.
        result.append("---- Fullname(").append(getFullPath()).append(") ----").append("\n");

                    result.append("\t");
                    result.append("Prefix(").append(getPrefix()).append(")").append(",").append("ID(").append(getId()).append(")").append(",").append("Actual Bytes(").append(getBytes()).append(")").append(",").append("Uncompressed Bytes(").append(getUncompressedBytes()).append(")").append(",").append("Data Records(").append(getDataRecords()).append(")")
                                        .append(",").append("Status(").append(getStatusName()).append(")")
                                                          .append(",").append("list(").append(getListBornOnDate()).append("=").append(DateUtil.format(getListBornOnDate())).append(")")
                                                          .append(",").append("In Use(").append(isInUse()).append(")");
                    result.append("\n");

                    result.append("\t");
                    result.append("First Recorded(").append(getFirstRecordedTime()).append("=").append(DateUtil.format(getFirstRecordedTime())).append(")")
                                        .append(",").append("Last Recorded(").append(getLastRecordedTime()).append("=").append(DateUtil.format(getLastRecordedTime())).append(")");
                    result.append("\n");

                    result.append("\t");
                    result.append("First Imported(").append(getFirstImportedTime()).append("=").append(DateUtil.format(getFirstImportedTime())).append(")").append(",")
                                        .append(",").append("Last Imported(").append(getLastImportedTime()).append("=").append(DateUtil.format(getLastImportedTime())).append(")");
                    result.append("\n");

                    result.append("\t");
                    // getDateImported falls back to the last imported time when no import day is
                    // stored.
                    result.append("Date Imported(").append(getDateImported()).append("=").append(DateUtil.format(getDateImported())).append(")");
                    result.append("\n");

        return (result.toString());
    }

    public boolean isCompressed() {
        // Uses the cached answer when there is one.
        return(isLogfileCompressed(false));
    }

    public boolean isLogfileCompressed(boolean override) {
        String methodName = "isLogfileCompressed";

        // Probes when no answer is cached or override is true; the result is stored as 1 or 0 for
        // later calls.
        if ((compressedState == -1) || (override != false)) {
            if (CompressedFileHelper.isFileCompressed(getFullPath())) {
                compressedState = 1;
            } else {
                compressedState = 0;
            }
        }

        return (compressedState == flagOn);
    }

    /**
     * This method is just a central place to compute the UID.
     *
     */
    public long getUid() {

        String methodName = "getUid";

        // Computed once and cached, so changing name, path or suffix later does not change the
        // UID; a null suffix is joined as the text "null".
        if (uid == -1) {
            uid = computeHash(getFullPath()+getSuffix());
        }

        return(uid);
    }

    public final Path toPath() {
        return(Paths.get(getFullPath()));
    }

    /**
     * This method generates the script commands that restore the properties of this logfile.
     */
    public String toXmlScript(String pindent) {

        String            methodName = "toXmlScript";

        StringBuffer      sb         = new StringBuffer();
        List<Object>      params     = null;

        // The first line names the class; each following call carries one getter's value, 13 in
        // all, ending with the last imported time. Suffix, dateImported and format are not part of
        // the script.
        sb.append(pindent).append("<object class=\"").append(getClass().getName()).append("\" />").append("\n");

        // One list is reused for every call and cleared before each value is added.
        params = new ArrayList<Object>();
        params.add(getName());
        sb.append(XmlScriptUtil.methodCall("setName", true, null, params, pindent));

        params.clear();
        params.add(getPath());
        sb.append(XmlScriptUtil.methodCall("setPath", true, null, params, pindent));

        params.clear();
        params.add(getPrefix());
        sb.append(XmlScriptUtil.methodCall("setPrefix", true, null, params, pindent));

        params.clear();
        params.add(getId());
        sb.append(XmlScriptUtil.methodCall("setId", true, null, params, pindent));

        params.clear();
        params.add(getBytes());
        sb.append(XmlScriptUtil.methodCall("setBytes", true, null, params, pindent));

        params.clear();
        params.add(getUncompressedBytes());
        sb.append(XmlScriptUtil.methodCall("setUncompressedBytes", true, null, params, pindent));

        params.clear();
        params.add(getDataRecords());
        sb.append(XmlScriptUtil.methodCall("setDataRecords", true, null, params, pindent));

        params.clear();
        params.add(getStatusIndex());
        sb.append(XmlScriptUtil.methodCall("setStatusIndex", true, null, params, pindent));

        params.clear();
        params.add(getListBornOnDate());
        sb.append(XmlScriptUtil.methodCall("setListBornOnDate", true, null, params, pindent));

        params.clear();
        params.add(getFirstRecordedTime());
        sb.append(XmlScriptUtil.methodCall("setFirstRecordedTime", true, null, params, pindent));

        params.clear();
        params.add(getLastRecordedTime());
        sb.append(XmlScriptUtil.methodCall("setLastRecordedTime", true, null, params, pindent));

        params.clear();
        params.add(getFirstImportedTime());
        sb.append(XmlScriptUtil.methodCall("setFirstImportedTime", true, null, params, pindent));

        params.clear();
        params.add(getLastImportedTime());
        sb.append(XmlScriptUtil.methodCall("setLastImportedTime", true, null, params, pindent));

        return(sb.toString());
    }

    private static Long computeHash(String pvalue) {
        long result = 0;

        // Strings under 10 characters get a fixed 10-character prefix, so every hashed string has
        // at least 10 characters.
        if (pvalue.length() < 10) {
            pvalue = "asujdkslew"+pvalue;
        }

        for (int i = 0; i < pvalue.length(); i++){
            // Each character is weighted by its 1-based position and the running value by 71,
            // wrapping on long overflow; characters 65 and 66 in the first two places give 65,
            // then 65*71+66*2 = 4747.
            result = 71 * result + pvalue.charAt(i) * (i + 1);
        }

        return (result);
    }

    /**
     * The full path with forward slashes, the key a listing written on another system uses.
     */
    public String getAlternateKey() {
        // For example "C:\logs\a.log" becomes "C:/logs/a.log".
        return getFullPath().replace('\\', '/');
    }

    /**
     * True for an entry known only from its import data: no recorded log range of its own.
     */
    public boolean isImportOnly() {
        // A zero recorded range together with positive import times.
        return getFirstRecordedTime() == 0 && getLastRecordedTime() == 0 && hasImportData();
    }

    // -------- ACCESS METHODS ---------------------------------------------------------------->
    public void setName(String pname) {
        name = pname;
    }

    public void setPath(String ppath) {
        path = ppath;
    }

    public void setPrefix(String pprefix) {
        prefix = pprefix;
    }

    public void setSuffix(String psuffix) {
        suffix = psuffix;
    }

    public void setId(long pid) {
        this.id = pid;
    }

    public void setBytes(long pbytes) {
        this.bytes = pbytes;
    }

    public void setUncompressedBytes(long puncompressed) {
        this.uncompressedBytes = puncompressed;
    }

    public void setDataRecords(long precords) {
        dataRecords = precords;
    }

    public void setListBornOnDate(long pcreated) {
        listBornOnDate = pcreated;
    }

    private void setFirstRecordedTime(long ptime) {
        firstRecordedTime = ptime;
        // Keeping sortKey equal to the first recorded time here is what keeps compareTo in step
        // with it.
        sortKey           = new Long(ptime);
    }

    private void setLastRecordedTime(long ptime) {
        lastRecordedTime = ptime;
    }

    private void setFirstImportedTime(long ptime) {
        firstImportedTime = ptime;
    }

    private void setLastImportedTime(long ptime) {
        lastImportedTime = ptime;
    }

    private void setDateImported(long ptime) {
        dateImported = ptime;
    }

    public void setStatusNew() {
        statusIndex = statusNew;
    }

    public void setStatusUpdated() {
        statusIndex = statusUpdated;
    }

    public void setStatusOld() {
        statusIndex = statusOld;
    }

    public void setStatusRemoved() {
        statusIndex = statusRemoved;
    }

    public void setStatusTampered() {
        statusIndex = statusTampered;
    }

    public void setStatusBackedUp() {
        statusIndex = statusBackedUp;
    }

    public void setStatusInvalid() {
        statusIndex = statusInvalid;
    }

    /**
     * No range check here, unlike the full constructor; an index outside 0 to 6 makes
     * getStatusName throw ArrayIndexOutOfBoundsException.
     */
    public void setStatusIndex(int pstatus) {
        statusIndex = pstatus;
    }

    public void setInUse() {
        inUse = true;
    }

    public void clearInUse() {
        inUse = false;
    }
    
    public String getName() {
        return(name);
    }

    public String getPath() {
        return(path);
    }

    public String getPrefix() {
        return(prefix);
    }

    public String getSuffix() {
        return(suffix);
    }

    public long getId() {
        return(id);
    }

    public long getBytes() {
        return(bytes);
    }

    public long getUncompressedBytes() {
        return(uncompressedBytes);
    }

    public long getDataRecords() {
        return(dataRecords);
    }

    public long getListBornOnDate() {
        return(listBornOnDate);
    }

    public long getFirstRecordedTime() {
        return(firstRecordedTime);
    }

    public long getLastRecordedTime() {
        return(lastRecordedTime);
    }

    public long getFirstImportedTime() {
        return(firstImportedTime);
    }

    public long getLastImportedTime() {
        return(lastImportedTime);
    }

    public long getDateImported() {
        // A zero or negative import day falls back to the last imported time.
        return(dateImported <= 0 ? lastImportedTime : dateImported);
    }

    public String getStatusName(){
        return(statusNames[statusIndex]);
    }
    
    public int getStatusIndex() {
        return(statusIndex);
    }

    public UserAccountStore getFormat() {
        return(format);
    }


    public boolean isNew() {
        return(statusIndex == statusNew);
    }

    public boolean isUpdated() {
        return(statusIndex == statusUpdated);
    }

    public boolean isOld() {
        return(statusIndex == statusOld);
    }

    public boolean isRemoved() {
        return(statusIndex == statusRemoved);
    }

    public boolean isTampered() {
        return(statusIndex == statusTampered);
    }

    public boolean isBackedUp() {
        return(statusIndex == statusBackedUp);
    }

    public boolean isInvalid() {
        return(statusIndex == statusInvalid);
    }

    public boolean isOldFormat() {
        return(oldFormat);
    }

    public boolean isInUse() {
        return(inUse);
    }

    public boolean hasFormat() {
        return (format != null);
    }

    @Override
    public int compareTo(LogfileImportData pnext) {

        int  result = 0;

        // Ordered by first recorded time, then by file name; two logs both first recorded at 1000
        // and named "a.log" and "b.log" put "a.log" first.
        result = sortKey.compareTo(pnext.sortKey);

        if (result == 0) {
            result = name.compareTo(pnext.getName());

            // Fall back to the full path as the last tie-breaker.
              if (result == 0) {
                  result = getFullPath().compareTo(pnext.getFullPath());
              }
        }

        return(result);
    }
}
