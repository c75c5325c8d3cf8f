package unnamed;

import java.net.Socket;

/**
 * What the proxy profiler needs to know about the connection that the current thread serves: its
 * selector context, the local (proxy) port and the client address that prefixes its profile
 * lines. Each value is kept per thread.
 */
public final class ProxyLogContext {
	private static final ThreadLocal<SelectorContext> context = new ThreadLocal<>();
	private static final ThreadLocal<Integer> localPort = ThreadLocal.withInitial(() -> -1);
	private static final ThreadLocal<String> loggingInfo = ThreadLocal.withInitial(() -> "-");

	private ProxyLogContext() {
	}

	public static SelectorContext getContext() {
		return context.get();
	}

	public static void setContext(SelectorContext selectorContext) {
		context.set(selectorContext);
	}

	/** The local port of the connection, or -1 when none is set. */
	public static int getLocalPort() {
		return localPort.get();
	}

	public static void setLocalPortFromSocket(Socket socket) {
		localPort.set(socket == null ? -1 : socket.getLocalPort());
	}

	public static String getLoggingInfo() {
		return loggingInfo.get();
	}

	public static void setLoggingInfo(String info) {
		loggingInfo.set(info);
	}
}
