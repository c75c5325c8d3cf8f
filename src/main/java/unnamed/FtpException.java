/*
 * Unchecked exception that carries an FTP reply code and text. getMessage adds a server-reply
 * frame only when a real code is set, and invalidCode builds a text-only exception for a code that
 * does not fit the command.
 */
package unnamed;

public class FtpException extends RuntimeException {

    private Object source;
    /**
     * -1 means no server code, so getMessage returns the bare text.
     */
    private int replyCode = -1;
    private String replyText;

    private FtpException() {
    } // constructor

    private FtpException(String text) {
        this.replyText = text;
    } // constructor

    public FtpException(Object source, int code, String text) {
        this.source = source;
        this.replyCode = code;
        this.replyText = text;
    } // constructor

    public Object getSource() {
        return this.source;
    } // getSource

    public int getReplyCode() {
        return this.replyCode;
    } // getReplyCode

    @Override
    public String getMessage() {
        // For example, code 550 with text "No such file" gives "FTP Server stated : [550 No such
        // file]".
        if (replyCode > 0) {
            StringBuffer buf = new StringBuffer();
            buf.append("FTP Server stated : [").append(replyCode);
            buf.append(" ").append(replyText).append("]");
            return buf.toString();
        } else {
            return replyText;
        } // if
    } // getMessage

    public static FtpException invalidCode(Object source, int code, String command) {
        // The source must not be null, because its class name is read here.
        String sourceName = source.getClass().getName();
        StringBuffer buf = new StringBuffer("According to ");
        buf.append(sourceName).append(", ").append(code);
        buf.append(" is no valid answer code to '").append(command).append("' command.");
        return new FtpException(buf.toString());
    } // invalidCode

} // class FtpException
