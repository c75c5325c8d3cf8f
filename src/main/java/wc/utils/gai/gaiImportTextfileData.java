/*
 * Reads a delimited text file of user entries line by line and hands each valid entry to an
 * ImportJob as a UserImportRecord, returning counts of lines read, skipped and rejected. Public
 * token-index fields choose which delimiter-separated token holds the id, full name, email and up
 * to six parents, and -1 marks a column as absent. The id and parent1 columns must both be set
 * before importTextfile reads anything. Input comes from a Reader injected through
 * importReaderSet, or otherwise from a FileReader on importFile. A completed read records the
 * file's modification time and the import time, which isImportNeeded later compares against the
 * file.
 */
package wc.utils.gai;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ImportJob;
import unnamed.UserImportRecord;
import unnamed.ImportTextfileManager;
import unnamed.PathUtils;
import unnamed.StringUtils;
import unnamed.IntParser;
import unnamed.ValidationResult;
import unnamed.IdEntryValidator;

import wc.utils.logging.logging;

/**
 * Mutable configuration plus the timestamps of the last run. importTextfile reads the fields
 * directly, so a change made between calls applies to the next import.
 */
public class gaiImportTextfileData {
    /**
     * Tag passed as the class argument of every perr call in this class.
     */
    private final static String CURRENT_CLASS_NAME = gaiImportTextfileData.class.getSimpleName();
    //
    public String          importFile         = null;
    /**
     * Optional source set by importReaderSet. While it is null, each openReader call opens
     * importFile afresh.
     */
    private Reader              reader;
    /**
     * Stays -1 until a setter or a completed import assigns it. A completed import stores
     * System.currentTimeMillis at the end of the run.
     */
    public long            lastImportedTime   = -1;
    /**
     * Starts at -1. Any value getLastModifiedTime can return for an existing path is greater, so
     * isImportNeeded reports the first import as needed.
     */
    public long            lastModifiedTime   = -1;
    /**
     * Token positions passed to StringUtils.getTokenAt, where -1 means the column is absent. The
     * defaults read the id from token 1, the full name from 2 and parent1 from 3. Only the id and
     * parent1 indices are required, by isRequiredTokensSet.
     */
    public int             userTokenIndex     =  1;
    public int             fullnameTokenIndex =  2;
    public int             emailTokenIndex    = -1;
    public int             parent1TokenIndex  =  3;
    public int             parent2TokenIndex  = -1;
    public int             parent3TokenIndex  = -1;
    public int             parent4TokenIndex  = -1;
    public int             parent5TokenIndex  = -1;
    public int             parent6TokenIndex  = -1;
    /**
     * Passed unchanged to StringUtils.getTokenAt for every token. toXml stores it hex-encoded, and
     * toJSON splits it into per-character flags.
     */
    public String          delimiter          = "|";
    //
    public static final String UTF8_BOM = "\uFEFF";
    //
    public Reader openReader() throws IOException {
        //
        if (null == reader) {
            // With no injected reader, a new FileReader is opened on every call using the platform
            // default charset. importTextfile closes it in its finally block.
            File fileRef = new File(importFile);
            return new FileReader(fileRef);
        } else {
            // The injected reader itself is returned, so closing the wrapping BufferedReader in
            // importTextfile closes it too. An injected reader therefore serves one import; set a
            // new one through importReaderSet before the next.
            return reader;
        }
    }
    /**
     * Counters filled by one importTextfile call. totalLines counts every line read, skippedCount
     * counts comment, blank and '!' lines, and rejectedCount counts entries that failed id
     * validation or that the job refused.
     */
    public static class ImportStats {
        public int totalLines    = 0;
        public int rejectedCount = 0;
        public int skippedCount  = 0;
        //
        public int countDataLines(){
            // Lines that carried an entry, whether or not it was accepted.
            return totalLines-skippedCount;
        }
        public int countImported(){
            // Example: 10 lines with 2 comments, 1 blank line and 1 failed id give countDataLines
            // 7 and countImported 6.
            return totalLines-skippedCount-rejectedCount;
        }
    }
    /**
     * Returns zeroed stats without opening anything when isRequiredTokensSet is false.
     * File-not-found, I/O and security failures are logged and saved, the reader is closed, and
     * then the saved exception is rethrown. Any other exception from the validator or the job
     * propagates directly once the finally block has closed the reader.
     */
    public ImportStats importTextfile( ImportJob        importJob
                                     , IdEntryValidator idValidator
                                     ) throws Exception {
        //
        final String methodName = "importTextfile";
        //
        ImportStats stats = new ImportStats();
        //
        BufferedReader    br       = null;
        // Holds a caught exception so it is rethrown only after the finally block has closed the
        // reader.
        Exception         errorEx  = null;
        try {
            if (isRequiredTokensSet()) {
                // The injected or freshly opened reader is wrapped for line reading; readLine
                // drops the line terminator.
                br      = new BufferedReader(openReader());
                String line    = null;
                // counts processed records; the BOM is stripped until the first record
                int    lineNum = 0;
                ArrayList<String> importEmailObjectStringList = new ArrayList<String>();
                // One record object is cleared and refilled for each entry rather than created per
                // line.
                UserImportRecord userImportRecord = new UserImportRecord();
                while ((line = br.readLine()) != null) {
                    // Counted before any check, so skipped and rejected lines are part of
                    // totalLines too.
                    stats.totalLines++;
                    //
                    if (lineNum == 0 && line != null && line.startsWith(UTF8_BOM)) { line = line.substring(1); }
                    //
                    if (line.startsWith("#")) {
                        stats.skippedCount++;
                    }
                    else
                    if (line.trim().equals("")) {
                        stats.skippedCount++;
                    }
                    else
                    if (line.startsWith("!")) {
                        stats.skippedCount++;
                    }
                    else {
                        // Clearing first keeps optional fields from the previous entry out of this
                        // one when their index is -1.
                        userImportRecord.clear();
                        // The id is sanitized before validation, and the sanitized form is the one
                        // stored. validate receives it as a one-element array.
                        String id = StringUtils.getTokenAt(line, delimiter, userTokenIndex);
                        id = idValidator.sanitize(id);
                        ValidationResult r1 = idValidator.validate(new String[]{id});
                        // An entry whose id fails validation is logged and counted in
                        // rejectedCount.
                        if (!r1.isValid()) {
                            stats.rejectedCount++;
                            // Only the validator's message is logged, not the line itself.
                            if (logging.getInstance().perrReady()) { logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "Skipped entry: "+r1.getErrorMessage()); }
                        }
                        else {
                            // parent1 is then read without an index check because
                            // isRequiredTokensSet already ensured its index is not -1.
                            userImportRecord.setId(id);
                            //
                            userImportRecord.setParent1(StringUtils.getTokenAt(line,delimiter,parent1TokenIndex));
                            // Each optional column is read only when its index is not -1. Unset
                            // columns keep whatever clear() left in the record.
                            if (parent6TokenIndex!=-1) { userImportRecord.setParent6(StringUtils.getTokenAt(line,delimiter,parent6TokenIndex)); }
                            if (parent5TokenIndex!=-1) { userImportRecord.setParent5(StringUtils.getTokenAt(line,delimiter,parent5TokenIndex)); }
                            if (parent4TokenIndex!=-1) { userImportRecord.setParent4(StringUtils.getTokenAt(line,delimiter,parent4TokenIndex)); }
                            if (parent3TokenIndex!=-1) { userImportRecord.setParent3(StringUtils.getTokenAt(line,delimiter,parent3TokenIndex)); }
                            if (parent2TokenIndex!=-1) { userImportRecord.setParent2(StringUtils.getTokenAt(line,delimiter,parent2TokenIndex)); }
                            //
                            if (fullnameTokenIndex!=-1) { userImportRecord.setFullname(StringUtils.getTokenAt(line,delimiter,fullnameTokenIndex)); }
                            if ( emailTokenIndex !=-1) {     userImportRecord.setEmail(StringUtils.getTokenAt(line,delimiter,emailTokenIndex   )); }
                            //
                            if (!importJob.importObject(userImportRecord)) {
                                // A false return from the job counts the entry as rejected, but
                                // nothing is logged for it.
                                stats.rejectedCount++;
                            }
                            // Advances only for entries whose id passed validation, including
                            // entries the job then refused.
                            lineNum++;
                        }
                    }
                    //
                } // while
                //
                for (String importEmailRecordString                  : importEmailObjectStringList) {
                    // Each string is split by the same delimiter at fixed positions, whatever the
                    // configured indices. Token 1 is parent1, token 2 the email, and tokens 3 to 7
                    // are parent2 to parent6; refusals add to rejectedCount.
                    userImportRecord.clear();
                    userImportRecord.setParent1(StringUtils.getTokenAt(importEmailRecordString , delimiter, 1));
                    userImportRecord.setEmail(StringUtils.getTokenAt(importEmailRecordString, delimiter, 2));
                    userImportRecord.setParent2(StringUtils.getTokenAt(importEmailRecordString, delimiter, 3));
                    userImportRecord.setParent3(StringUtils.getTokenAt(importEmailRecordString, delimiter, 4));
                    userImportRecord.setParent4(StringUtils.getTokenAt(importEmailRecordString, delimiter, 5));
                    userImportRecord.setParent5(StringUtils.getTokenAt(importEmailRecordString, delimiter, 6));
                    userImportRecord.setParent6(StringUtils.getTokenAt(importEmailRecordString, delimiter, 7));
                    if (!importJob.importEmailObject(userImportRecord)) {
                        stats.rejectedCount++;
                    }
                }            
                // Reached only when the whole read finished. An exception leaves both timestamps
                // from the previous run, so isImportNeeded still reports the file as pending. With
                // an injected reader and a null importFile, this stores -1.
                lastModifiedTime = getLastModifiedTime();
                lastImportedTime = System.currentTimeMillis();
            }
            else {
                // Logs both required indices. No file is opened and the stats stay at zero.
                if (logging.getInstance().perrReady()) { logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Required Tokens not set. User("+userTokenIndex+"),Parent1("+parent1TokenIndex+")"); }
            }
        } catch (FileNotFoundException fnfEx) {
            // FileNotFoundException must be caught before IOException, its superclass; otherwise
            // the IOException clause would cover it and the code would not compile.
            if (logging.getInstance().perrReady()) { logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: File ("+importFile+") does NOT EXIST:"+fnfEx.toString()+")"); }
            errorEx = fnfEx;
        }
        catch (IOException ioEx) {
            if (logging.getInstance().perrReady()) { logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Reading/Writing ("+importFile+"):"+ioEx.toString()+")"); }
            errorEx = ioEx;
        }
        catch (SecurityException suEx) {
            // FileReader throws SecurityException when a security manager denies read access to
            // the file.
            if (logging.getInstance().perrReady()) { logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Unable to access file ("+importFile+"):"+suEx.toString()+")"); }
            errorEx = suEx;
        }
        finally {
            // br = null runs whether or not br was set. If close throws an IOException here, that
            // exception leaves the method in place of any saved errorEx.
            if (null!=br) br.close(); br = null;
        }
        if ( null!=errorEx ) {
            throw errorEx;
        }       
        return stats;
    }
    /**
     * File.lastModified returns 0 when the file does not exist or an I/O error occurs. So -1 comes
     * back only when an exception is thrown, such as constructing a File from a null importFile,
     * which the catch logs.
     */
    public long getLastModifiedTime() {
        final String methodName   = "getLastModifiedTime";
        long         lastModtime = -1;
        try { 
            File f = new File(importFile);
            lastModtime = f.lastModified();
        } 
        catch (Exception ex) {
            if (logging.getInstance().perrReady()) { logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Unable to retrieve last modified time for ("+importFile+")"); }
        }
        return lastModtime;
    }
    /**
     * Each attribute name is a setter name below without its Set suffix, for example importFile
     * for importFileSet. Values are written as they are, so a null importFile appears as the text
     * null.
     */
    public String toXml() {
        final String methodName = "toXml";
        StringBuffer xmlSB = new StringBuffer();
        xmlSB.append("\t<new class=\""+getClass().getName()+"\">\n");
        xmlSB.append("\t\t<set importFile=\""        +importFile        +"\"/>\n");
        xmlSB.append("\t\t<set lastImportedTime=\""  +lastImportedTime  +"\"/>\n");
        xmlSB.append("\t\t<set lastModifiedTime=\""  +lastModifiedTime  +"\"/>\n");
        xmlSB.append("\t\t<set userTokenIndex=\""    +userTokenIndex    +"\"/>\n");
        xmlSB.append("\t\t<set fullnameTokenIndex=\""+fullnameTokenIndex+"\"/>\n");
        xmlSB.append("\t\t<set emailTokenIndex=\""   +emailTokenIndex   +"\"/>\n");
        xmlSB.append("\t\t<set parent1TokenIndex=\"" +parent1TokenIndex +"\"/>\n");
        xmlSB.append("\t\t<set parent2TokenIndex=\"" +parent2TokenIndex +"\"/>\n");
        xmlSB.append("\t\t<set parent3TokenIndex=\"" +parent3TokenIndex +"\"/>\n");
        xmlSB.append("\t\t<set parent4TokenIndex=\"" +parent4TokenIndex +"\"/>\n");
        xmlSB.append("\t\t<set parent5TokenIndex=\"" +parent5TokenIndex +"\"/>\n");
        xmlSB.append("\t\t<set parent6TokenIndex=\"" +parent6TokenIndex +"\"/>\n");
        // The delimiter is written hex-encoded under delimiterDecode, the name of the setter that
        // decodes it, so characters such as a tab survive inside the attribute.
        xmlSB.append("\t\t<set delimiterDecode=\""   +StringUtils.encodeHexCharacters(delimiter)   +"\"/>\n");
        xmlSB.append("\t</new>\n");
        return xmlSB.toString();
    }
    /**
     * Token indices of -1 are left out, except id, which is always written. For a delimiter of
     * comma, tab and semicolon, the result gets comma and tab keys holding their own names, plus
     * otherdelim holding the semicolon. Any exception from put is swallowed, and whatever was
     * added before it is returned.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        //
        try {
            result.put("location",  importFile);
            result.put("id",        userTokenIndex);
            if (fullnameTokenIndex != -1) { result.put("fullname", fullnameTokenIndex); }
            if ( emailTokenIndex != -1)   { result.put("email",     emailTokenIndex); }
            if (parent1TokenIndex != -1)  { result.put("parent1",   parent1TokenIndex); }
            if (parent2TokenIndex != -1)  { result.put("parent2",   parent2TokenIndex); }
            if (parent3TokenIndex != -1)  { result.put("parent3",   parent3TokenIndex); }
            if (parent4TokenIndex != -1)  { result.put("parent4",   parent4TokenIndex); }
            if (parent5TokenIndex != -1)  { result.put("parent5",   parent5TokenIndex); }
            if (parent6TokenIndex != -1)  { result.put("parent6",   parent6TokenIndex); }
            //
            StringBuffer leftoverDelimSB = new StringBuffer();
            // A repeated character only rewrites the same key. Characters without a flag keep
            // their order in otherdelim.
            for(char c:delimiter.toCharArray()) {
                if (c=='|') {
                    result.put("vertical","vertical");
                }
                else
                if (c==',') {
                    result.put("comma",   "comma");
                }
                else
                if (c=='\t') {
                    result.put("tab",     "tab");
                }
                else
                if (c==' ') {
                    result.put("space",   "space");
                }
                else {
                    leftoverDelimSB.append(c);
                }
            }
            if (leftoverDelimSB.length()>0) {
                result.put("otherdelim",leftoverDelimSB.toString());
            }
        }
        catch (Exception ex) {
        }
        return result;
    }
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // Entity setter methods start here
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // SET methods taking String values (parsed into usable structures)
    public final void lastImportedTimeSet  (String value) { this.lastImportedTime   = IntParser.parseLong(-1, value);}
    public final void lastModifiedTimeSet  (String value) { this.lastModifiedTime   = IntParser.parseLong(-1, value);}
    /**
     * Token-index strings are parsed by IntParser.parseInt with -1 as its first argument, the
     * value this class reads as an absent column. If the user or parent1 index ends up -1,
     * importTextfile refuses to run.
     */
    public final void userTokenIndexSet    (String value) { this.userTokenIndex     = IntParser.parseInt (-1, value);}
    public final void fullnameTokenIndexSet(String value) { this.fullnameTokenIndex = IntParser.parseInt (-1, value);}
    public final void emailTokenIndexSet   (String value) { this.emailTokenIndex    = IntParser.parseInt (-1, value);}
    public final void parent1TokenIndexSet (String value) { this.parent1TokenIndex  = IntParser.parseInt (-1, value);}
    public final void parent2TokenIndexSet (String value) { this.parent2TokenIndex  = IntParser.parseInt (-1, value);}
    public final void parent3TokenIndexSet (String value) { this.parent3TokenIndex  = IntParser.parseInt (-1, value);}
    public final void parent4TokenIndexSet (String value) { this.parent4TokenIndex  = IntParser.parseInt (-1, value);}
    public final void parent5TokenIndexSet (String value) { this.parent5TokenIndex  = IntParser.parseInt (-1, value);}
    public final void parent6TokenIndexSet (String value) { this.parent6TokenIndex  = IntParser.parseInt (-1, value);}
    //
    public final void onlyNewUsersSet       (String value) {}
    //
    // SET methods taking typed values
    public final void importFileSet         (String value) { this.importFile         = value; }
    /**
     * A reader set here takes precedence over importFile in openReader. isImportNeeded and the
     * recorded timestamps still use importFile.
     */
    public final void importReaderSet       (Reader value) { this.reader             = value; }
    public final void lastImportedTimeSet   (long   value) { this.lastImportedTime   = value; }
    public final void lastModifiedTimeSet   (long   value) { this.lastModifiedTime   = value; }
    public final void userTokenIndexSet     (int    value) { this.userTokenIndex     = value; }
    public final void fullnameTokenIndexSet (int    value) { this.fullnameTokenIndex = value; }
    public final void emailTokenIndexSet    (int    value) { this.emailTokenIndex    = value; }
    public final void parent1TokenIndexSet  (int    value) { this.parent1TokenIndex  = value; }
    public final void parent2TokenIndexSet  (int    value) { this.parent2TokenIndex  = value; }
    public final void parent3TokenIndexSet  (int    value) { this.parent3TokenIndex  = value; }
    public final void parent4TokenIndexSet  (int    value) { this.parent4TokenIndex  = value; }
    public final void parent5TokenIndexSet  (int    value) { this.parent5TokenIndex  = value; }
    public final void parent6TokenIndexSet  (int    value) { this.parent6TokenIndex  = value; }
    public final void delimiterSet      (String value) { this.delimiter          = value; }
    /**
     * Reverses the hex encoding that toXml writes under delimiterDecode.
     */
    public final void delimiterDecodeSet(String value) { this.delimiter          = StringUtils.decodeHexCharacters(value); }
    //
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // Entity getter methods start here
    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    //
    public final String  importFileGet        () { return (null==importFile)?ImportTextfileManager.getInstance().getImportFilePath():importFile; }
    public final long    lastImportedTimeGet  () { return this.lastImportedTime  ; }
    public final long    lastModifiedTimeGet  () { return this.lastModifiedTime  ; }
    public final int     userTokenIndexGet    () { return this.userTokenIndex    ; }
    public final int     fullnameTokenIndexGet() { return this.fullnameTokenIndex; }
    public final int     emailTokenIndexGet   () { return this.emailTokenIndex   ; }
    public final int     parent1TokenIndexGet () { return this.parent1TokenIndex ; }
    public final int     parent2TokenIndexGet () { return this.parent2TokenIndex ; }
    public final int     parent3TokenIndexGet () { return this.parent3TokenIndex ; }
    public final int     parent4TokenIndexGet () { return this.parent4TokenIndex ; }
    public final int     parent5TokenIndexGet () { return this.parent5TokenIndex ; }
    public final int     parent6TokenIndexGet () { return this.parent6TokenIndex ; }
    public final String  delimiterGet     () { return this.delimiter         ; }
    //
    public boolean isImportNeeded() {
        // importFileGet falls back to ImportTextfileManager's path when importFile is null, but
        // this check reads the field, so no fallback applies. Example: starting at -1, an existing
        // file with time T is newer; after a completed import stores T, an unchanged file gives T
        // > T, which is false.
        return (PathUtils.isNotEmpty(importFile) && getLastModifiedTime()>lastModifiedTime);
    }
    /**
     * importTextfile reads the id and parent1 columns without checking their indices, so both must
     * be set before it opens the input.
     */
    public final boolean isRequiredTokensSet() { return ((userTokenIndex!=-1) && (parent1TokenIndex!=-1)); }

}
