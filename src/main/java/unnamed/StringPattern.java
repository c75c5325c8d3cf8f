/*
 * Matches strings against one pattern parsed from text: a lone "*" matches everything, a leading
 * and/or trailing "*" gives suffix, prefix or contains matching, "/regex/flags" compiles a
 * java.util.regex Pattern, and anything else must match exactly. setPattern parses the text into
 * the regex, text, type, matchesAll and bareDomain fields, and matches, toString, equals and
 * hashCode read them afterwards, so a pattern must be set before matches is called. toString
 * rebuilds a pattern text that setPattern reads back as the same kind of pattern. selfTest prints
 * the results for a fixed set of samples.
 */
package unnamed;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import wc.utils.logging.logging;

/**
 * This class matches string values against a single pattern: plain 
 * text, text with a leading and/or trailing wildcard, a lone wildcard 
 * matching everything, or a regular expression written as /regex/flags.
 *
 */
public final 
class StringPattern {
    
    private static final String LOG_SOURCE = "utilStringPattern";
    
    // definitions for parsing and storing string patterns
    public static final String WILDCARD       = "*";
    /**
     * Type codes stored in type and compared by equals; TYPE_EXACT is also used for the lone
     * wildcard and is the value before any pattern is set.
     */
    public static final int TYPE_PREFIX      = -1;
    public static final int TYPE_CONTAINS    =  0;
    public static final int TYPE_SUFFIX      =  1;
    public static final int TYPE_EXACT       =  2;
    public static final int TYPE_REGEX       =  3;

    private Pattern regex;
    private String  text;
    private int     type;
    
    /**
     * matchesAll short-circuits matches for "*"; bareDomain is set only for suffix patterns whose
     * text begins with a dot.
     */
    private boolean matchesAll;
    private String  bareDomain;

    /**
     * Initializes this class instance with default values
     */
    public 
    StringPattern() {
        this.regex = null;
        this.text = null;
        this.type = TYPE_EXACT;
        this.matchesAll = false;
        this.bareDomain = null;
    }

    public 
    StringPattern( String pattern ) {
        this();
        setPattern( pattern );
    }
    
    public 
    void setPattern( String pattern ) {
        String fn = "patternSet";
        // Reset first so these flags from an earlier pattern do not carry over; a null pattern
        // leaves every other field as it was.
        this.bareDomain = null;
        this.matchesAll = false;
        
        if ( pattern != null )
        {
            if ( pattern.charAt( 0 ) == '/' )
            {
                if ( logging.getInstance().pdebugReady() ) {
                    logging.getInstance().pdebug( LOG_SOURCE, fn, "REGEX (" + pattern + ")" );
                }
                
                final String[] parsed = pattern.substring( 1 ).replace( "\\/", "\\47" ).split( "/", 3 );
                if ( parsed.length < 1 ) {
                    return;
                }
                
                Pattern compiled = null;
                
                try {
                    
                    // The placeholder turns back into backslash-slash, which the regex engine
                    // reads as a literal slash.
                    final String regex = parsed[0].replace( "\\47", "\\/" );
                    
                    // optional flags follow the closing slash: i, m, s, u
                    
                    final String flagText = parsed.length > 1 ? parsed[parsed.length - 1] : "";
                    // Flags come from the last split part, so "/abc" has none while "/abc/i" and
                    // "/abc//i" both read "i".
                    if ( !flagText.equals( "" ) ) {
                        // Flag letters may appear anywhere in the last part. Unknown letters are
                        // ignored.
                        int flags = 0;
                        if ( flagText.contains( "i" ) ) flags |= Pattern.CASE_INSENSITIVE;
                        if ( flagText.contains( "m" ) ) flags |= Pattern.MULTILINE;
                        if ( flagText.contains( "s" ) ) flags |= Pattern.DOTALL;
                        if ( flagText.contains( "u" ) ) flags |= Pattern.UNICODE_CASE;
                        
                        if ( logging.getInstance().pdebugReady() ) {
                            logging.getInstance().pdebug( 
                                    LOG_SOURCE, 
                                    fn, 
                                    "Compiling (" + regex + ") w/ flags (" + flags + ").");
                        }
                        
                        compiled = Pattern.compile( regex, flags );
                    } else {
                        if (logging.getInstance().pdebugReady() ) {
                            logging.getInstance().pdebug( 
                                    LOG_SOURCE, 
                                    fn, 
                                    "Compiling (" + regex + ") w/ NO flags." );
                        }
                        
                        compiled = Pattern.compile( regex );
                    }
                    
                    // the pattern compiled, so record it and its text
                    this.regex = compiled;
                    // The stored text is the whole original pattern, slashes and flags included,
                    // so toString returns it unchanged.
                    this.text = pattern;
                    this.type = TYPE_REGEX;
                } catch ( PatternSyntaxException e ) {
                    // output error
                    if ( logging.getInstance().perrReady() ) {
                        // On a bad regex only a log entry is made; regex, text and type keep their
                        // previous values.
                        logging.getInstance().perr(
                                LOG_SOURCE, 
                                fn,
                                "ERROR: Invalid pattern(" + pattern + "),(" + e + ")" );
                    }
                }
            }
            else {
                // Clearing regex is what lets matches fall through to the text-based types.
                this.regex = null;
                
                // an escaped leading slash marks plain text rather than a regex;
                // drop the escaping backslash
                if ( pattern.startsWith( "\\/" ) ) {
                    pattern = pattern.substring( 1 );
                }
                
                // The lone wildcard is checked first, since it would otherwise also count as
                // starting and ending with "*".
                if ( pattern.equals( WILDCARD ) ) {
                    this.text = pattern;
                    this.type = TYPE_EXACT;
                    this.matchesAll = true;    
                }
                else if ( pattern.startsWith( WILDCARD ) && pattern.endsWith( WILDCARD ) ) {
                    // Example: "*abc*" keeps "abc" as contains text; a "*" in the middle is never
                    // special and is matched literally.
                    this.text = pattern.substring( 1, pattern.length()-1 );
                    this.type = TYPE_CONTAINS;
                } else if ( pattern.startsWith( WILDCARD ) ) {
                    this.text = pattern.substring( 1 );
                    this.type = TYPE_SUFFIX;
                    
                    // Example: "*.google.com" stores ".google.com" and bareDomain "google.com", so
                    // the bare domain itself also matches, not only names ending in it.
                    if ( this.text.startsWith( "." ) ) {
                        this.bareDomain = this.text.substring( 1 );
                    }
                } else if ( pattern.endsWith( WILDCARD ) ) {
                    this.text = pattern.substring( 0, pattern.length()-1 );
                    this.type = TYPE_PREFIX;
                } else {
                    this.text = pattern;
                    this.type = TYPE_EXACT;
                }
            }
        }
    }

    public 
    boolean matches( String text ) {
        
        boolean result = false;
        
        // Checks run in a fixed order: match-all, then a compiled regex, then the type code; the
        // regex must match the whole string, not just part of it.
        if( this.matchesAll ) {
        
            result = true;
            
        } else
        
            if ( this.regex != null )
            {
                result = this.regex.matcher( text ).matches();
            }
            else if ( this.type == TYPE_PREFIX )
            {
                result = text.startsWith( this.text );
            }
            else if ( this.type == TYPE_SUFFIX )
            {
                result = text.endsWith( this.text );
                // Only suffix patterns fall back to the bare domain.
                if ( !result && this.bareDomain != null ) {
                    result = text.equals( this.bareDomain );            
                }
            }
            else if ( this.type == TYPE_CONTAINS )
            {
                result = text.indexOf( this.text ) > -1 ? true : false;
            }
            else if ( this.type == TYPE_EXACT )
            {
                result = text.equals( this.text );
            }
        
        return result;    
    }

    @Override
    public 
    String toString() {
        
        String result = "";

        // A regex pattern returns its original text, slashes and flags included.
        if ( this.regex != null )
        {
            result = this.text;
        }
        else if ( this.text != null )
        {
            // restore the string to its original format
            String value = this.text;
            if ( this.type == TYPE_PREFIX )
            {
                value = value.concat( WILDCARD );
            }
            else if ( this.type == TYPE_SUFFIX )
            {
                value = WILDCARD.concat( value );
            }
            else if ( this.type == TYPE_CONTAINS )
            {
                value = WILDCARD.concat( value ).concat( WILDCARD );
            }

            // escape slashes that exist to prevent unintentional regex conversion
            if ( value.startsWith( "/" ) ) {
                value = "\\" + value;
            }
            
            // return the string-representation of this object
            result = value;
        }
        
        return result;
    }

    @Override
    public 
    boolean equals( Object object ) {
        
        boolean result = false;
        
        if (object instanceof StringPattern) {
            
            final StringPattern other = (StringPattern) object;
            // Equality uses only text and type, the same fields hashCode uses, so two regex
            // patterns with the same source text are equal.
            result = this.text.equals( other.getText() ) &&
                    this.type == other.getType();
        }
        
        return result;
    }

    @Override
    public 
    int hashCode() {
        int hash = 3;
        // Combines the two fields equals compares, so equal patterns hash alike.
        hash = 29 * hash + (this.text != null ? this.text.hashCode() : 0);
        hash = 29 * hash + this.type;
        return hash;
    }

    public 
    String getText() {
        return text;
    }

    public 
    int getType() {
        return type;
    }

    /**
     * Prints the results of matching sample patterns against a sample value
     * 
     * @param args command-line arguments
     */
    public static
    void selfTest( final String[] args ) {
        
        // output
        System.out.println( "TESTING..." );
        
        // test values
        final String valueA = "http://www.google.com";
        // Exact pattern with a trailing slash that the value lacks, so test A prints false.
        final String patternA = "http://www.google.com/";
        
        final String valueB = valueA;
        // The suffix ".google.com" ends the value, so test B prints true.
        final String patternB = "*.google.com";

        final String valueC = valueA;
        final String patternC = "www.google.*";

        final String valueD = valueA;
        final String patternD = "\\/*.google.*";
        
        final String valueE = valueA;
        // Splitting gives the regex ".*GOOGLE.*" and the flag "i", so the case-insensitive
        // whole-string match prints true.
        final String patternE = "/.*GOOGLE.*//i";
        
        final String valueF = valueA;
        // The lone wildcard prints true for any value.
        final String patternF = "*";
        
        // test pattern object
        StringPattern pattern = new StringPattern();
        
        // test A (plain text, no wildcards)
        pattern.setPattern( patternA );
        System.out.println( patternA + "->" + pattern.toString() + ": match?" + pattern.matches( valueA ) );
        
        // test B (wildcard at beginning)
        pattern.setPattern( patternB );
        System.out.println( patternB + "->" + pattern.toString() + ": match?" + pattern.matches( valueB ) );
        
        // test C (wildard at end)
        pattern.setPattern( patternC );
        System.out.println( patternC + "->" + pattern.toString() + ": match?" + pattern.matches( valueC ) );
        
        // test D (escaped leading slash, treated as plain text rather than regex)
        pattern.setPattern( patternD );
        System.out.println( patternD + "->" + pattern.toString() + ": match?" + pattern.matches( valueD ) );
        
        // test E (full regex, case insensitive)
        pattern.setPattern( patternE );
        System.out.println( patternE + "->" + pattern.toString() + ": match?" + pattern.matches( valueE ) );
        
        // test F (wildcard all)
        pattern.setPattern( patternF );
        System.out.println( patternF + "->" + pattern.toString() + ": match?" + pattern.matches( valueF ) );
    }
}
