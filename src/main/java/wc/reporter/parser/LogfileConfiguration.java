/*
 * Describes how one log file format is read: field and header delimiters, header and comment
 * markers, line include and ignore patterns, regex rewrites applied to lines before parsing, date
 * format and locale, required token names, and the mapping from status code strings to LogRecord
 * results. The nested types hold the field rules: Token says where one named field sits,
 * TokenGroup marks a span bounded by start and end characters, CompositeToken joins other tokens
 * named in braces, and MultiLineConfig covers records spread over several lines. Both constructors
 * create empty token lists, require "url" and "datetime", and load default HTTP status mappings
 * before any setter runs.
 */
package wc.reporter.parser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.IntParser;
import unnamed.LogRecordMapper;
import unnamed.XmlCommandSerializer;

/**

 * <pre>
 *&lt;logfile name="IIS" id="W3C">
 *  &lt;dateformat&gt;yyyy-MM-dd&lt;/dateformat&gt;
 *  &lt;delimeter&gt; &lt;/delimeter&gt;
 *  &lt;headerStartsWith&gt;#Fields:&lt;/headerStartsWith&gt;
 *  &lt;commentStartsWith&gt;#&lt;/commentStartsWith&gt;
 *  &lt;requiredTokenNames&gt;
 *    &lt;requiredTokenName&gt;refer&lt;/requiredTokenName&gt;
 *  &lt;/requiredTokenNames&gt;
 *  &lt;customResultCodeMapping&gt;
 *     &lt;customMap code="200" result="SUCCESS"/&gt;
 *     &lt;customMap code="200" result="SUCCESS"/&gt;
 *  &lt;customResultCodeMapping&gt;
 *  &lt;tokens&gt;
 *    &lt;token name="client" header="c-ip"&gt;
 *    &lt;token name="datetime" header="date" position="1"&gt;&lt;subtoken index="2"&gt;
 *  &lt;tokens&gt;
 *&lt;/logfile&gt;
 * </pre>
 */
public class LogfileConfiguration 
{
    /**
     * Groups the settings for records that span more than one line. A new instance is single-line,
     * contiguous and not one-token-per-line, with no id token, no end-of-record regex and an empty
     * token-to-line map. The enclosing configuration creates one eagerly, so multiLineConfigGet
     * returns a usable object unless multiLineConfigSet was given null.
     */
    public static class MultiLineConfig
    {
        private boolean multiLine = false;
        /**
         * Starts true, while the other two booleans start false, so only multiLine has to be
         * switched on to get a contiguous multi-line record.
         */
        private boolean contigous = true;
        private Token idToken;
        private String endOfRecordRegex;
        private boolean oneTokenPerLine = false;
        /**
         * Filled one entry at a time through tokenLineMapPut; a repeated key replaces the earlier
         * value, as HashMap.put does.
         */
        private Map<String, String> tokenLineMap = new HashMap<>();

        
        public boolean isMultiLine()
        {
            return multiLine;
        }

        public boolean isContigous()
        {
            return contigous;
        }

        public Token idTokenGet()
        {
            return idToken;
        }

        /**
         * Boolean setters in this file drop the Set suffix and take the bare property name, while
         * the other accessors use a Get or Set suffix.
         */
        public void multiLine(boolean multiLine)
        {
            this.multiLine = multiLine;
        }

        public void contigousSet(boolean contigous)
        {
            this.contigous = contigous;
        }

        public void idTokenSet(Token idToken)
        {
            this.idToken = idToken;
        }

        public String endOfRecordRegexGet()
        {
            return endOfRecordRegex;
        }

        public void endOfRecordRegexSet(String endOfRecordRegex)
        {
            this.endOfRecordRegex = endOfRecordRegex;
        }

        public boolean isOneTokenPerLine()
        {
            return oneTokenPerLine;
        }

        public void oneTokenPerLine(boolean oneTokenPerLine)
        {
            this.oneTokenPerLine = oneTokenPerLine;
        }

        /**
         * Returns the live map, not a copy, so entries a caller adds here show up in equals,
         * hashCode and the XML output.
         */
        public Map<String, String> tokenLineMapGet()
        {
            return tokenLineMap;
        }

        public void tokenLineMapPut(String key, String value)
        {
            tokenLineMap.put(key, value);
        }

        /**
         * Hands this object and the indent prefix to XmlCommandSerializer.buildObjectXml; toString
         * calls it with an empty indent, so both give the same XML apart from leading indentation.
         */
        public String toXmlScript(String indent)
        {
            return XmlCommandSerializer.buildObjectXml(this, indent);
        }

        @Override
        public String toString()
        {
            return toXmlScript("");
        }

        /**
         * Compares all six fields. Comparing getClass rather than using instanceof means an
         * instance of a subclass never equals a plain MultiLineConfig, which keeps the relation
         * symmetric.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final MultiLineConfig other = (MultiLineConfig) obj;
            if (this.multiLine != other.multiLine)
            {
                return false;
            }
            if (this.contigous != other.contigous)
            {
                return false;
            }
            // The reference test first lets two null id tokens match; after that a null on this
            // side alone returns false, and otherwise Token.equals decides.
            if (this.idToken != other.idToken && (this.idToken == null || !this.idToken.equals(other.idToken)))
            {
                return false;
            }
            // Null-safe string comparison: two nulls are equal, and a null against any text is
            // unequal.
            if ((this.endOfRecordRegex == null) ? (other.endOfRecordRegex != null) : !this.endOfRecordRegex.equals(other.endOfRecordRegex))
            {
                return false;
            }
            if (this.oneTokenPerLine != other.oneTokenPerLine)
            {
                return false;
            }
            if (this.tokenLineMap != other.tokenLineMap && (this.tokenLineMap == null || !this.tokenLineMap.equals(other.tokenLineMap)))
            {
                return false;
            }
            return true;
        }

        /**
         * Folds the same six fields as equals, seed 7 and multiplier 59, booleans as 1 or 0 and
         * nulls as 0, so equal objects hash alike. For the defaults, 7*59+0 gives 413, then
         * 413*59+1 gives 24368 for contigous true.
         */
        @Override
        public int hashCode()
        {
            int hash = 7;
            hash = 59 * hash + (this.multiLine ? 1 : 0);
            hash = 59 * hash + (this.contigous ? 1 : 0);
            hash = 59 * hash + (this.idToken != null ? this.idToken.hashCode() : 0);
            hash = 59 * hash + (this.endOfRecordRegex != null ? this.endOfRecordRegex.hashCode() : 0);
            hash = 59 * hash + (this.oneTokenPerLine ? 1 : 0);
            hash = 59 * hash + (this.tokenLineMap != null ? this.tokenLineMap.hashCode() : 0);
            return hash;
        }
    }
    
    
    
    
    /**
     * Describes a part of a line that opens with the start character and closes with the end
     * character, with an optional delimiter that splits its contents. All three characters are
     * char zero until set.
     */
    public static class TokenGroup 
    {
        /**
         * the starting token (e.g. [
         */
        private char start;                  

        /**
         * the ending token (e.g. ]
         */
        private char end;                   

        /**
         * Optional delimeter to split the content of the group into a list of strings
         */
        private char delim;                 

        /**
         * 2 1/2/2012 [  [GET]   /index.html]
         * two sets of [] in a row so we see three groups with the last empty
         */        
        private boolean ignoreConsecutiveStartTokens = false;

        /**
         * For parsers tracking back for results from a prior offset this will determine if this token was even backtracked through.
         * Note, this does NOT refer to backtracking into a group.
         */
        public boolean wasBacktracked = false;

        /**
         * Leaves start, end and delim at char zero; the setters fill them in afterwards.
         */
        public TokenGroup()
        {
        }

        /**
         * Sets the bounding pair only; delim stays char zero, so no inner split character is
         * configured.
         */
        public TokenGroup(char start, char end)
        {
            this.start = start;
            this.end = end;
        }


        public void ignoreConsecutiveStartTokens(boolean ignoreConsecutiveStartTokens)
        {
            this.ignoreConsecutiveStartTokens = ignoreConsecutiveStartTokens;
        }

        public boolean isIgnoreConsecutiveStartTokens()
        {
            return ignoreConsecutiveStartTokens;
        }

        public char startGet()
        {
            return start;
        }

        public void startSet(char start)
        {
            this.start = start;
        }

        /**
         * Keeps only the first character of the text. An empty string makes charAt throw
         * StringIndexOutOfBoundsException. This setter does not pass through tabIn, so a
         * backslash-t text stores the backslash.
         */
        public void startSet(String start)
        {
            this.start = start.charAt(0);
        }

        public char endGet()
        {
            return end;
        }

        public void endSet(char end)
        {
            this.end = end;
        }

        /**
         * Like startSet(String): only the first character is kept, with no tab translation.
         */
        public void endSet(String end)
        {
            this.end = end.charAt(0);
        }

        public char delimGet()
        {
            return delim;
        }

        public void delimSet(char delim)
        {
            this.delim = delim;
        }
        
        /**
         * Passes through tabIn: the two-character text backslash-t becomes a tab, an empty string
         * becomes a space, and any other text gives its first character.
         */
        public void delimSet(String delim)
        {
            this.delim = tabIn(delim);
        }

        public String toXmlScript(String indent)
        {
            return XmlCommandSerializer.buildObjectXml(this, indent);
        }
        
        @Override
        public String toString()
        {
            return toXmlScript("");
        }

        /**
         * Only start, end and delim are compared. The ignoreConsecutiveStartTokens and
         * wasBacktracked flags play no part, so two groups that differ only in those flags are
         * equal and share a hash code.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final TokenGroup other = (TokenGroup) obj;
            if (this.start != other.start)
            {
                return false;
            }
            if (this.end != other.end)
            {
                return false;
            }
            if (this.delim != other.delim)
            {
                return false;
            }
            return true;
        }

        /**
         * Adds the three chars as ints, seed 3 and multiplier 47. For start '[' (91), end ']' (93)
         * and delim zero: 3*47+91 = 232, then 232*47+93 = 10997, then 10997*47+0 = 516859.
         */
        @Override
        public int hashCode()
        {
            int hash = 3;
            hash = 47 * hash + this.start;
            hash = 47 * hash + this.end;
            hash = 47 * hash + this.delim;
            return hash;
        }
        
    }
    
    
    
    /**
     * <pre>
     *   &lt;compositeToken name="videohash" expression="{vhostAccelerator}{vhostPath}"/&gt;
     * </pre>
     */
    public static class CompositeToken
    {
        private String name;

        private String expression;
        
        /**
         * Holds the names found between braces in expression, in order of appearance. It is built
         * only by expressionSet and is never reassigned, so it is never null.
         */
        private List<String> tokenNames = new ArrayList<>();
        
        
        /** Pattern that matches what goes into a regex -- {} delimited token names. */
        private static final Pattern COMPOSITE_TOKEN_PATTERN = Pattern.compile("\\{(.*?)\\}", Pattern.CASE_INSENSITIVE);

        
        /**
         * Name and expression stay null until they are set, and validate throws until both are.
         */
        public CompositeToken()
        {
        }
        
        /**
         * Takes only the field's key as the name; expression must still be set through
         * expressionSet before validate passes.
         */
        public CompositeToken(LogRecordMapper.LogField token)
        {
            this.name = token.getKey();
        }
        
              
        /**
         * Checks the name first and the expression second, each with a RuntimeException. It does
         * not check that the expression names any tokens or that those names exist as Token
         * entries.
         */
        public void validate()
        {
            if (null == nameGet())
            {
                throw new RuntimeException("Composite token must have a non-null name.");
            }
            if (null == expressionGet())
            {
                throw new RuntimeException("Composite token must have a non-null expression.");
            }
        }




        /**
         * The unmodifiable view wraps the same list, so it reflects names that a later
         * expressionSet adds, but callers cannot change it through the view.
         */
        public List<String> tokenNamesGet()
        {
            // return a read-only version. The list is filled by expressionSet.
            return Collections.unmodifiableList(tokenNames);
        }
        
        public void tokenNamesAdd(String name)
        {
            // do nothing - just put it here for documentation.
        }
        
        
        
        
        public String toXmlScript(String indent)
        {
            return XmlCommandSerializer.buildObjectXml(this, indent);
        }
        
        /**
         * Returns only the name, not XML as the other nested types do; with a null name the result
         * is null.
         */
        @Override
        public String toString()
        {
            return this.name;
        }
        
        public String nameGet()
        {
            return name;
        }

        public void nameSet(String name)
        {
            this.name = name;
        }

        public String expressionGet()
        {
            return expression;
        }

        /**
         * Stores the expression, then scans it with the reluctant brace pattern. For
         * "{vhostAccelerator}{vhostPath}" the names "vhostAccelerator" and "vhostPath" are
         * appended. The lazy .*? stops at the first closing brace, so "{a}{b}" gives "a" and "b",
         * not one name "a}{b". Repeated names are kept: "{a}{a}" adds "a" twice. Text outside
         * braces adds nothing.
         */
        public void expressionSet(String expression)
        {
            this.expression = expression;

            // figure out what other tokens names are needed before building the composite token.
            Matcher matcher = COMPOSITE_TOKEN_PATTERN.matcher(expression);
            // Each find resumes after the previous match, so every brace pair is visited once,
            // from left to right.
            while (matcher.find())
            {
                this.tokenNames.add(matcher.group(1));
            }
        }

        /**
         * Compares name, expression and the derived name list. Strings are compared null-safely;
         * tokenNames is compared with List.equals, so order counts.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final CompositeToken other = (CompositeToken) obj;
            if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name))
            {
                return false;
            }
            if ((this.expression == null) ? (other.expression != null) : !this.expression.equals(other.expression))
            {
                return false;
            }
            if (this.tokenNames != other.tokenNames && (this.tokenNames == null || !this.tokenNames.equals(other.tokenNames)))
            {
                return false;
            }
            return true;
        }

        /**
         * Uses the same three fields as equals, with seed 3 and multiplier 67, and 0 for a null
         * string.
         */
        @Override
        public int hashCode()
        {
            int hash = 3;
            hash = 67 * hash + (this.name != null ? this.name.hashCode() : 0);
            hash = 67 * hash + (this.expression != null ? this.expression.hashCode() : 0);
            hash = 67 * hash + (this.tokenNames != null ? this.tokenNames.hashCode() : 0);
            return hash;
        }

        
    }
    
    

    
    /**
     * <pre>
     *   &lt;token name="replyCode" index="3" keywordExpression="(\d{3})$" keywordExpressionRegex="true" default="200" /&gt;
     *   &lt;token name="replyCode" index="3" keywordExpression="\t" default="200" /&gt;
     *   &lt;token name="clientip" header="c-ip" keywordExpression="(\S*):" keywordExpressionRegex="true" replaceWith="$1"/&gt;
     * </pre>
     */
    public static class Token
    {
        private String name;
        private String headerKeyword;
        /**
         * -1 means no column position. validate counts any value of zero or more as set, so index
         * 0 satisfies it.
         */
        private int index = -1;
        /**
         * Defaults to -1, like index; subIndexSet can change it.
         */
        private int subIndex = -1;
        private String keywordExpression;
        /**
         * When false, keywordExpression is stored as plain text; when true it is marked as a
         * regular expression, as in the class javadoc example with (\d{3})$.
         */
        private boolean keywordExpressionRegex = false;
        private String keywordExpressionReplaceWith;
        private String defaultValue;
        private String replace;
        private String replaceWith;
        private boolean replaceRegex = false;
        private String lineId;
        /**
         * A Java boolean field, so it starts false, and trimming is off unless trim(true) is
         * called.
         */
        private boolean trim;
        private String regexQualifier;

        
        /**
         * Index and subIndex stay -1, every string stays null and every flag false, so validate
         * fails until a name and some locator are set.
         */
        public Token()
        {
        }
        
        /**
         * Uses the field's key as the token name by calling the String constructor.
         */
        public Token(LogRecordMapper.LogField token)
        {
            this(token.getKey());
        }
                
        public Token(String name)
        {
            this();
            this.name = name;
        }

        /**
         * Requires a name, and then at least one locator: a header keyword, a keyword expression,
         * or an index of zero or more. A token named "client" with only header "c-ip" passes. A
         * token with only a name and the default index -1 throws, and the message names the token.
         */
        public void validate() 
        {
            if (null == nameGet())
            {
                throw new RuntimeException("Token must have a non-null name");
            }
            if ((null==headerKeywordGet()) && (null==keywordExpressionGet()) && (indexGet() < 0))
            {
                throw new RuntimeException("Token "+nameGet()+" must have a headerKeyword, keywordExpression, or a positive index.");
            }
        }
        
        public String nameGet()
        {
            return name;
        }

        public void nameSet(String name)
        {
            this.name = name;
        }

        public String headerKeywordGet()
        {
            return headerKeyword;
        }

        public void headerKeywordSet(String headerKeyword)
        {
            this.headerKeyword = headerKeyword;
        }

        public int indexGet()
        {
            return index;
        }

        public void indexSet(int index)
        {
            this.index = index;
        }
        
        /**
         * Integer.parseInt throws NumberFormatException for text that is not an integer, including
         * null; no default is applied here.
         */
        public void indexSet(String index)
        {
            this.index = Integer.parseInt(index);
        }

        public int subIndexGet()
        {
            return subIndex;
        }

        public void subIndexSet(int subIndex)
        {
            this.subIndex = subIndex;
        }
        
        /**
         * Same parsing rule as indexSet(String): text that is not an integer throws
         * NumberFormatException, with no default.
         */
        public void subIndexSet(String subIndex)
        {
            this.subIndex = Integer.parseInt(subIndex);
        }

        public String keywordExpressionGet()
        {
            return keywordExpression;
        }

        /**
         * The replacement used together with keywordExpression; the class javadoc uses "$1", a
         * reference to the first capture group.
         */
        public String keywordExpressionReplaceWithGet()
        {
            return keywordExpressionReplaceWith;
        }

        public void keywordExpressionReplaceWithSet(String keywordExpressionReplaceWith)
        {
            this.keywordExpressionReplaceWith = keywordExpressionReplaceWith;
        }

        public void keywordExpressionSet(String keywordExpression)
        {
            this.keywordExpression = keywordExpression;
        }

        public boolean isKeywordExpressionRegex()
        {
            return keywordExpressionRegex;
        }

        /**
         * Setting this true marks keywordExpression as a regular expression rather than literal
         * text; it is false by default.
         */
        public void keywordExpressionRegex(boolean keywordExpressionRegex)
        {
            this.keywordExpressionRegex = keywordExpressionRegex;
        }

        public String defaultValueGet()
        {
            return defaultValue;
        }

        public void defaultValueSet(String defaultValue)
        {
            this.defaultValue = defaultValue;
        }



        public String replaceGet()
        {
            return replace;
        }

        public void replaceSet(String replace)
        {
            this.replace = replace;
        }

        public String replaceWithGet()
        {
            return replaceWith;
        }

        public void replaceWithSet(String replaceWith)
        {
            this.replaceWith = replaceWith;
        }

        public boolean isReplaceRegex()
        {
            return replaceRegex;
        }

        /**
         * Marks replace as a regular expression when true; like keywordExpressionRegex, it starts
         * false.
         */
        public void replaceRegex(boolean replaceRegex)
        {
            this.replaceRegex = replaceRegex;
        }



        public String lineIdGet()
        {
            return lineId;
        }

        public void lineIdSet(String lineId)
        {
            this.lineId = lineId;
        }


        public boolean isTrim()
        {
            return trim;
        }

        public void trim(boolean trim)
        {
            this.trim = trim;
        }




        public String regexQualifierGet()
        {
            return regexQualifier;
        }

        public void regexQualifierSet(String regexQualifier)
        {
            this.regexQualifier = regexQualifier;
        }


        /**
         * Hands this object and the indent to XmlCommandSerializer.buildObjectXml, as the other
         * nested types do.
         */
        public String toXmlScript(String indent)
        {
            return XmlCommandSerializer.buildObjectXml(this, indent);
        }

        
        @Override
        public String toString()
        {
            return toXmlScript("");
        }

        
        /**
         * Compares all fourteen fields. Strings go through Objects.equals, so two nulls match,
         * while ints and booleans are compared directly.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final Token other = (Token) obj;
            if (!Objects.equals(this.name, other.name))
            {
                return false;
            }
            if (!Objects.equals(this.headerKeyword, other.headerKeyword))
            {
                return false;
            }
            if (this.index != other.index)
            {
                return false;
            }
            if (this.subIndex != other.subIndex)
            {
                return false;
            }
            if (!Objects.equals(this.keywordExpression, other.keywordExpression))
            {
                return false;
            }
            if (!Objects.equals(this.keywordExpressionReplaceWith, other.keywordExpressionReplaceWith))
            {
                return false;
            }
            if (this.keywordExpressionRegex != other.keywordExpressionRegex)
            {
                return false;
            }
            if (!Objects.equals(this.defaultValue, other.defaultValue))
            {
                return false;
            }
            if (!Objects.equals(this.replace, other.replace))
            {
                return false;
            }
            if (!Objects.equals(this.replaceWith, other.replaceWith))
            {
                return false;
            }
            if (this.replaceRegex != other.replaceRegex)
            {
                return false;
            }
            if (!Objects.equals(this.lineId, other.lineId))
            {
                return false;
            }
            if (this.trim != other.trim)
            {
                return false;
            }
            return Objects.equals(this.regexQualifier, other.regexQualifier);
        }

        /**
         * Combines the same fourteen fields, with seed 7 and multiplier 79, adding the ints as
         * they are. A token with every string null and flags false starts 7*79 = 553, then 553*79
         * = 43687 for the header, then 43687*79-1 = 3451272 for index -1.
         */
        @Override
        public int hashCode()
        {
            int hash = 7;
            hash = 79 * hash + Objects.hashCode(this.name);
            hash = 79 * hash + Objects.hashCode(this.headerKeyword);
            hash = 79 * hash + this.index;
            hash = 79 * hash + this.subIndex;
            hash = 79 * hash + Objects.hashCode(this.keywordExpression);
            hash = 79 * hash + Objects.hashCode(this.keywordExpressionReplaceWith);
            hash = 79 * hash + (this.keywordExpressionRegex ? 1 : 0);
            hash = 79 * hash + Objects.hashCode(this.defaultValue);
            hash = 79 * hash + Objects.hashCode(this.replace);
            hash = 79 * hash + Objects.hashCode(this.replaceWith);
            hash = 79 * hash + (this.replaceRegex ? 1 : 0);
            hash = 79 * hash + Objects.hashCode(this.lineId);
            hash = 79 * hash + (this.trim ? 1 : 0);
            hash = 79 * hash + Objects.hashCode(this.regexQualifier);
            return hash;
        }

    }
    
    
    // Data members
    /** a nicer name that is for informational purposes only. */
    private String configName;
    /**
     * getAllConfigurationNames lists these after configName; legacy names are not included there.
     */
    private List<String> alternateConfigNames = new ArrayList<>();
    /**
     * Kept apart from the alternate names; it is read only through legacyConfigNamesGet and in
     * isConfigurationEqual.
     */
    private List<String> legacyConfigNames = new ArrayList<>();
    
    /** the pattern for search and replace on the line value BEFORE the line is sent to the parser. */
    private String regexLineReplacePattern = null;
    /** the replacement pattern for search and replace on the line value BEFORE the line is sent to the parser. */
    private String regexLineReplaceWith = null;
    
    /** the pattern for the subsequent line when it is a multi line log record */
    private String subsequentRegexLineReplacePattern = null;
    /** the replacement pattern for the subsequent line of a multi line log record */
    private String subsequentRegexLineReplaceWith = null;
    
    /** optional internal id that is used to make log configs. */
    private String configId;
    
    /** optional default log path */
    private String defaultPath;
    
    /**
     * Both constructors leave it at char zero; the String setter goes through tabIn.
     */
    private char delimeter;                         // main log file delimeter
    private char igonoreConsecutiveDelimeters; 
    private String dateformat;                      // the format of the PRIMARY date
    /**
     * createDateFormat reads this as up to three parts split on a pipe: language, country and
     * variant.
     */
    private String dateformatLocale;                // the locale (language, country, variant) parameters.
    
    /** true if the date token should be treated as a timestamp, i.e. System.currentTimeMillis */
    private boolean dateTimestamp;
    
    /**
     * Defaults to false and is set through addCurrentYear(boolean).
     */
    private boolean addCurrentYear = false;
    private boolean addHttpsFromConnect = false;    // handle the case of including url+proto in CONNECT cs-uri - only works for CONNECT request for 443
    private boolean addProtocolFromPort = false;    // apply protocol from port - applies to all those without a URI protocol.
    private boolean convertHexToIp = false;         // check for possible hex encoding of IP (seen in CISCO)

    /**
     * add this to the log file setup so the huntgroups can get down to an individual log level***
     */
    private boolean addToLogfileSetupWizard = true;
    
    /**
     * Tells the configuration to convert the time from GMT to local time.
     */
    private boolean gmtToLocalTime = false;
    
    /**
     * some log files have a column in which the value is either blank or a digit - if we just check for empty then it'll return null
     * and the log parser will complain. This will adjust for it.
     */
    private boolean ignoreBlankTokens = true;
    
    /**
     * determines if this configuration should be loaded/unloaded synchronously when a node stops/starts or 
     * if it should be put in a pending list to be loaded when it is used the first time for a job
     */
    private boolean synchronous = true;
    
    private boolean syslogEnabled = false;
    
    /**
     * This could be used to optimize seeking past the already processed data for the current job. Currently it's not a 
     * value that will be used by this configuration.
     */
    private int seekOffsetFactor = 1;
    
    /**
     * Starts as a space, unlike delimeter, which stays at char zero until set.
     */
    private char headerDelimeter = ' ';
    
    private String headerStartsWith; // starts with Fields
    
    /** Version starts with e.g. #Version - not all log configs have that, but some do and if they do the value should be displayed to the user. */
    private String versionStarsWith = "";
    
    
    /** if a headerStartsWith has been redefined such that it is part of the actual token data (i.e. MySQL, Postgresql) then it needs to be removed for some parsers */
    private boolean removeHeaderStartsWith = false;    
    
    /**
     * Stays null until commentStartsWithSet is called.
     */
    private String commentStartsWith;
    
    /**
     * Stored as raw text and not compiled here, so a malformed expression is only found by the
     * code that compiles it.
     */
    private String ignoreLinePattern;

    /** any line that matches _does_ get parsed -- if left null all lines are processed. */
    private String includeLinePattern;
    
    /** when processing the log data stop parsing as soon as we get this many consecutive errors (e.g. date completely messed up due to not seeing a header) */
    private int maxConsecutiveErrors = 0;
    
    /** web site url for looking up help */
    private String helpUrl;

    /** 
     * token names that must be present; default values are set in initDefaultRequiredTokens
     */
    public Set<String> requiredTokenNames = new HashSet<>(); 
       
    
    /**
     * Default status mappings. Only initDefaultResultCodeMappings writes to it in this class, and
     * getResult falls back to it when the custom map has no entry.
     */
    private Map<String, LogRecord.Result> resultCodeMap = new HashMap<>();
     
    /**
     * Checked first by getResult, so an entry here overrides the default for the same code string.
     */
    private Map<String, LogRecord.Result> customResultCodeMap = new HashMap<>();
    
    /**
     * Public and created eagerly; multiLineConfigSet may replace it, and isConfigurationEqual
     * compares it with MultiLineConfig.equals.
     */
    public MultiLineConfig multiLineConfig = new MultiLineConfig();
    
    
    /**
     * Public and also handed out as the live list by tokenGroupsGet; both constructors create it
     * with an initial capacity of 4.
     */
    public List<TokenGroup> tokenGroups;
    
    public List<CompositeToken> compositeTokens;
    
    /**
     * The order in which tokens are added is kept and counts in isConfigurationEqual, because
     * List.equals compares element by element.
     */
    public List<Token> tokens;
    
    
    
    
    /**
     * Appends to the list that the constructor created; duplicates are allowed, since it is a
     * plain list.
     */
    public void tokenGroupsAdd(TokenGroup tokenGroup)
    {
        this.tokenGroups.add(tokenGroup);
    }
    
    public void compositeTokensAdd(CompositeToken compositeToken)
    {
        this.compositeTokens.add(compositeToken);
    }
        
    public void tokensAdd(Token token)
    {
        this.tokens.add(token);
    }

    
    
    /**
     * The outer class uses XmlCommandSerializer.toXml with no indent, while the nested types use
     * buildObjectXml with an indent.
     */
    public String toXmlScript()
    {
        return XmlCommandSerializer.toXml(this);
    }
       
    
    /**
     * Sets up the three lists and the name, then loads the default required tokens and status
     * mappings, so every instance starts with "url" and "datetime" required and the default HTTP
     * codes mapped.
     */
    public LogfileConfiguration(String configName)
    {
        this.tokenGroups = new ArrayList<>(4);
        this.compositeTokens = new ArrayList<>();
        this.tokens = new ArrayList<>();
        
        this.configName = configName;
        
        initDefaultRequiredTokens();
        initDefaultResultCodeMappings();
    }
    
    /**
     * Same setup as the named constructor, but configName stays null, so getAllConfigurationNames
     * puts null first until configNameSet is called.
     */
    public LogfileConfiguration()
    {
        this.tokenGroups = new ArrayList<>(4);
        this.compositeTokens = new ArrayList<>();
        this.tokens = new ArrayList<>();

        initDefaultRequiredTokens();
        initDefaultResultCodeMappings();
    }

    
    
    public String includeLinePatternGet()
    {
        return this.includeLinePattern;
    }
    
    public void includeLinePatternSet(String includeLinePattern)
    {
        this.includeLinePattern = includeLinePattern;
    }
    
    
    /**
     * The int field is boxed on return, so the value is never null.
     */
    public Integer maxConsecutiveErrorsGet()
    {
        return this.maxConsecutiveErrors;
    }
    
    /**
     * Unboxing a null argument throws NullPointerException before the field is changed.
     */
    public void maxConsecutiveErrorsSet(Integer maxConsecutiveErrors)
    {
        this.maxConsecutiveErrors = maxConsecutiveErrors;
    }

    public void maxConsecutiveErrorsSet(String maxConsecutiveErrors)
    {
        this.maxConsecutiveErrors = IntParser.parseOrDefault(0, maxConsecutiveErrors);
    }
    
    
    public String helpUrlGet()
    {
        return helpUrl;
    }

    
    public void helpUrlSet(String helpUrl)
    {
        this.helpUrl = helpUrl;
    }

    public String ignoreLinePatternGet()
    {
        return this.ignoreLinePattern;
    }
    
    /**
     * Adds the field's key. The set ignores a key that is already present, such as the default
     * "url" or "datetime".
     */
    public void requiredTokenNamesAdd (LogRecordMapper.LogField logField)
    {
        requiredTokenNames.add(logField.getKey());
    }
    
    public void requiredTokenNamesAdd (String requiredTokenName)
    {
        requiredTokenNames.add(requiredTokenName);
    }
    
    
    
    public void ignoreLinePatternSet(String ignoreLinePattern)
    {
        this.ignoreLinePattern = ignoreLinePattern;
    }
    
    
    /**
     * Returns the live object, so changes a caller makes count in equality checks and
     * serialization.
     */
    public MultiLineConfig multiLineConfigGet()
    {
        return multiLineConfig;
    }
    
    public void multiLineConfigSet(MultiLineConfig multiLineConfig)
    {
    	this.multiLineConfig = multiLineConfig;
    }

    
    
    
    public String configNameGet()
    {
        return configName;
    }

    
    /**
     * Builds a new list on each call: configName first, then the alternate names in the order they
     * were added. With name "primary" and alternate "alt" it returns ["primary", "alt"]. Legacy
     * names are left out, and the caller may change the result without affecting this object.
     */
    public List<String> getAllConfigurationNames()
    {
        List<String> allConfigurationNames = new ArrayList<>();
        allConfigurationNames.add(configName);
        allConfigurationNames.addAll(alternateConfigNames);
        
        return allConfigurationNames;
    }
    
    /**
     * return a reference to the list (not a copy).
     */
    public List<String> legacyConfigNamesGet()
    {
        return legacyConfigNames;
    }
    
    /**
     * return a reference to the list (not a copy).
     */
    public List<String> alternateConfigNamesGet()
    {
        return alternateConfigNames;
    }
    
    
    
    public void configNameSet(String configName)
    {
        this.configName = configName;
    }
    
    /**
     * A list, not a set, so adding the same name twice makes it appear twice in
     * getAllConfigurationNames.
     */
    public void alternateConfigNamesAdd(String alternateConfigName)
    {
        this.alternateConfigNames.add(alternateConfigName);
    }
    
    public void legacyConfigNamesAdd(String legacyConfigName)
    {
        this.legacyConfigNames.add(legacyConfigName);
    }
    
    

    public String configIdGet()
    {
        return configId;
    }
    
    
    public void configIdSet (String configId)
    {
        this.configId = configId;
    }

    
    
    public void addHttpsFromConnect (boolean b)
    {
        this.addHttpsFromConnect = b;
    }
    
    public boolean isAddHttpsFromConnect ()
    {
        return addHttpsFromConnect;
    }
    
    public void addCurrentYear (boolean b)
    {
        this.addCurrentYear = b;
    }
    
    public boolean isAddCurrentYear()
    {
        return addCurrentYear;
    }
    
        
    
    /** check for possible hex encoding of IP (seen in CISCO) */
    public void convertHexToIp(boolean b)
    {
        this.convertHexToIp = b;
    }

    public boolean isConvertHexToIp()
    {
        return convertHexToIp;
    }
    
    
    public void addProtocolFromPort(boolean b)
    {
        this.addProtocolFromPort = b;
    }

    public boolean isAddProtocolFromPort()
    {
        return addProtocolFromPort;
    }
    
    public void ignoreBlankTokens(boolean b)
    {
        this.ignoreBlankTokens = b;
    }
    
    public boolean isIgnoreBlankTokens()
    {
        return ignoreBlankTokens;
    }    
    
    public boolean isSynchronous()
    {
        return synchronous;
    }
    
    public void synchronous(boolean synchronous)
    {
        this.synchronous = synchronous;
    }
    
    
    public void addToLogfileSetupWizard(boolean addToWizard)
    {
        this.addToLogfileSetupWizard = addToWizard;
    }

    public boolean isAddToLogfileSetupWizard()
    {
        return addToLogfileSetupWizard;
    }
        
    
    public void gmtToLocalTime(boolean b)
    {
        this.gmtToLocalTime = b;
    }
    
    public boolean isGmtToLocalTime()
    {
        return gmtToLocalTime;
    }    
    
    
    
    
    public String defaultPathGet()
    {
        return defaultPath;
    }
    
    
    public void defaultPathSet (String defaultPath)
    {
        this.defaultPath = defaultPath;
    }
    
            
    
    public char delimeterGet()
    {
        return this.delimeter;
    }

    
    public void delimeterSet(char delim)
    {
        this.delimeter = delim;
    }

    /**
     * Goes through tabIn: backslash-t gives a tab, "|" gives '|', "ab" gives 'a', and an empty
     * string gives a space.
     */
    public void delimeterSet(String delim)
    {
        this.delimeter = tabIn(delim);
    }

    
    public char headerDelimeterGet()
    {
        return headerDelimeter;
    }

    
    public void headerDelimeterSet(char headerDelimeter)
    {
        this.headerDelimeter = headerDelimeter;
    }
 
    /**
     * Uses the same tabIn rules as delimeterSet(String), so a tab-separated header can be written
     * as backslash-t.
     */
    public void headerDelimeterSet(String headerDelimeter)
    {
        this.headerDelimeter = tabIn(headerDelimeter);
    }
        
    
    public String headerStartsWithGet()
    {
        return headerStartsWith;
    }


    public void headerStartsWithSet(String headerStartsWith)
    {
        this.headerStartsWith = headerStartsWith;
    }


    public String versionStartsWithGet()
    {
        return versionStarsWith;
    }
    
    public void versionStartsWithSet(String versionStarsWith)
    {
        this.versionStarsWith = versionStarsWith;
    }
    

    public boolean removeHeaderStartsWithGet()
    {
        return removeHeaderStartsWith;
    }
    
    public void removeHeaderStartsWithSet(boolean removeHeaderStartsWith)
    {
        this.removeHeaderStartsWith = removeHeaderStartsWith;
    }
    
    /**
     * Boolean.valueOf is true only for "true", ignoring case; null or any other text gives false.
     */
    public void removeHeaderStartsWithSet(String removeHeaderStartsWith)
    {
        this.removeHeaderStartsWith = Boolean.valueOf(removeHeaderStartsWith);
    }
    
    
    
    public String commentStartsWithGet()
    {
        return commentStartsWith;
    }

        
    public void commentStartsWithSet(String commentStartsWith)
    {
        this.commentStartsWith = commentStartsWith;
    }
    
        

    public String dateformatGet()
    {
        return dateformat;
    }
        
    
    public void dateformatSet(String dateFormat)
    {
        this.dateformat = dateFormat;
    }
    
    


    public String dateformatLocaleGet()
    {
        return dateformatLocale;
    }


    public void dateformatLocaleSet(String dateformatLocale)
    {
        this.dateformatLocale = dateformatLocale;
    }
    


    public void dateTimestampSet(boolean b)
    {
        this.dateTimestamp = b;
    }
    
    
    /**
     * Uses the same Boolean.valueOf rule: only "true", in any case, turns it on.
     */
    public void dateTimestampSet(String dateTimestamp)
    {
        this.dateTimestamp = Boolean.valueOf(dateTimestamp);
    }
    
    
    public boolean dateTimestampGet()
    {
        return this.dateTimestamp;
    }


    /**
     * Returns the live list, not a copy, as the other list getters here do.
     */
    public List<TokenGroup> tokenGroupsGet()
    {
        return tokenGroups;
    }

    

    public List<CompositeToken> compositeTokensGet()
    {
        return compositeTokens;
    }

    
        
    public List<Token> tokensGet()
    {
        return tokens;
    }
    
    
    
    /**
     * Adds to the set rather than replacing it, like requiredTokenNamesAdd(String), so the default
     * names stay.
     */
    public void requiredTokenNamesSet (String requiredToken)
    {
        requiredTokenNames.add(requiredToken);
    }
    
    /**
     * Returns the live set; removing from it is the only way in this class to drop a default such
     * as "url".
     */
    public Set<String> requiredTokenNamesGet ()
    {
        return requiredTokenNames;
    }
    
    /**
     * Copies the set into a new list. The order follows HashSet iteration, not the order of
     * insertion, so callers should not rely on position.
     */
    public List<String> getAllRequiredTokenNames()
    {
        List<String> requiredTokenList = new ArrayList<>();
        
        for (String token : requiredTokenNames)
        {
            requiredTokenList.add(token);
        }
       
        return requiredTokenList;
    }

   
       
    
    /**
     * Looks in the custom map first, then in the default map, and falls back to UNKNOWN. If "404"
     * is mapped to SUCCESS in the custom map, getResult("404") gives SUCCESS, not the default
     * FAILED. An unmapped "999" gives UNKNOWN. Keys must match exactly, so "200 " with a trailing
     * space is unmapped.
     */
    public LogRecord.Result getResult(String result)
    {
        // see if there's a custom mapping
        LogRecord.Result mappedResult = customResultCodeMap.get(result);
        
        // if no custom value is found check the global map
        if (null == mappedResult)
        {
            mappedResult = resultCodeMap.get(result);
        }
    
        return ( (mappedResult == null) ? LogRecord.Result.UNKNOWN : mappedResult);
    }
    
    
    /**
     * Putting the same code again replaces the earlier result.
     */
    public void customResultCodeMappingPut(String code, LogRecord.Result result)
    {
        customResultCodeMap.put(code, result);
    }
    
    /**
     * Returns the live map, so entries put through it also take precedence in getResult.
     */
    public Map<String, LogRecord.Result> customResultCodeMappingGet()
    {
        return this.customResultCodeMap;
    }
    
    
    
 

            
    /**
     * Returns null when no date format is set. The locale defaults to Locale.US; otherwise it is
     * built from the pipe-separated dateformatLocale, so "de" gives Locale("de") and "en|GB" gives
     * Locale("en","GB"), while four or more parts leave it at US. A new SimpleDateFormat is built
     * on each call, since that class is not thread-safe. An invalid pattern makes its constructor
     * throw IllegalArgumentException.
     */
    public DateFormat createDateFormat()
    {
        if (null == dateformat)
        {
            return null;
        }
        
        Locale locale = Locale.US;
        if (null != dateformatLocaleGet())
        {
            // String.split takes a regular expression, where a bare pipe means alternation, so it
            // is escaped to split on a literal pipe.
            String[] localeParts = dateformatLocaleGet().split("\\|");
            if (localeParts.length == 1)
            {
                locale = new Locale(localeParts[0]);
            }
            else if (localeParts.length == 2)
            {
                locale = new Locale(localeParts[0], localeParts[1]);
            }
            else if (localeParts.length == 3)
            {
                locale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
            }
        }
        
        return new SimpleDateFormat(dateformatGet(), locale);
    }
    
    
    
    
    public String regexLineReplacePatternGet()
    {
        return regexLineReplacePattern;
    }

    
    
    public void regexLineReplacePatternSet(String regexLineReplacePattern)
    {
        this.regexLineReplacePattern = regexLineReplacePattern;
    }
    
    
    public String regexLineReplaceWithGet()
    {
        return regexLineReplaceWith;
    }

    
    
    public void regexLineReplaceWithSet(String regexLineReplaceWith)
    {
        this.regexLineReplaceWith = regexLineReplaceWith;
    }

    
    
    
    
    public String subsequentRegexLineReplacePatternGet()
    {
        return subsequentRegexLineReplacePattern;
    }

    
    
    public void subsequentRegexLineReplacePatternSet(String subsequentRegexLineReplacePattern)
    {
        this.subsequentRegexLineReplacePattern = subsequentRegexLineReplacePattern;
    }
    
    
    public String subsequentRegexLineReplaceWithGet()
    {
        return subsequentRegexLineReplaceWith;
    }

    
    
    public void subsequentRegexLineReplaceWithSet(String subsequentRegexLineReplaceWith)
    {
        this.subsequentRegexLineReplaceWith = subsequentRegexLineReplaceWith;
    }

    
    
    
    
    /**
     * True only when both the pattern and the replacement are non-null; setting only one of them
     * leaves the line unchanged.
     */
    public boolean applyRegexReplaceToLine()
    {
        if ( (this.regexLineReplacePattern != null) && (this.regexLineReplaceWith != null ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
       

    /**
     * Same rule as applyRegexReplaceToLine, applied to the pattern and replacement for subsequent
     * lines.
     */
    public boolean applySubequentRegexReplaceToLine()
    {
        if ( (this.subsequentRegexLineReplacePattern != null) && (this.subsequentRegexLineReplaceWith != null) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    
    
    
    
    
        
    public boolean isSyslogEnabled()
    {
        return syslogEnabled;
    }

    
    public void syslogEnabled(boolean syslogEnabled)
    {
        this.syslogEnabled = syslogEnabled;
    }
    
    
    
    
    
    
    public int seekOffsetFactorGet()
    {
        return seekOffsetFactor;
    }
    
    
    public void seekOffsetFactorSet(int seekOffsetFactor)
    {
        this.seekOffsetFactor = seekOffsetFactor;
    }
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    
    /**
     * Compares settings one at a time and returns false at the first difference, or when the
     * argument is null. helpUrl does not take part. Lists compare in order, so identical tokens
     * added in a different order make the configurations unequal, while the maps and the
     * required-name set ignore order.
     */
    public boolean isConfigurationEqual(LogfileConfiguration otherConfiguration)
    {
        boolean isEqual = false;
               
        if (null == otherConfiguration)
        {
            // nothing is set to something is set
            return isEqual;
        }

        if (!Objects.equals(this.configName, otherConfiguration.configName))
        {
            return isEqual;
        }

        if (!Objects.equals(this.configId, otherConfiguration.configId))
        {
            return isEqual;
        }
        
        if (!Objects.equals(this.defaultPath, otherConfiguration.defaultPath))
        {
            return isEqual;
        }
        
        if (this.delimeter != otherConfiguration.delimeter)
        {
            return isEqual;
        }
        
        if (this.igonoreConsecutiveDelimeters != otherConfiguration.igonoreConsecutiveDelimeters)
        {
            return isEqual;
        }
        
        if (!Objects.equals(this.dateformat, otherConfiguration.dateformat))
        {
            return isEqual;
        }
        
        if (this.headerDelimeter != otherConfiguration.headerDelimeter)
        {
            return isEqual;
        }
        
        if (!Objects.equals(this.headerStartsWith, otherConfiguration.headerStartsWith))
        {
            return isEqual;
        }
        
        if (this.removeHeaderStartsWith != otherConfiguration.removeHeaderStartsWith)
        {
            return isEqual;
        }
        
        if (!Objects.equals(this.commentStartsWith, otherConfiguration.commentStartsWith))
        {
            return false;
        }
        
        if (!Objects.equals(this.ignoreLinePattern, otherConfiguration.ignoreLinePattern))
        {
            return false;
        }
        
        if (!Objects.equals(this.includeLinePattern, otherConfiguration.includeLinePattern))
        {
            return false;
        }
        
  
        // A HashSet comparison, so the same names in any insertion order are equal.
        if (!Objects.equals(this.requiredTokenNames, otherConfiguration.requiredTokenNames))
        {
            return false;
        }
        
        if (!Objects.equals(this.alternateConfigNames, otherConfiguration.alternateConfigNames))
        {
            return false;
        }
    
        if (!Objects.equals(this.legacyConfigNames, otherConfiguration.legacyConfigNames))
        {
            return false;
        }
        
        if (!Objects.equals(this.resultCodeMap, otherConfiguration.resultCodeMap))
        {
            return false;
        }

        if (!Objects.equals(this.customResultCodeMap, otherConfiguration.customResultCodeMap))
        {
            return false;
        }
        
        if (!Objects.equals(this.multiLineConfig, otherConfiguration.multiLineConfig))
        {
            return false;
        }
        
        // Relies on TokenGroup.equals, which looks only at start, end and delim, so groups that
        // differ only in their flags still match here.
        if (!Objects.equals(this.tokenGroups, otherConfiguration.tokenGroups))
        {
            return false;
        }
        
        
        if (!Objects.equals(this.compositeTokens, otherConfiguration.compositeTokens))
        {
            return false;
        }
        
        if (!Objects.equals(this.regexLineReplacePattern, otherConfiguration.regexLineReplacePattern))
        {
            return false;
        }
        
        
        if (!Objects.equals(this.regexLineReplaceWith, otherConfiguration.regexLineReplaceWith))
        {
            return false;
        }        
        
        
        if (!Objects.equals(this.subsequentRegexLineReplacePattern, otherConfiguration.subsequentRegexLineReplacePattern))
        {
            return false;
        }
        
        
        if (!Objects.equals(this.subsequentRegexLineReplaceWith, otherConfiguration.subsequentRegexLineReplaceWith))
        {
            return false;
        }            
        
        
        // Each Token is compared by all fourteen of its fields, in list order.
        if (!Objects.equals(this.tokens, otherConfiguration.tokens))
        {
            return false;
        }
        
        if (!Objects.equals(this.dateformatLocale, otherConfiguration.dateformatLocale))
        {
            return false;
        }
        
        if (this.dateTimestamp != otherConfiguration.dateTimestamp)
        {
            return false;
        }

        if (this.addCurrentYear != otherConfiguration.addCurrentYear )
        {
            return false;
        }
        
        if (this.addHttpsFromConnect != otherConfiguration.addHttpsFromConnect )
        {
            return false;
        }
        
                
        if (this.convertHexToIp != otherConfiguration.convertHexToIp )
        {
            return false;
        }
        
        if (this.addProtocolFromPort != otherConfiguration.addProtocolFromPort )
        {
            return false;
        }
        
        if (this.addToLogfileSetupWizard != otherConfiguration.addToLogfileSetupWizard)
        {
            return false;
        }
        
        if (this.gmtToLocalTime != otherConfiguration.gmtToLocalTime)
        {
            return false;
        }
        
        if ( this.ignoreBlankTokens != otherConfiguration.ignoreBlankTokens )
        {
            return false;
        }
        
        if (this.synchronous != otherConfiguration.synchronous)
        {
            return false;
        }
        
        if (this.syslogEnabled != otherConfiguration.syslogEnabled)
        {
            return false;
        }
        
        if (this.seekOffsetFactor != otherConfiguration.seekOffsetFactor)
        {
            return false;
        }
        
        if (!Objects.equals(this.versionStarsWith, otherConfiguration.versionStarsWith))
        {
            return false;
        }
        
        if (this.maxConsecutiveErrors != otherConfiguration.maxConsecutiveErrors)
        {
            return false;
        }
        
        
        isEqual = true;
        return isEqual;
    }
    
    
    /**
     * Shows only the name. StringBuilder appends a null name as the text "null".
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(512);

        sb.append("LogfileConfiguration[name=").append(this.configName).append("]");
                
        return sb.toString();
    }
    
        
    /**
     * if \t is used pretend it's a tab character.
     */
    private static char tabIn(String arg)
    {
        // Compares with the two-character text backslash-t as it is written in a configuration,
        // not with a real tab character. A real tab falls through to the else branch and is
        // returned as the first character anyway. A null argument throws NullPointerException at
        // equals.
        if (arg.equals("\\t"))
        {
            return '\t';
        }
        else
        {
            return (arg.length() > 0 ? arg.charAt(0) : ' ');
        }
    }
        
        
           
    
    // default values
    private void initDefaultRequiredTokens()
    {
        // check for these tokens 
        requiredTokenNames.add("url");
        // The set ignores these names if they are added again. They can be removed only through
        // the live set from requiredTokenNamesGet or through the public field.
        requiredTokenNames.add("datetime");
    }
       

    
    /**
     * Keys are exact status strings. The codes 200 to 206 except 202, plus 301 to 304 and 307, map
     * to SUCCESS; 400 to 412 except 404 map to DENIED; and 404 and 500 to 504 map to FAILED. Any
     * other code, such as 202 or 413, gets UNKNOWN from getResult unless the custom map has it.
     */
    private void initDefaultResultCodeMappings()
    {
        resultCodeMap.put("200", LogRecord.Result.SUCCESS);
        resultCodeMap.put("201", LogRecord.Result.SUCCESS);
        resultCodeMap.put("203", LogRecord.Result.SUCCESS);
        resultCodeMap.put("204", LogRecord.Result.SUCCESS);
        resultCodeMap.put("205", LogRecord.Result.SUCCESS);
        resultCodeMap.put("206", LogRecord.Result.SUCCESS);
        resultCodeMap.put("301", LogRecord.Result.SUCCESS);
        resultCodeMap.put("302", LogRecord.Result.SUCCESS);
        resultCodeMap.put("303", LogRecord.Result.SUCCESS);
        resultCodeMap.put("304", LogRecord.Result.SUCCESS);
        resultCodeMap.put("307", LogRecord.Result.SUCCESS);        
        // A status field holding only a dash counts as SUCCESS, not UNKNOWN.
        resultCodeMap.put("-", LogRecord.Result.SUCCESS);   // FIREWALL1
        
        
        resultCodeMap.put("400", LogRecord.Result.DENIED);
        resultCodeMap.put("401", LogRecord.Result.DENIED);
        resultCodeMap.put("402", LogRecord.Result.DENIED);
        resultCodeMap.put("403", LogRecord.Result.DENIED);
        resultCodeMap.put("405", LogRecord.Result.DENIED);
        resultCodeMap.put("406", LogRecord.Result.DENIED);
        resultCodeMap.put("407", LogRecord.Result.DENIED);
        resultCodeMap.put("408", LogRecord.Result.DENIED);
        resultCodeMap.put("409", LogRecord.Result.DENIED);
        resultCodeMap.put("410", LogRecord.Result.DENIED);
        resultCodeMap.put("411", LogRecord.Result.DENIED);
        resultCodeMap.put("412", LogRecord.Result.DENIED);        
        
        // 404 is the only 4xx code that maps to FAILED instead of DENIED.
        resultCodeMap.put("404", LogRecord.Result.FAILED);
        
        
        
        // Server errors 500 to 504 map to FAILED; higher 5xx codes are left unmapped.
        resultCodeMap.put("500", LogRecord.Result.FAILED);
        resultCodeMap.put("501", LogRecord.Result.FAILED);
        resultCodeMap.put("502", LogRecord.Result.FAILED);
        resultCodeMap.put("503", LogRecord.Result.FAILED);
        resultCodeMap.put("504", LogRecord.Result.FAILED);        
    }
}
