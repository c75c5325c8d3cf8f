package unnamed;

import java.nio.channels.SocketChannel;

import wc.utils.logging.logging;

/**
 * A holder-wrapper class for tracking the underlying connection to be used as the proxy
 * between requesting clients and the remote destination server.
 */
public class ProxyEndpoint
{
    private static final String componentName = "proxySocketChannel";

    // throttle that will be injected into the channel - currently shared by all channels - defaults to 40k
    private static BandwidthThrottle2 throttle = ServiceLocator.getDataBoolean( null, ServiceLocator.DataScope.PROXY_CONFIG, "throttle_enabled" ) ? new BandwidthThrottle2( 123, ServiceLocator.getDataIntOr( null, ServiceLocator.DataScope.PROXY_CONFIG, "throttle_limit", 40960 ), ServiceLocator.getDataIntOr( null, ServiceLocator.DataScope.PROXY_CONFIG, "throttle_burst", 2048 ) ) : null;

    private ProxyChannelWrapper channel;

    private String host;

    private int port;

    /**
     * Constructor
     *
     * @param socket - the proxy socket
     * @param host   - the host to proxy requests for
     * @param port   - the port to connect to
     */
    public ProxyEndpoint( SocketChannel socket, String host, int port, String sourceId )
    {
        // The 1 passed here is kept exactly as given; its meaning belongs to ProxyChannel.
        this.channel = new ProxyChannelWrapper( socket, 1, sourceId);
        // Every endpoint gets the same static throttle, so its per-second byte limit is shared by
        // all channels rather than applied to each one. When throttle_enabled is false the
        // throttle is null and null is what gets set as the cap.
        this.channel.setBandwidthCap( throttle );
        this.host = host;
        this.port = port;
    }

    /**
     * Finds out if this endpoint matches the combination of host/port being sought.
     *
     * @param host - target host of connection
     * @param port - port for destination host
     * @return - true if endpoint points to requested spot; false otherwise
     */
    public boolean matchesEndpoint( String host, int port )
    {
        final String method = "equals";
        // Matching is exact and case-sensitive. this.host must be non-null; a null argument just
        // gives false.
        boolean match = this.host.equals( host ) && this.port == port;

        if( logging.getInstance().pproxyReady() )
        {
            logging.getInstance().pproxy( componentName, method, "Need connection to (" + host + ":" + port + "), have connection (" + this.host + ":" + this.port + "). Match?" + match );
        }
        return match;
    }

    /**
     * Returns a string representation of this proxy connection.
     *
     * @return - string describing the connection
     */
    @Override
    public final String toString()
    {
        final String method = "toString";
        StringBuffer sb = new StringBuffer();
        // No separator goes between the port and the channel text. Host "a.b", port 443 and a null
        // channel give "a.b:443null".
        sb.append( host ).append( ":" ).append( port );
        sb.append( this.channel != null ? ( this.channel.toString() ) : "null" );
        return sb.toString();
    }

    /**
     * Returns the backing connection of this endpoint.
     *
     * @return - socket connection
     */
    public final ProxyChannelWrapper getChannel()
    {
        return channel;
    }

    public final String getHost()
    {
        return host;
    }

    public final int getPort()
    {
        return port;
    }
}
