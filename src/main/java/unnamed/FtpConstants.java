/*
 * Shared FTP constants: the en_US locale that FtpReply uses by default to look up reply text, the
 * standard control port 21, and a few numeric reply codes. The private constructor prevents
 * instantiation.
 */
package unnamed;

import java.util.Locale;

public class FtpConstants {
    public static final Locale LOCALE = new Locale("en", "US");
    public static final int DEFAULT_PORT = 21;

    public static final int REPLY_100 = 100;
    public static final int REPLY_101 = 101;
    public static final int REPLY_102 = 102;
    public static final int REPLY_103 = 103;
    public static final int REPLY_200 = 200;
    public static final int REPLY_201 = 201;
    public static final int REPLY_202 = 202;
    public static final int REPLY_300 = 300;
    public static final int REPLY_301 = 301;
    public static final int REPLY_302 = 302;

    private FtpConstants() {
    } // Of constructor

} // class FtpConstants
