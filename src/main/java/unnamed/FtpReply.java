package unnamed;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * One parsed server reply: a three-digit code, the text after it, the optional full lines, and a
 * localized description from a resource bundle.
 */
public class FtpReply {

    /**
     * Marks a missing code. FtpException treats any value not above 0 as no code.
     */
    private static final int UNKNOWN_CODE = -1;

    // Positive Preliminary Replies (1xx)
    public static final int REPLY_110 = 110;
    public static final int REPLY_120 = 120;
    public static final int REPLY_125 = 125;
    public static final int REPLY_150 = 150;

    // Positive Completion Replies (2xx)
    public static final int REPLY_200 = 200;
    public static final int REPLY_202 = 202;
    public static final int REPLY_211 = 211;
    public static final int REPLY_212 = 212;
    public static final int REPLY_213 = 213;
    public static final int REPLY_214 = 214;
    public static final int REPLY_215 = 215;
    public static final int REPLY_220 = 220;
    public static final int REPLY_221 = 221;
    public static final int REPLY_225 = 225;
    public static final int REPLY_226 = 226;
    public static final int REPLY_227 = 227;
    public static final int REPLY_230 = 230;
    public static final int REPLY_250 = 250;
    public static final int REPLY_257 = 257;

    // Positive Intermediate Replies (3xx)
    public static final int REPLY_331 = 331;
    public static final int REPLY_332 = 332;
    public static final int REPLY_350 = 350;

    // Transient Negative Completion Replies (4xx)
    public static final int REPLY_421 = 421;
    public static final int REPLY_425 = 425;
    public static final int REPLY_426 = 426;
    public static final int REPLY_450 = 450;
    public static final int REPLY_451 = 451;
    public static final int REPLY_452 = 452;

    // Permanent Negative Completion Replies (5xx)
    public static final int REPLY_500 = 500;
    public static final int REPLY_501 = 501;
    public static final int REPLY_502 = 502;
    public static final int REPLY_503 = 503;
    public static final int REPLY_504 = 504;
    public static final int REPLY_530 = 530;
    public static final int REPLY_532 = 532;
    public static final int REPLY_550 = 550;
    public static final int REPLY_551 = 551;
    public static final int REPLY_552 = 552;
    public static final int REPLY_553 = 553;

    private static final String RESOURCE_BUNDLE = "wc/org/finj/Responses";

    private static final String CODE_KEY_PREFIX = "code_";

    private static final String DEFAULT_KEY = "code_default";

    private ResourceBundle bundle = null;

    private int code = 0;

    private String message = null;

    private String[] lines = null;

    // Forbidden to use by default constructor.
    private FtpReply() {
    } // constructor

    /**
     * Creates a single-line reply using the en_US locale.
     *
     * @param line The single first line or the unique if no more line are
     * produced by the initial response.
     */
    public FtpReply(String line) {
        this(line, null, FtpConstants.LOCALE);
    } // constructor

    public FtpReply(String firstLine, String[] lines) {
        this(firstLine, lines, FtpConstants.LOCALE);
    } // constructor

    public FtpReply(String firstLine, Locale locale) throws IllegalArgumentException {
        this(firstLine, null, locale);
    } // constructor

    /**
     * Creates a new instance specifying what is 'reply lines' and 'reply
     * locale'.<br>
     * Please note that if '<code>lines</code>' is '<code>null</code>', this
     * indicates that the message is a single line.
     *
     * @param firstLine The first or single line of the reply.
     * @param lines The whole reply lines or <code>null</code> if the reply is
     * only a single line.
     * @param locale The country and language locale to work on.
     */
    public FtpReply(String firstLine, String[] lines, Locale locale) throws IllegalArgumentException {
        // Both parsers throw IllegalArgumentException on a malformed line. Example: "220 Ready"
        // gives code 220 and message "Ready".
        this(parseCode(firstLine), parseMessage(firstLine), lines, locale);
    } // constructor

    public FtpReply(int code, String message, String[] lines, Locale locale) {
        this.code = code;
        this.lines = lines;
        this.message = message;
        // Loaded for each instance. A missing bundle makes the constructor throw
        // MissingResourceException.
        this.bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);
    } // constructor

    public int getCode() {
        return this.code;
    } // getCode

    public String getDescription() {
        return this.lookupMessage(this.code);
    } // getDescription

    public String getMessage() {
        return this.message;
    } // getMessage

    public boolean hasLines() {
        return (this.lines != null);
    } // hasLines

    public String[] getLines() {
        return this.lines;
    } // getLines

    /**
     * Looks up "code_<n>" and falls back to "code_default". If that key is missing too,
     * MissingResourceException propagates.
     */
    public String lookupMessage(int code) {
        try {
            // Finds the initial message using contextual code.
            return this.bundle.getString(CODE_KEY_PREFIX + code);
        } catch (MissingResourceException e) {
            // Finds the more general code.
            return this.bundle.getString(DEFAULT_KEY);
        } // try
    } // lookupMessage

    // +-----------------------+
    // | Low-level parsing API |
    // +-----------------------+
    /**
     * Indicates if a line is the continuation of a multiline reply, or this is:
     * <ul>
     * <li>Either the final line of the reply</li>
     * <li>Either a unique answer line</li>
     * </ul>
     * The implementation simply looks at the 4th character of the line to
     * decide if it contains a '-' symbol.
     *
     * @param line The line to parse.
     * @return <code>true</code> If this line is continued by another line in
     * the response and <code>false</code> otherwise.
     */
    public static boolean isContinuation(String line) {
        // The line must have at least 4 characters. "230-Welcome" is a continuation; "230 Done" is
        // not.
        return (line.charAt(3) == '-');
    } // isContinuation

    /**
     * Indicates if a line is the end of a multiline reply, using the initial
     * reply code and the current line code to make comparison. These elements
     * are used that way with the following rules:<br>
     * <ul>
     * <li>The 'key' of the response is <code>base</code>. It is the line code
     * of the initial line.</li>
     * <li>The current line is the last one if both:
     * <ul>
     * <li>It has the same code as the key.</li>
     * <li>Its 4th character is a space.</li>
     * </ul>
     * </li>
     * </ul>
     *
     * @param line The current parsed line.
     * @param base The initial reply code.
     * @return <code>true</code> if this line is the end of the application-level
     * response and <code>false</code> otherwise.
     */
    public static boolean isEndOfReply(String line, int base) {
        int sameCode = -1;
        try {
            // Lines without a code leave sameCode at -1, so they never end a reply.
            sameCode = parseCode(line);
        } catch (IllegalArgumentException ignore) {
            // it is not the end  happens if line does not contain a code.
        } // try
        // charAt(3) is evaluated only when the codes match, so the line then needs at least 4
        // characters.
        return ((base == sameCode) && (line.charAt(3) == ' '));
    } // isEndOfReply

    /**
     * Parses a reply line in order to extract its code.<br>
     * The code is made of the 3 first characters of the line.
     *
     * @param replyLine The line to parse.
     * @return The line status code.
     */
    public static int parseCode(String replyLine) throws IllegalArgumentException {
        int result = UNKNOWN_CODE;
        try {
            // Shorter or null input fails here and is reported through the generic catch below.
            String code = replyLine.substring(0, 3);
            result = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(replyLine.substring(0, 3) + " is obviously not a valid FTP error code !");
        } catch (Exception e) {
            throw new IllegalArgumentException("There is obviously no valid FTP error code on line : '" + replyLine + "'");
        } // if
        return result;
    } // parseCode

    /**
     * Extracts the text that begins at the fifth character of the line.
     *
     * @param replyLine The line to parse.
     * @return The message part.
     */
    public static String parseMessage(String replyLine) throws IllegalArgumentException {
        String result = null;
        try {
            // Skips the three-digit code and the separator. Example: "257 \"/tmp\" created"
            // becomes "\"/tmp\" created"; a 4-character line gives "".
            result = replyLine.substring(4, replyLine.length()).trim();
        } catch (Exception e) {
            throw new IllegalArgumentException("Impossible to extract the message part of : '" + replyLine + "' !");
        } // try
        return result;
    } // parseMessage

    /**
     * This method is used to extract information returned after a PASV
     * request.<br> After this command, the standard model is to get a message
     * like this: <code>227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)</code>
     *
     * @return A string array containing the host where to connect as
     * <code>rtn[0]</code> and the port where to connect as
     * <code>rtn[1]</code>.
     * @throws FtpException if the reply string has no parenthesized part.
     */
    public String[] parsePasvAddress() throws FtpException {
        int i1, i2 = 0;
        Object source = null;

        i1 = message.indexOf("(");
        i2 = message.indexOf(")");

        // Both parentheses are required. The code passed is -1, so the exception message is the
        // plain text.
        if ((i1 == -1) || (i2 == -1)) {
            throw new FtpException(this, UNKNOWN_CODE, "This is not a valid answer to the PASV command.");
        } // if

        String result = "";
        String[] resultAddress = new String[2];
        String text = message.substring(i1 + 1, i2);
        StringTokenizer t = new StringTokenizer(text, ",");
        int cnt = 0;
        while (t.hasMoreTokens()) {
            // On the fifth token the host is stored and result switches to p1*256. A non-numeric
            // p1 gives "0".
            if (cnt == 4) {
                resultAddress[0] = result;
                try {
                    result = Integer.toString(Integer.parseInt(t.nextToken()) * 256);
                } catch (Exception ew) {
                    result = "0";
                }
            } // if
            if ((cnt > 0) && (cnt < 4)) {
                result += ".";
            } // if                            
            if (cnt < 4) {
                result += t.nextToken();
            } else if (cnt == 5) {
                try {
                    // A non-numeric p2 leaves the port at p1*256. With fewer than five tokens, the
                    // host entry stays null.
                    result = Integer.toString(Integer.parseInt(result) + Integer.parseInt(t.nextToken()));
                } catch (Exception ew) {
                }
            }
            cnt++;
        } // while
        resultAddress[1] = result;
        return resultAddress;
    } // parsePasvAddress

    /**
     * Extracts the first text enclosed in double quotes from the message. For
     * example, this method will return '/tmp' for the message
     * <code>257 "/tmp" directory</code>.
     *
     * @return The extracted text.
     */
    public String extractQuotedText() {
        // Example: message "\"/tmp\" directory" gives "/tmp". With no quote, or only one, the
        // second substring throws StringIndexOutOfBoundsException.
        String msg = this.message;
        msg = msg.substring(msg.indexOf('"') + 1, msg.length());
        msg = msg.substring(0, msg.indexOf('"'));
        return msg;
    } // extractQuotedText

} // class FtpReply
