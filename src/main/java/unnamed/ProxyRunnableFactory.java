package unnamed;

import java.net.SocketException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ThreadPoolExecutor;

import wc.proxy.proxyConfiguration;
import wc.utils.logging.logging;

/**
 * Factory that creates proxy runnables for accepted client connections.
 */
public class ProxyRunnableFactory implements HandlerFactory {

    private static final String LOG_TAG = "ProxyRunnableFactory";
    /**
     * Every connection gets this same handle back.
     */
    private final NoOpHandler handle = new NoOpHandler();

    private final ThreadPoolExecutor executor;
    private final ConnectionHandlerFactory2 handlerFactory;
    private final DeviceAddress account;

    /**
     * Constructs a new ProxyRunnableFactory.
     * 
     * @param account the account.
     * @param executor the executor service.
     * @param selectorPool the selector pool.
     */
    public ProxyRunnableFactory(DeviceAddress account, ThreadPoolExecutor executor, 
        ProxyConfig selectorPool) {
        this.executor = executor;
        this.account = account;
        this.handlerFactory = new ConnectionHandlerFactory2(account, selectorPool);
    }

    /**
     * Creates a proxy runnable for the client connection and runs it on the executor.
     * @param connection the client connection channel
     */
    @Override
    public ChannelHandler2 createHandler(SocketChannel connection) {
        // Log connection open
        ServiceLocator.getEventStream(account).subscribe(new ConnectionOpenEvent(account,
            connection.socket().getPort(), connection.socket().getInetAddress().getHostAddress()));

        ConnectionRequest connectionRequest = handlerFactory.create();

        // The parameter defaults to "false". Boolean.parseBoolean treats only "true" (in any case)
        // as true.
        if (Boolean.parseBoolean(proxyConfiguration.getInstance().getParameter(
            "tcp_nodelay", "false"))) {
            try {
                // disable TCP nagle algorithm
                connection.socket().setTcpNoDelay(true);
            } catch (SocketException ex) {
                // A failure to set the flag is only logged, and the connection still proceeds.
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_TAG, "createNewOpHandler", "ERROR: Setting tcp_nodelay flag " + ex);
                }
            }
        }

        connectionRequest.setChannelWrapper(new ProxyChannelWrapper(connection, 0, null));
        // The request starts out waiting for data to read from the client.
        connectionRequest.setReadyOps(SelectionKey.OP_READ);
        // The request runs on the executor, and this method returns without waiting for it.
        executor.execute(connectionRequest);
        return handle;
    }

    /**
     * Returns the account.
     *
     * @return the account.
     */
    @Override
    public DeviceAddress getManager() {
        return account;
    }


    @Override
    public void registerId(String id) {
        // pass id to the handler factory
        handlerFactory.setName(id);
    }
}
