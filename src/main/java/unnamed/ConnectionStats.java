package unnamed;

import java.net.Socket;

public class ConnectionStats {

    private static String loggingInfoKey = "proxyLoggingInfo";

    // Connection info for the current thread, "-" when not set
    private static final ThreadLocal<String> loggingInfo =
            new ThreadLocal<String>() {
                @Override
                public String initialValue() {
                    return "-";
                }
            };

    /**
     * Set the connection info string. This string should describe the source/destination for a
     * connection
     *
     * @param loggingInfoValue the connection info
     */
    public static void setLoggingInfo(String loggingInfoValue) {
        loggingInfo.set(loggingInfoValue);
    }

    public static String getLoggingInfo() {
        return loggingInfo.get();
    }

    /**
     * Local port for the current thread, -1 until set on this thread.
     */
    private final static ThreadLocal<Integer> localPort =
            new ThreadLocal<Integer>() {
                @Override
                public Integer initialValue() {
                    return -1;
                }
            };

    /**
     * Take the local port from a socket, if one is given
     *
     * @param socket the socket to get the local port from
     */
    public static void setLocalPortFromSocket(Socket socket) {

        // A null socket leaves the port already set for this thread unchanged.
        if (socket != null) {
            localPort.set(socket.getLocalPort());
        }
    }

    /**
     * Set the local port directly.
     *
     * @param port the local port
     */
    public static void setLocalPort(int port) {
        localPort.set(port);
    }

    public static int getLocalPort() {
        // Never null because the initial value is -1, so unboxing cannot throw.
        return localPort.get().intValue();
    }

    /**
     * Starts as null on every thread, so getContext callers must handle a missing context.
     */
    private final static ThreadLocal<LoggingContext> context =
            new ThreadLocal<LoggingContext>() {
                @Override
                public LoggingContext initialValue() {
                    return null;
                }
            };

    /**
     * Make log context available for logging down in the stack. Make sure the thread local context
     * is cleared when done.
     *
     * @param loggingContext the context for the current thread
     */
    public static void setContext(LoggingContext loggingContext) {
        context.set(loggingContext);
    }

    public static LoggingContext getContext() {
        return context.get();
    }

    /**
     * Removes the context of the current thread
     */
    public static void clearContext() {
        // Threads reused from a pool would otherwise carry the previous context. After removal the
        // next get returns the initial null.
        context.remove();
    }
}
