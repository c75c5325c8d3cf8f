package unnamed;

import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 <p>
    Self contained data structure (i.e., LogRecord) to aggregate Tether
    related data, including:
    <ul>
        <li>Timestamp</li>
        <li>Client, proxy and server IP addresses and ports</li>
        <li>Username</li>
        <li>Domain name</li>
        <li>Number of bytes read and written</li>
    </ul>
 </p>

 * <p>The {@link LogRecord} members with which this class is concerned include:
 *
 * <ul>
 * <li>{@link LogRecord#level} - The default is {@link Level#INFO}.</li>
 * </ul>
 */
public class ProxyTetherRecord extends LogRecord {

    /** Time of event */
    private Instant timestamp = Instant.now();

    /** Client IP */
    private String clientIp = "-";
    /** Proxy IP*/
    private String proxyIp = "-";
    /** Server IP */
    private String serverIp = "-";

    /** Client port */
    private int clientPort = 0;
    /** Proxy Port */
    private int proxyPort = 0;
    /** Proxy Client Port */
    private int proxyClientPort = 0;
    /** Server Port */
    private int serverPort = 0;

    /** Domain name */
    private String domainName = "-";
    /** User name */
    private String userName = "-";

    /** Bytes read from client */
    private long clientBytesRead = -1;
    /** Bytes written to client */
    private long clientBytesWritten = -1;
    /** Bytes read from server */
    private long serverBytesRead = -1;
    /** Bytes written to server */
    private long serverBytesWritten = -1;

    /**
     * Constructor
     * @param message  is stored in property {@link LogRecord#message}
     */
    public ProxyTetherRecord(final String message) {
        // Defaults to Level.INFO. The timestamp is the creation time. Strings start as "-", ports
        // as 0 and byte counts as -1 until set.
        this(Level.INFO, message);
    }

    /**
     * Constructor
     * @param level    is stored in property {@link LogRecord#level}
     * @param message  is stored in property {@link LogRecord#message}
     */
    public ProxyTetherRecord(final Level level, final String message) {
        // Level and message go to LogRecord. The tether fields are separate and not derived from
        // them.
        super(level, message);
    }

    /**
     * Get the event timestamp
     * @return the event timestamp
     */
    public Instant getTimestamp() {
        // ProxyTetherFormatter prints this value, while the file handler picks the file from
        // LogRecord's own millis instead.
        return this.timestamp;
    }

    /**
     * Set the event timestamp
     * @param timestamp   the event timestamp
     * @return this object
     */
    public ProxyTetherRecord setTimestamp(Instant timestamp) {
        // Setters return this so calls can be chained. A null timestamp makes ProxyTetherFormatter
        // fail, because the JDK DateTimeFormatter rejects null.
        this.timestamp = timestamp;
        return this;
    }

    /**
     * Get the client IP address
     * @return the client IP address
     */
    public String getClientIp() {
        return this.clientIp;
    }

    /**
     * Set the client IP address
     * @param clientIp   the client IP address
     * @return this object
     */
    public ProxyTetherRecord setClientIp(String clientIp) {
        // No format check is made. The value is printed as given, and null appears as the text
        // null.
        this.clientIp = clientIp;
        return this;
    }

    /**
     * Get the proxy IP address
     * @return the proxy IP address
     */
    public String getProxyIp() {
        return this.proxyIp;
    }

    /**
     * Set the proxy IP address
     * @param proxyIp   the proxy IP address
     * @return this object
     */
    public ProxyTetherRecord setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
        return this;
    }

    /**
     * Get the server IP address
     * @return the server IP address
     */
    public String getServerIp() {
        return this.serverIp;
    }

    /**
     * Set the server IP address
     * @param serverIp   the server IP address
     * @return this object
     */
    public ProxyTetherRecord setServerIp(String serverIp) {
        this.serverIp = serverIp;
        return this;
    }

    /**
     * Get the client port
     * @return the client port
     */
    public int getClientPort() {
        return this.clientPort;
    }

    /**
     * Set the client port
     * @param clientPort   the client port
     * @return this object
     */
    public ProxyTetherRecord setClientPort(int clientPort) {
        // Ports are stored as given, with no range check. 0 is the unset value.
        this.clientPort = clientPort;
        return this;
    }

    /**
     * Get the proxy port
     * @return the proxy port
     */
    public int getProxyPort() {
        return this.proxyPort;
    }

    /**
     * Set the proxy port
     * @param proxyPort   the proxy port
     * @return this object
     */
    public ProxyTetherRecord setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    /**
     * Get the proxy's client port
     * @return the proxy's client port
     */
    public int getProxyClientPort() {
        return this.proxyClientPort;
    }

    /**
     * Set the proxy's client port
     * @param proxyPort   the proxy's client port
     * @return this object
     */
    public ProxyTetherRecord setProxyClientPort(int proxyPort) {
        this.proxyClientPort = proxyPort;
        return this;
    }

    /**
     * Get the server port
     * @return the server port
     */
    public int getServerPort() {
        return this.serverPort;
    }

    /**
     * Set the server port
     * @param serverPort   the server port
     * @return this object
     */
    public ProxyTetherRecord setServerPort(int serverPort) {
        this.serverPort = serverPort;
        return this;
    }

    /**
     * Get the domain name
     * @return the domain name
     */
    public String getDomainName() {
        return this.domainName;
    }

    /**
     * Set the domain name
     * @param domainName   the domain name
     * @return this object
     */
    public ProxyTetherRecord setDomainName(String domainName) {
        this.domainName = domainName;
        return this;
    }

    /**
     * Get the userName
     * @return the userName
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * Set the userName
     * @param userName   the userName
     * @return this object
     */
    public ProxyTetherRecord setUserName(String userName) {
        // ProxyTetherFormatter writes this value inside double quotes, unaltered.
        this.userName = userName;
        return this;
    }

    /**
     * Get the number of bytes read from the client
     * @return the number of bytes read from the client
     */
    public long getClientBytesRead() {
        return this.clientBytesRead;
    }

    /**
     * Set the number of bytes read from the client
     * @param clientBytesRead   the number of bytes read from the client
     * @return this object
     */
    public ProxyTetherRecord setClientBytesRead(long clientBytesRead) {
        // Negative values are accepted, and -1 is the unset value.
        this.clientBytesRead = clientBytesRead;
        return this;
    }

    /**
     * Get the number of bytes written to the client
     * @return the number of bytes written to the client
     */
    public long getClientBytesWritten() {
        return this.clientBytesWritten;
    }

    /**
     * Set the number of bytes written to the client
     * @param clientBytesWritten  the number of bytes written to the client
     * @return this object
     */
    public ProxyTetherRecord setClientBytesWritten(long clientBytesWritten) {
        this.clientBytesWritten = clientBytesWritten;
        return this;
    }

    /**
     * Get the number of bytes read from the server
     * @return the number of bytes read from the server
     */
    public long getServerBytesRead() {
        return this.serverBytesRead;
    }

    /**
     * Set the number of bytes read from the server
     * @param serverBytesRead   the number of bytes read from the server
     * @return this object
     */
    public ProxyTetherRecord setServerBytesRead(long serverBytesRead) {
        this.serverBytesRead = serverBytesRead;
        return this;
    }

    /**
     * Get the number of bytes written to the server
     * @return the number of bytes written to the server
     */
    public long getServerBytesWritten() {
        return this.serverBytesWritten;
    }

    /**
     * Set the number of bytes written to the server
     * @param serverBytesWritten  the number of bytes written to the server
     * @return this object
     */
    public ProxyTetherRecord setServerBytesWritten(long serverBytesWritten) {
        this.serverBytesWritten = serverBytesWritten;
        return this;
    }
}
