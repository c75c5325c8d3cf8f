package unnamed;

import java.util.Optional;
import java.util.function.Supplier;

public interface MessageNotifier {
    void onEntry(WebLogRecord log);
    void start();
    void stop();

    interface MessageSupplier extends Supplier<String> {
    }
    /**
     * Returns an empty Optional when no message supplier is available.
     */
    Optional<MessageSupplier> getMessageSupplier();
}
