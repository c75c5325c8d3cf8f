package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.security.cert.Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import wc.utils.logging.logging;

/**
 * This class might be used to wrap an existing socket channel connection to be able to secure communication
 * across that socket channel.
 */
public class SecureChannel extends ProxyChannelWrapper
{
// ------------------------------ FIELDS ------------------------------

    //******** NIO SSL fields *********//
    private static String componentName = "proxySslChannelWrapper";

    // will be provided during construction
    private SSLEngine engine = null;

    // this is used for maximum buffer sizes.
    private SSLSession session = null;

    // encrypted data from the wire
    private ByteBuffer netInbound;

    // encrypted data for the wire
    private ByteBuffer netOutbound;

    // handle to decrypted data
    private ByteBuffer appBound;

    // spare application-sized buffer
    private ByteBuffer spareAppBuffer;

    //******** Work fields ********//
    // an empty buffer for handshaking
    private ByteBuffer emptyBuffer;

    private SSLEngineResult.HandshakeStatus handshakeStatus = null;

    private SSLEngineResult.Status resultStatus = null;

    private boolean handshakeDone = false;

// --------------------------- CONSTRUCTORS ---------------------------

    private String logTag()
    {
        // Needs a non-null engine, as do all the I/O methods below.
        return componentName + "(" + (engine.getUseClientMode() ? "Client" : "Server") + ")";
    }

    // Constructor
    public SecureChannel( ProxyChannelWrapper socket, SSLEngine engine ) throws IOException
    {
        // proxy the socket first
        super( socket );

        this.engine = engine;
        // only do this stuff if we have an engine to use
        if( this.engine != null )
        {
            if( logging.getInstance().pproxyReady() )
            {
                logging.getInstance().pproxy( logTag(), "constructor", "Upgrading socket(" + (socket.toString()) + ") to secure socket for decryption" );
            }
            session = this.engine.getSession();

            // prepare buffers for use during transmissions.
            this.emptyBuffer = ByteBuffer.allocate( 0 );
            // Packet-sized buffers hold ciphertext and application-sized ones hold plaintext, so
            // one full TLS record fits on each side.
            this.netInbound = ByteBuffer.allocate( session.getPacketBufferSize() );
            this.netOutbound = ByteBuffer.allocate( session.getPacketBufferSize() );
            this.appBound = ByteBuffer.allocate( session.getApplicationBufferSize() );
            this.spareAppBuffer = ByteBuffer.allocate( session.getApplicationBufferSize() );

            // make it blank/empty but viable until a read is done.
            this.appBound.position( appBound.limit() );
            // For netOutbound the same position == limit state means nothing is pending, so
            // write() and doHandshake() skip their flush on first use.
            this.netOutbound.position( netOutbound.limit() );

            if( logging.getInstance().pproxyReady() )
            {
                logging.getInstance().pproxy( logTag(), "constructor", "Socket upgraded (" + (socket.toString()) + ") ready" );
            }
        }
    }

// -------------------------- OTHER METHODS --------------------------

    // drives the handshake and returns the resulting interest ops
    @Override
    public int handleChannelInterest( int connectOp ) throws IOException
    {
        // Cleared so the returned ops reflect only this pass. flushOutbound sets OP_WRITE when the
        // socket takes nothing, and readAndUnwrap sets OP_READ when more handshake data is
        // awaited; 0 means nothing to wait for.
        channelInterest = 0;
        doHandshake();
        if( logging.getInstance().pproxyReady() )
        {
            logging.getInstance().pproxy( logTag(), "handleChannelInterest", "Handle Channel Interest (" + connectOp + "): Returning: " + this.channelInterest );
        }
        return channelInterest;
    }

    @Override
    public int read( final ByteBuffer dest ) throws IOException
    {
        // are we done? make sure this is complete before doing anything!
        if( engine.isInboundDone() )
        {
            // -1 signals end of stream once the engine has taken the peer's close; no socket read
            // is attempted.
            return -1;
        }

        // once there's data left over from the read, don't do another one until it's clear!
        if( !appBound.hasRemaining() )
        {
            // perform read - updates netInbound and appBound as needed
            int bytesProduced = readAndUnwrap();

            // just rely on the return result
            if( logging.getInstance().pproxyReady() )
            {
                logging.getInstance().pproxy( logTag(), "read", "app bytes produced:" + bytesProduced + "." + appBound );
            }

            // deal with situation where no data is handled.
            if( bytesProduced == -1 || bytesProduced == 0 )
            {
                // Resets appBound to the empty state (position == limit), so the next call unwraps
                // again. The 0 or -1 is passed up unchanged.
                appBound.clear();
                appBound.position( appBound.limit() );

                return bytesProduced;
            }
        }

        // if there's data in appBound, we have some to return.
        int byteLimit = Math.min( appBound.remaining(), dest.remaining() );
        // Leftover plaintext stays in appBound and is served by later calls without another socket
        // read. With 100 decrypted bytes and 30 free in dest, 30 are returned and 70 wait.
        for( int i = 0; i < byteLimit; i++ )
        {
            byte b = appBound.get();
            dest.put( b );
        }
        if( logging.getInstance().pproxyReady() )
        {
            logging.getInstance().pproxy( logTag(), "read", "Limit:1: " + byteLimit + "." + appBound );
        }
        return byteLimit;
    }

    private void shutdownOutbound() throws IOException
    {
        if( !engine.isOutboundDone() )
        {
            // After closeOutbound, wrapping an empty source makes the engine produce its
            // close_notify record.
            engine.closeOutbound();

            // keep any pending data ahead of the close message
            netOutbound.compact();

            // Failures while sending the close are logged and dropped. That lets close() go on to
            // the socket and lets readAndUnwrap still return -1 after a peer close.
            try
            {
                // schedule the handshake
                SSLEngineResult closeResult = engine.wrap( emptyBuffer, netOutbound );

                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), "doShutdown", "Wrapping Close Msg: " + closeResult );
                }

                // get the data ready to transmit
                netOutbound.flip();

                // schedule the close handshake
                flushOutbound();
            }
            catch( IOException e )
            {
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), "doShutdown", "ERROR: While shutting down socket (" + this.toString() + "). " + e );
                }
            }
        }
        else
        {
            if( logging.getInstance().pproxyReady() )
            {
                logging.getInstance().pproxy( logTag(), "doShutdown", "Outbound is already done." );
            }
        }
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            shutdownOutbound();
        }
        finally
        {
            // Runs even if shutdownOutbound throws, so the socket is always released.
            super.close();
        }
    }

    // writes pending outbound data to the socket

    private int flushOutbound() throws IOException
    {
        // netOutbound must already be flipped. The loop stops at the first write that takes 0
        // bytes, sets OP_WRITE and keeps the unsent bytes for a later call. Any progress sets the
        // interest back to 0. The return value counts ciphertext bytes.
        int totalWritten = 0;
        int bytesWritten = 0;
        try
        {
            do
            {
                bytesWritten = super.write( netOutbound );
                totalWritten += bytesWritten;
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), "flushData", "Written to socket: " + bytesWritten + ". Total: " + totalWritten + ". (" + netOutbound.limit() + "/" + netOutbound.capacity() + ")" );
                }

                if( bytesWritten == 0 )
                {
                    this.channelInterest = SelectionKey.OP_WRITE;
                    // if no data is written, don't loop.
                    break;
                }
                this.channelInterest = 0;
            }
            while( netOutbound.hasRemaining() );

            return totalWritten;
        }
        catch( IOException e )
        {
            // drop all remaining data on any exception
            netOutbound.position( netOutbound.limit() );
            // The remaining bytes are marked consumed first, so later hasRemaining() checks do not
            // retry a failed write.
            throw e;
        }
    }

    // read data from the socket, decrypt it and put it into the application buffer
    private int readAndUnwrap() throws IOException
    {
        final String method = "readAndUnwrap";
        SSLEngineResult result = null;
        // Appends after any bytes compacted back in from an earlier underflow, so a partial record
        // can be completed.
        int bytesRead = super.read( netInbound );
        if( logging.getInstance().pproxyReady() )
        {
            logging.getInstance().pproxy( logTag(), method, "Read from socket: " + bytesRead + ". Remaining:" + netInbound.remaining() + "," + netInbound.capacity() + ". Position: " + netInbound.position() );
        }

        // EOF is reported only when nothing is buffered or the buffered bytes are an incomplete
        // record. Otherwise whatever was buffered is still unwrapped.
        if( bytesRead == -1 &&
                (netInbound.position() == 0 || resultStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW) )
        {
            // manage close
            return bytesRead;
        }
        else if( bytesRead == 0 && netInbound.position() == 0 )
        {
            if( logging.getInstance().pproxyReady() )
            {
                logging.getInstance().pproxy( logTag(), method, "Read 0 from socket: " + bytesRead + ". Remaining:" + netInbound.remaining() + "," + netInbound.capacity() + "." + handshakeStatus );
            }
            // OP_READ is requested only mid-handshake. During data transfer a 0-byte read leaves
            // the interest unchanged.
            if( handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING &&
                    handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED )
            {
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), method, "setting interest op to: READ" );
                }
                this.channelInterest = SelectionKey.OP_READ;
            }
            return 0;
        }
        else
        {
            // read() calls in here only once appBound is drained, so clearing it loses nothing on
            // that path.
            appBound.clear();
            netInbound.flip();
            // Keeps unwrapping while records are handshake-only, i.e. they consume input but
            // produce no plaintext, so they do not pile up in netInbound.
            do
            {
                // read as much as possible so we don't stack it up - even if it takes multiple transforms
                result = engine.unwrap( netInbound, appBound );
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), method, "Unwrap Result: " + result );
                }
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), method, "NetInbound: " + netInbound );
                }
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), method, "AppBound: " + appBound );
                }
            }
            while( result.getStatus() == SSLEngineResult.Status.OK &&
                    result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP &&
                    result.bytesProduced() == 0 );

            // One more unwrap covers the case where the loop ended on a record with no plaintext
            // while bytes remain. An example is a handshake message followed by application data
            // in the same read.
            if( appBound.position() == 0 && result.getStatus() == SSLEngineResult.Status.OK && netInbound.hasRemaining() )
            {
                result = engine.unwrap( netInbound, appBound );
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), method, "Unwrapping 2:" + result );
                }
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), method, "NetInbound 2: " + netInbound );
                }
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), method, "AppBound 2: " + appBound );
                }
            }
            // Kept for the next pass: the EOF test at the top checks resultStatus, and doHandshake
            // switches on handshakeStatus.
            this.resultStatus = result.getStatus();
            this.handshakeStatus = result.getHandshakeStatus();

            // The peer sent its close, so our close_notify goes out before -1 is returned.
            if( resultStatus == SSLEngineResult.Status.CLOSED )
            {
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), method, "Connection is being closed by peer." );
                }
                // make sure to do the closure event
                shutdownOutbound();
                // shutdown now
                return -1;
            }
            else if( resultStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW )
            {
                // compact the buffer and avoid returning the data up the chain
                netInbound.compact();

                appBound.flip();
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), method, "Recap: bytesRead: " + bytesRead + ". Remaining:" + netInbound.remaining() + "," + netInbound.capacity() );
                }

                // Only a pending handshake needs a read interest here. Plain data waits for the
                // caller's next read.
                if( handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING )
                {
                    this.channelInterest = SelectionKey.OP_READ;
                }

                // we didn't get enough, but we'll read more later.
                return 0;
            }
            else
            {
                // compact the buffer and avoid returning the data up the chain
                netInbound.compact();

                appBound.flip();

                // An OK unwrap means nothing is awaited.
                this.channelInterest = 0;

                // account for no remaining data in the buffer and handshake requests
                if( handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK ||
                        handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP ||
                        handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED )
                {
                    if( logging.getInstance().pproxyReady() )
                    {
                        logging.getInstance().pproxy( logTag(), method, "Rehandshaking...HStatus?" + handshakeStatus + ". AppBound?" + appBound.remaining() + ". Hs Done?" + handshakeDone );
                    }
                    // FINISHED is routed through doHandshake so it can set handshakeDone.
                    doHandshake();
                }
            }
            if( logging.getInstance().pproxyReady() )
            {
                logging.getInstance().pproxy( logTag(), method, "Returning: " + appBound.remaining() );
            }
            // Bytes of plaintext now ready in appBound.
            return appBound.remaining();
        }
    }

    @Override
    public int write( final ByteBuffer src ) throws IOException
    {
        final String method = "write";

        this.lastWritten = 0;
        // flush any data still pending in the outbound buffer first
        if( netOutbound.hasRemaining() )
        {
            // Earlier ciphertext must leave before a new record is wrapped, to keep records in
            // order. If the socket is still full, 0 is returned
            // and src is untouched.
            int wrote = flushOutbound();
            if( this.channelInterest == SelectionKey.OP_WRITE )
            {
                // we don't have enough to write, but we tried.
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), method, "Outbound data(" + netOutbound.remaining() + ") still left to be written, but wrote (" + wrote + ")" );
                }
                return 0;
            }
        }

        netOutbound.clear();

        // One wrap makes at most one record, so callers must loop over large src buffers. The
        // consumed count is returned even if the flush stalls; the rest of the record stays in
        // netOutbound for the next write or handshake pass.
        SSLEngineResult result = engine.wrap( src, netOutbound );
        if( logging.getInstance().pproxyReady() )
        {
            logging.getInstance().pproxy( logTag(), method, "Wrapping: " + result );
        }

        netOutbound.flip();

        flushOutbound();

        return result.bytesConsumed();
    }

    private void doHandshake() throws IOException
    {
        String method = "doHandshake";

        // Leaves only by return or exception; each case either returns or advances
        // handshakeStatus.
        while( true ) // infinite loop
        {
            // Null until the first unwrap or wrap has run, so the initial state is taken from the
            // engine.
            if( handshakeStatus == null )
            {
                handshakeStatus = engine.getHandshakeStatus();
            }

            if( logging.getInstance().pproxyReady() )
            {
                logging.getInstance().pproxy( logTag(), method, "Current Status: " + handshakeStatus + ". (" + resultStatus + ")." );
            }

            // Leftover ciphertext is sent first, and once it is all out the handshake carries on
            // in this same pass.
            if( netOutbound.hasRemaining() )
            {
                flushOutbound();
                if( this.channelInterest == SelectionKey.OP_WRITE )
                {
                    return;
                }
                netOutbound.clear();
                //discard data
                netOutbound.position( netOutbound.limit() );
                if( logging.getInstance().pproxyReady() )
                {
                    logging.getInstance().pproxy( logTag(), method, "Transferred remaining data on outbound, exit!" );
                }
                continue;
            }

            switch( handshakeStatus )
            {
                case NEED_TASK:
                    // get all pending tasks completed
                    runDelegatedTasks();
                    break;
                case NEED_UNWRAP:
                    // Returns after one read so the selector can wait; readAndUnwrap has already
                    // set OP_READ if nothing usable came in.
                    if( readAndUnwrap() == -1 )
                    {
                        // handshaking fail, connection closed.
                        throw new IOException( "Connection closed during handshaking!" );
                    }
                    return;

                case NEED_WRAP:
                    if( netOutbound.hasRemaining() )
                    {
                        flushOutbound();
                        if( this.channelInterest == SelectionKey.OP_WRITE )
                        {
                            // couldn't wrap below, but that's ok.
                            return;
                        }
                    }

                    netOutbound.clear();

                    // Handshake wraps carry no application data, so the source is the zero-length
                    // buffer.
                    SSLEngineResult result = engine.wrap( emptyBuffer, netOutbound );
                    if( logging.getInstance().pproxyReady() )
                    {
                        logging.getInstance().pproxy( logTag(), method, "Wrapping: " + result );
                    }
                    handshakeStatus = result.getHandshakeStatus();
                    netOutbound.flip();

                    flushOutbound();
                    // allow looping
                    if( this.channelInterest == SelectionKey.OP_WRITE )
                    {
                        // couldn't wrap below, but that's ok.
                        return;
                    }
                    break;

                // FINISHED is reported once, and handshakeDone is what later stops NOT_HANDSHAKING
                // from starting another handshake.
                case FINISHED:
                    this.handshakeDone = true;
                    return;

                case NOT_HANDSHAKING:
                    // start a handshake if none has completed yet
                    if( !handshakeDone )
                    {
                        if( logging.getInstance().pproxyReady() )
                        {
                            logging.getInstance().pproxy( logTag(), method, "Handshaking start: " + handshakeStatus );
                        }
                        engine.beginHandshake();
                        handshakeStatus = engine.getHandshakeStatus();
                        if( logging.getInstance().pproxyReady() )
                        {
                            logging.getInstance().pproxy( logTag(), method, "Handshaking end: " + handshakeStatus );
                        }
                    }
                    else
                    {
                        return;
                    }
                    break;
            }
        }
    }

    private void runDelegatedTasks()
    {
        Runnable runnable;

        while( (runnable = engine.getDelegatedTask()) != null )
        {
            // Delegated tasks run on the calling thread and block it until all are done.
            runnable.run();
        }

        handshakeStatus = engine.getHandshakeStatus();
        if( logging.getInstance().pproxyReady() )
        {
            logging.getInstance().pproxy( logTag(), "doTasks", "After task: " + handshakeStatus );
        }
    }

    @Override
    public String toString()
    {
        return "proxySslChannelWrapper{" +
                "netInbound=" + netInbound +
                ", netOutbound=" + netOutbound +
                ", appBound=" + appBound +
                ", handshakeStatus=" + handshakeStatus +
                ", status=" + resultStatus +
                '}';
    }

    @Override
    public Certificate getPeerCertificate() throws SSLPeerUnverifiedException
    {
        // Index 0 is the peer's own certificate. An unverified peer makes the session throw
        // SSLPeerUnverifiedException.
        return engine.getSession().getPeerCertificates()[0];
    }

    @Override
    public Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException
    {
        return engine.getSession().getPeerCertificates();
    }

    @Override
    public String getCipherSuite()
    {
        return engine.getSession().getCipherSuite();
    }

    @Override
    // SSL_RSA_WITH_RC4_128_MD5 or RSA_EXPORT
    // first one is SSL_ two is TLS_
    // third is RC4_128 RC4_ / FORTEZZA_-CBC-SHA
    // fourth one is MD5 or SHA1 - rsa|dsa
    // some things are missing and appear to be assumed
    public String getProtocolName()
    {
        String cipher = engine.getSession().getCipherSuite();
        String name = "";

        if( cipher.startsWith( "TLS_" ) || cipher.startsWith( "SSL_" ) )
        {
            int pos = cipher.indexOf( "_WITH_" );

            if( pos != -1 )
            {
                // Drops the four-character prefix and keeps the text up to "_WITH_":
                // "TLS_RSA_WITH_AES_128_CBC_SHA" gives "RSA". Other prefixes give "".
                name = cipher.substring( 4, pos );
            }
            else
            {
                name = "RSA_EXPORT";
            }
        }

        return name;
    }

    /**
     * Return the application buffer size.
     * @param size returned when there is no session
     * @return the SSL buffer size
     */
    @Override
    public int passThrough( int size )
    {
        // session stays null only when no engine was supplied.
        return (session != null) ? session.getApplicationBufferSize() : size;
    }
}
