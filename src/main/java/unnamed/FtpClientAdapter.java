/*
 * Feeds FTP client events into one DownloadJob and logs the rest. onConnected sets a status and
 * starts the shared stopwatch, and onClosed sets a closing status, refreshes the job's status and
 * summary, and logs the time measured from that start. Both transfer callbacks add their count to
 * the job's byte total. onCommandSent and onReplyReceived only log, but for a PORT command or a
 * 227 reply they also work out and log the data port from the last two address fields.
 */
package unnamed;

import wc.utils.logging.logging;

/**
 * Forwards FTP client events to an DownloadJob as status text and byte counts, and times the
 * connection from connect to close.
 */
public class FtpClientAdapter implements FtpListener {
    
    private FtpClient ftpClient;
    private final static String loggingTag = "FTPClientAdapter";
    /**
     * The job that receives every status text and byte count; it is set once in the constructor
     * and shared by all callbacks.
     */
    public DownloadJob job = null;
    /**
     * Created in the constructor but started only in onConnected, so the time logged on close
     * covers connect to close.
     */
    public ElapsedTimer stopWatch = null;
    
    public FtpClientAdapter(DownloadJob job) {
        String methodName = "constructor";
        
        if(logging.getInstance().pminReady()) logging.getInstance().pmin(loggingTag, methodName, "BEGIN...");

        this.job = job;
        this.stopWatch = new ElapsedTimer();
        
        if(logging.getInstance().pminReady()) logging.getInstance().pmin(loggingTag, methodName, "END.");
    }

    @Override
    public void onObservingChanged(boolean observing) {
        if(logging.getInstance().pminReady()) logging.getInstance().pmin(loggingTag, "isObserving", "observering(" + observing + ")");
    }
 
    @Override
    public void onConnected() {
        this.job.setStatus("Connected to the FTP Server.");
        this.stopWatch.start();
    }
 
    @Override
    public void onClosed() {
        this.job.setStatus("Closed connection to the FTP Server.");
        this.job.updateStatus();
        this.job.updateSummary();
        if(logging.getInstance().pminReady()) logging.getInstance().pmin(loggingTag, "controlConnectionClosed", "total download time(" + this.stopWatch.describe() +")");
    }
 
    @Override
    public void onCommandSent(String command) {
        if(logging.getInstance().pminReady()) logging.getInstance().pmin(loggingTag, "commandSent", "command(" + command + ")");
        // PORT h1,h2,h3,h4,p1,p2: the port is p1*256+p2
        if (command.startsWith("PORT")) {
            String tmp;
            // The comma fields are p1 and p2. For PORT 192,168,0,2,19,137 that gives a=19 and
            // b=137, so the port is 19*256+137 = 5001. A field that does not parse counts as 0.
            tmp = StringUtils.getTokenAt(command, ",", 5);
            int a = IntParser.parseOrDefault(0, tmp);
            tmp = StringUtils.getTokenAt(
                    command,
                    ",",
                    6);
            int b = IntParser.parseOrDefault(0, tmp);;
            if(logging.getInstance().pminReady()) logging.getInstance().pmin(loggingTag, "commandSent", "ACTIVE mode on port(" + (a*256+b) + ")");
        }// if
    }
 
    @Override
    public void onReplyReceived(FtpReply reply) {
        String methodName = "replyReceived";
        
        if(logging.getInstance().pminReady()) logging.getInstance().pmin(loggingTag, methodName, "response(" + reply.getCode() + ":" + reply.getMessage() + ")");
        // a 227 answer code says that passive mode was chosen
        // and that we can connect to the given port
        if (reply.getCode() == 227) {
            String tmp;
            String msg = reply.getMessage();            
            tmp = StringUtils.getTokenAt(msg, ",", 5);
            int a = IntParser.parseOrDefault(0, tmp);
            // In a 227 reply, p2 is followed by the closing parenthesis, so the sixth field is cut
            // at ")". For "(10,0,0,1,4,1)" this gives 4*256+1 = 1025.
            tmp = StringUtils.getTokenAt(   StringUtils.getTokenAt(msg,",",6),")",1);
            int b = IntParser.parseOrDefault(0, tmp);;
            if(logging.getInstance().pminReady()) logging.getInstance().pmin(loggingTag, methodName, "PASSIVE mode on port(" + (a*256+b) + ")");
        } // if
    }
 
    @Override
    public void onTransferStart(int bytes) {
        // Start and end counts both go through addBytes, so the job's total is the sum of the
        // values from both callbacks.
        this.job.addBytes(bytes);
    }
 
    @Override
    public void onTransferEnd(int bytes) {
        this.job.addBytes(bytes);
    }
    
    public FtpClient getProtocol() {
        return this.ftpClient;
    } // getProtocol
} // class FtpClientAdapter
