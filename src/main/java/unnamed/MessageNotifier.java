/*
 * Receives web log records through onEntry, is switched on and off with start and stop, and may
 * expose a supplier of message strings. The default methods only forward: three of them call
 * start, five call stop, and getStats returns getMessageSupplier.
 */
package unnamed;

import java.util.Optional;
import java.util.function.Supplier;

public interface MessageNotifier {
    void onEntry(WebLogRecord log);
    void start();
    void stop();

    interface MessageSupplier extends Supplier<String> {
    }
    Optional<MessageSupplier> getMessageSupplier();

    // The callers start and stop the web log session under other names.
    default void activate() { start(); }

    default void enable() { start(); }

    default void open() { start(); }

    default void deactivate() { stop(); }

    default void disable() { stop(); }

    default void close() { stop(); }

    default void shutdown() { stop(); }

    default void clear() { stop(); }

    default Optional<MessageSupplier> getStats() { return getMessageSupplier(); }
}
