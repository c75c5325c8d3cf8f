/*
 * Holds one client TCP connection, plain or TLS, together with the ByteReader and ByteWriter built
 * on its streams. An instance either wraps an already connected socket passed to the constructor,
 * or starts empty and is connected by connect or openConnection, which reuse, replace or create
 * the socket. The socket, reader, writer, host and port fields are filled together, replaced
 * together by upgradeToSsl and cleared together by closeConnection, so isOpen also tells whether
 * the streams exist. Two static lookups cache the local address and host name for the whole
 * process.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import wc.utils.logging.logging;

/**
 * This class is a socket manipulation class.
 *
 */
public 
class SocketConnection {

    private static final String LOG_SOURCE = "utilSocket";

    // below are the default connection timeout settings, in milliseconds
    public static final int DEFAULT_CONNECT_TIMEOUT = 60000;
    public static final int DEFAULT_READ_TIMEOUT    = 45000;

    /**
     * Static caches filled by the first successful lookup and shared by all instances; null means
     * no lookup has succeeded yet.
     */
    private static String localIpAddress    = null;
    private static String localHostname     = null;
    
    private ByteReader reader               = null;
    private ByteWriter writer               = null;
    private Socket socket                   = null;

    /**
     * For a wrapped socket these hold the peer's numeric address and port, for an opened one the
     * name and port passed in; isConnectedTo compares against them.
     */
    private String host                     = null;
    private int port                        = 0;
    /**
     * Records which kind of socket openConnection built; closeConnection does not reset it.
     */
    private boolean secure                  = false;

    /**
     * Leaves every field empty, so isOpen returns false until openConnection succeeds.
     */
    public
    SocketConnection() {
    }

    public
    SocketConnection( Socket socket ) {
        String fn = "constructor";

        try {

            // The socket is stored first because getRemoteAddress and getRemotePort read it from
            // the field.
            this.socket = socket;
            this.reader = new ByteReader( socket.getInputStream() );
            this.writer = new ByteWriter( socket.getOutputStream() );
            this.host   = getRemoteAddress();
            this.port   = getRemotePort();

        } catch ( IOException ioe ) {

            if ( logging.getInstance().perrReady()) {
                logging.getInstance().perr( LOG_SOURCE, fn, "ERROR: Could not initialize Socket and Streams (" + ioe.toString() + ")" );
            }

            // On a stream failure the error is logged and construction ends with an unchecked
            // IllegalArgumentException, so callers never receive a half-built object.
            this.reader = null;
            this.writer = null;

            throw new IllegalArgumentException( "Socket cannot be NULL" );

        }

    }

    public void
    setSocketTimeout( int millisecs )
    {
        String fn = "setSocketTimeout";

        try
        {

            // Negative values are ignored, 0 makes reads wait without limit as Socket.setSoTimeout
            // defines, and a failure to set the option is silently dropped.
            if( this.socket != null && millisecs >= 0 ) {
                this.socket.setSoTimeout( millisecs );
            }

        }
        catch( SocketException se )
        {

            //
            // Ignore it.  
            //

        }
    }

    public int
    getSocketTimeout()
    {
        String fn = "getSocketTimeout";
        // Returns 0 both when no socket is open and when reading the option fails, the same value
        // that means no timeout.
        int timeout = 0;

        try
        {

            if( this.socket != null ) {
                timeout = this.socket.getSoTimeout();
            }

        }
        catch( SocketException se )
        {

            //
            // Ignore it.  
            //

        }

        return timeout;
    }

    public boolean 
    connect( String hostname,
             int port,
             boolean force )
    {
        // Uses a 60 s connect timeout, a 45 s read timeout and a plain socket.
        return openConnection( hostname, port, force, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, false );
    }

    public boolean 
    openConnection( String hostname,
                    int port,
                    boolean force,
                    int connectTimeout,
                    int readTimeout,
                    boolean setSSL )
    {
        String fn = "openConnection";

        boolean success = false;
        // With a socket already present, force always closes it; otherwise one connected to the
        // same host and port, as isConnectedTo judges, is kept and counts as success, and any
        // other is closed. A kept socket keeps its earlier timeouts and TLS setting, since this
        // call's values are not applied to it.
        if ( this.socket != null ) {

            if ( logging.getInstance().psapReady() ) {
                logging.getInstance().psap( LOG_SOURCE, fn, "Socket is already established (" + this.toString() + ")" );
            }

            if( force ) {
                closeConnection();
            } else {
                if( !isConnectedTo( hostname, port ) ) {

                    if( logging.getInstance().psapReady() )
                    {
                        logging.getInstance().psap( LOG_SOURCE, fn, "Socket connected to different server than (" + hostname + ") at port (" + port + ")" );
                    }

                    closeConnection();
                }
                else
                {
                    if( logging.getInstance().psapReady() )
                    {
                        logging.getInstance().psap( LOG_SOURCE, fn, "Socket already connected to server than (" + hostname + ") at port (" + port + ")" );
                    }

                    success = true;
                }
            }
        }

        // Reached with a null socket either from the start or after one of the closes above, so a
        // kept socket skips this block.
        if ( this.socket == null ) {

            if( logging.getInstance().psapReady() )
            {
                logging.getInstance().psap( 
                                            LOG_SOURCE, 
                                            fn, 
                                            "Establishing new connection to (" + hostname + ") at port (" + port + ")" );
            }

            try {

                // Host and port are stored before connecting so the failure log can name them;
                // closeConnection clears them afterwards.
                this.host   = hostname;
                this.port   = port;
                this.secure = setSSL;

                if ( !this.secure ) {

                    this.socket = new Socket();

                } else {

                    SSLContext sslContext = SSLContext.getInstance( "TLS" );

                    // use the platform's default trust managers
                    sslContext.init( null, null, null );

                    // The socket is created unconnected so the same timed connect below serves
                    // both kinds; endpoint identification "HTTPS" makes the TLS handshake check
                    // the server certificate against the host name.
                    SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket();
                    SSLParameters sslParams = sslSocket.getSSLParameters();
                    sslParams.setEndpointIdentificationAlgorithm( "HTTPS" );
                    sslSocket.setSSLParameters( sslParams );
                    this.socket = sslSocket;

                }

                // Nagle's algorithm is turned off so small writes go out at once, and the read
                // timeout is set before connect so it already applies to the first read.
                this.socket.setTcpNoDelay( true );
                this.socket.setSoTimeout( readTimeout );

                InetSocketAddress address = new InetSocketAddress( this.host, this.port );
                // connectTimeout bounds only the TCP connect, 0 waits without limit, and the host
                // name is resolved when the address is built.
                this.socket.connect( address, connectTimeout );

                // The streams are built only after a successful connect, which keeps isOpen and
                // the reader and writer in step.
                this.reader = new ByteReader(this.socket.getInputStream() );
                this.writer = new ByteWriter(this.socket.getOutputStream() );

                success = true;

            } catch ( IOException | KeyManagementException | NoSuchAlgorithmException e) {

                if ( logging.getInstance().perrReady() ) {
                    logging.getInstance().perr( LOG_SOURCE, fn, "ERROR:" + e.toString() );
                }

                if( logging.getInstance().perrReady() )
                {
                    logging.getInstance().perr( LOG_SOURCE, fn, "ERROR: Connecting to host (" + this.host + ") at port (" + this.port + ")" );

                }

                // Any failure, including a failed name lookup or TLS setup, closes whatever was
                // built and resets the fields, so the caller sees a closed object and false; the
                // secure flag keeps the value passed to this call.
                closeConnection();

                success = false;

            }

        }

        return success;

    }

    /**
     * Does nothing when no socket is open. The new socket wraps the existing one, and autoClose
     * true makes closing it close the plain socket as well. The timeout is copied and the streams
     * are rebuilt because the old ones carry plaintext. The secure flag is not changed. The
     * peer's certificate must name serverName, which through a proxy tunnel is the far server.
     */
    public void
    upgradeToSsl( String serverName ) throws IOException {

        if( isOpen() )
        {

            try {

                SSLContext sslContext = SSLContext.getInstance("TLS");

                // The timeout is read from the plain socket before it is replaced, then set again
                // on the TLS socket below.
                int timeout = this.socket.getSoTimeout();

                // use the platform's default trust managers
                sslContext.init(null, null, null);

                // this.port, the port given to openConnection or taken from the wrapped socket, is
                // passed as the peer port for the TLS session.
                SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(this.socket, serverName, this.port, true);
                SSLParameters sslParams = sslSocket.getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParams);
                this.socket = sslSocket;
                this.socket.setTcpNoDelay(true);
                this.socket.setSoTimeout(timeout);

                this.reader = new ByteReader(this.socket.getInputStream());
                this.writer = new ByteWriter(this.socket.getOutputStream());

            } catch ( NoSuchAlgorithmException | KeyManagementException e ) {                
                // Only the two setup exceptions are wrapped; an IOException from createSocket
                // passes through unchanged, and in both cases the plain socket and streams stay in
                // place because the fields are assigned only after the TLS socket is built.
                throw new IOException( "ERROR: Unable to upgrade connection to " + this.host + " on port " + this.port + ".", e );

            }
        }
    }

    public void 
    closeConnection() {
        String fn = "closeConnection";

        try {

            // The socket is closed before the streams; an IOException from any step skips the
            // steps after it, but the fields below are cleared regardless, so the object always
            // ends closed.
            if( this.socket != null ) {
                this.socket.close();
            }

            if ( this.reader != null ) {
                this.reader.shutdown();
            }
            
            if ( this.writer != null ) {
                this.writer.close();
            }

        } catch( IOException ie ) {
            if( logging.getInstance().perrReady() )
            {
                logging.getInstance().perr( LOG_SOURCE, fn, "ERROR: While closing socket (" + ie.toString() + ")" );
            }
        }

        this.socket = null;
        this.reader = null;
        this.writer = null;
        this.host   = null;
        this.port   = 0;

    }

    public boolean 
    isConnectedTo( String hostname, int port ){
        // Host names compare ignoring case but as plain text without resolution, so a name and its
        // address never count as the same server, and nothing matches once host is null.
        return this.host != null && this.host.equalsIgnoreCase( hostname ) && this.port == port;
    }

    public static 
    final String getLocalIpAddress() {
        String fn = "getLocalIpAddress";
        
        // A failed lookup leaves the cache null, so this returns null and the next call tries
        // again; a successful result is reused for the rest of the process.
        if( localIpAddress == null ) {
            
            try {     

                localIpAddress = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {

                if( logging.getInstance().perrReady() )
                {
                    logging.getInstance().perr( LOG_SOURCE, fn, "ERROR:Unable to get the local ip address" );
                }
                
                if( logging.getInstance().perrReady() )
                {
                    logging.getInstance().perrStackTrace( LOG_SOURCE, fn, e );
                }
            }
            
        }

        return localIpAddress;
    }

    public static 
    final String getLocalHostname() {
        String fn = "getLocalHostname";        

        // Same caching as getLocalIpAddress: null after a failure and retried on the next call.
        if( localHostname == null ) {
            
            try {     

                localHostname = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {

                if( logging.getInstance().perrReady() )
                {
                    logging.getInstance().perr( LOG_SOURCE, fn, "ERROR:Unable to get the local ip address" );
                }
                
                if( logging.getInstance().perrReady() )
                {
                    logging.getInstance().perrStackTrace( LOG_SOURCE, fn, e );
                }
            }
            
        }

        return localHostname;
    }

    @Override
    public 
    String toString() {
        // Prints null for host and socket and 0 for port once the connection is closed.
        return String.format( "Connection to (%s) at port (%d) with this object (%s)",
                this.host,
                this.port,
                this.socket );
    }
    
    public final void    
    setReaderDebug( boolean dlevel ) {
        
        if ( this.reader != null ) {
            this.reader.setDebug( dlevel );            
        }
    }

    public final boolean 
    isReaderReady() {
        // Without a reader, as when closed, this reports not ready rather than failing.
        return ( this.reader != null ? this.reader.isReady() : false );
    }

    public final String  
    getHost() {
        return this.host;
    }

    public final int     
    getPort() {
        return this.port;
    }

    public final String  
    getRemoteAddress() {
        // Returns an empty string when no socket exists; the address is the numeric form, not a
        // name.
        return ( this.socket != null ? this.socket.getInetAddress().getHostAddress() : "" );
    }

    public final int     
    getRemotePort() {
        return ( this.socket != null ? this.socket.getPort() : 0 );
    }

    public final ByteReader 
    getReader() {
        return this.reader;
    }

    public final ByteWriter 
    getWriter() {
        return this.writer;
    }

    public final Socket  
    getSocket() {
        return this.socket;
    }

    public final boolean 
    isOpen() {
        // Open means only that a socket object is held; it does not check whether the peer is
        // still connected.
        return ( this.socket != null ? true : false );
    }

    public boolean 
    isSecure() {
        return secure;
    }

    public void 
    setSecure( boolean secure ) {
        // Changes only the flag; a socket that is already open is not converted.
        this.secure = secure;
    }
    
}
