/*
 * Holds a set of string patterns behind one lock and tests strings against them in three tiers:
 * exact strings, wildcards with a leading and/or trailing asterisk, and slash-delimited regular
 * expressions that may carry a replacement and flags. addPattern parses each written form into the
 * matching collection, and setPatterns replaces the whole set. match, findPattern and replace read
 * the set under the lock. getPatterns turns stored entries back into their written form, which
 * toString, toProfiler and toXml format and toDisk writes to the storage file. onObjectComplete
 * takes a parsed Set from the XmlObjectReader base and loads it through setPatterns.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import wc.utils.logging.logging;

public class utilStringPatterns extends XmlObjectReader {

    private static final String componentName = "utilStringPatterns";

    /**
     * Guards the four pattern collections; the read paths, clear and setPatterns acquire it, while
     * addPattern and removePattern do not take it themselves.
     */
    private final TrackingSemaphore lock;

    /**
     * Maps each compiled regex to its replacement text, or to NO_REPLACEMENT when the source had
     * no replacement segment. Pattern does not override equals, so adding the same regex text
     * twice gives two separate keys.
     */
    private final Map<Pattern, String> regexReplacements;
    /**
     * Holds the same Pattern keys as regexReplacements, mapped to the original slash-delimited
     * text, so findPattern and getPatterns can report the pattern as it was written.
     */
    private final Map<Pattern, String> regexSources;
    /**
     * Literal strings with no edge asterisk and no leading slash, matched by whole-string
     * equality.
     */
    private final Set<String> exactPatterns;
    private final Set<WildcardPattern> wildcardPatterns;
    private final String fileName;

    /**
     * Sentinel stored for regexes without a replacement. replace skips any entry whose value
     * equals it, including a replacement written literally as this text.
     */
    private static final String NO_REPLACEMENT = "-NA-";

    /**
     * One wildcard entry: the text with its asterisks removed, plus a mode saying where that text
     * must occur in a candidate string.
     */
    private final class WildcardPattern
    {
        private static final String TYPE_NAME = "stringPattern";

        public static final int MODE_STARTS_WITH = -1;
        public static final int MODE_CONTAINS = 0;
        public static final int MODE_ENDS_WITH = 1;
        public static final int MODE_EQUALS = 2;

        private String text;
        private int mode;

        public WildcardPattern(final String text, final int mode)
        {
            final String methodName = "stringPattern";
            this.text = text;
            this.mode = mode;
        }

        /**
         * Tests the input against text according to mode; a mode outside the four constants leaves
         * the result true. Example: text "abc" with MODE_ENDS_WITH matches "xabc" but not "abcx".
         * A null argument throws NullPointerException, so the outer class filters nulls before
         * calling.
         */
        public boolean matches(String stringToCompare)
        {
            final String methodName = "matches";
            boolean result = true;

            if (this.mode == MODE_STARTS_WITH) {
                result = stringToCompare.startsWith(this.text);
            } else if (this.mode == MODE_ENDS_WITH) {
                result = stringToCompare.endsWith(this.text);
            } else if (this.mode == MODE_CONTAINS) {
                result = stringToCompare.indexOf(this.text) > -1;
            } else if (this.mode == MODE_EQUALS) {
                result = stringToCompare.equals(this.text);
            }
            return result;
        }

        /**
         * Rebuilds the written form by putting the asterisks back, so text "abc" in MODE_CONTAINS
         * gives "*abc*". A leading slash is prefixed with a backslash, so feeding the result back
         * to addPattern yields a wildcard or exact entry rather than a regex.
         */
        @Override
        public String toString()
        {
            final String methodName = "toString";
            String result = "*";

            if (this.mode == MODE_STARTS_WITH) {
                result = this.text + "*";
            } else if (this.mode == MODE_ENDS_WITH) {
                result = "*" + this.text;
            } else if (this.mode == MODE_CONTAINS) {
                result = "*" + this.text + "*";
            } else if (this.mode == MODE_EQUALS) {
                result = this.text;
            }
            return result.startsWith("/") ? "\\" + result : result;
        }

        /**
         * Two entries are equal only when both text and mode agree, so "ab*" and "*ab" stay
         * distinct.
         */
        @Override
        public boolean equals(Object obj)
        {
            final String methodName = "equals";
            boolean result = false;
            if (obj instanceof WildcardPattern) {
                final WildcardPattern comparePattern = (WildcardPattern)obj;
                result = this.text.equals(comparePattern.getText()) && this.mode == comparePattern.getMode();
            }
            return result;
        }

        public void setText(final String t)
        {
            this.text = t;
        }

        public void setMode(final int m)
        {
            this.mode = m;
        }

        public String getText()
        {
            return this.text;
        }

        public int getMode()
        {
            return this.mode;
        }
    }

    /**
     * Creates an empty set with no storage file by passing an empty string to the base reader;
     * toDisk only logs a warning for such an instance.
     */
    public utilStringPatterns()
    {
        super("");
        final String methodName = "utilStringPatterns";
        this.lock = new TrackingSemaphore();
        this.regexReplacements = new HashMap<Pattern, String>();
        this.regexSources = new HashMap<Pattern, String>();
        this.exactPatterns = new HashSet<String>();
        this.wildcardPatterns = new HashSet<WildcardPattern>();
        this.fileName = null;
    }

    /**
     * Loads patterns from an XML stream through the base reader. fileName stays null, so toDisk
     * cannot write back.
     */
    public utilStringPatterns(final InputStream targetXmlContents)
    {
        super(targetXmlContents);
        final String methodName = "utilStringPatterns";
        this.lock = new TrackingSemaphore();
        this.regexReplacements = new HashMap<Pattern, String>();
        this.regexSources = new HashMap<Pattern, String>();
        this.exactPatterns = new HashSet<String>();
        this.wildcardPatterns = new HashSet<WildcardPattern>();
        this.fileName = null;
    }

    /**
     * Reads from storageFilename and remembers it; this is the only constructor that lets toDisk
     * persist the patterns.
     */
    public utilStringPatterns(String storageFilename)
    {
        super(storageFilename);
        final String methodName = "utilStringPatterns";
        this.lock = new TrackingSemaphore();
        this.regexReplacements = new HashMap<Pattern, String>();
        this.regexSources = new HashMap<Pattern, String>();
        this.exactPatterns = new HashSet<String>();
        this.wildcardPatterns = new HashSet<WildcardPattern>();
        this.fileName = storageFilename;
    }

    /**
     * Returns the written form of a matching pattern, or null when nothing matches or the input is
     * null. The tiers are tried in order: exact, then wildcard, then regex, and a regex must match
     * the whole string. Wildcard text comes from WildcardPattern.toString and regex text from
     * regexSources, so input "abcd" against a stored "ab*" returns "ab*".
     */
    public String findPattern(String contentString)
    {
        final String methodName = "matches";
        String result = null;
        if (contentString != null) {
            lock.acquireUninterruptibly();

            // -->Check for EXACT match
            if (this.exactPatterns.contains(contentString)) {
                // Set membership is already confirmed; this scan only fetches the stored equal
                // string, which has the same text as the input.
                for (String str : this.exactPatterns) {
                    if (str.equals(contentString)) {
                        result = str;
                        break;
                    }
                }
            } else {
                // -->Check for Wildcard match
                for (WildcardPattern wc : this.wildcardPatterns) {
                    if (wc.matches(contentString)) {
                        result = wc.toString();
                        break;
                    }
                }

                // -->Check for REGEX match
                if (result == null) {
                    // Iterates the replacement map's keys and looks each source up in
                    // regexSources, which relies on both maps holding the same Pattern objects.
                    for (Pattern p : this.regexReplacements.keySet()) {
                        if (p.matcher(contentString).matches()) {
                            result = this.regexSources.get(p);
                            break;
                        }
                    }
                }
            }
            lock.release();
        }
        return result;
    }

    /**
     * Uses the same tiered test as findPattern but only reports whether any pattern matches; null
     * input gives false. Regexes must match the entire string (matches, not find), so /ab/ does
     * not match "xaby".
     */
    public boolean match(String contentString)
    {
        final String methodName = "match";
        boolean result;
        result = false;
        if (contentString != null) {
            lock.acquireUninterruptibly();

            // string compare
            if (this.exactPatterns.contains(contentString)) {
                result = true;
            } else {
                for (WildcardPattern wc : this.wildcardPatterns) {
                    if (wc.matches(contentString)) {
                        result = true;
                        break;
                    }
                }

                if (!result) {
                    for (Pattern p : this.regexReplacements.keySet()) {
                        final Matcher m = p.matcher(contentString);
                        if (m.matches()) {
                            result = true;
                            break;
                        }
                    }
                }
            }

            lock.release();
        }
        return result;
    }

    /**
     * Runs each regex that has a replacement and fully matches the input, and returns the
     * rewritten string; the input comes back unchanged when none applies, and null passes through.
     * Every matcher is built from the original contentString, not from the previous result. When
     * several regexes match, the last one visited in the HashMap's order therefore decides the
     * output. Example: /(\d+)/n$1/ on "42" gives "n42".
     */
    public String replace(final String contentString)
    {
        final String methodName = "replace";
        String result = contentString;

        if (result != null) {
            lock.acquireUninterruptibly();
            for (Map.Entry<Pattern, String> entry : this.regexReplacements.entrySet()) {
                if (!entry.getValue().equals(utilStringPatterns.NO_REPLACEMENT)) {
                    final Matcher m = entry.getKey().matcher(contentString);
                    if (m.matches()) {
                        if (logging.getInstance().pdebugReady()) {
                            logging.getInstance().pdebug(utilStringPatterns.componentName, methodName,
                                    "Found a match (" + entry.getKey().toString() + ") and replacing w/ (" + entry.getValue() + ")");
                        }
                        // replaceAll reads $n and backslashes in the replacement as group
                        // references and escapes.
                        result = m.replaceAll(entry.getValue());
                    }
                }
            }
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(utilStringPatterns.componentName, methodName, "Replaced: (" + contentString + ") w/ (" + result + ")");
            }
            lock.release();
        }
        return result;
    }

    /**
     * Removes only from the exact-match set; wildcard and regex entries are unaffected.
     */
    public void removePattern(String value)
    {
        this.exactPatterns.remove(value);
    }

    /**
     * Parses one written pattern into the right collection. A leading slash means regex. Otherwise
     * a leading and/or trailing asterisk selects contains, ends-with or starts-with, and anything
     * else is stored as an exact string. No lock is taken here; setPatterns holds the lock around
     * its calls. The pattern must be non-empty, because charAt(0) throws on an empty string.
     */
    public void addPattern(final String pattern)
    {
        final String methodName = "setPatterns";
        if (pattern != null) {
            WildcardPattern wc = null;
            if (pattern.charAt(0) == '/') {
                // -->If REGEX pattern
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(utilStringPatterns.componentName, methodName, "REGEX (" + pattern + ")");
                }
                // -->Hide escaped slashes while splitting into match/replacement/flags
                final String tmpRegex = pattern.substring(1).replace("\\/", "\\47");
                // The limit of 3 keeps any later slashes inside the flags segment. Example:
                // "/a\/b/X/i" becomes "a\47b/X/i" above and splits into ["a\47b", "X", "i"],
                // giving regex a\/b, replacement X and CASE_INSENSITIVE.
                final String[] segs = tmpRegex.split("\\/", 3);
                if (segs.length >= 1) {
                    try {
                        // -->Get match string
                        final String matchStr = segs[0].replace("\\47", "\\/");
                        Pattern p;
                        // Flags are recognised by the presence of a letter anywhere in the third
                        // segment and other letters are ignored; an empty or absent third segment
                        // compiles without flags.
                        if (segs.length == 3 && !segs[2].equals("")) {
                            // -->Compile flags
                            int flags = 0;
                            if (segs[2].contains("i")) {
                                flags |= Pattern.CASE_INSENSITIVE;
                            }
                            if (segs[2].contains("m")) {
                                flags |= Pattern.MULTILINE;
                            }
                            if (segs[2].contains("s")) {
                                flags |= Pattern.DOTALL;
                            }
                            if (segs[2].contains("u")) {
                                flags |= Pattern.UNICODE_CASE;
                            }
                            if (logging.getInstance().pdebugReady()) {
                                logging.getInstance().pdebug(utilStringPatterns.componentName, methodName,
                                        "Compiling (" + matchStr + ") w/ flags (" + flags + ").");
                            }
                            p = Pattern.compile(matchStr, flags);
                        } else {
                            if (logging.getInstance().pdebugReady()) {
                                logging.getInstance().pdebug(utilStringPatterns.componentName, methodName, "Compiling (" + matchStr + ") w/ NO flags.");
                            }
                            p = Pattern.compile(matchStr);
                        }

                        // -->Get replacement
                        String replacement = utilStringPatterns.NO_REPLACEMENT;
                        // A source with one segment, such as "/abc", keeps the NO_REPLACEMENT
                        // sentinel, so the regex counts for matching but replace skips it. A
                        // source such as "/abc/" splits into ["abc", ""], which gives an empty
                        // replacement that replace does apply.
                        if (segs.length >= 2) {
                            replacement = segs[1].replace("\\47", "\\/");
                        }

                        if (logging.getInstance().pdebugReady()) {
                            logging.getInstance().pdebug(utilStringPatterns.componentName, methodName,
                                    "Adding pattern w/ replacement (" + replacement + ")");
                        }

                        // -->Store this replacement
                        this.regexReplacements.put(p, replacement);
                        this.regexSources.put(p, pattern);
                    } catch (PatternSyntaxException e) {
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(utilStringPatterns.componentName, methodName, "ERROR: Invalid pattern(" + pattern + "),(" + e + ")");
                        }
                    }
                }

            } else {
                // -->If WILDCARD pattern

                // -->Modify the pattern -- remove any escape sequences
                String modifiedPattern = pattern;
                // A leading backslash-slash lets a literal start with a slash without being read
                // as a regex; only the backslash is dropped.
                if (modifiedPattern.startsWith("\\/")) {
                    modifiedPattern = modifiedPattern.substring(1);
                }

                // -->Determine if this is a contains, ends with, or starts with pattern
                boolean endsWith = false;
                boolean startsWith = false;
                // The length check keeps a lone "*" out of this branch. It falls to the ends-with
                // case with empty text, which matches every string.
                if (modifiedPattern.length() > 1 && modifiedPattern.startsWith("*") && modifiedPattern.endsWith("*")) {
                    // Contains
                    modifiedPattern = modifiedPattern.substring(1, modifiedPattern.length() - 1);
                    wc = new WildcardPattern(modifiedPattern, WildcardPattern.MODE_CONTAINS);
                } else {
                    if (modifiedPattern.startsWith("*")) {
                        endsWith = true;
                        modifiedPattern = modifiedPattern.substring(1);
                    } else if (modifiedPattern.endsWith("*")) {
                        startsWith = true;
                        modifiedPattern = modifiedPattern.substring(0, modifiedPattern.length() - 1);
                    }

                    // -->Perform wildcard check
                    if (endsWith) {
                        wc = new WildcardPattern(modifiedPattern, WildcardPattern.MODE_ENDS_WITH);
                    } else if (startsWith) {
                        wc = new WildcardPattern(modifiedPattern, WildcardPattern.MODE_STARTS_WITH);
                    } else {
                        // With no asterisk at either end the string goes to the exact set and no
                        // WildcardPattern is made, so wc stays null.
                        this.exactPatterns.add(modifiedPattern);
                    }
                }
                if (wc != null) {
                    this.wildcardPatterns.add(wc);
                }
            }
        }
    }

    /**
     * Replaces the whole set; a null argument leaves the current patterns in place. clear() takes
     * the lock itself, so it runs before this method acquires it. count() also takes the lock and
     * is called only after the release.
     */
    public void setPatterns(final Set<String> patterns)
    {
        final String methodName = "setPatterns";
        if (patterns != null) {
            // -->Clear any previous pattern
            clear();

            lock.acquireUninterruptibly();
            // -->Set the new patterns
            for (String pattern : patterns) {
                addPattern(pattern);
            }
            lock.release();
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(utilStringPatterns.componentName, methodName, "Updated patterns to (" + count() + ")");
            }
        }
    }

    /**
     * Empties all four collections under the lock, which keeps regexReplacements and regexSources
     * in step.
     */
    public void clear()
    {
        final String methodName = "clear";
        lock.acquireUninterruptibly();
        this.exactPatterns.clear();
        this.wildcardPatterns.clear();
        this.regexReplacements.clear();
        this.regexSources.clear();
        lock.release();
    }

    /**
     * Collects every entry back into its written form, sorted and de-duplicated by the TreeSet.
     * Exact strings that begin with a slash get a backslash prefix, as in
     * WildcardPattern.toString, so the output can go through addPattern again without turning into
     * regexes.
     */
    public Set<String> getPatterns()
    {
        final String methodName = "getPatterns";
        final Set<String> result = new TreeSet<String>();

        lock.acquireUninterruptibly();
        // -->Get exact patterns
        for (String pattern : this.exactPatterns) {
            final String outputPattern = (pattern.startsWith("/")) ? "\\" + pattern : pattern;
            result.add(outputPattern);
        }

        // -->Get wildcard patterns
        for (WildcardPattern wp : this.wildcardPatterns) {
            result.add(wp.toString());
        }

        // -->Get regex patterns
        for (String regexStr : this.regexSources.values()) {
            result.add(regexStr);
        }

        lock.release();
        return result;
    }

    /**
     * Counts exact and wildcard entries only; regex entries are not included in this number, which
     * is the figure setPatterns logs.
     */
    public int count()
    {
        final String methodName = "count";
        lock.acquireUninterruptibly();
        final int count = this.exactPatterns.size() + this.wildcardPatterns.size();
        lock.release();
        return count;
    }

    /**
     * Emits one tab-indented pattern per line, in the sorted order of getPatterns.
     */
    public String toProfiler()
    {
        final String methodName = "toProfiler";
        final StringBuffer result = new StringBuffer();
        for (String pattern : getPatterns()) {
            result.append("\t").append(pattern).append("\n");
        }
        return result.toString();
    }

    @Override
    public String toString()
    {
        final String methodName = "toString";
        final StringBuffer result = new StringBuffer();
        final Iterator<String> it = getPatterns().iterator();
        while (it.hasNext()) {
            result.append(it.next());
            if (it.hasNext()) {
                result.append(",");
            }
        }
        return result.toString();
    }

    /**
     * Builds an XML document describing a java.util.HashSet filled by one add call per pattern,
     * each value escaped with XmlScriptUtil.escape; toDisk writes this text.
     */
    public String toXml()
    {
        final String methodName = "toXml";
        final StringBuffer result = new StringBuffer();

        // -->Header
        result.append("<TOP>\n");
        result.append("\t<new class=\"java.util.HashSet\">\n");

        // -->Body
        for (String pattern : getPatterns()) {
            result.append("\t\t<method add=\"").append(XmlScriptUtil.escape(pattern)).append("\" />\n");
        }

        // -->Footer
        result.append("\t</new>\n");
        result.append("</TOP>");

        return result.toString();
    }

    /**
     * Overwrites fileName with toXml(), or only logs a warning when there is no file name. Any
     * Throwable during writing is caught and logged, so callers never see the failure.
     */
    public void toDisk()
    {
        final String methodName = "toDisk";
        if (this.fileName == null) {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(utilStringPatterns.componentName, methodName, "WARNING: No filename specified for storing pattern data.");
            }
        } else {
            try {
                final File f = new File(this.fileName);
                final FileOutputStream fos = new FileOutputStream(f);
                // print does not trigger autoflush; the text reaches the file when pw.close()
                // flushes it.
                final PrintWriter pw = new PrintWriter(fos, true);
                pw.print(toXml());
                pw.close();
                fos.close();
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(utilStringPatterns.componentName, methodName, "Updated (" + this.fileName + ")!");
                }
            } catch (final Throwable t) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(utilStringPatterns.componentName, methodName,
                            "ERROR: Unable to write to file(" + this.fileName + ").(" + t + ")");
                }
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(utilStringPatterns.componentName, methodName, t);
                }
            }
        }
    }

    /**
     * Called by the XmlObjectReader base when a parsed object is complete. A Set is copied element
     * by element and installed through setPatterns; any other object type is ignored.
     */
    @Override
    public void onObjectComplete(Object object)
    {
        final String methodName = "foundObject";
        if (object instanceof Set) {
            final Set<String> patterns = new HashSet<String>();
            final Set<String> s = (Set<String>) object;
            for (String pattern : s) {
                patterns.add(pattern);
            }
            setPatterns(patterns);
        }
    }

}
