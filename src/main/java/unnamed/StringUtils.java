package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wc.utils.logging.logging;

/**
 * Static string helpers for padding, joining and splitting delimited lists, token lookup,
 * line-ending cleanup, URL and percent-encoding work, and number and byte-size formatting.
 */
public class StringUtils {
    private static final String loggingTag = "utilStrings";

    public static final char[] carriageReturnChars = { '\r' };
    public static final String carriageReturn = new String(carriageReturnChars);
    /**
     * Caps only dumpStringVector; the array dumps log every element.
     */
    public static final int maxDumpItems = 1000;
    
    /**
     * padAligned compares these tokens with equals, so callers must pass one of these exact
     * values.
     */
    public static final String alignLeft = "__LEFT";
    public static final String alignCenter = "__CENTER";
    public static final String alignRight = "__RIGHT";
    
    /**
     * Single-character strings built from character codes. plusSign is the default delimiter for
     * every join and unpack method here.
     */
    public static final String startOfText = (Character.valueOf((char)2)).toString();
    public static final String equalsSign = (Character.valueOf((char)61)).toString();
    public static final String plusSign = (Character.valueOf((char)43)).toString();
    public static final String endOfTransmission = (Character.valueOf((char)4)).toString();
    /** Separates the text of a protocol analyzer record from its raw bytes. */
    public static final String FIELD_SEPARATOR = endOfTransmission;
    public static final String enquiry = (Character.valueOf((char)5)).toString();
    public static final String deviceControl4 = (Character.valueOf((char)20)).toString();

    /**
     * getKeywordValue uses modeOne as the instruct value that strips the keyword, and compares
     * against 0 directly for the next-element mode.
     */
    public static final int notFound = -1;
    public static final int modeZero = 0;
    public static final int modeOne = 1;
    public static final int modeTwo = 2;

    /**
     * Each octet is 25 followed by 0-5, or 2 followed by 0-4 and a digit, or one to three digits
     * with an optional leading 0 or 1, which keeps it within 0-255.
     */
    private static final Pattern ipv4Pattern = Pattern.compile("\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b");
    private static final Matcher ipv4Matcher = ipv4Pattern.matcher("");

    /**
     * Input longer than minimumSize is cut to minimumSize whatever the alignment. Left alignment
     * appends and right alignment prepends one padChar per missing character, so padAligned("ab",
     * "-", 5, alignRight) gives "---ab". An alignment other than the three constants gives "" when
     * the input fits.
     */
    public static String padAligned(String inString,String padChar,int minimumSize,String alignment) {
        final String methodName = "Pad";
        String padding = "";
        String outString = "";
        if (inString.length() > minimumSize) {
            outString = inString.substring(0,minimumSize);
        } else {
            if (alignment.equals(StringUtils.alignLeft)) {
                outString = inString;
                for (int length = inString.length(); length < minimumSize; length++) {
                    outString = outString+padChar;
                }
            } else if (alignment.equals(StringUtils.alignCenter)) {
                for (int x=0;x<(minimumSize-inString.length())/2;x++) {
                    padding+=padChar;
                }
                outString = padding+inString;
                for (int x=(minimumSize-inString.length())/2;x<minimumSize-inString.length();x++) {
                    outString += padChar;
                }
            } else if (alignment.equals(StringUtils.alignRight)) {
                // right
                for (int length = inString.length(); length < minimumSize; length++) {
                    padding+=padChar;
                }
                outString = padding+inString;
            }
        }
        return outString;
    }

    /**
     * Never truncates. One padChar is appended per missing character, so a longer padChar
     * overshoots: padEnd("ab", "xy", 4) gives "abxyxy".
     */
    public static String padEnd(String inString,String padChar,int minimumSize) {
        final String methodName = "Pad";
        String padding = "";
        String outString = inString;
        // left justified
        for (int length = inString.length(); length < minimumSize; length++) {
            outString = outString + padChar;
        }
        return outString;
    }

    /** Maps a String to another String
     *  @param input the String to map
     *  @param table The LHS mapping array
     *  @param mappings The RHS mapping array
     */
    public static String mapString(String input,String[] table,String[] mappings) {
        final String methodName = "getSlaveString";
        String out="";
        // table and mappings are parallel arrays. The first equal entry wins, and "" is returned
        // when none matches. mappings needs an entry at every index that can match.
        for (int a=0;a<table.length;a++){
            if (input.equals(table[a])) {
                out=mappings[a];
                a=table.length;
            }
        }
        return out;
    }
    
    /** Maps a String to another Integer
     *  @param input the String to map
     *  @param table The LHS mapping array
     *  @param mappings The RHS mapping array
     */
    public static int mapStringToInt(String input,String[] table,int[] mappings) {
        final String methodName = "getSlaveString";
        // No match gives -1, which cannot be told apart from a mapped -1.
        int out=-1;
        for (int a=0;a<table.length;a++){
            if (input.equals(table[a])) {
                out=mappings[a];
                a=table.length;
            }
        }
        return out;
    }
    
    /** hash set to string
     */
    public static String joinSet(Set<String> s,String delimeter) {
        final String methodName = "packHashSetForProtocol";
        StringBuffer protocol = new StringBuffer();
        Iterator setIterator = s.iterator();
        
        // The delimiter goes only between elements. The order follows the set's iterator, which
        // for a HashSet is not insertion order.
        for(;setIterator.hasNext();) {
        	protocol.append((String)setIterator.next());
        	if (setIterator.hasNext()) {
        		protocol.append(delimeter);
        	}
        }
        return protocol.toString();
    }
    
    /** list to string
     */
    public static String joinList(List<String> list,String delimeter) {
        final String methodName = "packArrayListForProtocol";
        StringBuffer protocol = new StringBuffer();
        Iterator setIterator = list.iterator();
        
        for(;setIterator.hasNext();) {
        	protocol.append((String)setIterator.next());
        	if (setIterator.hasNext()) {
        		protocol.append(delimeter);
        	}
        }
        return protocol.toString();
    }
    
    /** array to string
     */
    public static String joinStrings(String[] s,String delimiter) {
        final String methodName = "packArrayForProtocol";
        StringBuffer protocol = new StringBuffer();
        // The last element is appended without a delimiter, so none trails, and an empty array
        // gives "". A null element appends "null".
        if (s.length>0) {
            for(int y=0;y<s.length-1;y++) {
                protocol.append(s[y]);
                protocol.append(delimiter);
            }
            protocol.append(s[s.length-1]);
        }
        return protocol.toString();
    }
    
    /** array to string
     */
    public static String joinStrings(String[] s) {
        final String methodName = "packArrayForProtocol";
        // The '+' default matches the unpack methods, so a string element that itself contains '+'
        // comes back as several elements.
        String delimiter = ""+ plusSign;
        return StringUtils.joinStrings(s,delimiter);
    }
    
    /** array to string
     */
    public static String joinInts(int[] s,String delimiter) {
        final String methodName = "packArrayForProtocol";
        StringBuffer protocol = new StringBuffer();
        if (s.length>0) {
            for(int y=0;y<s.length-1;y++) {
                protocol.append(IntParser.toStringOr("ERROR",s[y]));
                protocol.append(delimiter);
            }
            protocol.append(IntParser.toStringOr("ERROR",s[s.length-1]));
        }
        return protocol.toString();
    }
    
    /** array to string
     */
    public static String joinInts(int[] s) {
        final String methodName = "packArrayForProtocol";
        String delimiter = ""+ plusSign;
        return StringUtils.joinInts(s,delimiter);
    }
    
    /** array to string
     */
    public static String joinBooleans(boolean[] s,String delimiter) {
        final String methodName = "packArrayForProtocol";
        StringBuffer protocol = new StringBuffer();
        if (s.length>0) {
            for(int y=0;y<s.length-1;y++) {
                protocol.append((new Boolean(s[y])).toString());
                protocol.append(delimiter);
            }
            protocol.append((new Boolean(s[s.length-1])).toString());
        }
        return protocol.toString();
    }
    
    /** array to string
     */
    public static String joinBooleans(boolean[] s) {
        final String methodName = "packArrayForProtocol";
        String delimiter = ""+ plusSign;
        return StringUtils.joinBooleans(s,delimiter);
    }
    
    /** array to string
     */
    public static String joinShorts(short[] s,String delimiter) {
        final String methodName = "packArrayForProtocol";
        StringBuffer protocol = new StringBuffer();
        if (s.length>0) {
            for(int y=0;y<s.length-1;y++) {
                protocol.append(IntParser.toStringOr("ERROR",((int)s[y])));
                protocol.append(delimiter);
            }
            protocol.append(IntParser.toStringOr("ERROR",((int)s[s.length-1])));
        }
        return protocol.toString();
    }
    
    /** array to string
     */
    public static String joinShorts(short[] s) {
        final String methodName = "packArrayForProtocol";
        String delimiter = ""+ plusSign;
        return StringUtils.joinShorts(s,delimiter);
    }
    
    /** array to string
     */
    public static String joinLongs(long[] s,String delimiter) {
        final String methodName = "packArrayForProtocol";
        StringBuffer protocol = new StringBuffer();
        if (s.length>0) {
            for(int y=0;y<s.length-1;y++) {
                protocol.append(IntParser.toStringOr("ERROR",s[y]));
                protocol.append(delimiter);
            }
            protocol.append(IntParser.toStringOr("ERROR",s[s.length-1]));
        }
        return protocol.toString();
    }
    
    /** array to string
     */
    public static String joinLongs(long[] s) {
        final String methodName = "packArrayForProtocol";
        String delimiter = ""+ plusSign;
        return StringUtils.joinLongs(s,delimiter);
    }
    
    /** array to string
     */
    public static String joinDoubles(double[] s,String delimiter) {
        final String methodName = "packArrayForProtocol";
        StringBuffer protocol = new StringBuffer();
        if (s.length>0) {
            for(int y=0;y<s.length-1;y++) {
                // Double.toString never writes '+', even in exponents such as "1.0E-5", so the '+'
                // default splits the result back into the same values.
                protocol.append(Double.toString(s[y]));
                protocol.append(delimiter);
            }
            protocol.append(Double.toString(s[s.length-1]));
        }
        return protocol.toString();
    }
    
    /** array to string
     */
    public static String joinDoubles(double[] s) {
        final String methodName = "packArrayForProtocol";
        String delimiter = ""+ plusSign;
        return StringUtils.joinDoubles(s,delimiter);
    }
    
    /** vector to string
     */
    public static String joinVector(Vector v,String delimeter) {
        final String methodName = "packVectorForProtocol";
        StringBuffer protocol = new StringBuffer();
        if (v.size()>0) {
            for(int y=0;y<v.size()-1;y++) {
                protocol.append((String)v.elementAt(y));
                protocol.append(delimeter);
            }
            protocol.append((String)v.elementAt(v.size()-1));
        }
        return protocol.toString();
    }
    
    /** vector to string
     */
    public static String joinVector(Vector v) {
        final String methodName = "packVectorForProtocol";
        String delimeter = ""+ plusSign;
        return StringUtils.joinVector(v,delimeter);
    }
    
    /** string to array
     */
    public static String[] unpackStrings(String s) {
        String delimeter = StringUtils.plusSign;
        return StringUtils.unpackStrings(s, delimeter);
    }
    
    /** string to array
     */
    public static String[] unpackStrings(StringBuffer s,String delimeter) {
        return StringUtils.unpackStrings(s.toString(),delimeter);
    }
    
    /** string array to array
     */
    public static String[] unpackStrings(String s,String delimeter) {
        final String methodName = "unpackProtocolToArray";
        String [] response = ((String[])null);
        // Null input or a null delimiter gives an empty array, because tokenizeToVector returns an
        // empty Vector for those.
        response = StringUtils.tokenizeToArray(s,delimeter);
        if (response==null) {
            response = new String[0];
        }
        return response;
    }
    
    /**
     * Splits on '+' with StringTokenizer, so empty fields vanish and "1++2" gives two values. Null
     * or "" gives an empty array.
     */
    public static int[] unpackIntArray(String s) {
        final String methodName = "unpackProtocolToIntArray";
        String delimeter = ""+ StringUtils.plusSign;
        int [] response = ((int[])null);
        response = StringUtils.tokenizeToInts(s,delimeter);
        if (response==((int[])null)) {
            response = new int[0];
        }
        return response;
    }
    
    public static short[] unpackShortArray(String s) {
        final String methodName = "unpackProtocolToShortArray";
        String delimeter = ""+ StringUtils.plusSign;
        short [] response = ((short[])null);
        response = StringUtils.tokenizeToShorts(s,delimeter);
        if (response==((short[])null)) {
            response = new short[0];
        }
        return response;
    }
    
    public static boolean[] unpackBooleanArray(String s) {
        final String methodName = "unpackProtocolToBooleanArray";
        String delimeter = ""+ StringUtils.plusSign;
        boolean [] response = ((boolean[])null);
        response = StringUtils.tokenizeToBooleans(s,delimeter);
        if (response==((boolean[])null)) {
            response = new boolean[0];
        }
        return response;
    }
    
    public static long[] unpackLongArray(String s) {
        final String methodName = "unpackProtocolToLongArray";
        String delimeter = ""+ StringUtils.plusSign;
        long [] response = ((long[])null);
        response = StringUtils.tokenizeToLongs(s,delimeter);
        if (response==((long[])null)) {
            response = new long[0];
        }
        return response;
    }
    
    public static double[] unpackDoubleArray(String s) {
        final String methodName = "unpackProtocolToDoubleArray";
        String delimeter = ""+ StringUtils.plusSign;
        double [] response = ((double[])null);
        response = StringUtils.tokenizeToDoubles(s,delimeter);
        if (response==((double[])null)) {
            response = new double[0];
        }
        return response;
    }
    
    public static Vector unpackVector(String s) {
        String delimeter = StringUtils.plusSign;
        return StringUtils.unpackVector(s,delimeter);
    }
    
    public static Vector unpackVector(String s,String delimeter) {
        final String methodName = "unpackProtocolToVector";
        Vector v = new Vector();
        v = StringUtils.tokenizeToVector(s,delimeter);
        if (v==null) {
            v = new Vector();
        }
        return v;
    }
    
    /** map to string
     */
    public static String mapToProtocol(String delimeter,LinkedHashMap<String, String> map) {
        final String methodName = "packListToProtocol";
        StringBuffer protocol = new StringBuffer();
        Iterator it = map.entrySet().iterator();
        Map.Entry pair;
        // Writes key=value pairs in the map's insertion order, with delimeter only between pairs.
        // Values go through encodeUrlSpecialChars but keys do not. '=' and '+' inside a value are
        // not encoded, and a null value throws NullPointerException.
        while(it.hasNext()) {
            pair = (Map.Entry)it.next();
            protocol.append(pair.getKey()).append(StringUtils.equalsSign).append(StringUtils.encodeUrlSpecialChars((String)pair.getValue()));
            if (it.hasNext()) {
                protocol.append(delimeter);
            }
        }
        return protocol.toString();
    }
    
    /** Method counts the number of occurrences of one String inside another
     * @param search The String to search for
     * @param searchIn The String to search
     */
    public static int countOccurrences(String search,String searchIn) {
        final String methodName = "numberOfOccurrances";
        int count = 0;
        // The search resumes one char after each hit, so overlapping matches count: "aa" occurs 3
        // times in "aaaa".
        for (int startLoc = searchIn.indexOf(search); startLoc > -1; startLoc = searchIn.indexOf(search, startLoc+1) ) {
            count++;
        }
        return count;
    }
    
    /**
     * For each excluded string, the kept elements are rejoined with '+' and split again. Kept
     * elements containing '+' therefore break apart, and empty ones disappear. With an empty
     * exclude, the source array itself is returned. Example: {"a", "b", "a"} without {"a"} gives
     * {"b"}.
     */
    public static String[] removeElements(String[] source,String[] exclude) {
        final String methodName = "remainder";
        String[] out = new String[0];
        out = new String[source.length];
        out = source;
        StringBuffer outStr;
        for (int a=0;a<exclude.length;a++) {
            outStr = new StringBuffer();
            for (int b=0;b<out.length;b++) {
                if (!exclude[a].equals(out[b])) {
                    outStr.append(out[b]);
                    outStr.append(StringUtils.plusSign);
                }
            }
            out = new String[StringUtils.unpackStrings(outStr.toString()).length];
            out = StringUtils.unpackStrings(outStr.toString());
        }
        return out;
    }


    public static boolean isPrintable(char testChar) {
        char c = testChar;
        boolean result = false;
        // & binds tighter than |, so this reads as (0x20 to 0x7E) or tab. Neither operator
        // short-circuits.
        if ((c >= 0x20) & (c <= 0x7e) | (c==0x09)) {
            result = true;
        }
        return result;
    }

    public static boolean isDigit(char testChar) {
        boolean result = false;
        // Only ASCII '0' to '9' count; unlike Character.isDigit, digits from other scripts give
        // false.
        if ((testChar >= (Character.valueOf('0').charValue())) & (testChar <= (Character.valueOf('9')).charValue())) {
            result = true;
        }
        return result;
    }

    /**
     *  Replaces carriage returns ('\r') with the replacement string, after trimming
     *  all trailing "\r\n" pairs.  For example, the following will replace all
     *  carriage returns with &lt;BR&gt;
     *
     *  <pre>
     *              String result = StringUtils.replaceCarriageReturns(myInputString, "&lt;BR&gt;");
     *  </pre>
     *
     *
     * @param  in  The String that needs to have the MS-DOS carriage returns taken out.
     * @param  replacementString  The String to replace the MS-DOS carriage returns
     * @return  String with the carriage returns replaced by the replacement string.
     */
    public static String replaceCarriageReturns(String in, String replacementString) {
        final String methodName = "replaceMSDOSCarriageReturn";
        // Trailing "\r\n" pairs are cut before replacing, so they vanish instead of being
        // replaced; every other '\n' stays. "a\r\nb\r\n\r\n" with "<BR>" gives "a<BR>\nb".
        String theIn = in;
        StringBuffer strBuffer = new StringBuffer();

        // trim out all MSDOS style carriage returns at the end of the string
        while (theIn.endsWith((new StringBuffer()).append(carriageReturnChars[0]).append("\n").toString())) {
            theIn = theIn.substring(0, theIn.length() - 2);
        }

        for (int n = 0; n < theIn.length(); n++) {
            if (theIn.charAt(n)==carriageReturnChars[0]) {
                strBuffer.append(replacementString);
            } else {
                strBuffer.append(theIn.charAt(n));
            }
        }

        return strBuffer.toString();
    }

    /**
     * Returns true if parameter String ends in a MS-DOS carriage return (ASCII value 13)
     */
    public static boolean endsWithCarriageReturn(String str) {
        final String methodName = "endsWithMSDOSChar";
        boolean result = false;

        if (str.endsWith(carriageReturn)) {
            result = true;
        }

        return result;
    }

    /**
     * Removes the last character of the input string (expected to be an MSDOS carriage
     * return).  There are NO length checks, so the input string can be reduced to a
     * zero length string
     *
     * @param str the input string
     * @return the input string without its last character, or "" for null
     */
    public static String removeCarriageReturn(String str) {
        final String methodName = "removeMSDOSChar";
        String retValue = "";

        if (str!=null) {
            // Input must not be empty, since "" makes substring(0, -1) throw
            // StringIndexOutOfBoundsException.
            retValue = str.substring(0, str.length()-1);
        }

        return retValue;
    }
    
    /**
     * Splits a String into a Vector of tokens using StringTokenizer
     *
     * @param in String to tokenize
     * @param delims String containing delimeter(s)
     * @return Vector of tokens
     */
    public static Vector tokenizeToVector(String in, String delims) {
        final String methodName = "getTokenVector";
        String token = null;
        StringTokenizer strTok;
        int count = 0;
        Vector result = new Vector();

        // Every character in delims is a separate delimiter, and empty tokens are skipped:
        // "a,,b;c" with ",;" gives [a, b, c]. Null or "" for either argument gives an empty
        // Vector, never null.
        if ((in != null) && (delims != null) && (!in.equals("")) && (!delims.equals(""))) {
            strTok = new StringTokenizer(in, delims);
            int totTokens = strTok.countTokens();

            result = new Vector(totTokens);

            token = null;

            while (strTok.hasMoreTokens()) {
                count = count + 1;
                token = strTok.nextToken();
                result.addElement(token);
            }
        }
        return result;
    }

    /**
     * See tokenizeToVector.  This method does the same thing but returns a java.util.ArrayList
     */
    public static ArrayList<String> tokenizeToList(String in, String delims) {
        final String methodName = "getTokenArrayList";
        String token = null;
        StringTokenizer strTok;
        int count = 0;
        ArrayList<String> result;

        if ((in == null) || (delims == null) || (in.equals("")) || (delims.equals(""))) {
            result = new ArrayList<String>();
        } else {
        	strTok = new StringTokenizer(in, delims);
            int totTokens = strTok.countTokens();

            result = new ArrayList<String>(totTokens);

            token = null;

            while (strTok.hasMoreTokens()) {
                count = count + 1;
                token = strTok.nextToken();
                result.add(token);
            }
        }

        return result;
    }
    
    /**
     * See tokenizeToVector.  This method does the same thing but returns a java.util.HashSet
     */
    public static HashSet<String> tokenizeToSet(String in, String delims) {
        final String methodName = "getTokenHashSet";
        String token = null;
        StringTokenizer strTok;
        int count = 0;
        HashSet<String> result;

        if ((in == null) || (delims == null) || (in.equals("")) || (delims.equals(""))) {
            result = new HashSet<String>();
        } else {
        	strTok = new StringTokenizer(in, delims);
            int totTokens = strTok.countTokens();

            // Duplicate tokens collapse into one, and the set's iteration order is not the input
            // order.
            result = new HashSet<String>(totTokens);

            token = null;

            while (strTok.hasMoreTokens()) {
                count = count + 1;
                token = strTok.nextToken();
                result.add(token);
            }
        }

        return result;
    }
    
    /**
     * Tokenizes a `1234,7,gfgd,556.xx,` type string and returns a string array of the tokens
     *
     * @param 		in The string to tokenize
     * @param 		delims The delimiters
     * @return 	An array of tokens
     */
    public static String[] tokenizeToArray(String in, String delims) {
        final String methodName = "getTokenStringArray";
        Vector tokenvector;
        String[] outArray = (String[])null;

        tokenvector = tokenizeToVector(in, delims);
        if (tokenvector != null) {
            outArray = new String[tokenvector.size()];
            for (int a = 0; a < tokenvector.size(); a++) {
                outArray[a] = (String)tokenvector.elementAt(a);
            }
        } else {
            if (logging.getInstance().perrReady()) {
            	logging.getInstance().perr(StringUtils.loggingTag, methodName, "ERROR: Vector of tokens is null");
            }
        }
        return outArray;
    }

    /**
     * Tokenizes a `1234,7,gfgd,556.xx,` type string and returns a `double` array of the tokens
     *
     * @param 	in The string to tokenize
     * @param 	delims The delimiters
     * @return 	An array of double values
     */
    public static double[] tokenizeToDoubles(String in, String delims) {
        final String methodName = "getTokenDoubleArray";
        Vector tokenvector;
        double[] outArray = (double[])null;

        tokenvector = tokenizeToVector(in, delims);
        if (tokenvector != null) {
            outArray = new double[tokenvector.size()];
            double holder = (double)0;
            for (int a = 0; a < tokenvector.size(); a++) {
                outArray[a] = IntParser.parseDoubleOr(0, (String)tokenvector.elementAt(a));
            }
        } else {
            if (logging.getInstance().perrReady()) {
            	logging.getInstance().perr(StringUtils.loggingTag, methodName, "ERROR: Vector of tokens is null");
            }
        }
        return outArray;
    }

    /**
     * Tokenizes a `1234,7,gfgd,556.xx,` type string and returns a `short` array of the tokens
     *
     * @param in the string to be tokenized
     * @param delims the delimiters
     * @return  the string broken on the delimiters
     */
    public static short[] tokenizeToShorts(String in, String delims) {
        final String methodName = "getTokenShortArray";
        Vector tokenvector;
        short[] outArray = (short[])null;

        tokenvector = tokenizeToVector(in, delims);
        if (tokenvector != null) {
            outArray = new short[tokenvector.size()];
            String holder = "";
            for (int a = 0; a < tokenvector.size(); a++) {
                // Short.parseShort throws NumberFormatException for a non-numeric token or one
                // outside -32768..32767, and the exception leaves this method.
                outArray[a] = Short.parseShort((String)tokenvector.elementAt(a));
            }
        } else {
            if (logging.getInstance().perrReady()) {
            	logging.getInstance().perr(StringUtils.loggingTag, methodName, "ERROR: Vector of tokens is null");
            }
        }
        return outArray;
    }

    /**
     * Tokenizes a `1234,7,gfgd,556.xx,` type string and returns a `long` array of the tokens
     *
     * @param in
     * 		The string to tokenize
     * @param delims
     * 		The delimiters
     * @return
     * 		An array of longs
     */
    public static long[] tokenizeToLongs(String in, String delims) {
        final String methodName = "getTokenLongArray";
        Vector tokenvector;
        long[] outArray = (long[])null;

        tokenvector = tokenizeToVector(in, delims);
        if (tokenvector != null) {
            outArray = new long[tokenvector.size()];
            String holder = "";
            for (int a = 0; a < tokenvector.size(); a++) {
                outArray[a] = IntParser.parseLongOr(0, (String)tokenvector.elementAt(a));
            }
        } else {
            if (logging.getInstance().perrReady()) {
            	logging.getInstance().perr(StringUtils.loggingTag, methodName, "ERROR: Vector of tokens is null");
            }
        }
        return outArray;
    }
    
    /**
     * Tokenizes a `1234,7,gfgd,556.xx,` type string and returns a `int` array of the tokens
     *
     * @param 	in The string to tokenize
     * @param 	delims The delimiters
     * @return 	An array of ints
     */
    public static int[] tokenizeToInts(String in, String delims) {
        final String methodName = "getTokenIntArray";
        Vector tokenvector;
        int[] outArray = (int[])null;
        tokenvector = tokenizeToVector(in, delims);
        if (tokenvector != null) {
            outArray = new int[tokenvector.size()];
            String holder = "";
            for (int a = 0; a < tokenvector.size(); a++) {
                outArray[a] = IntParser.parseIntOr(0, (String)tokenvector.elementAt(a));
            }
        } else {
            if (logging.getInstance().perrReady()) {
            	logging.getInstance().perr(StringUtils.loggingTag, methodName, "ERROR: Vector of tokens is null");
            }
        }
        return outArray;
    }
    
    /**
     * Tokenizes a `1234,7,gfgd,556.xx,` type string and returns a `boolean` array of the tokens
     *
     * @param in
     * 		The string to tokenize
     * @param delims
     * 		The delimiters
     * @return
     * 		An array of booleans
     */
    public static boolean[] tokenizeToBooleans(String in, String delims) {
        final String methodName = "getTokenBooleanArray";
        Vector tokenvector;
        boolean[] outArray = (boolean[])null;

        tokenvector = tokenizeToVector(in, delims);
        if (tokenvector != null) {
            outArray = new boolean[tokenvector.size()];
            String holder = "";
            for (int a = 0; a < tokenvector.size(); a++) {
                holder = (String)tokenvector.elementAt(a);
                // Any token other than "true", in any case, becomes false. joinBooleans writes
                // "true" and "false", so its output reads back unchanged.
                if (holder.equalsIgnoreCase("true")) {
                    outArray[a] = true;
                } else {
                    outArray[a] = false;
                }
            }
        } else {
            if (logging.getInstance().perrReady()) {
            	logging.getInstance().perr(StringUtils.loggingTag, methodName, "ERROR: Vector of tokens is null");
            }
        }
        return outArray;
    }

    /**
     * Returns a token with a specific index (first is 1) in a delimited string
     *
     * @param str the string to be tokenized
     * @param delim string of delimiters like "-_,."
     * @param tokenIndex index of (1st token is 1) token to return
     * @return token at index
     */
    public static String getTokenAt(String str, String delim, int tokenIndex) {
        final String methodName = "getTokenIndex";
        int a = 0;
        String returnValue = null;
        String token = null;
        int tokenCount = 1;
        if (str != null) {
            // A delim longer than one character goes to StringTokenizer, which treats each
            // character as a delimiter and skips empty tokens. A one-character delim goes to
            // getTokenAtSingleDelimiter, where an empty token gives null. Null str gives null, and
            // a null delim throws.
            if (delim.length() > 1) {
                // Not single delimiter
                if (str != null) {
                    StringTokenizer strTok = new StringTokenizer(str, delim);
                    while (strTok.hasMoreTokens()) {
                        if (strTok.hasMoreTokens()) {
                            token = strTok.nextToken();
                            if (tokenCount == tokenIndex) {
                                returnValue = token;
                                return returnValue;
                            } else {
                                tokenCount++;
                            }
                        }
                    }
                }
            } else {
                returnValue = StringUtils.getTokenAtSingleDelimiter(str, delim, tokenIndex);
            }
        }

        return returnValue;
    }         // end getTokenAt

    public static String getToken(String str, String delim, int tokenIndex) {
        return getTokenAt(str, delim, tokenIndex);
    }
    
    /**
     * Returns a token with a specific index (first is 1) in a delimiter-delimited string
     *
     * @param str the string to be tokenized
     * @param delim string of delimiters like "-_,."
     * @param tokenIndex index of (1st token is 1) token to return
     * @return token at index
     */
    public static String getTokenAtSingleDelimiter(String str, String delim, int tokenIndex) {
        final String methodName = "getTokenIndexWithSingleDelimiter";
        int i = 99999;
        int x = -1;
        String retVal = null;
        int tokenCount = 1;
        int nextTokenLength = 0;

        String ss = str;
        x = indexOfFirstDelimiter(ss, delim);
        // Only one leading delimiter is skipped, so ",a" gives "a" for index 1 while ",,a" gives
        // null.
        if (x == 0) {
            ss = ss.substring(x + 1, ss.length());
            x = indexOfFirstDelimiter(ss, delim);
        }
        while ((x > -1) & (tokenCount < tokenIndex)) {
            ss = ss.substring(x + 1, ss.length());
            x = indexOfFirstDelimiter(ss, delim);
            // With a space delimiter a run of spaces counts as one separator, so "a  b" at index 2
            // gives "b". Any other delimiter counts at every occurrence.
            if (delim.equals(" ")) {
                // Count spaces only if they are not the first character in the line
                if (x != 0) {
                    tokenCount++;
                }
            } else {
                tokenCount++;
            }
        }         // end while more chars & tokenCount != tokenIndex
        // x at 0 means the next token would be empty, and an empty token comes back as null rather
        // than "". For example, "a,,b" at index 2 gives null.
        if (x == 0) {
            // End of line, no more data
            retVal = null;
        } else {
            if ((x > -1) & (tokenCount == tokenIndex)) {
                // Found token
                retVal = ss.substring(0, x);
            } else {
                // The last token has no delimiter after it. It is returned only when the count
                // landed exactly on it and text remains, so an index below 1 or past the last
                // token gives null.
                if (((tokenIndex == tokenCount) & (!ss.equals("")))) {
                    retVal = ss;
                }
            }
        }

        return retVal;
    }         // end getTokenAtSingleDelimiter

    /**
     * Gets the remainder of a token string after removing preceding tokens
     */
    public static String getTokenRemainder(String str, String delim, int tokenIndex) {
        final String methodName = "getTokenIndexRemainder";
        int i = 99999;
        int x = -1;
        String retVal = str;
        int tokenCount = 1;
        int nextTokenLength = 0;

        String ss = str;
        // Returns the text from token tokenIndex to the end, delimiters included: "a,b,c" at index
        // 2 gives "b,c". An index past the last token gives the last token. When the requested
        // token is empty, the whole input is returned unchanged.
        x = indexOfFirstDelimiter(ss, delim);
        if (x == 0) {
            ss = ss.substring(x + 1, ss.length());
            x = indexOfFirstDelimiter(ss, delim);
        }
        while ((x > -1) & (tokenCount < tokenIndex)) {
            ss = ss.substring(x + 1, ss.length());
            x = indexOfFirstDelimiter(ss, delim);
            if (delim.equals(" ")) {
                // Count spaces only if they are not the first character in the line
                if (x != 0) {
                    tokenCount++;
                }
            } else {
                tokenCount++;
            }
        }         // end while more chars & tokenCount != tokenIndex
        if (x != 0) {
            retVal = ss;
        }

        return retVal;
    }         // end getTokenRemainder

    // Returns the smallest index of any of the delimiter characters in str, or -1
    private static int indexOfFirstDelimiter(String str, String delim) {
        int retVal = -1;
        int i = 99999;
        int x = -1;
        for (int a=0;a<delim.length();a++) {
            x = str.indexOf(delim.charAt(a));
            if (((x > -1) & (x < i))) {
                i = x;
            }
        }
        // Only positions below the 99999 starting value are reported; with no delimiter present
        // the result is -1.
        if (i < 99999) {
            retVal = i;
        }
        return retVal;
    }         // end indexOfFirstDelimiter

    // this method returns the FIRST exhibition of the string & the one after it!
    /**
     * Returns keyword=value or just value
     */
    public static String getKeywordValue(int instruct, String str, String delim, String instructKeyword) {
        final String methodName = "getTokenKeyword";
        int index = 1;
        String value = null;
        String result = null;
        if (str != null) {
            // delim goes to String.split and is therefore a regular expression, so "." or "|" must
            // be escaped. split drops trailing empty elements. Example with delim ";", keyword
            // "k=" and modeOne: "n=\"x\";k=\"v\"" gives "v".
            String[] lines = str.split(delim);
            for (int a = 0; a < lines.length; a++) {
                if (lines[a].startsWith(instructKeyword)) {
                    if (instruct == 0) {
                        // Return next value
                        if (a + 1 < lines.length) {
                            result = lines[a + 1];
                        }
                    } else {
                        // Return keyword=value
                        result = lines[a];
                    }
                    // Ends the loop, so only the first element starting with the keyword is used.
                    // With instruct 0, a match in the last element gives null.
                    a = lines.length;
                }
            }

            if (instruct == StringUtils.modeOne) {
                if (result != null) {
                    result = result.substring(instructKeyword.length(), result.length());
                }
            }
        }
        // Strip surrounding quotes
        if (result != null) {
            // One leading and one trailing quote are removed independently of each other, so "\"v"
            // also becomes "v".
            if (result.startsWith("\"")) {
                result = result.substring(1, result.length());
            }
            if (result.endsWith("\"")) {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    /**
     * Returns the keyword and its value as one substring, starting at the first occurrence of
     * instructKeyword. The value ends at the next delim, unless a wrapper comes first; then it
     * runs through the next wrapper after that one. Example: in "a=1;b=\"x;y\";c=2" with keyword
     * "b=", delim ";" and wrapper "\"", the wrapper at 6 comes before the ';' at 8, so the result
     * is "b=\"x;y\"". str must not be null.
     */
    public static String getKeywordWrapped(int instruct, String str, String delim, String instructKeyword, String wrapperString) {
        final String methodName = "getTokenKeywordWithWrapperNEW";
        String result = null;

        int keywordIndex = (str).indexOf(instructKeyword);
        if (keywordIndex > -1) {
            // Found keyword
            int nextWrapperIndex = (str).indexOf(wrapperString, keywordIndex + instructKeyword.length());
            int nextDelimIndex = (str).indexOf(delim, keywordIndex + instructKeyword.length());

            if (((nextDelimIndex > -1) & (nextWrapperIndex > -1))) {
                if (nextDelimIndex < nextWrapperIndex) {
                    result = (str).substring(keywordIndex, nextDelimIndex);
                } else {
                    // matchIndex + 1 takes in exactly one character of the closing wrapper, so a
                    // one-character wrapper is expected. An opening wrapper with no closing one
                    // gives null.
                    int matchIndex = (str).indexOf(wrapperString, nextWrapperIndex+1);
                    if (matchIndex > -1) {
                        result = (str).substring(keywordIndex, matchIndex+1);
                    }
                }
            } else {
                if (nextDelimIndex > -1) {
                    result = (str).substring(keywordIndex, nextDelimIndex);
                } else {
                    if (nextWrapperIndex > -1) {
                        int matchIndex = (str).indexOf(wrapperString, nextWrapperIndex+1);
                        if (matchIndex > -1) {
                            result = (str).substring(keywordIndex, matchIndex+1);
                        }
                    } else {
                        // Neither a delimiter nor a wrapper follows the keyword, so the rest of
                        // the string is taken.
                        result = (str).substring(keywordIndex);
                    }
                }
            }
        }

        return result;
    }

    /**
     * With instruct 0 the value starts after the first delim found past the keyword's first
     * character; any other instruct starts at the keyword itself. It ends at the following delim,
     * moved to just past the first wrapper found at or after that delim. With no following delim
     * it runs to the end of str. A keyword that is not found gives null.
     */
    public static String getKeywordWrapperValue(int instruct, String str, String delim, String instructKeyword, String wrapperString) {
        final String methodName = "getTokenKeywordWithWrapper";
        int index = 1;
        String value = null;
        String result = null;
        if (str != null) {
            int key = str.indexOf(instructKeyword);
            if (key > -1) {
                // Found
                int a = -1;
                int b = -1;
                if (instruct == 0) {
                    // after =sign
                    a = (str).indexOf(delim, key + 1);
                } else {
                    // whole field
                    a = key - 1;
                }
                if (a > -1 || instruct != 0) {
                    b = (str).indexOf(delim, a + 1);
                    // Check wrapper
                    if (b > -1) {
                        int i = (str).indexOf(wrapperString, b);
                        if (i > -1) {
                            b = i + 1;
                        }
                        result = (str).substring(a + 1, b);
                    } else {
                        result = (str).substring(a + 1, (str).length());
                    }
                }
            }
        }
        return result;
    }
    /**
     * Checks whether String ends in a newline
     */
    public static boolean endsWithNewline(String inString) {
        boolean returnValue = false;

        if (inString.endsWith("\n")) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Removes all '\n' characters from the end of the given string.
     */
    public static String stripTrailingNewlines(String in) {
        String stripped;

        stripped = in;

        // Only '\n' is stripped, so a trailing '\r' stops the loop.
        while (endsWithNewline(stripped)) {
            // Trim out the \n's from the end of the record
            stripped = stripped.substring(0, stripped.length() - 1);
        }

        return stripped;
    }

    /**
     * Removes all '\r' chars
     */
    public static String removeCarriageReturns(String dumbString) {
        StringBuffer sbContents = new StringBuffer(dumbString);
        int myLocation = -1;
        while (true) {
            // Removes every '\r', not only trailing ones.
            myLocation = sbContents.indexOf("\r");
            if (myLocation==-1) {
                break;
            } else {
                sbContents.deleteCharAt(myLocation);
            }
        }
        return sbContents.toString();
    }

    /**
     * Removes '\r' and '\n' anywhere in the string, so lines are joined with nothing between them.
     */
    public static String removeNewlines(String code) {
        StringBuffer sbContents = new StringBuffer(removeCarriageReturns(code));
        
        int myLocation = -1;
        while (true) {
            myLocation = sbContents.indexOf("\n");
            if (myLocation==-1) {
                break;
            } else {
                sbContents.deleteCharAt(myLocation);
            }
        }
        return sbContents.toString();
    }

    /**
     *  Returns true if parameter String ends in a MS-DOS carriage return (%013)
     */
    public static boolean endsWithCr(String str) {
        boolean result = false;

        if (str.endsWith("\r")) {
            result = true;
        }

        return result;
    }

    public static String stripTrailingCr(String in) {
        String stripped;

        stripped = in;

        while (endsWithCr(stripped)) {
            // Trim out the \r 's from the end of the record
            stripped = stripped.substring(0, stripped.length() - 1);
        }

        return stripped;
    }

    public static boolean endsWithLineBreak(String in) {
        boolean result = false;

        if (in.endsWith("\n") || in.endsWith("\r")) {
            result = true;
        }

        return result;
    }

    /**
     * Removes any mix of trailing '\r' and '\n': "a\n\r\n" gives "a", where stripTrailingNewlines
     * stops at "a\n\r".
     */
    public static String stripTrailingLineBreaks(String in) {
        String stripped;

        stripped = in;

        while (endsWithLineBreak(stripped)) {
            // Trim out the \r and \n chars from the end of the record
            stripped = stripped.substring(0, stripped.length() - 1);
        }

        return stripped;
    }

    public static boolean endsWithTab(String in) {
        boolean result = false;

        if (in.endsWith("\t")) {
            result = true;
        }

        return result;
    }

    public static String stripTrailingTabs(String in) {
        String stripped;
        stripped = in;
        while (endsWithTab(stripped)) {
            // Trim out the tabs from the end of the record
            stripped = stripped.substring(0, stripped.length() - 1);
        }

        return stripped;
    }

    /**
     * Prints each token of the string to standard output
     */
    public static void dumpTokens(String in, String delims) {
        final String methodName = "OLDdumpTokens";
        String token = null;
        StringTokenizer strTok;
        int count = 1;        

        // Writes to System.out rather than the logging instance. Null arguments throw.
        strTok = new StringTokenizer(in, delims);

        while (strTok.hasMoreTokens()) {
            if (strTok.hasMoreTokens()) {
                token = strTok.nextToken();

                System.out.println(token);
                token = null;
                count++;
            }
        }
    }

    /**
     *  Compares two strings (not case-sensitive)
     */
    public static boolean equalsNoCase(String s1, String s2) {
        String methodName = "compareNoCase";
        boolean matches = false;

        // Null on either side gives false, even when both are null. Lower-casing uses the default
        // locale.
        if ((s1 != null) & (s2 != null)) {
            if (s1.toLowerCase().equals(s2.toLowerCase())) {
                matches = true;
            }
        }

        return matches;
    }

    public static void dumpLongArray(String arrayName, long[] tmpArray) {
        final String methodName = "dumpArray";
        if (logging.getInstance().pminReady()) {
        	logging.getInstance().pmin(StringUtils.loggingTag, methodName, arrayName + "(" + tmpArray.length + ")" + "->");
        }
        for (int a = 0; a < tmpArray.length; a++) {
            if (logging.getInstance().pminReady()) {
            	logging.getInstance().pmin(StringUtils.loggingTag, methodName, arrayName + "[" + a + "]=(" + tmpArray[a] + ")");
            }
        }
    }   


    public static void dumpBooleanArray(String arrayName, boolean[] tmpArray) {
        final String methodName = "dumpArray";
        if (logging.getInstance().pminReady()) {
        	logging.getInstance().pmin(StringUtils.loggingTag, methodName, arrayName + "(" + tmpArray.length + ")" + "->");
        }
        for (int a = 0; a < tmpArray.length; a++) {
            if (logging.getInstance().pminReady()) {
            	logging.getInstance().pmin(StringUtils.loggingTag, methodName, arrayName + "[" + a + "]=(" + tmpArray[a] + ")");
            }
        }
    }    

    /**
     * Dumps an int array
     */
    public static void dumpIntArray(String arrayName, int[] tmpArray) {
        final String methodName = "dumpArray";
        if (logging.getInstance().pminReady()) {
        	logging.getInstance().pmin(StringUtils.loggingTag, methodName, arrayName + "(" + tmpArray.length + ")" + "->");
        }
        for (int a = 0; a < tmpArray.length; a++) {
            if (logging.getInstance().pminReady()) {
            	logging.getInstance().pmin(StringUtils.loggingTag, methodName, arrayName + "[" + a + "]=(" + tmpArray[a] + ")");
            }
        }
    }

    /**
     * Dumps an short array
     */
    public static void dumpShortArray(String arrayName, short[] tmpArray) {
        final String methodName = "dumpArray";
        if (logging.getInstance().pminReady()) {
        	logging.getInstance().pmin(StringUtils.loggingTag, methodName, arrayName + "(" + tmpArray.length + ")" + "->");
        }
        for (int a = 0; a < tmpArray.length; a++) {
            if (logging.getInstance().pminReady()) {
            	logging.getInstance().pmin(StringUtils.loggingTag, methodName, arrayName + "[" + a + "]=(" + tmpArray[a] + ")");
            }
        }
    }

    /**
     * Dumps a String array
     */
    public static void dumpStringArray(String arrayName, String[] tmpArray) {
        final String methodName = "dumpArray";
        if (logging.getInstance().pminReady()) {
        	logging.getInstance().pmin(StringUtils.loggingTag, methodName, arrayName + "(" + tmpArray.length + ")" + "->");
        }
        for (int a = 0; a < tmpArray.length; a++) {
            if (logging.getInstance().pminReady()) {
            	logging.getInstance().pmin(StringUtils.loggingTag, methodName, arrayName + "[" + a + "]=(" + tmpArray[a] + ")");
            }
        }
    }         // end dumpArray

    /**
     * Dumps a String vector
     */
    public static void dumpStringVector(String vectorName, Vector tmpVector) {
        final String methodName = "dumpStringVector";
        if (logging.getInstance().pminReady()) {
        	logging.getInstance().pmin(StringUtils.loggingTag, methodName, vectorName + "(" + tmpVector.size() + ")" + "->");
        }
        for (int a = 0; a < tmpVector.size(); a++) {
            if (logging.getInstance().pminReady()) {
            	logging.getInstance().pmin(StringUtils.loggingTag, methodName, vectorName + "[" + a + "]=(" + (String)tmpVector.elementAt(a) + ")");
            }
            // The check comes after the log call, so index maxDumpItems is still logged before
            // "SNIP...", giving at most 1001 entries.
            if (a >= StringUtils.maxDumpItems) {
                if (logging.getInstance().pminReady()) {
                	logging.getInstance().pmin(StringUtils.loggingTag, methodName, "SNIP...");
                }
                break;
            }
        }

    }         // end dumpStringVector

    /**
     * Dumps an int vector
     */
    public static void dumpVector(String vectorName, Vector tmpVector) {
        final String methodName = "dumpIntVector";
        if (logging.getInstance().pminReady()) {
        	logging.getInstance().pmin(StringUtils.loggingTag, methodName, vectorName + "(" + tmpVector.size() + ")" + "->");
        }
        for (int a = 0; a < tmpVector.size(); a++) {
            if (logging.getInstance().pminReady()) {
            	logging.getInstance().pmin(StringUtils.loggingTag, methodName, vectorName + "[" + a + "]=(" + tmpVector.elementAt(a) + ")");
            }
        }
    }         // end dumpVector


    public static String formatNumberWithCommas(String in,Locale ourLocale) {
        final String methodName = "createNumberStringWithCommasPerHundredths";
        String retVal = in;
        if (retVal.startsWith("&lt;")) {
            
        } else {
            int tmp = IntParser.parseIntOr(-999999,retVal);
            // Text starting with "&lt;", as formatCount and formatPercent produce for values below
            // 1, is not parsed. A parsed value equal to -999999 is left as the input text, because
            // that number is the one compared against.
            if (tmp!=-999999) {
                retVal = StringUtils.formatIntWithCommas(tmp,ourLocale);
            }
        }
        return retVal;
    }


    /**
     * Grouping follows the locale: 1234567 gives "1,234,567" for Locale.US and "1.234.567" for
     * Locale.GERMANY. Any exception is logged and gives "".
     */
    public static String formatIntWithCommas(int i,Locale ourLocale) {
        String methodName = "createNumberStringWithCommasPerHundredths";
        String retVal = "";
        try {
            NumberFormat nf = NumberFormat.getInstance(ourLocale);
            retVal = nf.format(i);
        } catch (Exception ex) {
            if (logging.getInstance().perrReady()) {
            	logging.getInstance().perr(loggingTag, methodName, "ERROR:" + ex.toString());
            }
        }
        return retVal;
    }   


    public static String formatLongWithCommas(long i,Locale ourLocale) {
        String methodName = "createNumberStringWithCommasPerHundredths";
        String retVal = "";
        try {
            NumberFormat nf = NumberFormat.getInstance(ourLocale);
            retVal = nf.format(i);
        } catch (Exception ex) {
        	if (logging.getInstance().perrReady()) {
        		logging.getInstance().perr(loggingTag, methodName, "ERROR:" + ex.toString());
        	}
        }
        return retVal;
    }   


    /**
     * longValue truncates toward zero before grouping, so 1234.9 formats as 1234 would.
     */
    public static String formatDoubleWithCommas(double d,Locale ourLocale) {
        String methodName = "createNumberStringWithCommasPerHundredths";
        String retVal = "";
        Double dOb = new Double(d);
        retVal = StringUtils.formatLongWithCommas(dOb.longValue(),ourLocale);
        dOb = null;
        return retVal;
    }   


    /** For a count already formatted by formatCount: "&lt;1" stays, a number gets grouping. */
    public static String formatDoubleWithCommas(String count,Locale ourLocale) {
        return StringUtils.formatNumberWithCommas(count,ourLocale);
    }


    // Values between 0 and 1 are shown as "&lt;1"
    public static String formatCount(double d) {
        String methodName = null;
        Double dOb = new Double(d);
        String retVal = "";
        retVal = IntParser.toStringOr("ERROR",dOb.longValue());
        dOb = null;
        // The value is truncated toward zero by longValue. Values strictly between 0 and 1 become
        // the HTML-escaped "&lt;1"; values between -1 and 0 have no such form.
        if ((d>0)&(d<1)) {
            retVal = "&lt;1";
        }
        return retVal;
    }


    // convenience
    public static String formatPercent(int x,int y) {
        return StringUtils.formatPercent(IntParser.ratio(x, y));
    }


    public static String formatPercent(double x,double y) {
        return StringUtils.formatPercent(IntParser.ratio(x, y));
    }


    public static String formatPercent(long x,int y) {
        return StringUtils.formatPercent(IntParser.ratio(x, y));
    }


    /**
     * Exactly 0 gives "0%" and values strictly between 0 and 1 give "&lt;1%". Anything else is
     * truncated toward zero by longValue and gets '%' appended.
     */
    public static String formatPercent(double d) {
        String methodName = null;
        Double dOb = null;
        String retVal = "";
        dOb = new Double(d);
        retVal = IntParser.toStringOr("ERROR",dOb.longValue());
        dOb = null;
        if (d==0) {
            retVal = "0%";
        } else  if ((d>0)&(d<1)) {
            retVal = "&lt;1%";
        } else {
            retVal+="%";
        }
        return retVal;
    }


    /**
     * Each element is cast, so a non-String element throws ClassCastException.
     */
    public static String[] toStringArray(Object[] oa) {
        String[] values = new String[oa.length];
        for(int x=0;x<oa.length;x++) {
            values[x] = (String)oa[x];
        }
        return values;
    }
    
    public static String[] toStringArray(Vector v) {
        String[] values = new String[v.size()];
        for(int x=0;x<v.size();x++) {
            values[x] = (String)v.elementAt(x);
        }
        return values;
    }
    
    public static String[] toStringArray(int[] oa) {
        String[] values = new String[oa.length];
        for(int x=0;x<oa.length;x++) {
            values[x] = IntParser.toStringOr("ERROR",oa[x]);
        }
        return values;
    }   


    public static int[] toIntArray(String[] sArray) {
        String methodName = "getIntArray";
        int[] retVal = new int[0];
        if (sArray.length>0) {
            retVal = new int[sArray.length];
            for(int x=0;x<sArray.length;x++) {
                retVal[x] = IntParser.parseIntOr(0,sArray[x]);
            }
        }
        return retVal;
    }   


    /**
     * The first match wins. A null element in row throws NullPointerException, while a null value
     * simply never matches.
     */
    public static int indexOfElement(String[] row,String value) {
        String methodName = "getIndexFromArray";
        int retVal = -1;
        int a = 0;
        for (a=0;a<row.length;a++) {
            if (row[a].equals(value)) {
                retVal = a;
                a = row.length;
            }
        }
        return retVal;
    }


    /**
     * When delims does not occur in the trimmed input as a whole string, the trimmed input is
     * returned as is. Otherwise the tokens are joined with nothing between them: "  new  york "
     * with " " gives "newyork". Null or "" in either argument gives "".
     */
    public static String collectTokens(String str,String delims) {
        StringBuffer tmp = new StringBuffer();
        if (((str!=null)&(delims!=null))) {
            if ((!str.equals(""))&(!delims.equals(""))) {
                String ourString = str.trim();
                if (ourString.indexOf(delims)==-1) {
                    tmp.append(ourString);
                } else {
                    int tokenIndex = 1;
                    // Stops at the first null token, so with a one-character delimiter an empty
                    // token ends the result: "a,,b" with "," gives "a".
                    for (String lastToken = StringUtils.getTokenAt(ourString,delims,tokenIndex);(lastToken!=null); lastToken = StringUtils.getTokenAt(ourString,delims,tokenIndex)){
                        tmp.append(lastToken);
                        tokenIndex++;
                    }
                }
            }
        }
        return tmp.toString();
    }


    public static long hashOf(String query) {
        return hashString(query);
    }


    public static long hashString(String query) {
        long retVal = 0L;
        if (query!=null) {
            int len = query.length();
            if (len>0) {
                char[] chars = new char[len];
                query.getChars ( 0, len, chars, 0 );
                int last = len-1;
                int firstN = len - 1;
                // Each char except the last is folded in as retVal * 63 + c, and the last is only
                // added: "abc" gives (97 * 63 + 98) + 99 = 6308. Long overflow wraps silently.
                // Null or "" gives 0.
                for (int a = 0; a<firstN;a++) {
                    retVal = retVal * 63 + (int) chars[ a ];
                }
                retVal = retVal + (int) chars[ len - 1 ];
            }
        }
        return retVal;
    }


    /**
     * Returns the host name of a URL without protocol, leading "www." and trailing '/'.
     *
     * @param urlLocation {@link java.lang.String String}
     * @return {@link java.lang.String String}
     */
    public static String getRawDomainName(String urlLocation) {
        final String methodName = "getRawDomainName";
        String theDomain = StringUtils.getDomainName(urlLocation);

        if (theDomain.startsWith("http://")) {
            theDomain = theDomain.substring(7, theDomain.length());
        } else if (theDomain.startsWith("https://")) {
            theDomain = theDomain.substring(8, theDomain.length());
        } else if (theDomain.startsWith("ssl://")) {
            theDomain = theDomain.substring(6, theDomain.length());
        } else if (theDomain.startsWith("tunnel://")) {
            theDomain = theDomain.substring(9, theDomain.length());
        } else if (theDomain.startsWith("ftp://")) {
            theDomain = theDomain.substring(6, theDomain.length());
        } else if (theDomain.startsWith("smtp://")) {
            theDomain = theDomain.substring(7, theDomain.length());
        } else {
            //Obtain users custom protocol prefix and remove it.
            int protEnd = theDomain.indexOf("://");
            // A "://" at index 6 or later is not taken as a scheme, and the text is kept.
            if (protEnd > -1 && protEnd < 6) {
                theDomain = theDomain.substring(protEnd + 3, theDomain.length());
            }
        }
        while (theDomain.startsWith("www.")) {
            //subsequent calls may be required
            theDomain = theDomain.substring(4, theDomain.length());
        }
        if (theDomain.endsWith("/")) {
            theDomain = theDomain.substring(0, theDomain.length() - 1);
        }

        return theDomain;
    }
    
    
    /**
     * Returns just the hostname portion of URL
     */
    public static String getHostname(String urlLocation) {
        final String methodName = "getHostname";
        String theDomain = StringUtils.getDomainName(urlLocation);

        if (theDomain.startsWith("http://")) {
            theDomain = theDomain.substring(7, theDomain.length());
        } else if (theDomain.startsWith("https://")) {
            theDomain = theDomain.substring(8, theDomain.length());
        } else if (theDomain.startsWith("ssl://")) {
            theDomain = theDomain.substring(6, theDomain.length());
        } else if (theDomain.startsWith("tunnel://")) {
            theDomain = theDomain.substring(9, theDomain.length());
        } else if (theDomain.startsWith("ftp://")) {
            theDomain = theDomain.substring(6, theDomain.length());
        } else if (theDomain.startsWith("smtp://")) {
            theDomain = theDomain.substring(7, theDomain.length());
        } else {
            //Obtain users custom protocol prefix and remove it.
            int protEnd = theDomain.indexOf("://");
            if (protEnd > -1 && protEnd < 6) {
                theDomain = theDomain.substring(protEnd + 3, theDomain.length());
            }
        }

        if (theDomain.endsWith("/")) {
            theDomain = theDomain.substring(0, theDomain.length() - 1);
        }

        return theDomain;
    }

    /**
     * Returns everything after the first '/': "a/b/c" gives "b/c", and text without a '/' gives
     * "".
     */
    public static String getPathAfterSlash(String str) {
        String res = "";
        int i = str.indexOf("/");
        if (i != -1) {
            res = str.substring(i + 1);
        }
        return res;
    }

    public static String getRawUrl(String urlLocation) {
        final String methodName = "getRawUrl";

        String theDomain = urlLocation;

        if (theDomain.startsWith("http://")) {
            theDomain = theDomain.substring(7, theDomain.length());
        } else if (theDomain.startsWith("https://")) {
            theDomain = theDomain.substring(8, theDomain.length());
        } else if (theDomain.startsWith("ssl://")) {
            theDomain = theDomain.substring(6, theDomain.length());
        } else if (theDomain.startsWith("tunnel://")) {
            theDomain = theDomain.substring(9, theDomain.length());
        } else if (theDomain.startsWith("ftp://")) {
            theDomain = theDomain.substring(6, theDomain.length());
        } else if (theDomain.startsWith("smtp://")) {
            theDomain = theDomain.substring(7, theDomain.length());
        } else {
            //Obtain users custom protocol prefix and remove it.
            int protEnd = theDomain.indexOf("://");
            if (protEnd > -1 && protEnd < 6) {
                theDomain = theDomain.substring(protEnd + 3, theDomain.length());
            }
        }

        if (theDomain.startsWith("www.")) {
            theDomain = theDomain.substring(4, theDomain.length());
        }

        if (theDomain.length() - StringUtils.getRawDomainName(urlLocation).length() == 1 && theDomain.endsWith("/")) {
            theDomain = theDomain.substring(0, theDomain.length() - 1);
        }

        theDomain = StringUtils.fixProtocol(theDomain);
        
        return theDomain;
    }


    /**
     * Returns the lower-cased domain name with protocol and trailing '/'.
     * Credentials before '@', the port and any query are removed.
     */
    public static String getDomainName(String urlLocation) {
        final String methodName = "getDomainName";
        String theLocation = urlLocation;
        String theDomain = "";
        int atToks = 0;
        int qmLoc = 0;
        int eatStart = 0;
        try {
            if (!theLocation.startsWith("http/")) {      
                //eat the protocol as the domain starts after this
                if (theLocation.startsWith("https")) {
                    eatStart = 8;
                } else if (theLocation.startsWith("http")) {
                    eatStart = 7;
                } else if (theLocation.startsWith("ssl")) {
                    eatStart = 6;
                } else if (theLocation.startsWith("tunnel")) {
                    eatStart = 9;
                } else if (theLocation.startsWith("ftp")) {
                    eatStart = 6;
                } else {
                    //Obtain users custom protocol prefix and strip it off.
                    int protEnd = theLocation.indexOf("://");
                    // A "://" at index 5 or later is not taken as a scheme, and the offset stays
                    // 0.
                    if (protEnd > -1 && protEnd < 6) {
                        eatStart = protEnd + 3;
                    }
                }
                //Eats past username and password
                atToks = eatStart - 1;
                // Without an '@', atToks + 1 equals eatStart, so the host is cut starting right
                // after the scheme. With credentials such as "user:pw@", it starts after the '@'.
                if (theLocation.indexOf("@", eatStart) > -1) {
                    atToks = theLocation.indexOf("@", eatStart);
                }
                //Find ending domain
                qmLoc = theLocation.indexOf("/", eatStart);

                if (qmLoc == -1) {
                    theDomain = theLocation;
                } else {
                    // An '@' after the first '/' belongs to the path and is ignored.
                    if (atToks > qmLoc) {
                        atToks = eatStart - 1;
                    }
                    //String to the first '/' after any of the above tokens.
                    theDomain = theLocation.substring(0, eatStart) + theLocation.substring(atToks + 1, qmLoc + 1);
                }

                // The section is terminated at the first /
                if (!theDomain.endsWith("/")) {
                    theDomain += "/";
                } else if (theDomain.endsWith("./")) {
                    if (theDomain.endsWith(".../")) {
                        theDomain = theDomain.substring(0, theDomain.length() - 4);
                        theDomain += "/";
                    } else if (theDomain.endsWith("../")) {
                        theDomain = theDomain.substring(0, theDomain.length() - 3);
                        theDomain += "/";
                    } else {
                        theDomain = theDomain.substring(0, theDomain.length() - 2);
                        theDomain += "/";
                    }
                }
                // Strip port number
                int i = theDomain.indexOf(":", eatStart);
                // The search starts at eatStart, so the colon of the scheme is skipped. A port
                // such as ":8080/" is cut off and the '/' is put back.
                if (i != -1) {
                    theDomain = theDomain.substring(0, i);
                    theDomain += "/";
                }
                i = theDomain.indexOf("?", eatStart);
                if (i != -1) {
                    theDomain = theDomain.substring(0, i);
                    theDomain += "/";
                }
            }
        } catch (Exception ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(loggingTag, "getDomainName", ex.toString() + "{url(" + urlLocation + ")}");
            }
            if (logging.getInstance().perrReady()) {
            	logging.getInstance().perrStackTrace(loggingTag, "getDomainName", ex);
            }
        }
        //Make matching possible, except for "Sorry" messages
        if (!theDomain.startsWith("Sorry")) {
            // A result starting with "Sorry" keeps its case. Everything else is lower-cased so
            // hosts compare regardless of case.
            theDomain = theDomain.toLowerCase();
        }
        theDomain = StringUtils.fixProtocol(theDomain);
        return theDomain;
    }


    public static ArrayList<String> getPathSegments(String rowURL) {
        return StringUtils.tokenizeToList(StringUtils.decodeHexCharacters(StringUtils.getRawUrl(rowURL)), "/");
    }


    public static String fixProtocol(String inStr) {
        final String methodName = "fixProtocol";
        String retVal = inStr;
        if (inStr.startsWith("tcp://")) {
            retVal = "https://" + inStr.substring(6,inStr.length());
        }
        return retVal;
    }


    public static boolean isAbsoluteUrl(String url) {
        boolean result = false;
        if (url != null && !url.equals("")) {
            if (url.startsWith("http://")) {
                result = true;
            } else if (url.startsWith("https://")) {
                result = true;
            } else if (url.startsWith("ssl://")) {
                result = true;
            } else if (url.startsWith("tunnel://")) {
                result = true;
            } else if (url.startsWith("ftp://")) {
                result = true;
            } else {
                int q = url.indexOf("/");
                int p = url.indexOf("://");
                if (p != -1 && q != -1) {
                    //url could be absolute after all, make sure we don't have a / before ://
                    if (p < q) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Replaces all occurrences of one String with another String
     * @param str the String to search
     * @param oldString the String to replace
     * @param newString the String to put in its place
     * @return the String with the replacements made
     */
    public static String replaceString(String str, String oldString, String newString) {
        final String methodName = "replaceString";
        String localStr = str;
        int x = localStr.indexOf(oldString);

        while (x != -1) {
            localStr = localStr.substring(0, x) + newString + localStr.substring(x + oldString.length(), localStr.length());
            // The search resumes after the inserted text, so replaced text is not searched
            // again: replaceString("aab", "ab", "b") gives "ab", as String.replace does.
            // oldString must not be empty, or the loop never ends.
            x = localStr.indexOf(oldString, x + newString.length());
        }
        return localStr.toString();
    }
    
    
    /**
     * Removes all occurrences of one String from another String
     * @param str the String to search
     * @param oldString the String to remove
     * @return the String with the occurrences removed
     */
    public static String removeString(String str, String oldString) {
        final String methodName = "removeString";
        String localStr = str;
        int x = localStr.indexOf(oldString);

        while (x != -1) {
            localStr = localStr.substring(0, x) + localStr.substring(x + oldString.length(), localStr.length());
            // Removing a match can join the text around it into a new match, so
            // removeString("aabb", "ab") gives "". oldString must not be empty, or indexOf keeps
            // returning 0 and the loop never ends.
            x = localStr.indexOf(oldString);
        }
        return localStr.toString();
    }     

    /**
     * Each %XX becomes one char with that code, from 0 to 255. Bytes are not combined, so
     * "%e2%82%ac" yields three chars; decodeUtf8Url combines UTF-8 sequences. Input without '%' is
     * returned as the same instance.
     */
    public static String decodePercentEncoding(String input) {
        if (input.indexOf("%") == -1) {
            return input;
        }
        StringBuilder output = new StringBuilder(input.length());
        char[] inputChars = input.toCharArray();

        for (int i = 0; i < inputChars.length; i++) {
            char inputChar = inputChars[i];

            // i + 2 < length makes sure both hex digits exist, so a '%' in the last two positions
            // is copied as is. When the pair does not parse, the '%' stays and the next two chars
            // are handled normally: "%zz41" stays "%zz41".
            if (inputChar == '%' && i + 2 < inputChars.length) {
                String hexEncodedChar =
                        new StringBuilder().append(inputChars[i + 1]).append(inputChars[i + 2]).toString();

                try {
                    output.append((char) Integer.parseInt(hexEncodedChar, 16));
                    i += 2;
                } catch (NumberFormatException e) {
                    output.append(inputChar);
                }
            } else {
                output.append(inputChar);
            }
        }
        return output.toString();
    }


    /**
     * Collapses every "//" that is not at the start of the string into a single '/'.
     *
     * @param in the path
     * @return the path without doubled slashes, or null for null
     */
    public static String collapseDoubleSlashes(String in) {
        final String methodName = "replaceDoubleSlashesInPath";
        String out = "";
        if (in == null) {
            out = null;
        } else {
            StringBuffer strBuf = new StringBuffer(in);
            
            int loc = -1;
            loc = strBuf.indexOf("//");
            while (loc > 0) {
                strBuf.deleteCharAt(loc);
                loc = strBuf.indexOf("//");
            }
            out = strBuf.toString();
        }

        return out;
    }


    /**
     * Decodes %XX hex escapes into their characters.
     *
     * @param str the encoded string
     * @return the decoded string, or null for null
     */
    @Deprecated
    public static String decodeHexCharacters(String str) {
        final String methodName = "decodeHexCharacters";
        // Replace all the %20 string etc:
        StringBuffer strBuf = null;
        if (str != null) {
            strBuf = new StringBuffer(str);
            int idx = 0;
            // Because the index stays on a decoded character, escapes are decoded more than once:
            // "%2541" becomes "%41" and then "A". A '%' without two characters after it, or whose
            // pair is rejected by the parser, is kept and stepped over.
            while ((idx = strBuf.indexOf("%", idx)) > -1) {
                try {
                    String hexString = strBuf.substring(Math.min(idx + 1, strBuf.length()), Math.min(idx + 3, strBuf.length()));
                    if (hexString != null && hexString.length() == 2) {
                        int i = IntParser.parseIntRadix(0, hexString, 16, true);
                        char c = (char) i;
                        strBuf.delete(idx, idx + 3);
                        strBuf.insert(idx, c);
                        // Index is not advanced, so the decoded character is examined again
                    } else {
                        idx++;
                    }
                } catch (NumberFormatException nfe) {
                    idx++;
                }
            }
        }

        return strBuf == null ? null : strBuf.toString();
    }

    /**
     * Decode a utf8 encoded url, falling back to decodeCgiCharacters if UTF-8 is unsupported
     *
     * @param url
     *         The encoded url string to decode
     *
     * @return the decoded regular utf8 character string
     */
    public static final String decodeUtf8Url(String url) {
    	
        String decodedURL = null;
        String utf8Encode = "UTF-8";
        
        try {
            // URLDecoder also turns '+' into a space and combines UTF-8 byte sequences, so
            // "%e2%82%ac" gives one char. A malformed escape such as a trailing "%" makes it throw
            // IllegalArgumentException, which is not caught here.
            decodedURL = URLDecoder.decode(url, utf8Encode);

            if (logging.getInstance().pdebugReady()) {
            	logging.getInstance().pdebug(loggingTag, "decodeUtf8Url", "URL Decoded (" + url + ") string is (" + decodedURL + ")");
            }

        } catch (UnsupportedEncodingException ue) {

            decodedURL = StringUtils.decodeCgiCharacters(url);

            if (logging.getInstance().perrReady()) {
            	logging.getInstance().perr(loggingTag, "decodeUtf8Url", "Could not decode URL using encoding (" + utf8Encode + ") reason(" + ue + ")");
            }
        }

        return decodedURL;
    }


    /**
     * Percent-encodes every character that is not an ASCII letter or digit.
     *
     * @param str the string to encode
     * @return the encoded string, or "" for null
     */
    public static String encodeHexCharacters(String str) {
        final String methodName = "encodeHexCharacters";
        StringBuffer strBuf = new StringBuffer("");
        if (str != null) {
            for (int idx = 0; idx < str.length(); idx++) {
                char c = str.charAt(idx);
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                    strBuf.append(c);
                } else {
                    try {
                        strBuf.append("%");
                        // Hex digits come out in lower case and are padded only up to two: ' '
                        // gives "%20" and '-' gives "%2d". A char above 0xFF gives more digits,
                        // such as '€' giving "%20ac".
                        String hexString = Integer.toHexString(str.codePointAt(idx));
                        if (hexString.length() < 2) {
                            strBuf.append("0");
                        }
                        strBuf.append(hexString);

                    } catch (Exception kk) {
                        kk = null;
                    }
                }
            }
        }
        return strBuf.toString();
    }

    /**
     * Decodes CGI special characters: %XX hex escapes and "+" for a white space.
     *
     * @param in the encoded string
     * @return the decoded string, or null for null
     */
    public static String decodeCgiCharacters(String in) {
        String methodName = "replaceCgiSpecialCharacters";
        String out = null;

        if (in != null) {
            int incount = in.length();
            String substr = "";
            int num = 0;
            StringBuffer sb = new StringBuffer();
            sb.ensureCapacity(incount);
            // '+' becomes a space and %XX becomes the char with that code. A pair that does not
            // parse is dropped together with its '%', so "a%zzb+c" gives "ab c".
            for (int a = 0; a < incount; a++) {
                if (in.charAt(a) == '%') {
                    // Every '%' must have two characters after it. A '%' in the last two positions
                    // makes substring throw StringIndexOutOfBoundsException, which is not caught
                    // here.
                    substr = new String(in.substring(a + 1, a + 3));

                    try {
                        num = IntParser.parseIntRadix(0, substr, 16, true);
                        sb.append((char) num);
                    } catch (NumberFormatException nfe) {
                        // Don't append characters for encoded character
                    }
                    a += 2;
                } else if (in.charAt(a) == '+') {
                    sb.append(" ");
                } else {
                    sb.append(in.charAt(a));
                }
            }
            out = sb.toString();
        }
        return out;
    }

    /**
     * Replaces all '&'s with "&amp;"
     *
     * @param in
     * @return String with replaced ampersands
     */
    public static String encodeHtmlAmpersand(String in) {
        final String methodName = "encodeSpecialHtmlCharacters";
        String out = null;
        if (in == null) {
            out = null;
        } else {
            // Text that is already encoded is encoded again, so "&amp;" becomes "&amp;amp;".
            out = in.replace("&", "&amp;");
        }

        return out;
    }

    /**
     * Replaces certain characters for url.
     *
     * @param in
     * @return String with replaced URL characters
     */
    public static String encodeUrlSpecialChars(String in) {
        // Only these eight characters are encoded. '%' is not among them, so existing escapes are
        // left alone, and no replacement creates a character that a later one replaces, so the
        // order does not matter. Null input throws.
        String out = in.replace(" ", "%20");
        out = out.replace("&", "%26");
        out = out.replace("\"", "%22");
        out = out.replace("<", "%3C");
        out = out.replace(">", "%3E");                
        out = out.replace("(", "%28");                
        out = out.replace(")", "%29");   
        out = out.replace("?", "%3F"); 
        return out;
    }

    /**
     * Replaces invalid html characters with '_'
     */
    public static String removeInvalidHtmlChars(String in) {
        final String methodName = "removeInvalidHtmlCharacters";
        String out = null;
        if (in == null) {
            out = null;
        } else {
            out = in.replace("\"", "_");
            out = out.replace("<", "_");
            out = out.replace(">", "_");
            // Each ".." becomes a single '_', so "..." gives "_.".
            out = out.replace("..", "_");
        }
        return out;
    }

    /**
     * Checks url format if it is a dotted decimal ip, i.e. 203.0.113.6
     *
     * @param url
     * @return true of the url matches, otherwise, false
     */
    public static boolean isDottedDecimalIp(String url) {
        final String methodName = "isUrlDottedDecimal";
        return StringUtils.ipv4Pattern.matcher(url).matches();
    }
    
    /**
     *  Joins the space-separated tokens and lower-cases the result
     */
    public static final String normalizeKey(String text) {
    	// Example: "  New  York " gives "newyork", and null gives "".
    	final String key = StringUtils.collectTokens(text," ");
        return key.toLowerCase();
    }
    
    /**
     * @param str the String to check.
     * @return true if and only if this String ends with '/' or '\'. False if otherwise.
     */
    public static boolean endsWithSlash(String str) {
        boolean result = false;
        // A null str throws.
        if (str.endsWith("/") || str.endsWith("\\")) {
            result = true;
        }
        return result;
    }
    
    /**
     * Converts size in bytes to human readable string.
     * 
     * @param fileSize
     * @return string in the form (number) (unit)
     */
    public static String formatBytes(long fileSize) {
        return StringUtils.formatBytesHumanReadable(fileSize);
    }
    
    /**
     * Parses the bytes string and converts it to human readable format.
     * 
     * @param fileSizeInBytes
     * @return string in the form (number) (unit)
     */
    public static String formatBytesString(String fileSizeInBytes) {
        return StringUtils.formatBytesHumanReadable(IntParser.parseDoubleOr(-1, fileSizeInBytes));
    }
    
    /**
     * 1,024 bytes shall be 1 K
     * 
     * @param fileSize the number of bytes.
     * @return the file size in the form (number) (unit)
     */
    public static String formatBytesHumanReadable(double fileSize) {
        final String methodName = "bytesToHumanReadable";
        final double toKilobyte = 1024;
        DecimalFormat df = new DecimalFormat("#.0");
        StringBuffer sb = new StringBuffer();

        // Units step by 1024 and keep one decimal, which is dropped when it is ".0": 512 gives
        // "512 B", 1536 gives "1.5 K", 2048 gives "2 K" and 1048576 gives "1 M". A negative size
        // gives "0 B".
        if (fileSize < 0) {
            sb.append("0 B");
        } else if ((fileSize / toKilobyte) < 1) {
            // 0 - 1023 bytes
            sb.append(IntParser.toStringOr("0", (int) fileSize));
            if (fileSize != 1) {
            	sb.append(" B");
            } else {
            	sb.append(" B");
            }
        } else if(((fileSize / toKilobyte) >= 1) && ((fileSize / toKilobyte) < 1024)) {
            // kilobytes
            String mathTerm = df.format(fileSize / toKilobyte);
            if(!mathTerm.endsWith(".0")) {
                sb.append(mathTerm);
            } else {
                // Keeps only the part before the '.', so "2.0" becomes "2".
                sb.append(StringUtils.getTokenAt(mathTerm,".",1));
            }
            sb.append(" K");
        } else if (((fileSize / toKilobyte / toKilobyte) >= 1) && ((fileSize / toKilobyte / toKilobyte) < 1024)) {
        	// megabytes
        	String mathTerm = df.format(fileSize / toKilobyte / toKilobyte);
        	if(!mathTerm.endsWith(".0")) {
        		sb.append(mathTerm);
        	} else {
        		sb.append(StringUtils.getTokenAt(mathTerm,".",1));
        	}
        	sb.append(" M");
        } else if (((fileSize / toKilobyte / toKilobyte / toKilobyte) >= 1) && ((fileSize / toKilobyte / toKilobyte / toKilobyte) < 1024)) {
        	// gigabytes
        	String mathTerm = df.format(fileSize / toKilobyte / toKilobyte / toKilobyte);
        	if(!mathTerm.endsWith(".0")) {
        		sb.append(mathTerm);
        	} else {
        		sb.append(StringUtils.getTokenAt(mathTerm,".",1));
        	}
        	sb.append(" G");	
        }

        return sb.toString();
    }
    
    /**
     * Result will be of the form 'x.x.x.x'
     * 
     * @param ipAddress the address as a number string
     * @return the dotted decimal address, or "ERROR"
     */
    public static String convertLongToIpAddress(String ipAddress) {
    	final String methodName = "convertLongToIpAddress";
    	long ipInLong = IntParser.parseLongOr(0, ipAddress);
    	
    	String ipInRegularIp = "ERROR";
    	
    	try {
    		ipInRegularIp = String.valueOf(((ipInLong & 0xFF000000) >> 24)) + "." +
        			        String.valueOf(((ipInLong & 0x00FF0000) >> 16)) + "." +
        			        String.valueOf(((ipInLong & 0x0000FF00) >> 8)) + "." +
        			        String.valueOf((ipInLong & 0x000000FF));
    	} catch(Exception ex) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perrStackTrace(StringUtils.loggingTag,methodName, ex);
	        }
		}
    	
    	return ipInRegularIp;
    }
    
    /**
     * Inserts the <wbr> tag into any string of 40 or more characters
     * @param url
     * @return String with html code inserted to wrap Url
     */
    public static StringBuffer makeUrlWrapable(String url) {
        final String methodName = "makeUrlWrapable";
        final int longestLen = 40;
        final int shorterLen = 10;
        final String wbrTag = "<wbr>";
        StringBuffer out = new StringBuffer();
        if (url != null) {
            // Input under 40 chars is returned unchanged. Otherwise "<wbr>" goes after a '/', '=',
            // '?', ',' or ';' once more than 10 chars have passed since the previous insertion,
            // and after any char once more than 40 have passed. The count starts at index 0. Null
            // gives an empty buffer.
            if (url.length() < longestLen) {
                //URL is to short to worry about wrapping
                out.append(url);
            } else {
                int k = 0;
                for (int i=0;i<url.length();i++) {
                    out.append(url.charAt(i));
                    
                    /**
                     * 1. If the char is one of '/', '=', '?', ',' or ';' add <wbr> when more than shorterLen
                     *    chars have passed since the last insert
                     * 2. Otherwise add <wbr> when more than longestLen chars have passed since the last insert
                     */
                    if (url.charAt(i)=='/'||url.charAt(i)=='='||url.charAt(i)=='?'||url.charAt(i)==','||url.charAt(i)==';') {
                        if ((i-k)>shorterLen) {
                            k = i;
                            out.append(wbrTag);           
                        }
                    } else if((i-k)>longestLen) {
                        k = i;
                        out.append(wbrTag);
                    }
                }
            }
        }
        return out;
    }
    
    /**
     * An unknown charSet name surfaces as an unchecked RuntimeException wrapping the
     * UnsupportedEncodingException.
     */
    public static String bytesToString(byte[] data,String charSet) {
        try {
            return new String(data,charSet);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);          
        }
    }
    
    
    /**
     * Checks that every occurrence of the target string is directly preceded by one of
     * allowedChars, or has one of allowedChars right after its first character.
     * 
     * @param searchSpace  	string to check for containing the target string
     * @param target  		string to look for inside the searchSpace
     * @param allowedChars  the allowed surrounding characters
     * @return  			the result of the surround checks
     */
    public static boolean isSurroundedBy(String searchSpace, String target, String allowedChars) {

        int loc = -1;
        char myCharArray[] = allowedChars.toCharArray();
        // The "after" check looks at loc + 1, which is the second character of the target, not the
        // character after it; for a one-character target the two are the same. Example: target
        // "ab" in "xab" with allowed "x" passes the before check. No occurrence of target gives
        // true, and the first occurrence failing both checks gives false.
        loc = searchSpace.indexOf(target);
        while (loc!=-1) {
            int beforeLoc = loc-1;
            boolean matched = false;
            //look before
            if (beforeLoc>=0) {
                for (char c : myCharArray) {
                    if (searchSpace.substring(beforeLoc, loc).equals(String.valueOf(c))) {
                        matched = true;
                        break;
                    }
                }
            } 
            if (matched==false) {
                //look after
                if ((loc+2)<=searchSpace.length()) {
                    for (char c : myCharArray) {
                        if (searchSpace.substring(loc+1, loc+2).equals(String.valueOf(c))) {
                            matched = true;
                            break;
                        }
                    }
                }
            }
            if (!matched) {
                return false;
            }
            loc=searchSpace.indexOf(target,loc+1);
        }
        return true;
    }
}
