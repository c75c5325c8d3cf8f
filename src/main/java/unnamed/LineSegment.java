package unnamed;

import java.util.regex.Pattern;

import wc.reporter.parsers.configuration.tokens.GroupedTokens;

/**
 * String data derived from a parsed and tokenized string line.
 */
public class LineSegment {

    final private GroupedTokens groupedTokens;
    
    private String text;
    final private int start;
    final private int end;
    /**
     * Null unless stripping was requested together with a group. The offset-only constructor never
     * sets it.
     */
    private Pattern stripPattern;

    
    /**
     * 
     * @param groupedTokens Grouped tokens to use for stripping pattern, my be null if none.
     * @param strip True to strip of start text based on the tokens start pattern.
     * @param startLoc Start offset within the line.
     * @param endLoc End offset within the line.
     */
    public LineSegment(final GroupedTokens groupedTokens, boolean strip, int startLoc, int endLoc) {
        this.groupedTokens = groupedTokens;
        this.start = startLoc;
        this.end = endLoc;

        if (null != groupedTokens && strip) {
            // Matches the group's start character literally, e.g. '.' becomes "[.]" and '['
            // becomes "\[".
            this.stripPattern = Pattern.compile(escapeChar(groupedTokens.startGet()));
        }
    }
    
    public LineSegment(int startLoc, int endLoc) {
        this.groupedTokens = null;
        this.start = startLoc;
        this.end = endLoc;
    }
    
    public LineSegment(final String directText, final GroupedTokens origin) {
      
        this.groupedTokens = origin;
        
        this.text = directText;
        this.start = 0;
        // Covers the whole direct text, and the text is available immediately.
        this.end = directText.length();
    }
    
    public LineSegment extract(final String line) {
        // The offsets must lie within the line, or substring throws. For offset-built segments,
        // text and toString stay null until extract runs.
        this.text = line.substring(this.start, this.end);
        if (null != this.stripPattern) {
            // Removes only the first occurrence of the start character.
            this.text = this.stripPattern.matcher(this.text).replaceFirst("");
        }
        
        return this;
    }


    /**
     * May be NULL if token has no group defined.
     * 
     * @return Grouped tokens of this segment, may be null.
     */
    public GroupedTokens getGroupedTokens() {
      return this.groupedTokens;
    }


    public String getText() {
      return text;
    }


    public int getStart() {
      return start;
    }


    public int getEnd() {
      return end;
    }


    /**
     * Generates RegEx escaped expression matching the passed char.
     *
     * @param c Char to escape for usage in an expression.
     * @return Regex expression to match that character.
     */
    private static String escapeChar(char c) {
        String retVal;

        switch (c) {
        case ']':
        case '[':
            retVal = "\\" + c;
            break;
        default:
            retVal = "[" + c + "]";
        }

        return retVal;
    }
    
    @Override
    public String toString() {
        return this.text;
    }
}
