package wc.proxy;

import unnamed.CfsData;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLEngine;

import unnamed.ChannelResult;
import unnamed.ConnectionManager;
import unnamed.ProxyConfig;
import unnamed.ProxyConnectionManager;
import unnamed.ProxyRunnableFactory;
import unnamed.SelectorPool;
import unnamed.ServerAcceptHandler;
import unnamed.ServiceStatusEvent;
import unnamed.SslEngineFactory;
import unnamed.ThreadPoolHolder;
import unnamed.DeviceAddress;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/** This class manages all of the worker threads necessary for the <code>proxy</code> package.
 * @note(s):
 *  - This class follows the singleton model.
 *  */
public class proxyThreads {

    // Class name for logging.
    private static final String CURRENT_CLASS_NAME = "proxyThreads";

    /**
     * Defines singular instance of this class
     */
    private static proxyThreads instance = new proxyThreads();

    // The connection manager for each of the threads running in proxy mode.
    private ProxyConnectionManager connectionManager;

    // Proxy thread reference.
    private ConnectionManager proxyThread;

    // Thread pool of worker threads.
    private ThreadPoolHolder threadPool;

    // SSL Engine factories for client and server connections.
    private SslEngineFactory sslServerEngine;
    private SslEngineFactory sslClientEngine;

    // Worker threadpool of worker threads.
    private ProxyConfig workerPool;

    // Selector thread pool.
    private SelectorPool selector;

    // Listeners for proxy port connections, keyed by port.
    private HashMap<Integer, ServerAcceptHandler> listeners = new HashMap<>();

    /** Default constructor for the proxyThreads class.
     * Initialize all items required to load/start up proxy threads.
     */
    private proxyThreads() {
        // This runs once, from the static field initializer, when the class is first used.
        // CfsData.cfsConfig and proxyConfiguration must already be usable at that point.
        final String methodName = "proxyThreads";

        synchronized ( this ) {
            if ( connectionManager == null ) {
                connectionManager = new ProxyConnectionManager();
                // The connection manager is started before the SSL and selector setup, so it is
                // already running if a later step throws.
                connectionManager.start();
            }

            // Create a connection pool handler.
            threadPool= new ThreadPoolHolder();
            // Set thread pool size to size specified in main conf file
            threadPool.setPoolSize(CfsData.cfsConfig.getLogBatchSize());

            // Any exception while building the factories leaves both of them null instead of
            // failing construction; createEngine then returns null.
            try {

                // Launch the SSL engine factory.
                utilProductPaths.createDbPath( "https" +
                    utilProductPaths.getFileSeparator() + "ServerTrustStore" );
                String keyPin = "567890";
                String keyStoreFile = "keystore.ks";
                String trustStoreFile = "password";

                // true builds the client-mode factory and false the server one, matching
                // createEngine's client flag.
                sslClientEngine= new SslEngineFactory(
                        true, keyStoreFile, trustStoreFile);

                sslServerEngine= new SslEngineFactory(
                    false, keyStoreFile, trustStoreFile);

            } catch ( Exception ex ) {
                if ( logging.getInstance().perrReady() ) {
                    logging.getInstance().perr( CURRENT_CLASS_NAME, methodName,
                        "ERROR: Unable to launch SSL Engine factories." + ex );
                    logging.getInstance().perrStackTrace( CURRENT_CLASS_NAME,
                        methodName,
                        ex );
                }

                // Disable SSL availability.
                sslClientEngine=
                sslServerEngine= null;
            }

            // Create the selectors used to monitor the various connectors.
            int keyLimit = ( !CfsData.cfsConfig.isLogColorized() ) ? ( Integer.MAX_VALUE ):
                ( CfsData.cfsConfig.getLogMaxWidth() );

            // If the key limit is disabled, Integer.MAX_VALUE stands in for it, so in practice
            // there is no cap.
            selector = new SelectorPool( keyLimit, CfsData.cfsConfig.getLogFlushSeconds() );

            // Long.valueOf throws NumberFormatException for a non-numeric setting. Because this
            // runs during class initialization, the class then fails to initialize.
            long proxyConnectionTimeout =
                    Long.valueOf( proxyConfiguration.getInstance().
                        getParameter( "keepalive_timeout", "120000" ) );

            // A keep alive timeout of 2000 ms is raised to 120000 ms.
            if( proxyConnectionTimeout == 2000L ) {
                proxyConnectionTimeout = 120000L;
            }

            // Create the worker pool.
            workerPool = new ProxyConfig(
                keyLimit, CfsData.cfsConfig.getLogFlushSeconds(),
                proxyConnectionTimeout );


        }

    } /* constructor */


    /**
     * Gets thread pool of selector service
     *
     * @return selector thread pool
     */
    public final SelectorPool selectorThreadPoolGet() {
        return selector;
    }

    /**
     * To add proxy port.
     *
     * @param dtInfo account reference for the new listener
     * @param port the port to acquire
     * @param errorMessage the error message to acquire
     * @param reason reason passed on when opening the listener
     * @throws java.io.IOException
     */
    public void addProxyPort(DeviceAddress dtInfo, int port, Optional<String> errorMessage, ServiceStatusEvent.EventKind reason) throws IOException {
        // Close any listener already open on this port.
        removeProxyPort(port, ServiceStatusEvent.EventKind.RE_OPEN);

        // The existing listener on this port was closed just above with RE_OPEN. If open() throws,
        // the port ends up with no listener at all.
        ServerAcceptHandler sah = new ServerAcceptHandler(port, new ProxyRunnableFactory(dtInfo, threadPool.getExecutor(), workerPool));
        sah.open(selector.getOpenSelector(), errorMessage, reason);

        // A listener is registered only after open() succeeds, and it replaces any earlier entry
        // for the same port.
        listeners.put(port, sah);
    }

    /**
     * To remove proxy port.
     *
     * @param port the port to remove.
     * @param errorMessage reason passed on when closing the listener
     */
    public void removeProxyPort(int port, ServiceStatusEvent.EventKind errorMessage) {
        // An unknown port is a no-op. The entry is dropped from the map before closing, so it is
        // gone even if closing fails.
        ServerAcceptHandler sah = listeners.remove(port);
        if(sah != null)
            try {
                // An IOException while closing is printed to standard error and not rethrown to
                // the caller.
                sah.closeSocket(errorMessage);
            } catch ( IOException ex ) {
                System.err.println( "ERROR: Closing server socket on port (" + port + ")."
                        + ex );
            }
    }


    /**
     * Gets singular instance of this class
     *
     * @return singular instance of this class
     */
    public static proxyThreads getInstance() {
        return instance;
    }

    /** Generate an XML tag representation of this object.
     * @param tabPrefix Prefix string to prepend onto all XML generated lines.
     * @return String containing XML tag format of this object.
     */
    public String toXmlScript( String tabPrefix ) {
        final String XML_APPLY = "<object instance=\"";
        final String XML_APPLY_END= "\" />";

        // With tabPrefix "\t" this gives "\t<object instance=\"wc.proxy.proxyThreads\" />".
        return( tabPrefix + XML_APPLY + this.getClass().getName() + XML_APPLY_END );

    } /* toXmlScript() */

    /** Updates flags that specifies new timer and run timer.
     * @param newCleanupInterval Cleanup timer interval in minutes to update with.
     */
    public final void proxyCleanupIntervalSet( long newCleanupInterval ) {

        if ( logging.getInstance().pproxyReady() ) {
            logging.getInstance().pproxy( CURRENT_CLASS_NAME, "proxyCleanupIntervalSet",
                "Cleanup thread interval set to (" + newCleanupInterval + ") minutes." );
        }

        // The same interval, in minutes, goes to both the worker pool and the selector pool.
        workerPool.setCleanupInterval( newCleanupInterval );
        selector.cleanupIntervalSet( newCleanupInterval );

    } /* proxyCleanupIntervalSet() */

    /** Updates the expiration interval of the worker pool.
     * @param newExpirationInterval Expiration interval in milliseconds to update with.
     */
    public final void proxyExpirationIntervalSet( long newExpirationInterval ) {

        if ( logging.getInstance().pproxyReady() ) {
            logging.getInstance().pproxy( CURRENT_CLASS_NAME, "proxyExpirationIntervalSet",
                "Cleanup thread interval set to (" + newExpirationInterval + ") milliseconds." );
        }

        // Only the worker pool takes an expiration interval; the selectors are left unchanged.
        workerPool.setExpirationInterval( newExpirationInterval );

    } /* proxyExpirationIntervalSet() */

    /** Updates maximum number of keys allowed per selection thread.
     * @param newSelectorLimit Max keys allowed to update with.
     */
    public final void selectorLimitSet(int newSelectorLimit ) {

        if ( logging.getInstance().pproxyReady() ) {
            logging.getInstance().pproxy( CURRENT_CLASS_NAME, "selectorLimitSet",
                "Selector limit set to (" + newSelectorLimit + ") keys." );
        }

        // The per-selector key limit is applied to both the worker pool and the selector pool.
        workerPool.setKeyLimit( newSelectorLimit );
        selector.setLimit( newSelectorLimit );

    } /* selectorLimitSet() */

    /** Return the list of FutureTask that correspond to various thread state management Callables.
     * @return List of FutureTask'ers that contain state information on various classes.
     */
    public final Collection<FutureTask<ChannelResult>> getStateFutures() {

        // The result holds the selector futures first, then the worker futures.
        ArrayList<FutureTask<ChannelResult>> response= new ArrayList<FutureTask<ChannelResult>>();

        // Add in the information from the selection threads.
        response.addAll( selector.getStateFutures() );

        // Add in the information from the worker threads.
        response.addAll( workerPool.getStateFutures() );

        return( response );

    } /* getStateFutures() */

    /** Return the set of ports currently open for listening.
     * @return Set (Integer) of ports currently open for listening.
     */
    public final Set<Integer> getOpenPorts() {

        // Return all listener ports.
        return listeners.keySet();

    }

    /** Get the current worker pool object reference.
     * @return Current reference work pool object.
     */
    public final ProxyConfig workerPoolGet() {
        return( workerPool );
    } /* workerPoolGet() */

    /** Get the current connection handler object reference.
     * @return Current reference to connection handler object.
     */
    public final ProxyConnectionManager connectionManagerGet() {
        return connectionManager;
    } /* connectionManager() */


    /** Get the current proxy thread object reference.
     * @return Current reference to proxy thread object.
     */
    public final ConnectionManager proxyThreadGet() {
        return( proxyThread );
    } /* proxyThread Get() */


    /** Get the current thread pool object reference.
     * @return Current reference thread pool object.
     */
    public final ThreadPoolHolder threadPoolGet() {
        return( threadPool );
    } /* connectionPool Get() */


    /**Gets a new SSLEngine
     * @param client true for client mode, false for server mode
     * @return SSLEngine
     * @throws Exception generalized exception occurred
     */
    public final SSLEngine createEngine(boolean client ) throws Exception {
        final String methodName = "createEngine";
        SSLEngine response= null;

        // Returns null when the factory for the requested mode is null. Exceptions from create()
        // are logged and rethrown unchanged.
        try {

            // Try creating the engine through the assigned factory.
            if ( client && ( sslClientEngine != null ) ) {
                response= sslClientEngine.create();

            } else if ( !client && ( sslServerEngine != null ) ) {
                response= sslServerEngine.create();
            }

        } catch ( Exception ex ) {
            if ( logging.getInstance().perrReady() ) {
                logging.getInstance().perr( CURRENT_CLASS_NAME, methodName,
                "ERROR: Unable to create (" + ( client ? ( "Client" ) : ( "Server" ) ) + ") engine." + ex );
                logging.getInstance().perrStackTrace( CURRENT_CLASS_NAME, methodName,
                    ex );
            }

            throw( ex );
        }

        return( response );

    } /* createEngine() */

}
