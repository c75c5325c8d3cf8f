/*
 * Posts each chunk of already formatted text, unchanged, to the `_bulk` endpoint of an
 * Elasticsearch server at a fixed host and port, then logs the server's reply. One lock per sink
 * makes calls to accept run one at a time, and each call opens its own HttpURLConnection. Progress
 * updates are ignored. Failures go through the inherited logAndReport rather than being thrown.
 */
package unnamed;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Write the provided data to the ES _bulk endpoint
 *
 * This will not do any parsing of the data. It just posts the data as is to the webserver.
 */
public class ElasticSearchBulkSink extends AbstractProgressListener {

    /**
     * Tag for this class's log lines; toString uses the same name.
     */
    private static final String LOG_TAG = "BulkElasticSearchIndex";
    private final String host;
    private final int port;

    /** Lock to prevent multiple threads from writing at the same time */
    private final Lock lock = new ReentrantLock();

    /**
     * Create a new ES writing utility class
     *
     * @param server the server name to connect to
     * @param port the port number to connect to
     */
    public ElasticSearchBulkSink( final String server, final int port ) {
        this.host = server;
        this.port = port;
    }

    @Override
    public void accept( final String data ) {
        // Putting the calling thread first lets log lines from different callers be told apart.
        final String methodName = Thread.currentThread() + ":" + "accept";

        // An empty chunk is dropped before the lock is taken, so no request is sent for it.
        if( data.isEmpty() ) {
            return;
        }

        // Taken outside the try so that finally only unlocks a lock this thread actually holds.
        lock.lock();

        try {
            // Start time for the duration logged once the response has been read.
            final Instant start = Instant.now();
            final String targetUrl = String.format( "http://%s:%d/_bulk", host, port );

            if( AppLogger.getLogger().isDebugEnabled() ) {
                AppLogger.getLogger().debug( LOG_TAG, methodName, String.format("Connecting to %s", targetUrl ) );
            }

                final HttpURLConnection connection =
                        (HttpURLConnection) new URL( targetUrl ).openConnection();
                connection.setRequestMethod( "POST" );

                // The byte length, not the character count, sets the fixed Content-Length; the two
                // differ when the text has multi-byte UTF-8 characters.
                final byte[] payload = data.getBytes( Charsets.UTF_8 );
                final int payloadSize = payload.length;
                if( payloadSize > 0 ) {
                    connection.setDoOutput( true );
                    // Fixed-length streaming sends the body without the connection buffering it
                    // first.
                    connection.setFixedLengthStreamingMode( payloadSize );
                    connection.setRequestProperty( "Content-Type", "application/json" );
                    connection.connect();

                    // Closing the output stream completes the request body before the response is
                    // read.
                    try( final OutputStream out = connection.getOutputStream() ) {
                        out.write( payload );
                    }
                }
                else {
                    connection.connect();
                }

                // Reads the whole response in 2048-byte blocks until read returns -1 at end of
                // stream.
                final byte[] internalBuffer = new byte[2048];
                int count;
                final StringBuilder message = new StringBuilder();
                // When the connection offers an error stream, the reply body is read from it;
                // otherwise the normal input stream is used. Either one is closed by the
                // try-with-resources.
                final InputStream errorStream = connection.getErrorStream();
                try( final InputStream in =
                             errorStream != null ? errorStream :
                                     connection.getInputStream() ) {
                    count = in.read( internalBuffer );

                    while( count != -1 ) {
                        message.append( new String( internalBuffer, 0, count, Charsets.UTF_8 ) );

                        count = in.read( internalBuffer );
                    }
                }

                connection.disconnect();

                // The elapsed time covers connecting, sending and reading the full response.
                final Duration total = Duration.between( start, Instant.now() );
                if( AppLogger.getLogger().isDebugEnabled() ) {
                    AppLogger.getLogger().debug( LOG_TAG, methodName,
                            String.format("Read %d for response in %s.", message.length(),
                                    total ) );
                }

                if( AppLogger.getLogger().isInfoEnabled() ) {
                    AppLogger.getLogger().info( LOG_TAG, methodName,
                            String.format("Response: %s",
                                    message.toString() ) );
                }
        }
        catch( final IOException e ) {
            // Network and HTTP failures end here. The data is not resent, and the caller sees no
            // exception.
            logAndReport( LOG_TAG, methodName, String.format( "ERROR: Unable to post data. %s", e ) );
        }
        finally {
            // Released on every path, including failures.
            lock.unlock();
        }
    }

    /**
     * Percent values have no use in this sink and are ignored.
     */
    @Override
    public void setPercent( final long percent ) {

    }

    @Override
    public String toString() {
        return "BulkElasticSearchIndex{" +
                "esServer=" + host +
                ", esPort=" + port +
                '}';
    }

}
