package unnamed;

import java.nio.channels.SocketChannel;

/**
 * The selector registration context of the connection that the current thread serves: a
 * registration asked for while the connection runs is held, and made when its task ends.
 *
 * @param <T> the connection type that registers
 */
public interface LoggingContext<T> {

	void setPending(T request, SocketChannel channel, int interestOp);

	void flushPending();
}
