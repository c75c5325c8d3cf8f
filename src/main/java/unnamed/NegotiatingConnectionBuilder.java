/*
 * Chooses how to reach upstream per connection. It builds an instance of the params'
 * NegotiationHandler subclass by reflection and returns that handler's connect future. If the
 * reflective construction fails, it falls back to a direct connection.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;

public class NegotiatingConnectionBuilder implements ConnectionBuilder
{
	private static final String tag = "NegotiatingConnectionBuilder";

	@Override
	public CompletableFuture<SocketChannel> connect(ConnectionParams params)
	{
		final String methodName = "newConnection";

		// Sets logging context on the caller's thread; the handler sets it again on its own worker
		// thread.
		ConnectionStats.setLoggingInfo(params.getChannel()
				.socket()
				.getInetAddress()
				.getHostAddress());
		ConnectionStats.setLocalPortFromSocket(params.getChannel()
				.socket());
		try
		{
			// A null handler class gives a NullPointerException, which is not among the caught
			// types, so it reaches the caller instead of the fallback.
			return params.getHandlerClass()
					.getDeclaredConstructor(ConnectionParams.class)
					.newInstance(params)
					.connect();
		}
		catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e)
		{
			if (AppLogger.getInstance()
					.isErrorEnabled())
			{
				AppLogger.getInstance()
						.error(tag, methodName, "Unable to create negotiating handler, defaulting to direct style");
				AppLogger.getInstance().logException(tag, methodName, e);
			}
		}

		// The fallback targets the host and port from params and receives the same params for its
		// logging.
		return new DirectConnectionBuilder(params.getHost(), params.getPort()).connect(params);
	}
}
